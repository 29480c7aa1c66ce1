/*
 * State-machine event named StartAmiOnEvent whose payload pairs the network with its auth method.
 */
package com.sollevel.themis.probe.events;

import app.wifi.WifiNetwork;
import app.connect.model.AuthMethod;
import themis.probe.payload.ProbePayload;

import com.sollevel.statemachine.StateMachineEvent;

public class StartAmiOnEvent extends StateMachineEvent
{
    public StartAmiOnEvent(WifiNetwork network, AuthMethod authMethod)
    {
        super("StartAmiOnEvent");
        payload = new ProbePayload(network, authMethod);
    }
}
