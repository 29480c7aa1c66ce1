/*
 * Holds the id, version, delimiter, geographic region and file name of a network directory. These
 * are either passed in directly or read from the attributes of the NetworkDirectory root element.
 * isValid requires only the id, version and file name; the delimiter and region may be absent.
 */
package app.profile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NetworkDirectoryParser extends XmlParserBase
{
	private final String[] directoryPath = {"NetworkDirectory"};

	private String fileName;
	private String id;
	private String version;
	private String delimiter;
	private String geoRegion;

	/**
	 * Only the file name is set here, so isValid stays false until parsing fills in the id and
	 * version.
	 */
	public NetworkDirectoryParser(String fileName)
	{
		this.fileName = fileName;
	}

	public NetworkDirectoryParser(String id, String fileName, String version,
			String delimiter, String geoRegion)
	{
		this.fileName = fileName;
		this.id = id;
		this.version = version;
		this.delimiter = delimiter;
		this.geoRegion = geoRegion;
	}

	public String getDelimiter()
	{
		return delimiter;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getGeoRegion()
	{
		return geoRegion;
	}

	public String getId()
	{
		return id;
	}

	public String getVersion()
	{
		return version;
	}

	public boolean isValid()
	{
		return !(id == null || version == null || fileName == null);
	}

	@Override
	protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
	{
		if (xpp.getEventType() == XmlPullParser.START_TAG)
		{
			if (isCurrentPath(directoryPath))
			{
				id = xpp.getAttributeValue(null, "id");
				version = xpp.getAttributeValue(null, "version");
				delimiter = xpp.getAttributeValue(null, "delimiter");
				geoRegion = xpp.getAttributeValue(null, "geoRegion");
				// Returns false right after the root attributes are read; this is the only false
				// result among these parsers.
				return false;
			}
		}
		return true;
	}
}
