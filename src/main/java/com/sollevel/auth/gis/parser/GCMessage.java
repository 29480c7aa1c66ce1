package com.sollevel.auth.gis.parser;

/**
 * A WISPr reply of a gateway that asks for a captcha after the login (CaptchaReply block): the
 * captcha page is the RedirectionURL, its result is polled at the LoginResultsURL.
 */
public class GCMessage extends GISMessage
{
}
