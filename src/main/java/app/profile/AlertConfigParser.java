/*
 * Reads a roaming-alert policy from XML pull events and reports what it finds to an AlertListener
 * rather than building a result itself. Reaching the RoamingAlert element turns alerts on. Each
 * AuthMethod under it adds an alert, and each Network under that AuthMethod's ExcludeNetworkList
 * is excluded for that alert. The AuthMethod's Name is kept in alertName between its start and end
 * tags, so nested exclusions can be tied to it.
 */
package app.profile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AlertConfigParser extends XmlParserBase
{
	// <CMPolicy>
	//   <CannedPolicy>
	//	<RoamingAlert>
	//	  <AuthMethod Name="..." NotificationID="...">
	//       <ExcludeNetworkList>
	//       		<Network ssid="..." mac="...">
	private final String[] alertPath = { "CMPolicy", "CannedPolicy", "RoamingAlert" };
	private final String[] authMethodPath = { "CMPolicy", "CannedPolicy", "RoamingAlert", "AuthMethod" };
	/**
	 * Matches only at exactly this depth, so a Network element placed anywhere else in the
	 * document is ignored.
	 */
	private final String[] excludeNetworkPath = { "CMPolicy", "CannedPolicy", "RoamingAlert", "AuthMethod", "ExcludeNetworkList", "Network" };

	public interface AlertListener
	{
		void enableAlerts(boolean enable);
		void addAlert(String ifName, String nofificationId);
		void exludeNetwork(String alertName, String ssid, String mac);
	}

	final AlertListener listener;

	/**
	 * Holds the Name attribute of the AuthMethod being read, which is itself null when that
	 * attribute is missing.
	 */
	String alertName = null;

	public AlertConfigParser(AlertListener listener)
	{
		this.listener = listener;
	}

	private void parseAlert(XmlPullParser parser)
	{
		String name = parser.getAttributeValue(null, "Name");
		String notificationId = parser.getAttributeValue(null, "NotificationID");
		alertName = name;
		listener.addAlert(name, notificationId);
	}

	private void parseExcludedNetwork(XmlPullParser parser)
	{
		String ssid = parser.getAttributeValue(null, "ssid");
		String mac = parser.getAttributeValue(null, "mac");
		listener.exludeNetwork(alertName, ssid, mac);
	}

	private void clearAlertName()
	{
		alertName = null;
	}

	@Override
	protected boolean processXml(final XmlPullParser parser) throws XmlPullParserException
	{
		switch (parser.getEventType())
		{
		case XmlPullParser.START_DOCUMENT:
			break;
		case XmlPullParser.START_TAG:
		{
			if (isCurrentPath(alertPath)) {
				listener.enableAlerts(true);
			} else if(isCurrentPath(authMethodPath)) {
				parseAlert(parser);
			} else if(isCurrentPath(excludeNetworkPath)) {
				parseExcludedNetwork(parser);
			}
			break;
		}
		case XmlPullParser.END_TAG:
		{
			// The base class pops the element from its path only after this call, so the closing
			// AuthMethod tag still matches authMethodPath here.
			if (isCurrentPath(authMethodPath)) {
				clearAlertName();
			}
			break;
		}
		default:
		}

		// Always true, so the base loop reads the whole document.
		return true;
	}
}
