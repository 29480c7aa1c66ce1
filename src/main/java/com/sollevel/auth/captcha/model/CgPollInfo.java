/*
 * Poll data whose base URL is the CG message's pre-login results URL. It keeps the message so the
 * polling state can read the results URL and the retry limit, and without a message these getters
 * give null and 0.
 */
package com.sollevel.auth.captcha.model;

import com.sollevel.auth.gis.parser.CGMessage;
import com.sollevel.auth.gis.payload.GisPollData;

public class CgPollInfo extends GisPollData
{
    private final CGMessage cgMessage;

    public CgPollInfo(CGMessage cgMessage)
    {
        super(cgMessage.getPreLoginResultsURL());
        this.cgMessage = cgMessage;
    }

    public String getPreLoginResultsURL()
    {
        if(cgMessage == null)
            return null;
        return cgMessage.getPreLoginResultsURL();
    }

    public int getPreLoginRetryLimit()
    {
        if(cgMessage == null)
            return 0;
        return cgMessage.getPreLoginRetryLimit();
    }
}
