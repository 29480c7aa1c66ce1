/*
 * Wraps a CGMessage into a captcha poll event, naming it by its own simple class name and storing
 * a CgPollInfo built from the message.
 */
package com.sollevel.auth.cg.events;

import com.sollevel.auth.captcha.model.CgPollInfo;
import com.sollevel.auth.gis.events.CaptchaPollEvt;
import com.sollevel.auth.gis.parser.CGMessage;

public class CGCaptchaPollEvt extends CaptchaPollEvt{
	public CGCaptchaPollEvt(CGMessage response){
        super(CGCaptchaPollEvt.class.getSimpleName());
        pollInfo = new CgPollInfo(response);
    }
}
