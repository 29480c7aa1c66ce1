package com.ixvirio.hotspot.service;

/**
 * This exception will be thrown when the roaming state is unknown, by
 * {@link TelephonyManager#isNetworkRoaming}.
 */
public class TelephonyManager$RoamingStateUnknownException extends Exception {

    /**
     * The default serial version UID.
     */
    private static final long serialVersionUID = 1L;
    /**
     * This holds the wrapper instance that threw the exception; the shown code never reads it
     * back.
     */
    final TelephonyManager telephonyManager;

    /**
     * Initializes this class.
     */
    public TelephonyManager$RoamingStateUnknownException(TelephonyManager manager) {
        this.telephonyManager = manager;
    }

}
