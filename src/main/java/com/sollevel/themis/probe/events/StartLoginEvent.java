/*
 * State-machine event registered under the name LoginEvent, not its class name, carrying the
 * network, auth method and both HTTP responses in an AmIOnPayload.
 */
package com.sollevel.themis.probe.events;

import app.network.result.ConfigHttpResponse;
import app.wifi.WifiNetwork;
import app.connect.model.AuthMethod;
import app.http2.HttpResponse2;
import themis.probe.payload.AmIOnPayload;

import com.sollevel.statemachine.StateMachineEvent;

public class StartLoginEvent extends StateMachineEvent
{
    public StartLoginEvent(WifiNetwork network, AuthMethod authMethod, HttpResponse2 httpResponse, ConfigHttpResponse configResponse)
    {
        super("LoginEvent");
        payload = new AmIOnPayload(network, authMethod, httpResponse, configResponse);
    }
}
