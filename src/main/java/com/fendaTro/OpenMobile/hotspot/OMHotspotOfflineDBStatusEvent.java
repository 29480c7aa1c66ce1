/*
 * An event carrying a single boolean status for the offline hotspot database, read through
 * getHotspotOfflineDBStatus.
 */
package com.fendaTro.OpenMobile.hotspot;

public class OMHotspotOfflineDBStatusEvent extends OMHotspotEvent {
    private boolean  status;

    public OMHotspotOfflineDBStatusEvent(boolean status) {
        this.status = status;
    }

    public boolean getHotspotOfflineDBStatus() { return status; }
}
