/*
 * Event carrying a list of preferred SSIDs; it keeps the caller's list reference rather than
 * copying it.
 */
package com.sollevel.events;

import java.util.List;

public class OMPreferredNetworksEvent extends OMEvent {
    private List<String> preferredList;

    public OMPreferredNetworksEvent(List<String> preferredSSIDList) {
        preferredList = preferredSSIDList;
    }

    public List<String> getPreferredList() {
        return preferredList;
    }
}
