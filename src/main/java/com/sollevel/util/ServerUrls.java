/*
 * Reads one URL from the map that ServiceConfigManager returns. Nothing is cached here, so every
 * call looks the value up again.
 */
package com.sollevel.util;

import com.sollevel.cnc.config.ServiceConfigManager;

import java.util.Map;

/**
 * Server URLs that the service configuration (the CnC service-config job) hands to the client.
 */
public final class ServerUrls {

    /** The key under which the service config stores its "url.pushAcknowledgment". */
    private static final String KEY_PUSH_ACK_URL = "push_registration_ack_url";

    private ServerUrls() {
    }

    /**
     * The URL that push (GCM) messages are acknowledged to, or null while the service config has
     * none. The ServiceConfigManager is created at the app's start (CncMediator.initialize), so
     * its first context is the one used here.
     */
    public static String getGcmAckUrl() {
        Map<String, ?> all = ServiceConfigManager.getInstance(null).getAll();
        Object url = all.get(KEY_PUSH_ACK_URL);
        // Any non-null value is returned through toString, so an entry that is not a string still
        // yields text.
        return (url != null) ? url.toString() : null;
    }
}
