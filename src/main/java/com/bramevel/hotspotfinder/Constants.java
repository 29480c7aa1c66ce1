/*
 * Package-wide constants for the HTTP connect timeout, the platform name, and meters per mile.
 */
package com.bramevel.hotspotfinder;

class Constants {
    static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 20;
    static final String ANDROID_PLATFORM = "Android";
    static final double ONE_MILE_IN_METERS = 1609.34;

    Constants() {
    }
}
