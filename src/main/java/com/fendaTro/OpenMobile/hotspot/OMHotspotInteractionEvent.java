/*
 * An event that pairs one HotspotRecord with a HotspotInteractionType; both are set in the
 * constructor and have no setters.
 */
package com.fendaTro.OpenMobile.hotspot;

public class OMHotspotInteractionEvent extends OMHotspotEvent {
    private HotspotInteractionType interactionType;
    private HotspotRecord record;

    public OMHotspotInteractionEvent(HotspotInteractionType interactionType, HotspotRecord record) {
        this.interactionType = interactionType;
        this.record = record;
    }

    public HotspotInteractionType getInteractionType() {
        return interactionType;
    }

    public HotspotRecord getRecord() {
        return this.record;
    }
}
