/*
 * Maps each log category to the short code that toString returns, such as CNC to "CNC".
 */
package com.sollevel.jsonlog;

public enum LogType {

    ACTIVATION("A"),
    CONNECTION("C"),
    CNC("CNC"),
    NETWORK_CHARACTERIZATION("NC");

    private final String code;

    LogType(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
