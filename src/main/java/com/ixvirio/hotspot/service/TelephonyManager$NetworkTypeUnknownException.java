package com.ixvirio.hotspot.service;

/**
 * This exception will be thrown when the network type is unknown, by
 * {@link TelephonyManager#getNetworkType}.
 */
public class TelephonyManager$NetworkTypeUnknownException extends Exception {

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
    public TelephonyManager$NetworkTypeUnknownException(TelephonyManager manager) {
        this.telephonyManager = manager;
    }

}
