/*
 * Contract that HotspotHttp calls: the header methods change state held by the implementation, and
 * a transaction returns a string array.
 */
package com.ixvirio.hotspot.core;

/**
 * HTTP transport that the native core's requests go through.
 */
public interface IHotspotHttp {
    void addAliveCheckHeader(String header, String value);

    void clearAliveCheckHeaders();

    String[] httpTransaction(String url, boolean followRedirect, boolean disconnect,
            boolean ignoreCertErrors, String[] headers, String[] values, String postValues);
}
