/*
 * Single callback through which the caller has the screen close itself.
 */
package com.ixvirio.hotspot.responses;

/**
 * The screen that HotspotEulaActions drives.
 */
public interface HotspotEulaResponses {
    void finishActivity();
}
