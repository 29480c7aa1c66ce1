/*
 * Wraps a CGMessage into a captcha launch event, passing its pre-login URL to the parent and
 * storing a CgLookupInfo built from the message.
 */
package com.sollevel.auth.cg.events;

import com.sollevel.auth.captcha.model.CgLookupInfo;
import com.sollevel.auth.gis.events.CaptchaLaunchEvt;
import com.sollevel.auth.gis.parser.CGMessage;

public class CGCaptchaLaunchEvt extends CaptchaLaunchEvt{
	public CGCaptchaLaunchEvt(CGMessage response){
        super(response.getPreLoginUrl());
        lookupInfo = new CgLookupInfo(response);
    }
}
