package com.bramevel.ui;

public final class BuildConfig {
    public static final int VERSION_CODE = 20180205;
    public static final String VERSION_NAME = "1.4.0.181";

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.bramevel.ui";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "";
}
