/*
 * Collects the integer error codes from Error elements under CMPolicy/LogUploadPolicy/Skip, in
 * both the AllPlatforms and Android sections, into one list in document order. Each code is read
 * when its Error element closes. Empty text is skipped, and non-numeric text makes
 * Integer.parseInt throw NumberFormatException, which is not caught here. This class never clears
 * the list, so parsing again appends to it. An XmlPullParserException is logged, and processXml
 * then returns false.
 */
package app.profile;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.util.Logger;
import app.util.TextUtil;

/**
 * CMPolicy xml parser for logupload policy.
 * 
 */
public class LogUploadPolicyParser extends XmlParserBase {

	private final String[] allPlatformsErrorPath = {
            "CMPolicy",
            "LogUploadPolicy", 
            "Skip",
            "AllPlatforms",
            "Error" };
	private final String[] androidErrorPath = { 
            "CMPolicy", 
            "LogUploadPolicy", 
            "Skip", 
            "Android", 
            "Error" };
	private List<Integer> tempErrorsList = new ArrayList<Integer>();

	public List<Integer> getTempErrorsList() {
		return tempErrorsList;
	}

	@Override
	protected boolean processXml(XmlPullParser parser) {
		String currentVal = null;
		int event;
		try {
			event = parser.getEventType();

			switch (event) {
			case XmlPullParser.END_TAG:
				if (isCurrentPath(allPlatformsErrorPath)) {
					currentVal = getText();
					if (!TextUtil.isNullOrEmpty(currentVal)) {
						tempErrorsList.add(Integer.parseInt(currentVal));
					}
				} else if (isCurrentPath(androidErrorPath)) {
					currentVal = getText();
					if (!TextUtil.isNullOrEmpty(currentVal)) {
						tempErrorsList.add(Integer.parseInt(currentVal));
					}
				}
				break;
			}
		} catch (XmlPullParserException exception) {
			Logger.error("OM.LogUploadPolicyXml", "Error while processing the Xml", exception.getMessage());
			return false;
		}
		return true;
	}
}
