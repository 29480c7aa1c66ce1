/*
 * Immutable event reporting that one preference, chosen from the PreferenceType enum, was turned
 * on or off.
 */
package com.sollevel.events;

public class OMPreferenceCheckedEvent extends OMEvent {
    /**
     * Adding a constant here lets a new preference be reported without changing the event's
     * fields.
     */
    public enum PreferenceType {
        NOTIFICATIONS,
        AUTO_CONNECT,
        FHIS_DEBUG_MODE,
        DS_DEBUG_MODE,
        BATTERY_OPTIMIZATION_WHITELIST
    }

    private final boolean enabled;
    private final PreferenceType preferenceType;

    public OMPreferenceCheckedEvent(PreferenceType preferenceType, boolean enabled) {
        this.enabled = enabled;
        this.preferenceType = preferenceType;
    }

    public PreferenceType getPreferenceType() {
        return preferenceType;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
