/*
 * Reads auto-redirect rules from a CMPolicy XML document and hands each one to a listener. The
 * start tag of each CMPolicy/AutoRedirectPolicy/AutoRedirect element saves its ssid, type and
 * enabled attributes into fields. The matching end tag logs those values, converts them and passes
 * them to addAutoRedirectNetwork, so the fields carry state from one tag to the next.
 */
package app.profile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.policy.GlobalRedirectPolicy;
import app.util.Logger;
import app.util.TextUtil;

public class AutoRedirectParser extends XmlParserBase {
	
	private final String[] autoRedirectPath = {"CMPolicy", "AutoRedirectPolicy", "AutoRedirect"};
	/**
	 * Receives the auto redirect rules as they are parsed.
	 */
	private AutoRedirectListener listener;
	private String ssid;
	private String type;
	private String enabled;

	/**
	 * A null argument leaves the listener field at null.
	 */
	public AutoRedirectParser(AutoRedirectListener listener) {
		if (listener != null)
			this.listener = listener;
	}

	/**
	 * Only "am-i-on", in any letter case, maps to AM_I_ON; null or any other text yields NONE.
	 */
	private GlobalRedirectPolicy.RedirectType parseRedirectType(String redirectType) {
		if (redirectType != null && redirectType.equalsIgnoreCase("am-i-on")) {
			return GlobalRedirectPolicy.RedirectType.AM_I_ON;
		}
		return GlobalRedirectPolicy.RedirectType.NONE;
	}

	@Override
	protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException {
		int eventType = xpp.getEventType();
		switch (eventType) {
		case XmlPullParser.START_TAG:
			if (isCurrentPath(autoRedirectPath)) {
				ssid = xpp.getAttributeValue(null, "ssid");
				type = xpp.getAttributeValue(null, "type");
				enabled = xpp.getAttributeValue(null, "enabled");
			}
			break;
		case XmlPullParser.END_TAG:
			if (isCurrentPath(autoRedirectPath)) {
				Logger.debug("OM.AutoRedirectPolicyXml", new Object[] {
						"Found AutoRedirectPolicy for network ",
						String.format("%s : %s : %s", ssid, type, enabled) });
				// Rules are enabled by default: only an enabled value of "no", in any case, turns
				// one off, so a missing, empty or "false" value keeps it on.
				boolean isEnabled = true;
				if (!TextUtil.isNullOrEmpty(enabled) && enabled.equalsIgnoreCase("no"))
					isEnabled = false;
				listener.addAutoRedirectNetwork(ssid, parseRedirectType(type), isEnabled);
			}
			break;
		default:
			break;
		}	
	    return true;
	}

	public interface AutoRedirectListener {
		void addAutoRedirectNetwork(String ssidPrefix,
				GlobalRedirectPolicy.RedirectType redirectType, boolean isEnabled);
	}
}
