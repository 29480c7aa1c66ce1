/*
 * Carries a list of hotspot records as an event payload; the list is stored and returned as given,
 * without a copy.
 */
package com.fendaTro.OpenMobile.hotspot;

import com.sollevel.events.OMEvent;

import java.util.List;

public class OMCachedHotspotsEvent extends OMEvent {
    private final List<HotspotRecord> cachedHotspots;

    public OMCachedHotspotsEvent(List<HotspotRecord> cachedHotspots) {
        super();
        this.cachedHotspots = cachedHotspots;
    }

    public List<HotspotRecord> getCachedHotspotList() {
        return cachedHotspots;
    }
}
