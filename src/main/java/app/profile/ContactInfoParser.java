/*
 * Captures one contact's name, company, email, phone, URL and description from a
 * ContactInformation XML document. processXml receives parser events one at a time. On each
 * closing tag it compares the current element path with fixed paths and stores the element's text
 * in the matching field, with the Other element filling the description. A getter returns null for
 * any element that never appeared. The availability flag does not come from the XML; it holds
 * whatever setContactInfoAvailable last set.
 */
package app.profile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Contact info XML parser.
 * 
 */
public class ContactInfoParser extends XmlParserBase {

	/**
	 * Each path names the elements from the root down to one target element and is matched against
	 * the current position by isCurrentPath.
	 */
	private final String[] contactDisplayPath = { "ContactInformation", "ContactDisplayInfo" };
	private final String[] namePath = { "ContactInformation", "ContactDisplayInfo", "Name" };
	private final String[] companyPath = { "ContactInformation", "ContactDisplayInfo","Company" };
	private final String[] emailPath = { "ContactInformation", "ContactDisplayInfo", "Email" };
	private final String[] phonePath = { "ContactInformation", "ContactDisplayInfo", "Phone" };
	private final String[] urlPath = { "ContactInformation", "ContactDisplayInfo", "URL" };
	private final String[] otherPath = { "ContactInformation", "ContactDisplayInfo", "Other" };
	private boolean contactInfoAvailable;
	
	/**
	 * These fields hold the contact parsed by this instance.
	 */
	private String contactName;
	private String contactCompany;
	private String contactEmail;
	private String contactPhone;
	private String contactURL;
	private String contactDescription;
	
	/**
	 * A null namespace selects the attribute by its plain name, and XmlPullParser returns null
	 * when the attribute is absent.
	 */
	private String getAttributeValue(XmlPullParser parser, String name) {
		return parser.getAttributeValue(null, name);
	}
	
	public String getCompany() {
		return contactCompany;
	}

	public String getDescription() {
		return contactDescription;
	}

	public String getEmail() {
		return contactEmail;
	}

	public String getName() {
		return contactName;
	}

	public String getPhone() {
		return contactPhone;
	}

	public String getURL() {
		return contactURL;
	}

	public boolean isContactInfoAvailable() {
		return contactInfoAvailable;
	}

	@Override
	protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {
		int event = parser.getEventType();
		switch (event) {
		case XmlPullParser.START_TAG:
			if (isCurrentPath(contactDisplayPath)) {
				getAttributeValue(parser, "display");
			}
			break;
		case XmlPullParser.END_TAG:
			// Name is tested in its own if, while the other fields form a chain. All the paths
			// differ, so at most one field is set per closing tag.
			if (isCurrentPath(namePath)) {
				contactName = getText();
			} 
			if (isCurrentPath(companyPath)) {
				contactCompany = getText();
			} else if (isCurrentPath(emailPath)) {
				contactEmail = getText();
			} else if (isCurrentPath(phonePath)) {
				contactPhone = getText();
			} else if (isCurrentPath(urlPath)) {
				contactURL = getText();
			} else if (isCurrentPath(otherPath)) {
				contactDescription = getText();
			}			
			break;
		}
		// Returns true for every event type, including the types this switch ignores.
		return true;
	}

	public void setContactInfoAvailable(boolean hasContactInfo) {
		this.contactInfoAvailable = hasContactInfo;
	}
}
