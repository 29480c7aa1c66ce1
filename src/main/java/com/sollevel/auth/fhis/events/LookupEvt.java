/*
 * Defines the LookupEvt state machine event, carrying a network's SSID and BSSID as its payload.
 */
package com.sollevel.auth.fhis.events;

import com.sollevel.auth.fhis.payload.NetworkPayload;
import com.sollevel.statemachine.StateMachineEvent;

public class LookupEvt extends StateMachineEvent{
	  public LookupEvt(String ssid, String bssid) {
	        super("LookupEvt");

	        payload = new NetworkPayload(ssid, bssid);
	    }

}
