/*
 * Reports the attributes of the root CMPolicy element to a StoreInfoListener, tagged with the file
 * name given at construction. No other elements are read.
 */
package app.profile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class to parse the CMPolicy element
 */
public class StoreInfoParser extends XmlParserBase {
    public interface StoreInfoListener
    {
        public void addStoreInfo(String filePath, String storeId, String usageTagSet, String version);
    }

    private final String[] policyPath = {"CMPolicy"};

    private String storeName = null;
    private StoreInfoListener listener = null;

    public StoreInfoParser(StoreInfoListener listener, String fileName)
    {
        this.storeName = fileName;
        this.listener = listener;
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {

        // Fires on the opening CMPolicy tag at the root. Any missing attribute arrives as null.
        // The delimiter value is passed in the listener's usageTagSet slot.
        if(parser.getEventType() == XmlPullParser.START_TAG && isCurrentPath(policyPath))
        {
            String storeId=  parser.getAttributeValue(null, "id");
            String deli = parser.getAttributeValue(null, "delimiter");
            String version = parser.getAttributeValue(null, "version");
            listener.addStoreInfo(storeName, storeId, deli, version);
        }
        return true;
    }
}
