package com.ixvirio.hotspot.service;

/**
 * Told by EasyWiFiManager when the hotspot service is bound and when it goes away.
 */
public interface EasyWiFiManagerCallbacks {
    void serviceConnected();

    void serviceDisconnected();
}
