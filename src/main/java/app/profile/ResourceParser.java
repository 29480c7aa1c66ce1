/*
 * Collects ID-to-text pairs from XML laid out as Resources/Resource/Value into a map. processXml
 * handles one pull-parser event per call, and getResourceValue looks up the result.
 */
package app.profile;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResourceParser extends XmlParserBase {

	private final String[] resourcesPath = { "Resources", "Resource" };
	private final String[] valuePath = { "Resources", "Resource", "Value" };

	Map<String, String> values = new HashMap<String, String>();

	private String currentId = "";
	private String currentValue = "";

	private String readId(XmlPullParser parser) {
		return parser.getAttributeValue(null, "ID");
	}

	/**
	 * Returns null for an ID that was never stored.
	 */
	public String getResourceValue(String id) {
		return values.get(id);
	}

	@Override
	protected boolean processXml(XmlPullParser parser)
			throws XmlPullParserException {

		switch (parser.getEventType()) {
		case XmlPullParser.START_TAG:
			if (isCurrentPath(resourcesPath)) {
				// The ID attribute of each Resource start tag is remembered in currentId until a
				// later end tag stores it in the map.
				currentId = readId(parser);
			}
			break;
		case XmlPullParser.END_TAG:
			if (isCurrentPath(valuePath)) {
				currentValue = getText();
			}
			values.put(currentId, currentValue);
			break;
		}
		return true;
	}

}
