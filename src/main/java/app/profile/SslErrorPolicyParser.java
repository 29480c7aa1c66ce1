/*
 * Reads each SslError element in a CMPolicy document's SslErrorPolicy and reports it to the
 * listener as an error type, an ssid and an ignore flag. The attributes are stored at the start
 * tag, and the report is made at the matching end tag.
 */
package app.profile;

import app.policy.SslPolicy.SslErrorType;
import app.util.TextUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SslErrorPolicyParser extends XmlParserBase
{
	public interface SslErrorListener
	{
		void addSslError(SslErrorType errorType, String ssid, boolean ignore);
	}

	private String ssid;
	private String errorType;
	private String ignore;
	private final String[] sslErrorPath = {"CMPolicy", "SslErrorPolicy", 
			"SslError"
	};
	private SslErrorListener listener;

	public SslErrorPolicyParser(SslErrorListener listener)
	{
		if (listener != null)
			this.listener = listener;
	}

	/**
	 * Matching is case-insensitive; null or any other text, such as "revoked", maps to NONE.
	 */
	private SslErrorType parseSslErrorType(String sslError)
	{
		if (sslError != null)
		{
			if (sslError.equalsIgnoreCase("untrusted"))
			{
				return SslErrorType.UNTRUSTED;
			}
			else if (sslError.equalsIgnoreCase("expired"))
			{
				return SslErrorType.EXPIRED;
			}
			else if (sslError.equalsIgnoreCase("invalid"))
			{
				return SslErrorType.INVALID;
			}
		}

		return SslErrorType.NONE;
	}

	@Override
	public boolean processXml(XmlPullParser xpp) throws XmlPullParserException
	{
		boolean ignoreSslError;

		switch (xpp.getEventType())
		{
		case XmlPullParser.START_TAG:

			if (isCurrentPath(sslErrorPath))
			{
				ssid = xpp.getAttributeValue(null, "ssid");
				errorType = xpp.getAttributeValue(null, "error");
				ignore = xpp.getAttributeValue(null, "ignore");
			}

			break;

		case XmlPullParser.END_TAG:

			if (isCurrentPath(sslErrorPath))
			{
				// Only "Yes", in any letter case, sets ignore; a missing or different value, such
				// as "true", leaves it false.
				ignoreSslError = false;

				if (!TextUtil.isNullOrEmpty(ignore))
				{
					ignoreSslError = ignore.equalsIgnoreCase("Yes");
				}

				SslErrorType sslErrorType = parseSslErrorType(errorType);
				listener.addSslError(sslErrorType, ssid, ignoreSslError);
			}

			break;
		}

		return true;
	}
}
