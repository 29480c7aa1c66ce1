/*
 * Converts the TimeoutPolicy section of a CMPolicy document into listener calls, one per Network
 * and one per Timeout. At a Timeout start tag, the type and default are stored. The Timeout's
 * RetryAttempts/Retry timeouts collect in defaultTimeouts, while each Network child stores its
 * ssid and timeout and collects its own retries. A Network is reported when it closes, before the
 * enclosing Timeout reports its default values at its own end tag. reset then starts fresh state
 * for the next Timeout.
 */
package app.profile;

import java.util.ArrayList;

import app.policy.TimeoutPolicy;
import app.policy.TimeoutPolicy.TimeoutType;
import app.util.NumberParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TimeoutPolicyParser extends XmlParserBase
{
	public interface TimeoutListener
	{
		void addDefaultTimeout(int timeout, TimeoutType timeoutType,
				ArrayList<Integer> retries);

		void addNetworkTimeout(String ssid, int timeout, TimeoutType timeoutType,
				ArrayList<Integer> retries);
	}

	private final String[] defaultPath = {"CMPolicy", "TimeoutPolicy", "Timeout"};
	private final String[] defaultRetryPath = {"CMPolicy", "TimeoutPolicy",
			"Timeout", "RetryAttempts", "Retry"};
	private final String[] networkPath = {"CMPolicy", "TimeoutPolicy", "Timeout",
			"Network"};
	private final String[] networkRetryPath = {"CMPolicy", "TimeoutPolicy",
			"Timeout", "Network", "RetryAttempts", "Retry"};
	private String ssid;
	private ArrayList<Integer> defaultTimeouts = new ArrayList<Integer>();
	private ArrayList<Integer> networkTimeouts = new ArrayList<Integer>();
	private int defaultTimeout;
	private int networkTimeout;
	private TimeoutPolicy.TimeoutType timeoutType;
	private TimeoutListener listener;

	public TimeoutPolicyParser(TimeoutListener listener)
	{
		if (listener != null)
		{
			this.listener = listener;
		}
	}

	private int getIntAttribute(XmlPullParser xpp, String name)
	{
		String intString = xpp.getAttributeValue(null, name);
		return NumberParser.getInteger(intString);
	}

	/**
	 * Matching is case-insensitive; null or unknown text gives NONE.
	 */
	private TimeoutPolicy.TimeoutType parseTimeoutType(String strType)
	{
		TimeoutType timeoutType = TimeoutType.NONE;

		if (strType != null)
		{
			if (strType.compareToIgnoreCase("am-i-on") == 0)
				timeoutType = TimeoutType.AM_I_ON;
			else if (strType.compareToIgnoreCase("auth-post-cred") == 0)
				timeoutType = TimeoutType.AUTH_POST_CRED;
		}

		return timeoutType;
	}

	/**
	 * The lists are replaced rather than cleared, so the listener keeps the ones it received.
	 * timeoutType is not reset here; it is overwritten at the next Timeout start tag.
	 */
	private void reset()
	{
		ssid = "";
		defaultTimeout = 0;
		networkTimeout = 0;
		defaultTimeouts = new ArrayList<Integer>();
		networkTimeouts = new ArrayList<Integer>();
	}

	@Override
	protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
	{
		switch (xpp.getEventType())
		{

		case XmlPullParser.START_TAG:
			if (isCurrentPath(defaultPath))
			{
				String strType = xpp.getAttributeValue(null, "type");

				// Nested Networks inherit this type, because addNetworkTimeout is passed the
				// Timeout's current timeoutType.
				timeoutType = parseTimeoutType(strType);
				defaultTimeout = getIntAttribute(xpp, "default");
			}
			else if (isCurrentPath(defaultRetryPath))
			{
				int retry = getIntAttribute(xpp, "timeout");
				defaultTimeouts.add(retry);
			}
			else if (isCurrentPath(networkPath))
			{
				ssid = xpp.getAttributeValue(null, "ssid");
				networkTimeout = getIntAttribute(xpp, "timeout");
			}
			else if (isCurrentPath(networkRetryPath))
			{
				int retry = getIntAttribute(xpp, "timeout");
				networkTimeouts.add(retry);
			}

			break;

		case XmlPullParser.END_TAG:
			// Each Network gets its own retry list, started fresh after its callback.
			if (isCurrentPath(networkPath))
			{
				// The network list object is passed on and then replaced, so the
				// listener keeps what it received.
				listener.addNetworkTimeout(ssid, networkTimeout, timeoutType,
						networkTimeouts);
				networkTimeouts = new ArrayList<Integer>();
			}

			if (isCurrentPath(defaultPath))
			{
				// For example, type "am-i-on" with default and retry values that parse to 10, 5
				// and 8 yields addDefaultTimeout(10, AM_I_ON, [5, 8]).
				listener.addDefaultTimeout(defaultTimeout, timeoutType,
						defaultTimeouts);
				reset();
			}

			break;
		}

		return true;
	}
}
