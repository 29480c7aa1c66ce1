/*
 * Walks the Networks section of the policy XML and reports, for each network SSID, every supported
 * service and failover auth method to a listener. ssid is set when a Network opens and cleared
 * when it closes, so callbacks inside a Network carry its SSID. A plain Service element reports
 * its text directly. A ServiceV2 element first collects its AuthMethod and ShowCaptcha children,
 * reports when it closes, and then resets them.
 */
package app.passpoint.policy;

import app.profile.XmlParserBase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class NetworkPolicyParser extends XmlParserBase {
	private static final String[] NETWORK_PATH = { "CMPolicy",
			"InflightPolicyV2", "Networks", "Network" };
	private static final String[] SERVICE_PATH = { "CMPolicy",
			"InflightPolicyV2", "Networks", "Network", "SupportedServices",
			"Service" };

	private static final String[] SERVICE_V2_PATH = { "CMPolicy",
			"InflightPolicyV2", "Networks", "Network", "SupportedServices",
			"ServiceV2" };
	private static final String[] AUTH_METHOD_PATH = { "CMPolicy",
			"InflightPolicyV2", "Networks", "Network", "SupportedServices",
			"ServiceV2", "AuthMethod" };
	private static final String[] SHOW_CAPTCHA_PATH = { "CMPolicy",
			"InflightPolicyV2", "Networks", "Network", "SupportedServices",
			"ServiceV2", "ShowCaptcha" };

    private static final String[] FAILOVER_AUTH_PATH = { "CMPolicy",
        "InflightPolicyV2", "Networks", "Network", "Failover", "AuthMethod" };

	public interface NetworkListener {
		void updateNetworkInfo(String ssid, NetworkInfo2 srvcInfo);
		void updateFailOver(String ssid, PolicyFailover failover);
	}

	private NetworkListener listener;
	private String ssid;
	private String authMethod;
	private String showCaptcha;
    /**
     * The refid attribute of the failover AuthMethod being read, held from its opening tag to its
     * closing tag.
     */
    private String refId;

	NetworkPolicyParser(NetworkListener networkListener) {
		listener = networkListener;
	}

	@Override
	protected boolean processXml(XmlPullParser parser)
			throws XmlPullParserException {
		int eventType = parser.getEventType();
		switch (eventType) {
		case XmlPullParser.START_TAG:
			if (isCurrentPath(NETWORK_PATH)) {
				ssid = parser.getAttributeValue(null, "ssid");
			} else if (isCurrentPath(FAILOVER_AUTH_PATH)) {
                refId = parser.getAttributeValue(null, "refid");
            }
            break;
		case XmlPullParser.END_TAG:
			if (isCurrentPath(NETWORK_PATH)) {
				ssid = null;
			} else if (isCurrentPath(SERVICE_PATH)) {
				// Plain form: the element text alone builds the NetworkInfo2, so
				// "<Service>X</Service>" gives NetworkInfo2("X").
				listener.updateNetworkInfo(ssid,
						new NetworkInfo2(getText()));
			} else if (isCurrentPath(AUTH_METHOD_PATH)) {
				authMethod = getText();
			} else if (isCurrentPath(SHOW_CAPTCHA_PATH)) {
				showCaptcha = getText();
			} else if (isCurrentPath(SERVICE_V2_PATH)) {
				boolean show;
				// The captcha is shown unless ShowCaptcha reads "Off" in any letter case; a
				// missing value or anything else, such as "no", means show.
				if (showCaptcha == null || !showCaptcha.equalsIgnoreCase("Off")) {
					show = true;
				} else {
					show = false;
				}
				listener.updateNetworkInfo(ssid, new NetworkInfo2(authMethod,
						show));
				// Cleared so that values from one ServiceV2 do not carry into the next; a
				// ServiceV2 without an AuthMethod reports null.
				showCaptcha = null;
				authMethod = null;
            } else if (isCurrentPath(FAILOVER_AUTH_PATH)) {
                // Pairs the failover element text with the refid captured at its opening tag.
                PolicyFailover failover = new PolicyFailover(getText(), refId);

                listener.updateFailOver(ssid, failover);
                refId = null;
            }
            break;
		default:
			break;
		}

		return true;
	}
}
