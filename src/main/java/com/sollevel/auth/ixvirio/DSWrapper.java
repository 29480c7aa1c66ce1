/*
 * Declares the Java entry points into the native hotspot library, whose implementations live in
 * "ixvirio-jni". A static initializer loads the library when the class is first initialized, and a
 * load failure is logged under the tag "OM.DSWrapper". Apart from the static nativeHotspotLog,
 * every method is an instance method, so callers hold a DSWrapper to reach them.
 */
package com.sollevel.auth.ixvirio;

import android.util.Log;

public class DSWrapper {

    /**
     * Returns a string produced on the native side; its content is defined entirely there.
     */
    public native String stringFromJNI();

    static {
        try {
            // Resolves to the platform library file for "ixvirio-jni"; it must be loaded
            // before any native method here is called.
            System.loadLibrary("ixvirio-jni");

        } catch (Exception e) {

            Log.e("OM.DSWrapper", "loadLibrary failed for ixvirio-jni");
            Log.e("OM.DSWrapper", e.getMessage());
        }
    }

    /**
     * Static, so no instance is needed. Calling it still initializes the class first, which runs
     * the library load above.
     */
    public static native void nativeHotspotLog(String msg);

    public native void nativeHotspotInit();

    public native String nativeHotspotVersion();

    public native String nativeHotspotUuid();

    public native void nativeHotspotSetDeviceId(String devId);

    public native String nativeHotspotGetUserAgent();

    public native int nativeHotspotAccountExists(String userName, String realm);

    /**
     * Each boolean mirrors one account option also exposed by the enable and disable pairs below,
     * such as autoconnect, location reporting and extended network.
     */
    public native boolean nativeHotspotAccountCreate(String uid, String realm,
            boolean anonymize, boolean autoconnect, boolean optin, boolean communityMessage,
            boolean reportLocation, boolean extendedNetwork);

    public native boolean nativeHotspotAccountEdit(int moniker, int option_flag, int remnant,
            int expires_day, int grace, int grace_remnant);

    public native boolean nativeHotspotAccountAddDevice();

    public native boolean nativeHotspotCredentialAdd(int moniker, String devUuid, String credential_b64);

    public native boolean nativeHotspotCredentialEdit(int moniker, String imsi, String credential_b64);

    public native boolean nativeHotspotCredentialDelete(int moniker);

    /**
     * Position and accuracy are passed as numbers, while the two altitude references and the
     * timestamp are passed as strings and are formatted by the caller.
     */
    public native void nativeHotspotLocationUpdate(double latitude, double longitude,
            double altitude, float horz_accuracy, String altitudeAgl, String altitudeAsl, String timestamp);

    public native boolean nativeHotspotExtendedNetworkEnable();

    public native boolean nativeHotspotExtendedNetworkDisable();

    public native boolean nativeHotspotExtendedNetworkIsEnabled();

    public native boolean nativeHotspotAutoConnectEnable();

    public native boolean nativeHotspotAutoConnectDisable();

    public native boolean nativeHotspotAutoConnectIsEnabled();

    public native boolean nativeHotspotReportLocationEnable();

    public native boolean nativeHotspotReportLocationDisable();

    public native boolean nativeHotspotReportLocationIsEnabled();

    public native boolean nativeHotspotTestNetwork();

    public native int nativeHotspotGetGpsMinAccuracy();

    public native boolean nativeHotspotCommunityMessageEnable();

    public native boolean nativeHotspotCommunityMessageDisable();

    public native boolean nativeHotspotCommunityMessageIsEnabled();

    public native boolean nativeHotspotEasywifiNetworkEnable();

    public native boolean nativeHotspotEasywifiNetworkDisable();

    public native boolean nativeHotspotEasywifiNetworkIsEnabled();

    public native boolean nativeHotspotRegistrationIsComplete();

    public native String nativeHotspotHotspotMessage();

    public native boolean nativeHotspotMapIsBroken();

    public native boolean nativeHotspotCanLogout();

    public native String nativeHotspotRegUrl();

    /**
     * Takes the raw IMSI string and returns the native library's hex form of it.
     */
    public native String nativeHotspotToHex(String imsi_raw);

    /**
     * Returns an int status from the native side, unlike most calls here, which report success as
     * a boolean.
     */
    public native int nativeHotspotLogout();

    public native boolean nativeHotspotUpdateDot11uAps();

    public native String nativeHotspotGetDot11uAp();

    public native String nativeHotspotGetSig();

    /**
     * Takes the username and password directly and returns an int status from the native layer.
     */
    public native int nativeHotspotLogin(String username, String password);

}
