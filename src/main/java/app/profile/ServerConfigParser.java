/*
 * Reads the hello, ack and log service URLs and the default profile and company IDs from the text
 * of elements directly under ServerConfig. Each value is taken when its element closes, so a value
 * absent from the document stays null. An XmlPullParserException prints its stack trace, and
 * processXml returns true in every case.
 */
package app.profile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ServerConfig XML Parser to read server info.
 *
 */
public class ServerConfigParser extends XmlParserBase {
	/**
	 * Each path is the root ServerConfig followed by one child element name.
	 */
	private final String[] helloPath = { "ServerConfig", "CncHelloURL" };
	private final String[] ackPath = { "ServerConfig", "CncAckURL" };
	private final String[] logServicePath = { "ServerConfig", "LogServiceURL" };
	private final String[] profileIdPath = { "ServerConfig", "DefaultProfileID" };
	private final String[] companyIdPath = { "ServerConfig", "DefaultCompanyID" };

	private String cncHelloURL;
	private String cncAckURL;
	private String logServiceURL;
	private String defaultProfileID;
	private String defaultCompanyID;
	
	private String defaultCncHelloURLName = "CncHelloURL"; 
	private String defaultCncAckURLName = "CncAckURL"; 
	private String defaultLogServiceURLName = "LogServiceURL"; 

	public String getCncAckURL() {
		return cncAckURL;
	}
	
	public String getCncHelloURL() {
		return cncHelloURL;
	}
	
	public String getDefaultCompanyID() {
		return defaultCompanyID;
	}

	public String getDefaultProfileID() {
		return defaultProfileID;
	}

	public String getLogServiceURL() {
		return logServiceURL;
	}

	@Override
	protected boolean processXml(XmlPullParser parser) {
		String currentVal = null;
		int event;
		try {
			event = parser.getEventType();

			switch (event) {
			case XmlPullParser.END_TAG:
				// A repeated element overwrites the value read before it, so the last occurrence
				// wins.
				if (isCurrentPath(helloPath)) {
					currentVal = getText();
					cncHelloURL = currentVal;
				} else if (isCurrentPath(ackPath)) {
					currentVal = getText();
					cncAckURL = currentVal;
				} else if (isCurrentPath(profileIdPath)) {
					currentVal = getText();
					defaultProfileID = currentVal;
				} else if (isCurrentPath(companyIdPath)) {
					currentVal = getText();
					defaultCompanyID = currentVal;
				} else if (isCurrentPath(logServicePath)) {
					currentVal = getText();
					logServiceURL = currentVal;
				}
			}
		} catch (XmlPullParserException e) {
			// The error does not change the result, so callers cannot tell this case apart from a
			// normal event.
			e.printStackTrace();
		}
		return true;
	}
}
