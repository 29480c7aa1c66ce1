/*
 * Streams the policy XML and builds one ProviderConfig per Service element, named by its
 * authMethod attribute, holding the API endpoints and portals nested inside it. Opening tags
 * create the working objects and fill them from attributes. Closing tags copy a finished API or
 * portal into the current config, and the closing Service tag hands a copy of the config, plus a
 * NetworkInfo2, to the listener before resetting. The fields hold this in-progress state, so child
 * elements are only filled while their enclosing element is open.
 */
package app.passpoint.policy;

import app.util.TextUtil;
import app.util.Logger;
import app.util.NumberParser;
import app.profile.XmlParserBase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class AuthPolicyParser extends XmlParserBase {
	private static final String[] API_PATH = { "CMPolicy", "InflightPolicyV2",
			"AuthServices", "Service", "API" };
	private static final String[] PORTAL_PATH = { "CMPolicy",
			"InflightPolicyV2", "AuthServices", "Service", "Portal" };
	private static final String[] PORTAL_URL_ENTRY_PATH = { "CMPolicy",
			"InflightPolicyV2", "AuthServices", "Service", "Portal", "UrlEntry" };
	private static final String[] SERVICE_PATH = { "CMPolicy",
			"InflightPolicyV2", "AuthServices", "Service" };
	private static final String[] API_URL_ENTRY_PATH = { "CMPolicy",
			"InflightPolicyV2", "AuthServices", "Service", "API", "UrlEntry" };

	/**
	 * Receives one callback for each closed Service element.
	 */
	private AuthServiceListener listener;
	private NetworkInfo2 realmList;
	private ServiceCategory serviceType;
	private ProviderConfig.ApiInfo apiInfo;
	private String authMethod;
	private ProviderConfig authConfig;
	private ProviderConfig.PortalInfo portalInfo;
	private String portalId;

	public interface AuthServiceListener {
		void updateAuthService(NetworkInfo2 realmList, ProviderConfig serviceInfo);
	}

	AuthPolicyParser(AuthServiceListener aListener) {
		listener = aListener;
	}

	@Override
	protected boolean processXml(XmlPullParser parser)
			throws XmlPullParserException {
		int eventType = parser.getEventType();
		switch (eventType) {
		case XmlPullParser.START_TAG:
			if (isCurrentPath(SERVICE_PATH)) {
				authMethod = parser.getAttributeValue(null, "authMethod");
				// Each Service opening replaces the working config and realm list. realmList is
				// built from the same authMethod and passed to the listener as is.
				authConfig = new ProviderConfig(authMethod);
				realmList = new NetworkInfo2(authMethod);
			} else if (isCurrentPath(API_PATH)) {
				apiInfo = new ProviderConfig.ApiInfo();

				String categoryStr = parser
						.getAttributeValue(null, "category");
				if (!TextUtil.isNullOrEmpty(categoryStr)) {
					// An unrecognized category makes searchEnum return null, and that API is then
					// dropped when its closing tag arrives.
					serviceType = ServiceCategory.searchEnum(categoryStr);
				}

				String retryString = parser.getAttributeValue(null,
						"retryInterval");
				apiInfo.retryInterval = NumberParser.getInteger(retryString);
			} else if (isCurrentPath(API_URL_ENTRY_PATH)) {
				// Fills the apiInfo created by the enclosing API opening tag.
				apiInfo.url = parser.getAttributeValue(null, "url");
				apiInfo.userAgent = parser.getAttributeValue(null, "useragent");
			} else if (isCurrentPath(PORTAL_PATH)) {
				portalId = parser.getAttributeValue(null, "referalID");

				portalInfo = new ProviderConfig.PortalInfo();
				portalInfo.airlineCode = parser.getAttributeValue(null,
						"airlineCode");
				portalInfo.userVisible = parser.getAttributeValue(null,
						"visibleToUser");
			} else if (isCurrentPath(PORTAL_URL_ENTRY_PATH)) {
				// Fills the portalInfo created by the enclosing Portal opening tag.
				portalInfo.url = parser.getAttributeValue(null, "url");
				portalInfo.userAgent = parser
						.getAttributeValue(null, "useragent");
			}

			break;

		case XmlPullParser.END_TAG:
			if (isCurrentPath(API_PATH)) {
				if (serviceType != null) {
					// Stores a copy under its category, so a later API with the same category
					// replaces the earlier entry.
					authConfig.apis.put(serviceType, apiInfo.clone());
					serviceType = null;
					apiInfo = null;
				} else {
					// With no usable category, serviceType stays null and apiInfo is kept until
					// the next API opening tag replaces it.
					Logger.info("SMC.AuthServicePolicy",
							"Unable to read this type of category");
				}
			} else if (isCurrentPath(SERVICE_PATH)) {
				// The clone gives the listener its own config and maps. ApiInfo values are copied,
				// while PortalInfo values are still shared with the working config.
				listener.updateAuthService(realmList, authConfig.clone());
				authConfig = null;
				authMethod = null;
				realmList = null;
			} else if (isCurrentPath(PORTAL_PATH)) {
				// Keyed by the referalID attribute; when that attribute is absent the key is null,
				// which the map accepts.
				authConfig.portals.put(portalId, portalInfo.clone());
				portalId = null;
				portalInfo = null;
			}

			break;

		default:
			break;
		}

		return true;
	}

}
