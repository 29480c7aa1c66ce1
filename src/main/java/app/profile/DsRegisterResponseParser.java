/*
 * Collects the status, error message and error code from a dsRegisterResponse document so they can
 * be read through the getters. Each value is taken from its element's text at the end tag; start
 * tags are ignored.
 */
package app.profile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DsRegisterResponseParser extends XmlParserBase
{
	private final String[] statusPath = {"dsRegisterResponse", "status"};
	private final String[] errMsgPath = {"dsRegisterResponse", "errMsg"};
	private final String[] errCodePath = {"dsRegisterResponse", "errCode"};
	/**
	 * Values that are never set stay as empty strings, and a repeated element keeps its last text.
	 */
	private String responseStatus = "";
	private String responseErrMsg = "";
	private String responseErrCode = "";

	public String getResponseErrCode()
	{
		return responseErrCode;
	}

	public String getResponseErrMsg()
	{
		return responseErrMsg;
	}

	public String getResponseStatus()
	{
		return responseStatus;
	}

	@Override
	protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
	{
		switch (xpp.getEventType())
		{
		case XmlPullParser.START_TAG:

			break;

		case XmlPullParser.END_TAG:

			if (isCurrentPath(statusPath))
			{
				responseStatus = getText();
			}
			else if (isCurrentPath(errMsgPath))
			{
				responseErrMsg = getText();
			}
			else if (isCurrentPath(errCodePath))
			{
				responseErrCode = getText();
			}

			break;
		}
		return true;
	}
}
