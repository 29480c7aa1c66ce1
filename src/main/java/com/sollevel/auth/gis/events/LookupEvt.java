/*
 * Both constructors build a GisLoginPayload under the same event name and differ only in the first
 * argument, a URL still to fetch or an HttpResponse2 already in hand, so the payload may hold
 * either form.
 */
package com.sollevel.auth.gis.events;

import app.http2.HttpResponse2;

import com.sollevel.auth.gis.payload.GisLoginPayload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * Starts a GIS lookup, either from a start URL or from a response already received.
 */
public class LookupEvt extends StateMachineEvent
{
	public LookupEvt(String startUrl, String amIOnResponse, String[] tlsProtocols, boolean allowedInSecureLogin)
	{
		super("LookupEvt");
		payload = new GisLoginPayload(startUrl, amIOnResponse, tlsProtocols, allowedInSecureLogin);
	}

	public LookupEvt(HttpResponse2 response, String amIOnResponse, String[] tlsProtocols, boolean allowedInSecureLogin)
	{
		super("LookupEvt");
		payload = new GisLoginPayload(response, amIOnResponse, tlsProtocols, allowedInSecureLogin);
	}
}
