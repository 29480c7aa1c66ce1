/*
 * Two calls that tell the screen to connect or to finish itself.
 */
package com.ixvirio.hotspot.responses;

/**
 * The screen that HotspotTCActions drives.
 */
public interface HotspotTCResponses {
    void onConnect();

    void onFinishActivity();
}
