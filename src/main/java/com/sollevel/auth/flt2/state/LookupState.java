/*
 * Replaces the final step of the inherited GIS lookup for FLT2: instead of posting credentials it
 * posts a CaptchaLaunchEvent with the gateway's session cookie and the URL of the final response.
 * The login URL from the parsed reply is only recorded for diagnostics and is not passed on.
 */
package com.sollevel.auth.flt2.state;

import app.diagnostic.LeafAccumulator;
import app.http2.HttpResponse2;

import com.sollevel.auth.flt2.events.CaptchaLaunchEvent;
import com.sollevel.auth.gis.parser.GISMessage;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import java.util.List;
import java.util.Map;

/**
 * GIS lookup of the FLT2 authenticator: once the gateway's login is found, the captcha is shown
 * for the gateway session (its JSESSIONID cookie) instead of posting credentials.
 */
public class LookupState extends com.sollevel.auth.gis.state.LookupState
{
    public LookupState(StateMachine stateMachine)
    {
        super("FLT2LookupState: ", stateMachine);
    }

    @Override
    protected void processFinalResponse(GISMessage gisMessage, HttpResponse2 response)
    {
        addLeafAccumulator(new LeafAccumulator("loginUrl", gisMessage.getLoginURL()));
        // getSessionCookie may return null when the gateway set no JSESSIONID; the event is posted
        // anyway.
        StateMachineEvent evt = new CaptchaLaunchEvent(getSessionCookie(response), response.getURL());
        evt.setAccumulator(accumulator);
        postEvent(evt);
    }

    /**
     * Returns the JSESSIONID cookie the gateway set, or null.
     */
    private static String getSessionCookie(HttpResponse2 response)
    {
        Map<String, List<String>> headers = response.getHeaderFields();
        if (headers == null)
            return null;
        for (Map.Entry<String, List<String>> entry : headers.entrySet())
        {
            // Header names match without regard to case, and null keys or null value lists are
            // skipped.
            if (entry.getKey() == null || !entry.getKey().equalsIgnoreCase("Set-Cookie") || entry.getValue() == null)
                continue;
            for (String cookie : entry.getValue())
            {
                // Each cookie line is split on semicolons, so the name may sit in any position;
                // for "a=1; JSESSIONID=ab12; Path=/" the second part matches and ab12 is returned.
                for (String part : cookie.split(";"))
                {
                    String p = part.trim();
                    // 11 is the length of "JSESSIONID="; the match ignores case, and the first
                    // matching cookie across all headers wins.
                    if (p.regionMatches(true, 0, "JSESSIONID=", 0, 11))
                        return p.substring(11);
                }
            }
        }
        return null;
    }
}
