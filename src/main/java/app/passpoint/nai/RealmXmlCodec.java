/*
 * Converts lists of realm strings and RCOI strings to and from small XML documents. Parsing runs
 * through one shared XmlParserBase callback, which appends the text of each closing NAIRealm or
 * RCOI element to one of two lists owned by the instance. The getters return these same lists and
 * nothing clears them, so repeated calls on one codec accumulate entries, and either getter also
 * collects the other kind of element if the document holds it. Serializing wraps each string in a
 * fixed element with Android's XmlSerializer.
 */
package app.passpoint.nai;

import android.util.Xml;

import app.util.Logger;
import app.profile.XmlParserBase;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class RealmXmlCodec {
    private static String TAG = "PasspointSerializer";
    private final static String[] NAI_REALM_PATH = new String[] {"NAIRealmList", "NAIRealm"};
    private final static String[] RCOI_PATH = new String[] {"RCOIList", "RCOI"};

    /**
     * Filled only by parserCallback and returned as the same object by getNAIRealmList, so callers
     * share it with the codec.
     */
    private final List<String> naiRealms = new ArrayList<String>();
    private final List<String> rcoiList = new ArrayList<String>();

    private XmlParserBase parserCallback = new XmlParserBase() {

        @Override
        protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {
            // Only closing tags are acted on; the element's text is read through getText when a
            // matching path closes.
            int eventType = parser.getEventType();

            switch(eventType) {
                case XmlPullParser.END_TAG:
                    String tag = parser.getName();
                    if(tag != null) {
                        // Example: for
                        // "<NAIRealmList><NAIRealm>realm.example</NAIRealm></NAIRealmList>", the
                        // string "realm.example" is added to naiRealms when NAIRealm closes.
                        if (isCurrentPath(NAI_REALM_PATH)) {
                            String naiRealm = getText();
                            naiRealms.add(naiRealm);
                        } else if (isCurrentPath(RCOI_PATH)) {
                            String rcoi = getText();
                            rcoiList.add(rcoi);
                        }
                    }
                    break;

                default: break;
            }

            return true;
        }


    };

    /**
     * Null input returns the list unchanged. If parsing fails, the error is logged and whatever
     * was collected before the failure is still returned.
     */
    public List<String> getNAIRealmList(String realmXml) {
        if(realmXml != null) {
            try {
                // getBytes encodes with the platform default charset.
                ByteArrayInputStream is = new ByteArrayInputStream(realmXml.getBytes());
                parserCallback.readXML(is);
            } catch(Exception e) {
                Logger.error(TAG,"Exception:",e.getMessage());
            }
        }

        return naiRealms;

    }


    /**
     * Uses the same parser and both lists as getNAIRealmList, so realm entries found in this
     * document also land in naiRealms.
     */
    public List<String> getRCOIList(String rcoiXml) {
        if(rcoiXml != null) {
            try {
                ByteArrayInputStream is = new ByteArrayInputStream(rcoiXml.getBytes());
                parserCallback.readXML(is);
            } catch(Exception e) {
                Logger.error(TAG,"Exception:",e.getMessage());
            }
        }
        return rcoiList;

    }


    /**
     * Null or empty input returns null rather than an empty wrapper. If the serializer throws, the
     * text written so far is returned. Example: ["a","b"] yields a declaration followed by
     * <NAIRealmList><NAIRealm>a</NAIRealm><NAIRealm>b</NAIRealm></NAIRealmList>.
     */
    public String serializeNAIRealmList(List<String> realmList) {

        if(realmList == null || realmList.size() == 0) {
            Logger.error(TAG, "realmList is null or empty");
            return null;
        }

        XmlSerializer xmlSerializer = Xml.newSerializer();

        StringWriter writer = new StringWriter();

        try {
            xmlSerializer.setOutput(writer);
            // A null encoding leaves the encoding out of the XML declaration, and true writes the
            // document as standalone.
            xmlSerializer.startDocument(null /*specify encoding*/, true);
            xmlSerializer.startTag("", "NAIRealmList");

            for(String name : realmList) {
                xmlSerializer.startTag("", "NAIRealm");
                // text escapes markup characters, so a realm containing "<" or "&" is written as
                // character data.
                xmlSerializer.text(name);
                xmlSerializer.endTag("", "NAIRealm");
            }
            xmlSerializer.endTag("", "NAIRealmList");
            xmlSerializer.endDocument();

        } catch(Exception e) {
            Logger.error(TAG,"Exception:",e.getMessage());
        }

        return writer.toString();
    }

    /**
     * Same shape as serializeNAIRealmList but with RCOIList and RCOI elements. The parameter
     * shadows the rcoiList field, which this method does not touch.
     */
    public String serializeRCOIList(List<String> rcoiList) {

        if(rcoiList == null || rcoiList.size() == 0) {
            Logger.error(TAG, "rcoiList is null or empty");
            return null;
        }

        XmlSerializer xmlSerializer = Xml.newSerializer();


        StringWriter writer = new StringWriter();

        try {
            xmlSerializer.setOutput(writer);

            xmlSerializer.startDocument(null /*specify encoding*/, true);
            xmlSerializer.startTag("", "RCOIList");
            for(String rcoi : rcoiList) {
                xmlSerializer.startTag("", "RCOI");
                xmlSerializer.text(rcoi);
                xmlSerializer.endTag("", "RCOI");
            }

            xmlSerializer.endTag("", "RCOIList");
            xmlSerializer.endDocument();
        } catch(Exception e) {
            Logger.error(TAG,"Exception:",e.getMessage());
        }

        return writer.toString();
    }

}
