package com.sollevel.themis.probe.events;

import app.wifi.WifiNetwork;
import app.core.connect.AuthType;
import themis.probe.payload.ProbePayload;

import com.sollevel.statemachine.StateMachineEvent;

public class StartAmiOnEvent extends StateMachineEvent
{
    public StartAmiOnEvent(WifiNetwork network, AuthType authMethod)
    {
        super("StartAmiOnEvent");
        // Carries the network and auth method the probe will check.
        payload = new ProbePayload(network, authMethod);
    }
}
