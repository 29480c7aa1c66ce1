/*
 * Collects per-SSID SSL error settings from SslError elements while XmlParserBase walks a policy
 * document. It answers whether a network may ignore an untrusted-certificate error during secure
 * login. Each element overwrites any earlier one for the same SSID, and reset empties the map
 * before a new parse.
 */
package app.policy;

import app.profile.FileNameWithExtension;
import app.profile.XmlParserBase;
import app.util.TextUtil;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SslErrorPolicy extends XmlParserBase
{

    private class SslErrorEntry
    {

        private final String errorType;
        private final String ignoreFlag;

        SslErrorEntry(String ssid, String error, String ignore)
        {
            errorType = error;
            ignoreFlag = ignore;
        }
    }


    /**
     * File key for the custom policy XML; this class does not use it itself.
     */
    public static final FileNameWithExtension configKey = new FileNameWithExtension("CustomCMPolicy", "XML");
    private HashMap<String, SslErrorEntry> errorsBySsid;

    public SslErrorPolicy()
    {
        errorsBySsid = new HashMap<>();
    }

    public boolean allowedInSecureLogin(String ssid)
    {
        SslErrorEntry entry = errorsBySsid.get(ssid);
        // True only when both values match case-insensitively. Ssid "Cafe" with error "Untrusted"
        // and ignore "YES" gives true, while ignore "no" or an unknown SSID gives false.
        return entry != null && entry.ignoreFlag.equalsIgnoreCase("yes") && entry.errorType.equalsIgnoreCase("untrusted");
    }

    @Override
    protected boolean processXml(XmlPullParser xmlpullparser)
        throws XmlPullParserException
    {
        String tagName = xmlpullparser.getName();
        // Returning true every time lets parsing continue through the whole document.
        if(xmlpullparser.getEventType() == XmlPullParser.START_TAG && tagName.equals("SslError"))
        {
            String error = TextUtil.null2Empty(xmlpullparser.getAttributeValue("", "error"));
            String ignore = TextUtil.null2Empty(xmlpullparser.getAttributeValue("", "ignore"));
            String ssid = TextUtil.null2Empty(xmlpullparser.getAttributeValue("", "ssid"));
            SslErrorEntry entry = new SslErrorEntry(ssid, error, ignore);
            // A later SslError element with the same ssid value replaces this entry.
            errorsBySsid.put(ssid, entry);
        }
        return true;
    }

    public void reset()
    {
        errorsBySsid.clear();
    }
}
