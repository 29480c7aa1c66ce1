/*
 * Event named TestAmIOnResultEvt carrying the result code of one Am I On test; the code is fixed
 * when the event is built.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.statemachine.StateMachineEvent;

/**
 * Result code of the Am I On test (22000 when the internet is reachable).
 */
public class TestAmIOnResultEvt extends StateMachineEvent {

    private final int code;

    public TestAmIOnResultEvt(int code) {
        super("TestAmIOnResultEvt");
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
