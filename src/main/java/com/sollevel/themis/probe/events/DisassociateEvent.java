/*
 * State-machine event named themis.probe.DisassociateEvent that carries the network, auth method,
 * source and sendTdm flag in a ThemisDonePayload.
 */
package com.sollevel.themis.probe.events;

import app.wifi.WifiNetwork;
import app.connect.model.AuthMethod;
import themis.probe.payload.ThemisDonePayload;

import com.sollevel.statemachine.StateMachineEvent;

public class DisassociateEvent extends StateMachineEvent
{
    public DisassociateEvent(WifiNetwork network, AuthMethod authMethod, String source, boolean sendTdm)
    {
        super("themis.probe.DisassociateEvent");
        payload = new ThemisDonePayload(network, authMethod, sendTdm, source);
    }

    /**
     * Uses an empty source string.
     */
    public DisassociateEvent(WifiNetwork network, AuthMethod authMethod, boolean sendTdm)
    {
        this(network, authMethod, "", sendTdm);
    }
}
