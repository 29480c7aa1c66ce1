/*
 * Two calls that let the actions close every open dialog and finish the screen.
 */
package com.ixvirio.hotspot.responses;

/**
 * The screen that HotspotHNDActions drives.
 */
public interface HotspotHNDResponses {
    void closeAllDialogs();

    void finishActivity();
}
