package com.sollevel.auth.captcha.model;

import com.sollevel.auth.gis.parser.CGMessage;
import com.sollevel.auth.gis.payload.GisPreLoginData;

public class CgLookupInfo extends GisPreLoginData
{
	/**
	 * Kept so the launch state can hand the same message on to polling.
	 */
	private final CGMessage cgMessage;

    /**
     * Pre-login data built from the CG message's pre-login URL, keeping the message itself.
     */
    public CgLookupInfo(CGMessage cgMessage)
    {
        // Throws if cgMessage is null, because the URL is read before the field is set.
        super(cgMessage.getPreLoginUrl());
        this.cgMessage = cgMessage;
    }

    public final CGMessage getCGMessage()
    {
    	return cgMessage;
    }
}
