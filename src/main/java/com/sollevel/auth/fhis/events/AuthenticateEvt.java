/*
 * Defines the AuthenticateEvt state machine event, whose payload carries an action id and a
 * FhisDataBase reference.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.auth.fhis.db.FhisDataBase;
import com.sollevel.auth.fhis.payload.ActionPayload;
import com.sollevel.statemachine.StateMachineEvent;

public class AuthenticateEvt  extends StateMachineEvent {
	public AuthenticateEvt(String actionId,FhisDataBase fhisDB) {
        super("AuthenticateEvt");

        payload = new ActionPayload(actionId,fhisDB);
    }
	
}
