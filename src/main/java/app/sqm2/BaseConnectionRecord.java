/*
 * Supplies the shared XML formatting, file naming and record-type fields for SQM connection
 * records. Subclasses keep key/value attributes in the inherited store. buildAttributesXml turns a
 * fixed list of those keys into child elements, and getFileName picks a time-stamped file in the
 * queued directory. getXMLHeader and getXMLFooter wrap record text in a connectionList element,
 * which is how the helper's log migration uses them.
 */
package app.sqm2;

import android.content.Context;

import app.sqm.BaseRecord;
import app.sqm.SqmRecord;
import app.util.CoreUtil;

import java.io.File;

abstract class BaseConnectionRecord extends BaseRecord implements SqmRecord {
    private String recType;
    private String subRecType;

    /**
     * Appends the raw value stored under the given key, wrapped in an element named after the key.
     */
    void appendRawAttribute(StringBuffer output, String key) {
        String value = getRawAttribute(key);
        // A null or empty value adds nothing, so an unset key leaves no empty element behind.
        if (value != null && value.length() > 0) {
            output.append(String.format("<%s>%s</%s>\n", key, value, key));
        }
    }

    protected void addAttribute(StringBuffer output, String key) {
        // Produces the same element shape as appendRawAttribute, but reads the value through
        // getAttribute instead of getRawAttribute.
        String value = getAttribute(key);
        if (value != null && value.length() > 0) {
            output.append(String.format("<%s>%s</%s>\n", key, value, key));
        }
    };

    /** Should we append to record log file. Default behavior is that we should */
    @Override
    public boolean appendFile() {
        return true;
    }

    /**
     * Keys are written in this fixed order, one element per line, and any key without a value is
     * skipped. Only connectionDiagnostics goes through the raw accessor. For example, with only
     * userId and startTime set, the result is two lines with startTime first.
     */
    String buildAttributesXml() {
        StringBuffer attributes = new StringBuffer(1000);
        addAttribute(attributes, "startTime");
        addAttribute(attributes, "endTime");
        addAttribute(attributes, "sessionId");
        addAttribute(attributes, "userId");
        addAttribute(attributes, "profileId");
        addAttribute(attributes, "connectionStatus");
        addAttribute(attributes, "connectionStatusCode");
        addAttribute(attributes, "disconnectReasonCode");
        addAttribute(attributes, "connectReason");
        addAttribute(attributes, "clientIPAddress");
        addAttribute(attributes, "uploadedBytes");
        addAttribute(attributes, "downloadedBytes");
        addAttribute(attributes, "baseSessionId");
        appendRawAttribute(attributes, "connectionDiagnostics");
        return attributes.toString();
    }

    @Override
    public boolean containsAttribute(String key) {
        return containsKey(key);
    }

    @Override
    public String getAtrributeValue(String key) {
        return get(key);
    }

    /** Returns a time-stamped file path in the queued SQM connection directory */
    @Override
    public String getFileName(Context ctx) {
        File dir = CoreUtil.getSubDirectory(ctx, "SQM",
                "Queued/SQMConnection");
        // The name embeds the current epoch milliseconds, giving sqm_connection_<millis>.xml, so
        // successive records sort by creation time.
        String sName = "sqm_connection_" + System.currentTimeMillis()
                + ".xml";
        File file = new File(dir, sName);
        // If that file exists, a one-millisecond-later name is used instead.
        if (file.exists()) {
            sName = "sqm_connection_" + (System.currentTimeMillis() + 1)
                    + ".xml";
            file = new File(dir, sName);
        }
        return file.toString();
    }

    @Override
    public String getRecType() {
        return recType;
    }

    @Override
    public String getSQMLogFileName(Context ctx) {
        // Unlike getFileName, this is one fixed file in the app-private SQM directory, and
        // migrateLogFile treats it as the old log to move into the queued directory.
        File dir = ctx.getDir("SQM", Context.MODE_PRIVATE);
        File file = new File(dir, "sqm_connection.xml");
        return file.toString();
    }

    @Override
    public String getSubRecType() {
        return subRecType;
    }

    public String getXMLFooter() {
        return "</connectionList>";
    }

    public String getXMLHeader() {
        return "<connectionList>";
    }

    public void setRecType(String recType) {
        this.recType = recType;
    }

    public void setSubRecType(String subRecType) {
        this.subRecType = subRecType;
    }

}
