/*
 * Gives the rest of the core static access to a single transport object created when the class
 * loads. The two header methods lock on that object, so header changes from different threads
 * happen one at a time. httpTransaction hands its seven arguments to the transport unchanged and
 * returns its result as it is.
 */
package com.ixvirio.hotspot.core;

/**
 * Entry point of the core's HTTP requests: one shared transport (HotspotHttpUrl) that carries the
 * alive-check headers into the next requests it sends.
 */
public class HotspotHttp {

    private static final IHotspotHttp sHttp = new HotspotHttpUrl();

    public static void addAliveCheckHeader(String header, String value) {
        synchronized (sHttp) {
            sHttp.addAliveCheckHeader(header, value);
        }
    }

    public static void clearAliveCheckHeaders() {
        synchronized (sHttp) {
            sHttp.clearAliveCheckHeaders();
        }
    }

    public static String[] httpTransaction(String url, boolean followRedirect, boolean disconnect,
            boolean ignoreCertErrors, String[] headers, String[] values, String postValues) {
        return sHttp.httpTransaction(url, followRedirect, disconnect, ignoreCertErrors, headers, values, postValues);
    }
}
