/*
 * Event carrying an ACA state, the AcaExchange payload and the credential assignment type, all set
 * only by the constructor.
 */
package com.sollevel.aca;

import app.connect.model.AssignmentType;

import com.sollevel.events.OMEvent;

/**
 * OMAcaStateChangeEvent is defined to notify Aca state changes.
 */
public class OMAcaStateChangeEvent extends OMEvent {

    public enum AcaState {
        aca_success,
        aca_deactivated,
        aca_user_suspended_deactivated,
        reverted_to_manual_assigned,
        /**
         * AcaController clears its recorded login-failure list for this state only.
         */
        aca_reissue_success
    };

    private AcaState acaState;
    private AssignmentType credType;
    private AcaExchange payload = null;

    /**
     * Payload and credType may be null; nothing here checks them.
     */
    public OMAcaStateChangeEvent(AcaState acaState, AcaExchange data, AssignmentType credType) {
        payload = data;
        this.acaState = acaState;
        this.credType = credType;
    }

    public AcaState getAcaState() {
        return this.acaState;
    }

    public AssignmentType getCredType() {
        return this.credType;
    }

    public AcaExchange getPayload() {
        return payload;
    }
}
