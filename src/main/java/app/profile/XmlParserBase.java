/*
 * Drives a pull parser over an XML stream and hands every event to the subclass's processXml.
 * Along the way it keeps the stack of open element names and the text of the latest text node.
 * Subclasses test their position with isCurrentPath during processXml and read text with getText;
 * returning false stops the read early.
 */
package app.profile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.util.Logger;
import app.util.TextUtil;

public abstract class XmlParserBase
{
	/**
	 * Names of open elements from the root down. A start tag is pushed before processXml sees it
	 * and an end tag is popped after, so both events for an element see that element as the last
	 * entry.
	 */
	private ArrayList<String> elementPath = new ArrayList();

	public XmlParserBase()
	{
	}

	public boolean getBoolean()
	{
		return getText().toUpperCase().equals("YES");
	}

	protected abstract boolean processXml(XmlPullParser parser)
			throws IOException, XmlPullParserException;

	private String currentText;

	protected String getText()
	{
		return currentText;
	}

	public boolean isCurrentPath(String paraElements[])
	{
		// Depth must match exactly, and each non-null entry must equal the name at its level; null
		// acts as a wildcard. For example, {"A", null} matches A/B and A/C but not A or A/B/C.
		if (paraElements.length != elementPath.size())
			return false;
		for (int i = paraElements.length - 1; i >= 0; i--)
		{
			if ((paraElements[i] == null)
					|| (elementPath.get(i).equals(paraElements[i])))
				continue;
			return false;
		}
		return true;
	}

	public boolean isCurrentPathIgnoresCase(String paraElements[])
	{
		if (paraElements.length != elementPath.size())
			return false;
		for (int i = paraElements.length - 1; i >= 0; i--)
		{
			if ((paraElements[i] == null)
					|| (elementPath.get(i).equalsIgnoreCase(paraElements[i])))
				continue;
			return false;
		}
		return true;
	}

	public void readXML(InputStream stream) throws IOException,
			XmlPullParserException
	{
		try
		{
			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory
					.newInstance();
			XmlPullParser parser = xmlFactoryObject.newPullParser();
			parser.setInput(stream, null);

			int eventType = XmlPullParser.END_DOCUMENT;
			while ((eventType = parser.getEventType()) != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					// Reset on each start tag so an element with no text of its own reads as empty
					// instead of inheriting earlier text.
					currentText = "";
					elementPath.add(parser.getName());
				}
				else if (eventType == XmlPullParser.TEXT)
				{
					currentText = parser.getText();
					// Only a lone newline is blanked; other whitespace text is kept as is.
					if (currentText.equals("\n"))
						currentText = "";
				}
				if (!processXml(parser))
					break;
				if (parser.getEventType() == XmlPullParser.END_TAG)
				{
					elementPath.remove(elementPath.size() - 1);
				}
				eventType = parser.next();
			}
		}
		catch (Exception e)
		{
			Logger.error("OM.XmlConfig",
					"Exception in reading XML data from file.");
			Logger.error("OM.XmlConfig", e.getLocalizedMessage());
			throw e;
		}
	}

	public boolean useDefaultResourceValue(XmlPullParser parser)
	{
		String value = parser.getAttributeValue(null, "UseDefault");
		if (!TextUtil.isNullOrEmpty(value))
			return value.toUpperCase().equals("YES");
		return false;
	}
}
