/*
 * An event carrying a map of string keys to Boolean checked flags, passed through by reference
 * without a copy.
 */
package com.fendaTro.OpenMobile.hotspot;

import java.util.Map;

public class OMHotspotFilterCheckedEvent extends OMHotspotEvent {
    private Map<String, Boolean> filterMap;

    public OMHotspotFilterCheckedEvent(Map<String, Boolean> filterMap) { this.filterMap = filterMap; }

    public Map<String, Boolean> getFilterMap() {
        return filterMap;
    }
}
