package com.bramevel;

import com.bramevel.hotspotfinder.constants.EnumSearchStatus;

/**
 * The data is fed back through here. An error may be accompanied with some results
 * as well. Can be cluster or hotspot.
 */
public interface ILSHotspotResponseCallback {
    /**
     * seqNum is passed through with each response so a caller can match it to the search that
     * produced it.
     */
    void onHotspotResponse(EnumSearchStatus status, LSHotspotResponse lsHotspotResponse, int seqNum);
}
