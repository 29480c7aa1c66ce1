/*
 * Lookup that first checks the gateway reply for CG captcha tags. If found, the parsed message
 * either posts a launch event carrying it or ends lookup with a failure code; if not, the base
 * lookup handling deals with the reply.
 */
package com.sollevel.auth.captcha.state;

import com.sollevel.auth.cg.events.CGCaptchaLaunchEvt;
import com.sollevel.auth.gis.parser.CGMessage;
import com.sollevel.auth.gis.parser.GisUtil;
import com.sollevel.auth.gis.state.LookupState;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import app.diagnostic.LeafAccumulator;
import app.http2.HttpResponse2;
import app.util.CoreUtil;
import app.util.TextUtil;

public class CgLookupState extends LookupState
{
    public CgLookupState(StateMachine m)
    {
        super("CGLookupState", m);
    }

    protected void processCGMessage(CGMessage cgMessage)
	{
		ConnectionLog.info(ownerName, 
                String.format("Parsed info: %s", cgMessage.toString()));
		addLeafAccumulator(new LeafAccumulator("GISMessage", cgMessage.toString()));
		addLeafAccumulator(new LeafAccumulator("CaptchaURL", cgMessage.getPreLoginUrl()));		
		int messageType = cgMessage.getMessageType();
		int responseCode = cgMessage.getResponseCode();
		int errorCode;
		switch (messageType)
		{
			case 200:
				// successful lookup
	    		switch (responseCode)
	    		{
	    			case 201:
                        // A captcha is launched only when a pre-login URL exists to show; an empty
                        // one fails lookup with 17309.
                        if (!TextUtil.isNullOrEmpty(cgMessage.getPreLoginUrl())) {
	                        StateMachineEvent e = new CGCaptchaLaunchEvt(cgMessage);
	                        e.setAccumulator(accumulator);
	                        super.postEvent(e);
                            return;
                        } else {
                            // something is wrong
                            errorCode = 17309;
                        }
	    			    break;

	    			default:
	    				// other response codes are ignored
                        return;
	            }
				break;
	    				
	            // Any message type other than 200 fails with 20001, whereas a type-200 message
	            // with an unhandled response code returns without failing.
	            default:
	       	    	ConnectionLog.error(ownerName, "encountered unhandled messageType= ", messageType, " and responseCode=", responseCode); 	
				    errorCode = 20001;
	    		}
		
	    	notifyLookupFailure(errorCode);
	}

    @Override
    protected void processHttpResponse(HttpResponse2 response)
    {
        String data = response.getResponseBody();
        ConnectionLog.info(ownerName,
            "AP/Gateway response: ", CoreUtil.getLogFilteredString(data, 1));
        // The raw response is recorded under "lookup" before parsing, so it is kept whatever the
        // parse finds.
        addGisResponseDataToLoginInfoAccumulator("lookup", response);
        GisUtil gisUtil = new GisUtil(ownerName);
        CGMessage cgMsg = gisUtil.getCGInfo(data);
        if(cgMsg != null) {
        	processCGMessage(cgMsg);
        } else {
            // Replies without CG tags go through the base lookup handling.
            super.processHttpResponse(response);
        }
    }
}
