/*
 * Plain mutable holder: each setter overwrites one field, and the string fields stay null until
 * set. toString renders only what is set, and its append helper is shared with subclasses so their
 * extra fields follow the same format.
 */
package com.sollevel.auth.gis.parser;

/**
 * The values of a WISPr gateway reply (WISPAccessGatewayParam), as GISMessageParser reads them.
 * Numbers that the reply leaves out stay 0.
 */
public class GISMessage
{
	private String accessProcedure;
	private String accessLocation;
	private String locationName;
	private String loginURL;
	private String abortLoginURL;
	private String loginResultsURL;
	private String nextURL;
	private String logoffURL;
	private String redirectionURL;
	private String replyMessage;
	/**
	 * The fields keep no separate presence flag, so a tag sent with the value 0 looks the same as
	 * one that was never sent.
	 */
	private int delay;
	private int messageType;
	private int responseCode;

	public String getAccessProcedure() { return accessProcedure; }
	public void setAccessProcedure(String value) { accessProcedure = value; }

	public String getAccessLocation() { return accessLocation; }
	public void setAccessLocation(String value) { accessLocation = value; }

	public String getLocationName() { return locationName; }
	public void setLocationName(String value) { locationName = value; }

	public String getLoginURL() { return loginURL; }
	public void setLoginURL(String value) { loginURL = value; }

	public String getAbortLoginURL() { return abortLoginURL; }
	public void setAbortLoginURL(String value) { abortLoginURL = value; }

	public String getLoginResultsURL() { return loginResultsURL; }
	public void setLoginResultsURL(String value) { loginResultsURL = value; }

	public String getNextURL() { return nextURL; }
	public void setNextURL(String value) { nextURL = value; }

	public String getLogoffURL() { return logoffURL; }
	public void setLogoffURL(String value) { logoffURL = value; }

	public String getRedirectionURL() { return redirectionURL; }
	public void setRedirectionURL(String value) { redirectionURL = value; }

	public String getReplyMessage() { return replyMessage; }
	public void setReplyMessage(String value) { replyMessage = value; }

	public int getDelay() { return delay; }
	public void setDelay(int value) { delay = value; }

	public int getMessageType() { return messageType; }
	public void setMessageType(int value) { messageType = value; }

	public int getResponseCode() { return responseCode; }
	public void setResponseCode(int value) { responseCode = value; }

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("MessageType=").append(messageType);
		sb.append(", ResponseCode=").append(responseCode);
		append(sb, "AccessProcedure", accessProcedure);
		append(sb, "AccessLocation", accessLocation);
		append(sb, "LocationName", locationName);
		append(sb, "LoginURL", loginURL);
		append(sb, "AbortLoginURL", abortLoginURL);
		append(sb, "LoginResultsURL", loginResultsURL);
		append(sb, "NextURL", nextURL);
		append(sb, "LogoffURL", logoffURL);
		append(sb, "RedirectionURL", redirectionURL);
		append(sb, "ReplyMessage", replyMessage);
		// Unlike the other two numbers, delay is printed only when nonzero.
		if (delay != 0)
			sb.append(", Delay=").append(delay);
		return sb.toString();
	}

	/**
	 * Skips null values, so unset fields never show up as ", Name=null" in the text.
	 */
	protected static void append(StringBuilder sb, String name, Object value)
	{
		if (value != null)
			sb.append(", ").append(name).append('=').append(value);
	}
}
