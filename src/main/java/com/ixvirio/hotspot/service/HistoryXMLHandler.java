/*
 * SAX handler that turns a connection-history XML response into a list of maps, one map per
 * connection_data element. startElement opens a new map when connection_data starts and fills it
 * from the attributes of the nested device and location elements. For name and ssidAscii it opens
 * a fresh text buffer; characters fills the buffer and endElement copies it into the map. The map
 * is appended to the list when connection_data closes. An rsp status without "ok" sets an error
 * flag that stops all later callbacks and drops the list, so getData then returns null. Elements
 * are matched on localName, which SAX fills in when the parser is namespace-aware.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handle the XML response of the device connection history request.
 */
public class HistoryXMLHandler extends DefaultHandler {
    /**
     * Starts empty, so a response with an ok status and no connection_data yields an empty list
     * rather than null.
     */
    private List<Map<String, Object>> historyEntries = new ArrayList<Map<String, Object>>();

    /**
     * Text buffer for the current name or ssidAscii element. characters ignores text while it is
     * null, and each new start of those elements replaces it, so stray whitespace appended between
     * elements is discarded.
     */
    private StringBuilder text = null;

    /**
     * Map for the connection_data being parsed. device, location, name and ssidAscii all write
     * into it, so they only work inside a connection_data element.
     */
    private Map<String, Object> hist = null;

    /**
     * Once true, every callback returns at once and nothing more is collected.
     */
    private boolean mError = false;

    /**
     * Separates the device's name from other name elements: a name is stored as "devicename" only
     * if it closes between a device start and a device end.
     */
    private boolean inDevice = false;

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        if (!mError)
            try {
                // A parser may deliver one element's text in several chunks, so the chunks are
                // appended rather than assigned.
                if (text != null)
                    text.append(ch, start, length);
            } catch (Exception e) {
                Hotspot.hotspotLog("HotspotHistory", "Exception in characters() " + e);
            }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String,
     * java.lang.String)
     */
    @Override
    public void endElement(String uri, String localName, String name) {
        if (!mError) {
            String ename = localName.trim();
            // Each closing tag copies the text gathered since its start. ssidAscii is stored under
            // the key "ssid", and connection_data closing appends the finished map.
            if (ename.equals("device"))
                inDevice = false;
            else if (ename.equals("ssidAscii"))
                hist.put("ssid", text.toString());
            else if (ename.equals("name") && inDevice)
                hist.put("devicename", text.toString());
            else if (ename.equals("connection_data"))
                historyEntries.add(hist);
        }
    }

    /**
     * Get the history entries read from the XML response.
     * 
     * @return List<Map<String, Object>>, or null if the response status was not ok
     */
    public List<Map<String, Object>> getData() {
        // Returns the live list, not a copy; it is null after a status without "ok".
        return historyEntries;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String,
     * java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        if (!mError) {
            String ename = localName.trim();
            if (ename.equals("rsp")) {
                String status = attributes.getValue("status");
                // This is a substring test, so status="ok" passes and status="fail" sets the error
                // state.
                if (!status.contains("ok")) {
                    mError = true;
                    historyEntries = null;
                }
            } else if (ename.equals("name"))
                text = new StringBuilder();
            else if (ename.equals("ssidAscii"))
                text = new StringBuilder();
            else if (ename.equals("connection_data")) {
                hist = new HashMap<String, Object>();
                // The timestamp stays a raw string, or null if the attribute is absent; attempt is
                // parsed to an Integer only when present.
                hist.put("timestamp", attributes.getValue("timestamp"));
                String tatts = attributes.getValue("attempt");
                if (tatts != null)
                    hist.put("attempt", Integer.parseInt(tatts));
            } else if (ename.equals("device")) {
                // The device's uuid and "type" attribute (stored as "devicetype") go into the
                // current connection map.
                hist.put("uuid", attributes.getValue("uuid"));
                hist.put("devicetype", attributes.getValue("type"));
                inDevice = true;
            } else if (ename.equals("location")) {
                hist.put("bssid", attributes.getValue("bssid"));
                hist.put("title", attributes.getValue("title"));
                hist.put("subtitle", attributes.getValue("subtitle"));
                String score = attributes.getValue("score");
                // Attributes that are absent or contain "null" are left out of the map, e.g.
                // score="null" gives no "score" key. A non-numeric value throws
                // NumberFormatException out of the parse.
                if ((score != null) && !score.contains("null"))
                    hist.put("score", Integer.parseInt(score));
                String v;
                v = attributes.getValue("lat");
                if ((v != null) && !v.contains("null"))
                    hist.put("lat", new Double(v));
                // The "long" attribute is stored under the key "lon".
                v = attributes.getValue("long");
                if ((v != null) && !v.contains("null"))
                    hist.put("lon", new Double(v));
                v = attributes.getValue("alt");
                if ((v != null) && !v.contains("null"))
                    hist.put("alt", new Double(v));
                v = attributes.getValue("venue_id");
                if ((v != null) && !v.contains("null"))
                    hist.put("venue_id", new Integer(v));
                v = attributes.getValue("venue_name");
                if ((v != null) && !v.contains("null"))
                    hist.put("venue_name", v);
                v = attributes.getValue("venue_address");
                if ((v != null) && !v.contains("null"))
                    hist.put("venue_address", v);
                v = attributes.getValue("venue_location");
                if ((v != null) && !v.contains("null"))
                    hist.put("venue_location", v);
                v = attributes.getValue("venue_rating");
                if ((v != null) && !v.contains("null"))
                    hist.put("venue_rating", new Double(v));
                v = attributes.getValue("venue_user_rating");
                if ((v != null) && !v.contains("null"))
                    hist.put("venue_user_rating", new Double(v));
                v = attributes.getValue("venue_tags");
                // venue_tags has no "null" check and is split on commas: "a,b" becomes [a, b], and
                // an empty value becomes a list holding one empty string.
                if (v != null) {
                    String s[] = v.split(",");
                    List<String> tags = new ArrayList<String>();
                    for (int i = 0; i < s.length; i++)
                        tags.add(s[i]);
                    hist.put("venue_tags", tags);
                }
            }
        }
    }
}
