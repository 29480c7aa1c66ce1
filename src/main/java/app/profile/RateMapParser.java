/*
 * Loads rate-map rules from GlobalCMPolicy.xml in a given directory and passes each one to a
 * listener. Each CMPolicy/RateMap/Rate start tag sets the limit type from its selector attribute.
 * The nested Prefix and Suffix end tags store their text, and the Rate end tag reports all three
 * values together. Parsing starts only when load() is called.
 */
package app.profile;

import java.io.File;
import java.io.FileInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.util.ConnectConfig;
import app.util.Logger;

public class RateMapParser extends XmlParserBase {
	public static interface RateMapListener {
		void addRateMap(ConnectConfig.LimitType limitType, String rateMapPrefix, String rateMapSuffix);
	}
	
	private String directoryPath = "";
	private RateMapListener listener = null;
	
	private final String[] rateMapPath = {"CMPolicy", "RateMap", "Rate"};
	private final String[] ratePrefixPath = {"CMPolicy", "RateMap", "Rate", "Prefix"};
	private final String[] rateSuffixPath = {"CMPolicy", "RateMap", "Rate", "Suffix"};

	private ConnectConfig.LimitType selector = null;
	private String ratePrefix = "";
	private String rateSuffix = "";

	public RateMapParser(String dirPath, RateMapListener listener) {
		this.listener = listener;
		this.directoryPath = dirPath;
	}
	
	public void load() {
		FileInputStream fis = null;
		String filename = "GlobalCMPolicy.xml";
		try {
			// The directory path is joined to the file name as is, so it must end with a
			// separator: "/data/" gives "/data/GlobalCMPolicy.xml".
			File file = new File(directoryPath + filename);
			// a missing policy file is skipped silently
			if (file.exists()) {
				fis = new FileInputStream(file);
				readXML(fis);
			}
		}
		catch (Exception e) {
			Logger.warn("OM.RateMapXml", String.format("%s does not exist", filename));
		}
		finally {
			// fis is still null here when the file was missing.
			ConfigManager.close(fis);
		}
	}
	
	@Override
	protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException {
	    int eventType = xpp.getEventType();
	    switch(eventType) {
		case XmlPullParser.START_TAG:
			if (isCurrentPath(rateMapPath)) {
				String value = xpp.getAttributeValue(null, "selector");
				// A Rate element with no selector attribute is treated as unknown. An unknown selector
				// leaves the previous selector in place.
				if ("T".equals(value))
					selector = ConnectConfig.LimitType.Time;
				else if ("V".equals(value))
					selector = ConnectConfig.LimitType.Volume;
				else
				    return true;					
			}
			break;
		case XmlPullParser.END_TAG:
			if (isCurrentPath(ratePrefixPath)) 
				ratePrefix = getText();
			else if (isCurrentPath(rateSuffixPath)) 
				rateSuffix = getText();
			else if (isCurrentPath(rateMapPath)) {
				// A Rate with no Prefix or Suffix of its own reports the value left by the
				// previous Rate, or "" for the first one.
				listener.addRateMap(selector, ratePrefix, rateSuffix);				
			}
			break;
	    default:
		    break;
		}
	    return true;
	}
}
