package app.profile;

import app.http2.HttpUtil;
import app.util.Logger;
import app.util.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Lists the resources an update response offers for download.
 */
public class UpdateResponseParser extends XmlParserBase 
{
	/*
	 * paths to search for in the XML
	 */
	private static  final String[] resourceFilePath = { "UpdateResponse", "Job", "Resource" };
	private static final String[] urlPath = { "UpdateResponse", "Job", "Resource", "URL" };

	/*
	 * attributes to be saved
	 */
	private String resourceName;
	private boolean compressed;
		
	// list of downloadable resources
	private ArrayList<DownloadableResource> resources = new ArrayList<DownloadableResource>(); 

	private boolean valid;

	/**
	 * Fetches from url when it is non-empty, otherwise parses xmlString. valid is true only if
	 * data was obtained and parsed without an exception; a fetch returning null leaves it false.
	 */
	public UpdateResponseParser(String url, String xmlString) {
		//parse the xml stream from an http request or a local xml string
		try {
			String data = null;
			
			// First, execute the http request associated with the specified url, if any.
			if (!TextUtil.isNullOrEmpty(url)) 
			{
				data = HttpUtil.HttpGet(url);
			}
			// else, use the xml string instead.
			else
			{
				data = xmlString;
			}

			// If success,
			if (data != null) {
				// parse the xml stream and
				readXML(new ByteArrayInputStream(data.getBytes("UTF-8")));

				// mark the object as valid
				valid = true;
			}
		}
		catch( Exception e ){
			Logger.error("OM.UpdateResponseXml", e.getMessage());
		}
		finally{
			closeStream(null);
		}
	}

	private void closeStream(InputStream is){
		if( is != null ){
			try {
				is.close();
			} catch (IOException e) {
				Logger.error("OM.UpdateResponseXml", "IOException: ", e.getMessage());
			}
		}
	}
	
	public ArrayList<DownloadableResource>getResourceList(){
		return resources;
	}
	
	/*
	 * Check to see if there is directory resource available for download
	 * 
	 * @return true if there is a directory resource to download
	 */
	public boolean hasDirectory(){		
		// Names match exactly and case-sensitively.
		for( DownloadableResource r : resources ){
			if( r.getName().equals("Directory") ){
				return true;
			}
		}
		return false;
	}
	
	/*
	 * Check to see if there is a policy resource available
	 * 
	 * @return true if there is policy resource to download
	 */
	public boolean hasPolicy(){
		for( DownloadableResource r : resources ){
			if( r.getName().equals("Policy") ){
				return true;
			}
		}
		return false;
	}
	
	public boolean hasProfile(){
		for( DownloadableResource r : resources ){
			if( r.getName().equals("Profile") ){
				return true;
			}
		}
		return false;
	}
	
	public boolean isValid() {
		return valid;
	}

	@Override
	protected boolean processXml(XmlPullParser parser)
			throws XmlPullParserException {

		int eventType = parser.getEventType();

		switch (eventType)
		{			
			case XmlPullParser.START_TAG:
				if (isCurrentPath(resourceFilePath)) 
				{
					resourceName = parser.getAttributeValue(null, "Name");
					// Compressed is required; a Resource without it throws and the response is
					// marked invalid.
					compressed = parser.getAttributeValue(null, "Compressed").equalsIgnoreCase("true");
				}
				break;

			case XmlPullParser.END_TAG:
				if (isCurrentPath(urlPath)) 
				{
					// One resource per URL element, using the Name and Compressed of the enclosing
					// Resource.
					resources.add(new DownloadableResource(resourceName, compressed, getText()));			    	
				}
				break;
		}

		return true;
	}
}
