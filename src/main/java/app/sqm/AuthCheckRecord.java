/*
 * Holds one authentication-check diagnostic record: up to four extAttr attributes in the inherited
 * map and a plain-text payload. It formats them as a diag element whose payload element has type
 * "authcheck" and version 2. AuthCheckHelper fills it, writes it and uses its file names and
 * sqmList header and footer when sending.
 */
package app.sqm;

import android.content.Context;

import java.io.File;

class AuthCheckRecord extends BaseRecord implements SqmRecord {
    private String recType;
    private String subRecType;
    private String payload;

    private String getPayload() {
        return this.payload;
    }

    /**
     * Null or empty attribute values are skipped, so an unset attribute produces no element.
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

    /**
     * The payload text is placed between spaces exactly as given; a payload that was never set is
     * printed as "null" by String.format. The timestamp is taken at formatting time.
     */
    String buildPayloadXml() {
        return String.format("<payload payloadType=\"%s\" version=\"%d\" timestamp=\"%d\"> %s </payload>", "authcheck", 2,
                System.currentTimeMillis(), getPayload());
    }

    @Override
    public boolean containsAttribute(String key) {
        return this.containsKey(key);
    }

    /**
     * Attributes always come first, in the fixed order extAttr1 to extAttr4, then the payload
     * element.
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
        return new File(context.getDir("SQM", Context.MODE_PRIVATE), "authcheck_diag.xml").toString();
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
     * The batch is renamed to this name before upload and deleted only after an HTTP 200 reply.
     */
    public String getSendFileName(Context context) {
        return new File(context.getDir("SQM", Context.MODE_PRIVATE), "sending_authcheck_diag.xml").toString();
    }

    @Override
    public String getSubRecType() {
        return subRecType;
    }

    public String getXMLFooter() {
        return "</sqmList>";
    }

    public String getXMLHeader() {
        return "<sqmList>";
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setRecType(String recType) {
        this.recType = recType;
    }
}
