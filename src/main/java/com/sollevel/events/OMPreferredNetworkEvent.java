package com.sollevel.events;

/**
 * Notifies that a network was set to preferred or non-preferred mode.
 */
public class OMPreferredNetworkEvent extends OMEvent {
    /**
     * Names one SSID together with its new preferred state.
     */
    private String ssid;
    private boolean preferred;

    public OMPreferredNetworkEvent(String networkSsid, boolean isPreferredNetwork) {
        this.ssid = networkSsid;
        this.preferred = isPreferredNetwork;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isPreferred() {
        return preferred;
    }
}
