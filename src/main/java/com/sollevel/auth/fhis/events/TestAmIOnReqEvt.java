/*
 * Defines the TestAmIOnReqEvt state machine event; its ErrorCodePayload is built either with its
 * default or with a given error code.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.auth.fhis.payload.ErrorCodePayload;
import com.sollevel.statemachine.StateMachineEvent;

public class TestAmIOnReqEvt extends StateMachineEvent {
	
    public TestAmIOnReqEvt() {
        super("TestAmIOnReqEvt");
        payload =  new ErrorCodePayload();
    }
    
    public TestAmIOnReqEvt(int errorCode) {
        super("TestAmIOnReqEvt");
        payload =  new ErrorCodePayload(errorCode);
    }
    
}
