/*
 * Profile-change event that reports an activation: the ActivationMethod used, a boolean result and
 * a bundle flag. All three fields are final, so an event's values cannot change after
 * construction.
 */
package com.sollevel.events;

import app.connect.model.ActivationMethod;

public class OMActivationEvent extends OMProfileChangeEvent {

    private final ActivationMethod type;
    private final boolean result;
    private final boolean bundle;

    public OMActivationEvent(ActivationMethod type, boolean result, boolean bundle) {
        this.type = type;
        this.result = result;
        this.bundle = bundle;
    }

    public boolean getResult() {
        return result;
    }

    public ActivationMethod getType() {
        return type;
    }

    public boolean isBundle() {
        return bundle;
    }
    
}
