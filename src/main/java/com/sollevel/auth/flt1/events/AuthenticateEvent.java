package com.sollevel.auth.flt1.events;

import app.passpoint.policy.ProviderConfig.ApiInfo;

import com.sollevel.auth.flt1.payload.Flt1Payload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Event carrying the APIs and TLS protocols used for FLT1 authentication
 */
public class AuthenticateEvent extends StateMachineEvent
{
    /**
     * @param smApi         first api passed to the payload
     * @param authApi       second api passed to the payload
     * @param tlsProtocols  list of TLS protocols supported
     */
    public AuthenticateEvent(ApiInfo smApi,
                             ApiInfo authApi,
                             String[] tlsProtocols)
    {
        super("AuthenticateEvent");
        // The payload is built once here, so the two apis and the protocol list are fixed when the
        // event is created and cannot be changed afterwards through this event.
        payload = new Flt1Payload(smApi, authApi, tlsProtocols);
    }
}
