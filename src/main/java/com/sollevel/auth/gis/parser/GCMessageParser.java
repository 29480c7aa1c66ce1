/*
 * Parses into a GCMessage, which getGCMessage then casts back.
 */
package com.sollevel.auth.gis.parser;

import app.util.TextUtil;

/**
 * Reads a gateway reply that holds a CaptchaReply block.
 */
public class GCMessageParser extends GISMessageParser
{
	@Override
	protected void initialize()
	{
		gisMessage = new GCMessage();
	}

	public GCMessage getGCMessage()
	{
		return (GCMessage) gisMessage;
	}

	/**
	 * A plain, case-sensitive substring test on the raw text that does not depend on any parsing;
	 * null or empty text gives false.
	 */
	public boolean isCaptchaAvailable(String gisResponseMessage)
	{
		return !TextUtil.isNullOrEmpty(gisResponseMessage) && gisResponseMessage.contains("<CaptchaReply>");
	}
}
