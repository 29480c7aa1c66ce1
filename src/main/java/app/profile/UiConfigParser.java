/*
 * Reads the brand id and rebranding strings from the UIConfig XML as the base-class pull loop
 * calls processXml for each event. The ReBrand start tag supplies the id attribute, and the end
 * tags of its child elements supply their text. Each value keeps its default until its element
 * appears, and hasBrandId reports whether a usable id was read.
 */
package app.profile;

import app.util.TextUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * UiConfigParser parses the UIConfig XML file to get the brand ID and rebranding values.
 * 
 */
public class UiConfigParser extends XmlParserBase 
{
    // tag = UIConfig
    // extension = XML
    public static final FileNameWithExtension uiConfigTag = new FileNameWithExtension("UIConfig",
                                                                            "XML");

    /*
     * paths to search for in the XML
     */
    private static final String[] uiConfigPath = {"UIConfig", "ReBrand"};
    /**
     * Child paths are matched only directly under UIConfig/ReBrand; the same element names
     * elsewhere in the file are ignored.
     */
    private static final String[] titlePath = {"UIConfig", "ReBrand", "TitleText"};
    private static final String[] splashPath = {"UIConfig", "ReBrand",
            "SplashScreenImage"};
    private static final String[] networkAlertPath = {"UIConfig", "ReBrand",
            "NetworkAlertMsg"};
    private static final String[] logoPath = {"UIConfig", "ReBrand",
            "LogoImage"};

    
    //brand id
    private String brandId = "";

    // title
    private String title = "Open Mobile"; // default if not specified
    public String getTitle()
    {
        return title;
    }

    // splash screen image
    private String splashScreen = "";
    public String getSplashScreen()
    {
        return splashScreen;
    }

    // networkAvailableMessage
    private String networkAvailableMessage = "";
    public String getNetworkAvailableMessage()
    {
        return networkAvailableMessage;
    }

    //logo image
    private String logoImage = "";
    public String getLogoImage()
    {
        return logoImage;
    }

    @Override
    protected boolean processXml(XmlPullParser parser)
            throws XmlPullParserException
    {
        int eventType = parser.getEventType();

        switch (eventType)
        {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(uiConfigPath))
                {
                    // A ReBrand element without an id attribute sets brandId to null, which
                    // hasBrandId treats like empty.
                    brandId = parser.getAttributeValue(null, "id");
                }
                
                break;

            case XmlPullParser.END_TAG:
                if (isCurrentPath(titlePath))
                {
                    // Text is taken at the end tag, after the element content is read, and
                    // whatever getText returns replaces the default title.
                    title = getText();
                }
                else if (isCurrentPath(splashPath))
                {
                    splashScreen = getText();
                }
                else if (isCurrentPath(networkAlertPath))
                {
                    networkAvailableMessage = getText();
                }
                else if (isCurrentPath(logoPath))
                {
                    logoImage = getText();
                }
                
                break;
        }
        
        return true;
    }
    /**
     * True only for a non-null, non-empty id; a file without ReBrand keeps the empty default and
     * returns false.
     */
    boolean hasBrandId() 
    {
    	return !TextUtil.isNullOrEmpty(brandId);
    }
}
