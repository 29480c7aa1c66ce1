/*
 * Turns the LoginErrorPolicy section of a CMPolicy document into PolicyEntry lists and reports
 * them to a listener. A top-level Retry builds one entry, which is reported alone through
 * onErrorsFound when the Retry closes. A Network opens a list that gains one entry per nested
 * Retry, and the whole list is reported with its ssid through onNetworkFound when the Network
 * closes. The fields entries and currentEntry carry the list and entry under construction from one
 * event to the next, so they depend on elements arriving in document order.
 */
package app.profile;

import java.util.ArrayList;
import java.util.List;

import app.util.TextUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LoginErrorPolicyParser extends XmlParserBase
{
	public interface LoginErrorListener
	{
		void onErrorsFound(List<PolicyEntry> policyEntries);

		void onNetworkFound(String ssid, List<PolicyEntry> policyEntries);
	}

	private final String[] retryPath = {"CMPolicy", "LoginErrorPolicy", "Retry"};
	private final String[] errorPath = {"CMPolicy", "LoginErrorPolicy",
			"Retry", "Error"};
	private final String[] networkPath = {"CMPolicy", "LoginErrorPolicy",
			"Networks", "Network"};
	private final String[] networkRetryPath = {"CMPolicy", "LoginErrorPolicy",
			"Networks", "Network", "Retry"};
	private final String[] networkErrorPath = {"CMPolicy", "LoginErrorPolicy",
			"Networks", "Network", "Retry", "Error"};
	List<PolicyEntry> entries = null;
	PolicyEntry currentEntry = null;
	private String ssid;
	private String type;
	private LoginErrorListener listener;

	public LoginErrorPolicyParser(LoginErrorListener listener)
	{
		this.listener = listener;
	}

	// 1 for an "am-i-on" retry, 0 for any other type
	private int parseType(String type)
	{
		if (type.equalsIgnoreCase("am-i-on"))
		{
			return 1;
		}

		return 0;
	}

	@Override
	protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
	{
		switch (xpp.getEventType())
		{
		case XmlPullParser.START_TAG:

			if (isCurrentPath(retryPath))
			{
				// Each global Retry gets a fresh list, so every onErrorsFound call receives a
				// one-entry list of its own.
				entries = new ArrayList<PolicyEntry>();
				currentEntry = new PolicyEntry();
				type = xpp.getAttributeValue(null, "type");
				currentEntry.type = parseType(type);
			}
			else if (isCurrentPath(networkPath))
			{
				ssid = xpp.getAttributeValue(null, "ssid");
				entries = new ArrayList<PolicyEntry>();
			}
			else if (isCurrentPath(networkRetryPath))
			{
				currentEntry = new PolicyEntry();
				type = xpp.getAttributeValue(null, "type");
				currentEntry.type = parseType(type);
			}

			break;

		case XmlPullParser.END_TAG:

			if (isCurrentPath(errorPath))
			{
				String errorText = getText();
				// Empty Error text is skipped. Non-numeric text makes Integer.parseInt throw
				// NumberFormatException out of processXml.
				if (TextUtil.isNullOrEmpty(errorText))
					return true;

				int error = Integer.parseInt(errorText);
				currentEntry.errorCodes.add(error);
			}
			else if (isCurrentPath(retryPath))
			{
				entries.add(currentEntry);
				// For example, a Retry with type "am-i-on" containing Errors 401 and 503 reports
				// one entry of type 1 with codes [401, 503].
				listener.onErrorsFound(entries);
			}
			else if (isCurrentPath(networkErrorPath))
			{
				String errorText = getText();

				if (TextUtil.isNullOrEmpty(errorText))
					return true;

				int error = Integer.parseInt(errorText);
				currentEntry.errorCodes.add(error);
			}
			else if (isCurrentPath(networkRetryPath))
			{
				entries.add(currentEntry);
			}
			else if (isCurrentPath(networkPath))
			{
				listener.onNetworkFound(ssid, entries);
			}

			break;
		}
		return true;
	}
}
