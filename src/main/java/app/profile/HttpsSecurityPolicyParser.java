package app.profile;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.util.Logger;
import app.util.TextUtil;

/**
 * To parse the XML for HttpsSecurityPolicy.
 * Saving info such as SSID and TLS protocols into listener.
 */
public class HttpsSecurityPolicyParser extends XmlParserBase {

    private final String[] networkPath = { "CMPolicy", "HTTPSSecurityPolicy", "Network" };
    private final String[] protocolsPath = { "CMPolicy", "HTTPSSecurityPolicy", "Network", "Protocols" };
    private final String[] protocolPath = { "CMPolicy", "HTTPSSecurityPolicy", "Network",
            "Protocols", "Protocol" };

    private ProtocolListener listener;
    private String ssid;
    /**
     * The same list is reused for every Network. It is cleared only at a Protocols start tag, so a
     * Network without one reports the previous network's protocols.
     */
    private List<String> protocols = new ArrayList<>();
    private String protocolValue;

    /**
     * This interface shall be implemented by classes that are to listen to the parser
     * callbacks. The caller of the parser must implement this and pass the listener to
     * the parser constructor.
     *
     */
    public interface ProtocolListener {
        /**
         * Adds protocol settings for the Network with SSID
         * @param ssid Network SSID
         * @param protocols array of protocol strings
         */
        void addNetworkProtocols(String ssid, String [] protocols);
    }

    /**
     * Constructor for HttpsSecurityPolicyParser
     * @param listener listener set by the caller
     */
    public HttpsSecurityPolicyParser(ProtocolListener listener) {
        super();
        // A null listener is ignored and the field stays null, so the first network with protocols
        // then throws NullPointerException.
        if (listener != null) {
            this.listener = listener;
        }
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {
        switch (parser.getEventType()) {
        case XmlPullParser.START_TAG:
            if (isCurrentPath(networkPath)) {
                ssid = parser.getAttributeValue(null, "ssid");
            } else if (isCurrentPath(protocolsPath)) {
                protocols.clear();
            } else if (isCurrentPath(protocolPath)) {
                protocolValue = parser.getAttributeValue(null, "value");
                // Missing or empty protocol values are skipped, so a network whose protocols are
                // all empty is never reported.
                if (!TextUtil.isNullOrEmpty(protocolValue)) {
                    protocols.add(protocolValue);
                }
            }
            break;
        case XmlPullParser.END_TAG:
            if (isCurrentPath(networkPath)) {
                if (protocols.size() > 0) {
                    Logger.info("OM.HTTPSSecurityPolicyXml", "Found TLS protocols for network",
                            ssid, TextUtils.join(";", protocols));
                    // The listener gets an array copy, so clearing the list later leaves the array
                    // unchanged.
                    listener.addNetworkProtocols(ssid, protocols.toArray(new String[0]));
                }
            }
            break;
        default:
        }
        return true;
    }
}
