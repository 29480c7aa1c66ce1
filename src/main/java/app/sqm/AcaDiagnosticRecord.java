/*
 * Turns one AcaExchange, a request and response pair, into a diagnostic XML record. The record
 * holds up to four extAttr elements followed by a payload element whose body is JSON built from
 * the request and the response. getFormattedRecord calls formatACRecordFields, which calls
 * buildPayloadXml, which calls buildPayloadJson and its two builders. setPayload must be called
 * before formatting, or the payload element carries no JSON. The file names place records in the
 * app-private "SQM" directory, and the header and footer supply an sqmList root to wrap the stored
 * records.
 */
package app.sqm;

import android.content.Context;

import app.util.Logger;
import app.util.TextUtil;

import com.sollevel.aca.AcaExchange;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

class AcaDiagnosticRecord extends BaseRecord implements SqmRecord {
    private String recType;
    private String subRecType;
    /**
     * Exchange serialised into the payload; it stays null until setPayload is called, and then
     * buildPayloadJson returns an empty string.
     */
    private AcaExchange payload;

    /**
     * Values come from the inherited attribute map; null or empty values are skipped, so an unset
     * attribute leaves no empty element behind.
     */
    protected void addAttribute(StringBuffer sbuf, String param) {
        String value = getAttribute(param);
        if (null != value && value.length() > 0) {
            sbuf.append(String.format("<%s>%s</%s>\n", param, value, param));
        }
    }

    @Override
    public boolean appendFile() {
        return true;
    }

    @Override
    public boolean containsAttribute(String key) {
        return this.containsKey(key);
    }

    /**
     * Payload type and version are fixed here. The timestamp is read when formatting runs, in
     * milliseconds since the epoch, so formatting the same record twice gives different text.
     */
    String buildPayloadXml() {
        return String.format("<payload payloadType=\"%s\" version=\"%d\" timestamp=\"%d\"> %s </payload>", "acamigration", 1,
                System.currentTimeMillis(), buildPayloadJson());
    }

    /**
     * Attributes always come first, in the fixed order extAttr1 to extAttr4, then the payload. For
     * example, with only extAttr2 set to "abc" the result is <diag><extAttr2>abc</extAttr2>, a
     * newline, then <payload ...> {json} </payload></diag>.
     */
    public String formatACRecordFields() {
        StringBuffer sbuf = new StringBuffer(1024);
        addAttribute(sbuf, "extAttr1");
        addAttribute(sbuf, "extAttr2");
        addAttribute(sbuf, "extAttr3");
        addAttribute(sbuf, "extAttr4");
        return String.format("<diag>%s</diag>", sbuf.append(buildPayloadXml()));
    }

    @Override
    public String getAtrributeValue(String key) {
        return this.get(key);
    }

    @Override
    public String getFileName(Context context) {
        // getDir creates the private directory if it is missing; this is the file that collects
        // records.
        return new File(context.getDir("SQM", Context.MODE_PRIVATE), "aca_diag.xml").toString();
    }

    @Override
    public String getFormattedRecord(Context context) {
        return this.formatACRecordFields();
    }

    @Override
    public String getRecType() {
        return recType;
    }

    @Override
    public String getSQMLogFileName(Context context) {
        return getFileName(context);
    }

    /**
     * Kept apart from getFileName so that a batch can be moved aside for sending without being
     * mixed with newly written records.
     */
    public String getSendFileName(Context context) {
        return new File(context.getDir("SQM", Context.MODE_PRIVATE), "sending_aca_diag.xml").toString();
    }

    @Override
    public String getSubRecType() {
        return subRecType;
    }

    /**
     * The header and footer are added around the whole file content at send time, giving one
     * sqmList root over many diag elements.
     */
    public String getXMLFooter() {
        return "</sqmList>";
    }

    public String getXMLHeader() {
        return "<sqmList>";
    }

    /**
     * Copies sixteen request fields into a flat object, and a null request gives an empty object.
     * With org.json, putting a null value removes the key, so fields a getter returns as null are
     * simply absent. If a put throws, the error is logged and the fields already added are kept.
     */
    private JSONObject buildRequestParams(AcaExchange.AcaRequest acaRequest) {
        JSONObject sqmRequestObj = new JSONObject();
        if (acaRequest != null) {
            try {
                sqmRequestObj.put("lang", acaRequest.getLang());
                sqmRequestObj.put("targetplatform", acaRequest.getTargetplatform());
                sqmRequestObj.put("targetclass", acaRequest.getTargetclass());
                sqmRequestObj.put("productname", acaRequest.getProductname());
                sqmRequestObj.put("productversion", acaRequest.getProductversion());
                sqmRequestObj.put("guid", acaRequest.getGuid());
                sqmRequestObj.put("manufacturer", acaRequest.getManufacturer());
                sqmRequestObj.put("model", acaRequest.getModel());
                sqmRequestObj.put("username", acaRequest.getUsername());
                sqmRequestObj.put("passwordpresent", acaRequest.getPasswordpresent());
                sqmRequestObj.put("profileid", acaRequest.getProfileid());
                sqmRequestObj.put("customerid", acaRequest.getCustomerid());
                sqmRequestObj.put("dialerid", acaRequest.getDialerId());
                sqmRequestObj.put("sessionIdentifierPrefix", acaRequest.getSessionIdentifierPrefix());
                sqmRequestObj.put("timeStamp", acaRequest.getTimestamp());
                sqmRequestObj.put("emailaddress", acaRequest.getEmailaddress());
            } catch (JSONException e) {
                Logger.e("SQMAcaDiagnosticRecord", e.getMessage());
            }
        }
        return sqmRequestObj;
    }

    /**
     * A null response gives an empty object. The user name is added only when the migration code
     * equals "Success" ignoring case: "SUCCESS" includes it, while "Failed", null or an empty code
     * leaves it out.
     */
    private JSONObject buildResponseJson(AcaExchange.AcaResponse acaResponse) {
        JSONObject sqmResponseObj = new JSONObject();
        if (acaResponse != null) {
            try {
                sqmResponseObj.put("httpResponseCode", acaResponse.getHttpResponseCode());
                sqmResponseObj.put("error", acaResponse.getError());
                sqmResponseObj.put("acaMigrationResponseCode", acaResponse.getAcaMigarationResponseCode());
                sqmResponseObj.put("timeStamp", acaResponse.getTimestamp());
                if (!TextUtil.isNullOrEmpty(acaResponse.getAcaMigarationResponseCode())) {
                    // the user name is only reported for a successful migration
                    if ("Success".equalsIgnoreCase(acaResponse.getAcaMigarationResponseCode())) {
                        sqmResponseObj.put("username", acaResponse.getUsername());
                    }
                }
            } catch (JSONException e) {
                Logger.e("SQMAcaDiagnosticRecord", e.getMessage());
            }
        }
        return sqmResponseObj;
    }

    /**
     * The nested shape is
     * {"acaMigrationRecord":{"acaRequestParams":{...},"acaMigrationResponse":{...}}}. If building
     * the wrapper throws, the error is logged and whatever rootObj holds is returned, which may be
     * "{}".
     */
    private String buildPayloadJson() {
        if (null != payload) {
            JSONObject sqmRequestObj = buildRequestParams(payload.request);
            JSONObject sqmResponseObj = buildResponseJson(payload.response);
            JSONObject rootObj = new JSONObject();
            try {
                JSONObject sqmObject = new JSONObject();
                sqmObject.put("acaRequestParams", sqmRequestObj);
                sqmObject.put("acaMigrationResponse", sqmResponseObj);
                rootObj.put("acaMigrationRecord", sqmObject);
            } catch (JSONException e) {
                Logger.e("SQMAcaDiagnosticRecord", e.getMessage());
            }
            return rootObj.toString();
        }
        return "";
    }

    public void setPayload(AcaExchange payload) {
        this.payload = payload;
    }

    public void setRecType(String recType) {
        this.recType = recType;
    }
}
