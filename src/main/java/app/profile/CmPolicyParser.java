/*
 * Reads one numeric setting from a policy XML document: at the end tag of
 * CMPolicy/NonPortalCurationPolicy/VicinityDistance, that element's text is parsed as a double and
 * kept for getVicinityDistance.
 */
package app.profile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CmPolicyParser extends XmlParserBase {

	private static final String[] cmPolicyPath =
			new String[] { "CMPolicy", "NonPortalCurationPolicy", "VicinityDistance" };

	/**
	 * Stays -1.0 when the element never appears; non-numeric text makes parseDouble throw
	 * NumberFormatException instead.
	 */
	private double vicinityDistance = -1.0;

	double getVicinityDistance() {
		return vicinityDistance;
	};

	@Override
	protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {
		switch (parser.getEventType()) {
		case XmlPullParser.START_TAG:
			break;
		case XmlPullParser.END_TAG: {
			if (isCurrentPath(cmPolicyPath)) {
				vicinityDistance = Double.parseDouble(getText());
			}
		}
			break;
		}

		return true;
	}

}
