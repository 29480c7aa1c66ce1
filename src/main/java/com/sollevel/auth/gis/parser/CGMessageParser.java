/*
 * Swaps in a CGMessage at initialize so that the inherited parsing fills it with the extra values.
 */
package com.sollevel.auth.gis.parser;

/**
 * Reads the captcha pre-login tags on top of the WISPr tags.
 */
public class CGMessageParser extends GISMessageParser
{
	@Override
	protected void initialize()
	{
		// The casts in setGISTagValue and GetCGMessage depend on this; with any other message type
		// they would throw ClassCastException.
		gisMessage = new CGMessage();
	}

	public CGMessage GetCGMessage()
	{
		return (CGMessage) gisMessage;
	}

	@Override
	protected void setGISTagValue(String tag_name, String tag_value)
	{
		CGMessage cgMessage = (CGMessage) gisMessage;
		// Tag names match without regard to case; unknown tags go to the parent so the standard
		// fields are still filled.
		if (tag_name.equalsIgnoreCase("PreLoginURL")) {
			cgMessage.setPreLoginUrl(tag_value);
		} else if (tag_name.equalsIgnoreCase("PreLoginResultsURL")) {
			cgMessage.setPreLoginResultsURL(tag_value);
		} else if (tag_name.equalsIgnoreCase("PreLoginRetryLimit")) {
			// trim accepts surrounding whitespace, so " 3 " gives 3; a non-numeric value throws
			// NumberFormatException out of this method.
			cgMessage.setPreLoginRetryLimit(Integer.parseInt(tag_value.trim()));
		} else if (tag_name.equalsIgnoreCase("PreLoginRetryCount")) {
			cgMessage.setPreLoginRetryCount(Integer.parseInt(tag_value.trim()));
		} else {
			super.setGISTagValue(tag_name, tag_value);
		}
	}
}
