/*
 * Analytics event holding a list of manual network names, which the constructor copies.
 */
package com.sollevel.events;

import java.util.ArrayList;
import java.util.List;

/**
 * Informs the manual networks list is updated
 */
public class OMManualNetworkChangeEvent extends OMConnectionAnalyticsBaseEvent {
    List<String> manualNetworks;

    public OMManualNetworkChangeEvent(List<String> manualNetList) {
        // Copies into a new list so later changes to the caller's list don't reach the event; a
        // null argument yields an empty list.
        manualNetworks = new ArrayList<>();

        if (manualNetList != null) {
            manualNetworks.addAll(manualNetList);
        }
    }

    public List<String> getManualNetworks() {
        return manualNetworks;
    }
}
