/*
 * Scans the Service entries of a ServiceInterface document and keeps the URL text of the service
 * named SQM. Each Service start tag records its Name attribute, and the URL end tag beneath it is
 * matched against that name. For the other names, the text is read and discarded.
 */
package app.profile;

import app.util.TextUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SqmServiceParser extends XmlParserBase
{
	private final String[] servicePath = {"ServiceInterface", "Service", "URL"};
	private final String[] serviceInterfacePath = {"ServiceInterface", "Service"};
	private String currentServiceName;
	private String sqmUrl;
	private String defaultUrl = "http://qa-collector.example/datacollector/rest/sqmservice/sqm-list";

	@Override
	protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
	{
		switch (xpp.getEventType())
		{
		case XmlPullParser.START_TAG:

			if (isCurrentPath(serviceInterfacePath))
			{
				currentServiceName = xpp.getAttributeValue(null, "Name");
			}
			break;

		case XmlPullParser.END_TAG:

			// The URL is read at its end tag, after the enclosing Service start tag has already
			// set currentServiceName.
			if (isCurrentPath(servicePath))
			{
				// Names are compared case-sensitively, so "sqm" matches no branch.
				if (currentServiceName.equals("UpdateService"))
				{
					@SuppressWarnings("unused")
					String service = getText();
				}
				else if (currentServiceName.equals("UpdateStatus"))
				{
					@SuppressWarnings("unused")
					String updateStatus = getText();
				}
				else if (currentServiceName.equals("SQMClient"))
				{
					@SuppressWarnings("unused")
					String sqmClient = getText();
				}
				else if (currentServiceName.equals("SQMConnection"))
				{
					@SuppressWarnings("unused")
					String sqmConnection = getText();
				}
				else if (currentServiceName.equals("SQM"))
				{
					// Missing or empty SQM URL text falls back to defaultUrl.
					sqmUrl = getText();
					if (TextUtil.isNullOrEmpty(sqmUrl))
						sqmUrl = defaultUrl;
				}
				else if (currentServiceName.equals("SQMConnectionQuality"))
				{
					@SuppressWarnings("unused")
					String sqmConnectionQuality = getText();
				}
				else if (currentServiceName.equals("SQM"))
				{
					@SuppressWarnings("unused")
					String sqm = getText();
				}
				else if (currentServiceName.equals("ISEELVerification"))
				{
					@SuppressWarnings("unused")
					String iseelVerification = getText();
				}
			}
			break;
		}
		return true;
	}
}
