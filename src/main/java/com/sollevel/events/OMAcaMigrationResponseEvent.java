/*
 * Event that wraps an AcaMigrationManager.AcaSendEmailResponse for listeners; the constructor
 * stores the reference and the getter returns it unchanged, null included.
 */
package com.sollevel.events;

import com.sollevel.aca.AcaMigrationManager;

public class OMAcaMigrationResponseEvent extends OMEvent {

    private AcaMigrationManager.AcaSendEmailResponse acaMigrationResponse;

    public OMAcaMigrationResponseEvent(AcaMigrationManager.AcaSendEmailResponse acaMigrationResponse) {
        this.acaMigrationResponse = acaMigrationResponse;
    }

    public AcaMigrationManager.AcaSendEmailResponse getAcaMigrationResponse() {
        return acaMigrationResponse;
    }
}
