/*
 * Adds four pre-login values to GISMessage, filled by CGMessageParser from the matching tags; the
 * retry limit and count stay 0 when the reply leaves them out.
 */
package com.sollevel.auth.gis.parser;

/**
 * A WISPr reply with the captcha pre-login values (PreLogin / PreLoginStatusReply blocks).
 */
public class CGMessage extends GISMessage
{
	private String preLoginUrl;
	private String preLoginResultsURL;
	private int preLoginRetryLimit;
	private int preLoginRetryCount;

	public String getPreLoginUrl() { return preLoginUrl; }
	public void setPreLoginUrl(String value) { preLoginUrl = value; }

	public String getPreLoginResultsURL() { return preLoginResultsURL; }
	public void setPreLoginResultsURL(String value) { preLoginResultsURL = value; }

	public int getPreLoginRetryLimit() { return preLoginRetryLimit; }
	public void setPreLoginRetryLimit(int value) { preLoginRetryLimit = value; }

	public int getPreLoginRetryCount() { return preLoginRetryCount; }
	public void setPreLoginRetryCount(int value) { preLoginRetryCount = value; }

	/**
	 * Builds on the parent's text: the two URLs appear only when non-null, but both counts are
	 * always printed, so a reply without pre-login tags ends with ", PreLoginRetryLimit=0,
	 * PreLoginRetryCount=0".
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(super.toString());
		append(sb, "PreLoginURL", preLoginUrl);
		append(sb, "PreLoginResultsURL", preLoginResultsURL);
		sb.append(", PreLoginRetryLimit=").append(preLoginRetryLimit);
		sb.append(", PreLoginRetryCount=").append(preLoginRetryCount);
		return sb.toString();
	}
}
