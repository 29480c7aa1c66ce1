/*
 * Wraps HTTPS calls to a central server's API and turns each reply into a plain Java result for
 * the hotspot service. Each public method builds an endpoint URL from a host string resource,
 * sends the hotspot's UUID and signature in the query or in headers, and then either posts data or
 * issues a GET. GET replies are XML streamed through a SAX content handler, and the handler's
 * collected data becomes the return value; the metadata upload instead parses its POST reply with
 * DOM. Request failures are caught and logged inside each method, so callers see null, false or -1
 * rather than exceptions. The only shared state is the Context and Hotspot passed to the
 * constructor.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Handles making requests to the central server's API calls.
 */
class DSServerRequest {
    /**
     * Log tag used only by aggregateReportUpload; the other methods pass their own literal tags.
     */
    private static final String TAG = "HotspotAggregateReport";
    private Hotspot mHotspot = null;
    private Context mContext = null;

    /**
     * Both references are stored without checks. A null Hotspot is not rejected here; it fails
     * only when a request method first calls into it.
     */
    public DSServerRequest(Context c, Hotspot h) {
        mContext = c;
        mHotspot = h;
    }

    /**
     * Builds a form-encoded body by URL-encoding each key and value as UTF-8. The first flag
     * places '&' only between pairs. For example, {name="Cafe A", rating="4"} gives
     * "name=Cafe+A&rating=4", with pair order following HashMap iteration rather than insertion.
     * An empty map yields "". Callers only insert non-null values, because URLEncoder.encode
     * rejects null.
     */
    private String getPostData(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry: params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * POSTs the form body and returns every response line joined together, or "" for a non-200
     * status. Any exception is printed and also leaves "". Reads get a 15-second timeout here,
     * while the other requests set only a 5-second connect timeout.
     */
    private String performPostCallSecure(String requestURL,
                                         HashMap<String, String> postDataParams) {
        String response = "";
        try {
            URL url = new URL(requestURL);
            HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The body must be fully written and the stream closed before getResponseCode, which
            // completes the request and waits for the status line.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(getPostData(postDataParams));

            writer.flush();
            writer.close();
            os.close();
            int responseCode=conn.getResponseCode();

            // Any non-200 status yields "", which metaDataUpload's XML parser cannot parse, so
            // that caller ends up returning -1.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // readLine drops line terminators, so lines are concatenated with no separator;
                // whitespace between XML tags is not needed for parsing.
                while ((line = br.readLine()) != null) {
                    response += line;
                }
            }
            else {
                response = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }
    /**
     * POSTs report_data as the raw request body, not form-encoded, to the aggregate-report
     * endpoint on a host taken from a different resource key than the other calls. Authentication
     * travels in X-DS headers rather than the query string. Returns true only for HTTP 200 and
     * false for any other status or any exception; the response body is never read.
     */
    public boolean aggregateReportUpload(String report_data) {
        boolean retval = true;

        String urlString = "https://anapi." +
                ResourceHelper.getString(mContext, "DEVAPI") +
                "/data/AggregateReport";

        // Logs the full URL and the entire payload through the hotspot logger.
        Hotspot.hotspotLog(TAG, "URL = " + urlString);
        Hotspot.hotspotLog(TAG, "JSON = " + report_data);

        try {
            URL url = new URL(urlString);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            //
            // Add the signature of the request to the service header
            //
            conn.setRequestProperty("X-DS-SIGNATURE",
                    mHotspot.hotspotGetSig());
            //
            // Add the UUID key to the header
            //
            conn.setRequestProperty("X-DS-UUID",
                    mHotspot.hotspotUuid());
            // The version comes from a static Hotspot call, while the signature, UUID and
            // User-Agent come from this instance's Hotspot.
            conn.setRequestProperty("X-DS-VERSION",
                    Hotspot.hotspotVersion());
            conn.setRequestProperty("User-Agent",
                    mHotspot.hotspotGetUserAgent());
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(report_data);
            writer.flush();
            writer.close();
            os.close();

            Hotspot.hotspotLog(TAG, Log.INFO,
                    "Executing POST request for " + url);
            // Only the status code matters here; any reply content is ignored.
            int responseCode=conn.getResponseCode();
            Hotspot.hotspotLog(TAG, "CODE = " + responseCode);
            if(responseCode != HttpsURLConnection.HTTP_OK) {
                retval = false;
            }
        }
        catch (Exception ex) {
            Hotspot.hotspotLog(TAG, "upload failed, exception: " + ex);
            Hotspot.hotspotLogStackTrace(TAG, ex);
            retval = false;
        }

        return retval;
    }

    /**
     * Reads the current policy and the auto-add credential set before any network work. These
     * calls sit outside the try block, so their exceptions reach the caller instead of turning
     * into null.
     */
    public List<Map<String, Object>> credentialList() {
        //
        // Request list from server.
        //
        HotspotPolicy policy = HotspotService.getInstance().getHotspotPolicy();
        int eap_wait_fone_number = policy.getValueInteger("ewfn-cpid");
        Set<Integer> auto_credentials = HotspotAutoCredentialHandler.getInstance()
                .getAutoAddCredentials(policy);
        // The handler is built with both policy-derived values so it already holds them when SAX
        // parsing starts.
        CredentialXMLHandler handler = new CredentialXMLHandler(eap_wait_fone_number, auto_credentials);

        String urlString = "https://api." +
                ResourceHelper.getString(mContext, "WEBAPI") +
                "/ws/rest?method=ds.credential.list" +
                "&uuid=" + mHotspot.hotspotUuid() +
                "&sig=" + mHotspot.hotspotGetSig();

        InputStream stream = null;
        List<Map<String, Object>> credential_list = null;
        try {
            URL url = new URL(urlString);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setRequestProperty("User-Agent",
                    mHotspot.hotspotGetUserAgent());
            // HttpsURLConnection throws from getInputStream for error statuses such as 404, so
            // those replies reach the catch block and the method returns null.
            stream = conn.getInputStream();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(handler);
            // Parsing runs synchronously and fires the handler's callbacks, so getData is only
            // valid after parse returns.
            reader.parse(new InputSource(stream));
            credential_list = handler.getData();
        }
        catch (Exception ex) {
            Hotspot.hotspotLog("Hotspot", "Exception processing request: " + ex);
            Hotspot.hotspotLogStackTrace("Hotspot", ex);
        }
        return credential_list;
    }

    /**
     * Follows the same GET-and-SAX pattern as credentialList, without a policy lookup. A failure
     * logs only the exception message, with no stack trace, and returns null.
     */
    public List<Map<String, Object>> history() {
        HistoryXMLHandler handler = new HistoryXMLHandler();

        String urlString = "https://api." + ResourceHelper.getString(mContext, "WEBAPI") +
                "/location/rest?method=ds.location.history" +
                "&uuid=" + mHotspot.hotspotUuid() +
                "&sig=" + mHotspot.hotspotGetSig();

        InputStream stream = null;
        List<Map<String, Object>> entry_list = null;
        try {
            URL url = new URL(urlString);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setRequestProperty("User-Agent",
                    mHotspot.hotspotGetUserAgent());
            stream = conn.getInputStream();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(stream));
            entry_list = handler.getData();
        }
        catch (Exception ex) {
            Hotspot.hotspotLog("Hotspot", "Exception processing request: " + ex);
        }
        return entry_list;
    }

    /**
     * Fetches metadata for one location. bssid takes precedence; venue_id is used only when bssid
     * is null. For example, (null, 42) appends "&venueId=42". Unlike the other GETs, no User-Agent
     * header is set. Returns the handler's map, or null on any failure.
     */
    public HashMap<String, Object> metaData(String bssid, int venue_id) {
        MetadataXMLHandler handler = new MetadataXMLHandler();

        String urlString = "https://api." + ResourceHelper.getString(mContext, "WEBAPI") +
                "/location/rest?method=ds.location.metadata.get" +
                "&uuid=" + mHotspot.hotspotUuid() +
                "&sig=" + mHotspot.hotspotGetSig();

        // Use the BSSID when given, otherwise the venue ID.
        if (bssid != null) {
            // Request by BSSID
            urlString = urlString + "&bssid=" + bssid;
        }
        else {
            // Request by Venue
            urlString = urlString + "&venueId=" + venue_id;
        }

        InputStream stream = null;
        HashMap<String, Object> requestMap = null;

        try {
            URL url = new URL(urlString);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            stream = conn.getInputStream();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(stream));
            requestMap = handler.getDataMap();
        }
        catch (Exception ex) {
            Hotspot.hotspotLog("metaData", "Exception processing request: " + ex);
            Hotspot.hotspotLogStackTrace("metaData", ex);
        }
        return requestMap;
    }

    /**
     * Returns -1 when the server answers without status="ok" or the request fails, 0 when no
     * rating is returned, otherwise the rating from the response. The report_message and
     * report_comment_id fields are only sent when report_message is non-null.
     */
    public float metaDataUpload(String bssid, int venue_id, String name, String location, int rating,
                                List<String> tags, String comment, String report_issue, String report_message,
                                int report_comment_id) {
        // Starting at 0 means a successful reply with no rating element returns 0, which keeps it
        // apart from the -1 failure value.
        float retval = 0.0F;

        String urlString = "https://api." + ResourceHelper.getString(mContext, "WEBAPI") +
                "/location/rest?method=ds.location.metadata.upload" +
                "&uuid=" + mHotspot.hotspotUuid() +
                "&sig=" + mHotspot.hotspotGetSig();

        // Use the BSSID when given, otherwise the venue ID.
        if (bssid != null) {
            // Request by BSSID
            urlString = urlString + "&bssid=" + bssid;
        }
        else {
            // Request by Venue
            urlString = urlString + "&venueId=" + venue_id;
        }

        // Only supplied fields are posted; null arguments leave their key out of the body
        // entirely.
        HashMap<String, String> postMap = new HashMap<>();

        // name
        if (name != null) {
            postMap.put("name", name);
        }
        // location
        if (location != null) {
            postMap.put("location", location);
        }
        // rating
        if ((rating >= 0) && (rating <= 5)) {
            // Ratings outside 0..5 are treated as "not given". For example, -1 or 6 omits the
            // rating key, while 0 is still sent.
            postMap.put("rating", Integer.toString(rating));
        }
        // tag list
        if (tags != null) {
            // Joins tags with commas, so ["wifi","quiet"] becomes "wifi,quiet". An empty list
            // still sends tags as an empty string.
            String tag_list = "";
            int tag_size = tags.size();
            for (int i = 0; i < tag_size; ++i) {
                if (i != 0) {
                    tag_list = tag_list + ",";
                }

                tag_list = tag_list + tags.get(i);
            }
            postMap.put("tags", tag_list);
        }
        // comment
        if (comment != null) {
            postMap.put("comment", comment);
        }
        // report issue
        if (report_issue != null) {
            postMap.put("report_issue", report_issue);
        }

        // report message and comment ID
        if (report_message != null) {
            postMap.put("report_message", report_message);

            // Only set comment ID if it has a valid value
            if (report_comment_id > 0) {
                // The comment ID is sent only alongside a report message, and only when it is
                // positive. A report_comment_id of 0 or less is never posted.
                postMap.put("report_comment_id",
                        Integer.toString(report_comment_id));
            }
        }
        try {
            // Create a DocumentBuilder and parse metadata response.
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // When the POST fails, performPostCallSecure returns "", and parsing that empty input
            // throws. The catch below then returns -1.
            Document doc = db.parse(new InputSource(new StringReader(performPostCallSecure(urlString, postMap))));

            NodeList list = doc.getElementsByTagName("rsp");
            // Only the first rsp element is checked. If it is missing, element is null and the
            // else branch returns -1.
            Element element = (Element)list.item(0);
            // Ensure that the response succeeded.
            if ((element != null) && (element.getAttribute("status").equals("ok"))) {
                // Return the rating from the response, if present
                list = element.getElementsByTagName("rating");
                if ((list != null) && (list.item(0) != null) &&
                        (list.item(0).getFirstChild()) != null) {

                    // Takes the text of the first rating element's first child, so "4.5" gives
                    // 4.5F. Non-numeric text throws NumberFormatException, which the catch turns
                    // into -1.
                    retval = Float.valueOf(
                            list.item(0).getFirstChild().getNodeValue()
                    ).floatValue();
                }
            }
            else {
                Hotspot.hotspotLog("metaDataUpload", "response not ok");
                retval = -1.0F;
            }
        }
        catch (Exception ex) {
            Hotspot.hotspotLog("metaDataUpload", "Exception processing request: " + ex);
            Hotspot.hotspotLogStackTrace("metaDataUpload", ex);
            retval = -1.0F;
        }
        return retval;
    }

    /**
     * Queries providers in the short format and returns the handler's list, or null on an encoding
     * or request failure. The query parameter is always present; a null country sends an empty
     * "&query=".
     */
    public List<Map<String, Object>> providerList(String provider_country) {
        List<Map<String, Object>> returnList;

        String urlQuery = "&query=";
        if (provider_country != null) {
            try
            {
                // The country is URL-encoded, so "United Kingdom" becomes "United+Kingdom". If
                // encoding throws, the method returns null before any request is made.
                urlQuery = urlQuery + URLEncoder.encode(provider_country, "UTF-8");
            }
            catch (Exception ex) {
                Hotspot.hotspotLog("HotspotProviderList", "Failed to encode URL " + ex);
                return null;
            }
        }
        String urlString =
                "https://api." +
                        ResourceHelper.getString(mContext, "WEBAPI") +
                        "/ws/rest?method=ds.providers.query" +
                        "&format=short" + urlQuery +
                        "&uuid=" +
                        mHotspot.hotspotUuid() +
                        "&sig=" +
                        mHotspot.hotspotGetSig();

        // The logged URL includes the UUID and signature query values.
        Hotspot.hotspotLog("HotspotProviderList", "URL = " + urlString);

        InputStream stream = null;
        ProviderXMLHandler handler = new ProviderXMLHandler();

        try {
            URL url = new URL(urlString);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setRequestProperty("User-Agent",
                    mHotspot.hotspotGetUserAgent());
            stream = conn.getInputStream();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(stream));

            returnList = handler.getData();
        }
        catch (Exception ex) {
            Hotspot.hotspotLog("HotspotProviderList", "Exception in providerList " + ex);
            // Any request or parse failure, including the error-status exception from
            // getInputStream, yields null; the stack trace is not logged.
            returnList = null;
        }
        return returnList;
    }
}
