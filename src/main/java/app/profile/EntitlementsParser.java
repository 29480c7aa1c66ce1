/*
 * Collects entitlement records from an activation XML response into a list of EntitlementInfo
 * objects, and reads the enabled flag from a top-level Entitlements element. Each child value of
 * an Entitlement goes into the shared current record when that child's end tag arrives. At the
 * Entitlement end tag the record is appended and a new empty one takes its place. Every path check
 * here uses the case-ignoring variant, so element names match regardless of letter case.
 */
package app.profile;

import java.util.ArrayList;
import java.util.List;

import com.sollevel.entitlements.data.EntitlementInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EntitlementsParser extends XmlParserBase {

	/**
	 * Full name "Entitlements.XML"; searchIgnoringExtnCase also finds "Entitlements.xml".
	 */
	public static final FileNameWithExtension ENTITLEMENTS_FILE_NAME =
			new FileNameWithExtension("Entitlements", "XML");

	/**
	 * A one-element path, unlike the deeper ActivationData/Result paths below, so it matches only
	 * at the top level of the document.
	 */
	private final String[] entitlementsPath = new String[] { "Entitlements" };
	private final String[] entitlementPath = new String[] { "ActivationData", "Result", "Entitlements",
			"Entitlement" };
	private final String[] userEntitlementIdPath = new String[] { "ActivationData", "Result", "Entitlements",
			"Entitlement", "UserEntitlementId" };
	private final String[] titlePath = new String[] { "ActivationData", "Result", "Entitlements", "Entitlement",
			"title" };
	private final String[] descriptionPath = new String[] { "ActivationData", "Result", "Entitlements",
			"Entitlement", "description" };
	private final String[] networkPacksValuePath = new String[] { "ActivationData", "Result", "Entitlements",
			"Entitlement", "networkPacksValue" };
	private final String[] tokenPath = new String[] { "ActivationData", "Result", "Entitlements", "Entitlement",
			"token" };
	private final String[] durationPath = new String[] { "ActivationData", "Result", "Entitlements", "Entitlement",
			"duration" };
	private final String[] validityTypePath = new String[] { "ActivationData", "Result", "Entitlements",
			"Entitlement", "validityType" };
	private final String[] startedAtPath = new String[] { "ActivationData", "Result", "Entitlements", "Entitlement",
			"startedAt" };
	private final String[] expireOnPath = new String[] { "ActivationData", "Result", "Entitlements", "Entitlement",
			"expireOn" };

	private String enabled;

	/**
	 * Inner class whose fields the enclosing parser assigns directly. A child element that never
	 * appears leaves its field null, or 0 for the two long fields.
	 */
	public class Entitlement2 implements EntitlementInfo {

		private String userEntitlementId;
		private String title;
		private String description;
		private long networkPacksValue;
		private String token;
		private long duration;
		private String validityType;
		private String startedAt;
		private String expireOn;

		@Override
		public String getDescription() {
			return description;
		}

		@Override
		public long getDuration() {
			return duration;
		}

		@Override
		public String getExpireOn() {
			return expireOn;
		}

		@Override
		public long getNetworkPacksValue() {
			return networkPacksValue;
		}

		@Override
		public String getStartedAt() {
			return startedAt;
		}

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public String getToken() {
			return token;
		}

		@Override
		public String getUserEntitlementId() {
			return userEntitlementId;
		}

		@Override
		public String getValidityType() {
			return validityType;
		}
	}

	private List<EntitlementInfo> entitlements = new ArrayList<EntitlementInfo>();
	/**
	 * Always holds the record being filled for the Entitlement currently open.
	 */
	private Entitlement2 currentEntitlement = new Entitlement2();

	private String getAttributeValue(XmlPullParser parser, String key) {
		return parser.getAttributeValue(null, key);
	}

	public String getEnabled() {
		return enabled;
	}

	/**
	 * Returns the list field itself, so it keeps growing while parsing continues.
	 */
	public List<EntitlementInfo> getEntitlements() {
		return entitlements;
	}

	@Override
	protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {
		switch (parser.getEventType()) {
		case XmlPullParser.START_TAG: {
			if (isCurrentPathIgnoresCase(entitlementsPath)) {
				getAttributeValue(parser, "companyId");
				// Kept as the raw attribute string, which is null when absent.
				enabled = getAttributeValue(parser, "enabled");
				getAttributeValue(parser, "profileId");
				getAttributeValue(parser, "version");
			}
		}
			break;
		case XmlPullParser.END_TAG: {
			if (isCurrentPathIgnoresCase(userEntitlementIdPath)) {
				currentEntitlement.userEntitlementId = getText();
			} else if (isCurrentPathIgnoresCase(titlePath)) {
				currentEntitlement.title = getText();
			} else if (isCurrentPathIgnoresCase(descriptionPath)) {
				currentEntitlement.description = getText();
			} else if (isCurrentPathIgnoresCase(networkPacksValuePath)) {
				// Long.parseLong throws NumberFormatException for empty or non-numeric text;
				// duration is parsed the same way.
				currentEntitlement.networkPacksValue = Long.parseLong(getText());
			} else if (isCurrentPathIgnoresCase(tokenPath)) {
				currentEntitlement.token = getText();
			} else if (isCurrentPathIgnoresCase(durationPath)) {
				currentEntitlement.duration = Long.parseLong(getText());
			} else if (isCurrentPathIgnoresCase(validityTypePath)) {
				currentEntitlement.validityType = getText();
			} else if (isCurrentPathIgnoresCase(startedAtPath)) {
				currentEntitlement.startedAt = getText();
			} else if (isCurrentPathIgnoresCase(expireOnPath)) {
				currentEntitlement.expireOn = getText();
			} else if (isCurrentPathIgnoresCase(entitlementPath)) {
				// A new object follows each append so that every list entry stays separate;
				// reusing one object would make all entries refer to the last record.
				entitlements.add(currentEntitlement);
				currentEntitlement = new Entitlement2();
			}
		}
			break;
		}

		return true;
	}
}
