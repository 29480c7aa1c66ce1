package com.bramevel;

import com.bramevel.hotspotfinder.constants.EnumSearchStatus;

/**
 * The data is fed back through here. An error may be accompanied with some results
 * as well. Can be cluster or hotspot.
 */
public interface ILSHotspotResponseCallback {
    /**
     * errorCode is one of the LSErrorCode codes, or 0 when there is no error.
     */
    void onHotspotResponse(EnumSearchStatus status, LSHotspotResponse lsHotspotResponse, int errorCode);
}
