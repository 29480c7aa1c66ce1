package com.ixvirio.hotspot.service;

/**
 * This exception will be thrown when the sim state is unknown, by
 * {@link TelephonyManager#isSimAbsent}.
 */
public class TelephonyManager$SimStateUnknownException extends Exception {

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
    public TelephonyManager$SimStateUnknownException(TelephonyManager manager) {
        this.telephonyManager = manager;
    }

}
