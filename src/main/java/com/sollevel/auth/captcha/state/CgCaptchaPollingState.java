/*
 * Polls the captcha results URL and turns each gateway reply into one of three outcomes: poll
 * again, post a success event, or report a failure code. Replies without CG tags are followed as
 * redirects up to a limit. Replies with CG tags are judged by message type, response code, the
 * gateway's retry count and the local poll count. startPolling must run first, because it captures
 * the retry limit and results URL that the reply handling depends on.
 */
package com.sollevel.auth.captcha.state;

import com.sollevel.auth.captcha.model.CgPollInfo;
import com.sollevel.auth.gis.events.CaptchaSuccessEvt;
import com.sollevel.auth.gis.parser.CGMessage;
import com.sollevel.auth.gis.parser.GisUtil;
import com.sollevel.auth.gis.payload.GisPollData;
import com.sollevel.auth.gis.state.CaptchaPollingState;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import app.diagnostic.LeafAccumulator;
import app.http2.HttpResponse2;
import app.util.CoreUtil;
import app.util.TextUtil;

public class CgCaptchaPollingState extends CaptchaPollingState
{
	public CgCaptchaPollingState(StateMachine m)
	{
		super("CGCaptchaPollingState: ", m);
	}

    // to ensure we do not get in an infinite loop
    int captchaSuccessCount = 0;
	
	/**
	 * Both are set in startPolling. Every pending reply is compared with retryLimit, and each
	 * further poll goes back to resultsUrl.
	 */
	int retryLimit;
	String resultsUrl;

	@Override
	public void onTimeout()
	{
		super.onTimeout();
		ConnectionLog.info(ownerName, stateName, "Timeout during captcha polling state");
		notifyCaptchaFailure(20002);
	}  
	
    @Override
	protected void processHttpResponse(HttpResponse2 response)
    {
    	// parse the response body for CG captcha info
        String data = response.getResponseBody();
        ConnectionLog.info(ownerName, stateName,
            "AP/Gateway response: ",
            CoreUtil.getLogFilteredString(data, 1));

        GisUtil gisUtil = new GisUtil(ownerName);
        CGMessage cgMsg = gisUtil.getCGInfo(data);
        if (cgMsg == null) {
            // no captcha tags: see if the protocol calls for us to follow a URL
        	int errorCode;
        	// redirectCount is inherited. The seventh reply without CG tags fails with 17502;
        	// earlier ones follow a redirect or meta-refresh URL if found, or else fail with
        	// 17302.
        	if (++redirectCount > 6)
        	{
                ConnectionLog.logDiagInfo(ownerName, stateName,
                	"GIS failure, redirect count exceeded while polling for Captcha result!!!");
                errorCode = 17502;
        	}
        	else 
        	{
                ConnectionLog.info(ownerName, stateName, "Captcha tags not found, looking for redirect/metarefresh URL"); 
                String redirectUrl = gisUtil.getRedirectURL(response);
                if (!TextUtil.isNullOrEmpty(redirectUrl)) {
                	super.continuePolling(redirectUrl);
                	return;
                }
                ConnectionLog.info(ownerName, stateName, "Protocol error, no redirect or metarefresh URL found"); 
                errorCode = 17302;
        	}
        	notifyCaptchaFailure(errorCode);
        } else{  //handle the CAPTCHA info
        	processCaptchaInfo(cgMsg);
        }
    }
	
	@Override
	protected void startPolling(GisPollData gisPollData)
	{
		// The cast requires CgPollInfo. The fields are filled before super.startPolling runs.
		CgPollInfo cgPollInfo = (CgPollInfo) gisPollData;
		retryLimit = cgPollInfo.getPreLoginRetryLimit();
		resultsUrl = cgPollInfo.getPreLoginResultsURL();
		super.startPolling(gisPollData);
	}

	void processCaptchaInfo(CGMessage cgMsg)
	{
		ConnectionLog.logDiagInfoEx(ownerName, stateName, "processCaptchaInfo: " + cgMsg.toString());
		addLeafAccumulator(new LeafAccumulator("GISMessage", cgMsg.toString()));
		
		// Every path that breaks out of the switch sets a nonzero code first; only the paths that
		// return early skip notifyCaptchaFailure.
		int failureCode = 0;

		int msgType = cgMsg.getMessageType();
		int rspCode = cgMsg.getResponseCode();
		
		switch (msgType)
		{
    		case 201:
    			// captcha result message
    			switch(rspCode)
    			{
    				case 50:
                        // cap success redirects so a gateway that keeps reporting success cannot loop forever
                        if (++captchaSuccessCount <= 3) {
    				        StateMachineEvent evt = new CaptchaSuccessEvt();
    				        evt.setAccumulator(accumulator);
                            super.postEvent(evt);
                            return;
                        } else {
                    	    ConnectionLog.logDiagInfoEx(ownerName, stateName,
                                "Exceeded captcha redirects");
                        	addLeafAccumulator(new LeafAccumulator("DiagMessage",
                        		"Exceeded captcha redirects, maybe due to malfunctioned gateway response")); 	
                            failureCode = 20001;
                        }
                        break;
    				// Only logged: it returns without reporting a failure or polling again.
    				case 100:
    					ConnectionLog.logDiagInfoEx(ownerName, stateName, "Captcha!!! Login Failed");
    					return;
    				case 102:
    					ConnectionLog.logDiagInfoEx(ownerName, stateName, "Captcha Failed: received SERVER_TIMEOUT (201) as response code");
    					failureCode = 17102;
                        break;
    				case 105:
    					ConnectionLog.logDiagInfoEx(ownerName, stateName, "Captcha Failed: Server Disabled response code (105)");
    					failureCode = 17105;
                        break;
    				case 201:
    		            handleDelay(cgMsg.getDelay(), 4);
    					ConnectionLog.logDiagInfoEx(ownerName, stateName, "Captcha Authentication: Pending");
    					//need to handle the case where we have exceeded the retryLimit or the pollTimeout
    					ConnectionLog.logDiagInfoEx(ownerName, stateName, "Retry Count = "
                            + cgMsg.getPreLoginRetryCount());
    					// The gateway's retry count is checked before the poll count. With a limit
    					// of 5, a count of 5 fails with 20003 even if fewer than 60 polls have
    					// run; a poll count of 60 or more gives 20002 only when the retry limit
    					// has not been reached.
    					if (cgMsg.getPreLoginRetryCount() >= retryLimit)
    					{
    						ConnectionLog.logDiagInfoEx(ownerName, stateName, "Exceeded captcha max retry limit");

    						// A poll count of 1 means the first reply already hit the limit, which
    						// is logged as a gateway rejection.
    						if(super.getCaptchaPollCount() == 1)
    							ConnectionLog.logDiagInfoEx(ownerName, stateName, "gateway has rejected the login attempt");

    						addLeafAccumulator(new LeafAccumulator("DiagMessage",
    							"Exceeded captcha max retry limit"));
    						failureCode = 20003;
    					}
    					else if (super.getCaptchaPollCount() >= 60)
    					{
                            ConnectionLog.logDiagInfoEx(ownerName, stateName, "Captcha timed-out");
    						addLeafAccumulator(new LeafAccumulator("DiagMessage", "Captcha timed-out")); 	
    						failureCode = 20002;
    					}
    					else
    					{   // keep polling; a solved captcha resets the poll count to 0
    						// Polls the results URL saved in startPolling again, not a redirect
    						// target.
    						super.continuePolling(resultsUrl);
    						return;
    					}	
                        break;
                    default:
                        ConnectionLog.logDiagInfoEx(ownerName, stateName, "Captcha Failed: unhandled reponseCode", rspCode);
                        failureCode = 20001;
    			}
    			break;
    		default: //something is wrong
				ConnectionLog.logDiagInfoEx(ownerName, stateName, "Captcha Failed: unhandled messageType= ", msgType, " reponseCode=", rspCode); 	
                failureCode = 20001;
		}
		//failure case just handled, if success case returned above
		notifyCaptchaFailure(failureCode);	
	}	

}
