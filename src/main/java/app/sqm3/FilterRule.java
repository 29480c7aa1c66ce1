/*
 * Defines one filter rule made of a list of conditions that must all hold, an action, and a source
 * for its output. processFilter checks the conditions first. For replace it resolves a value from
 * a static string or a record attribute and applies the visibility setting, and for discard it
 * yields an empty string. The result is appended to the caller's buffer.
 */
package app.sqm3;

import app.sqm.SqmRecord;
import app.sqm3.SqmFilterUtil.FilterAction;
import app.util.Logger;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class FilterRule {
    private ArrayList<FilterCondition> conditions = new ArrayList<>();
    private String dataSource;
    /**
     * Marks hashed output: a value becomes [H] followed by the 24 Base64 characters of its 16-byte
     * MD5 digest.
     */
    private String hashPrefix = "[H]";
    private String tagName = "SqmFilter";
    private FilterAction type;
    private String value;
    private String visibility;

    private String applyVisibility(String resolvedString) {
        // Null or empty values, an unset visibility and encrypted all pass through unchanged.
        // hashed swaps the value for its digest and plain keeps it. Any other visibility returns
        // null, so the rule does not apply.
        if (!TextUtil.isNullOrEmpty(resolvedString) && !TextUtil.isNullOrEmpty(this.visibility) && !this.visibility.equalsIgnoreCase("encrypted")) {
            if (this.visibility.equalsIgnoreCase("hashed")) {
                resolvedString = this.hashPrefix + SqmFilterUtil.hashData(resolvedString);
            } else if (!this.visibility.equalsIgnoreCase("plain")) {
                resolvedString = null;
            }
        }
        return resolvedString;
    }

    private boolean appendSourceValue(SqmRecord rec, String sqmType, String sqmSubType, StringBuffer sBuffer) {
        if (TextUtil.isNullOrEmpty(this.dataSource)) {
            return false;
        }
        // static appends the configured value itself, and sqmelement treats the value as an xpath
        // and appends that attribute of the record. Any other source returns false with nothing
        // appended.
        if (this.dataSource.equalsIgnoreCase("static")) {
            Logger.debug(this.tagName, "DataSource=", "static");
            if (TextUtil.isNullOrEmpty(this.value)) {
                return false;
            }
            sBuffer.append(this.value);
            return true;
        } else if (!this.dataSource.equalsIgnoreCase("sqmelement")) {
            return false;
        } else {
            Logger.debug(this.tagName, "DataSource=", "sqmelement");
            Logger.debug(this.tagName, "sourceAttributeName=", this.value);
            if (TextUtil.isNullOrEmpty(this.value)) {
                return false;
            }
            // An xpath whose root or sub type does not fit this record gives no element name, so
            // the rule does not apply.
            String elementName = SqmFilterUtil.getElementNameFromXPath(this.value, sqmType, sqmSubType);
            if (TextUtil.isNullOrEmpty(elementName)) {
                return false;
            }
            if (!rec.containsAttribute(elementName)) {
                return false;
            }
            sBuffer.append(rec.getAtrributeValue(elementName));
            return true;
        }
    }

    private String resolveValue(SqmRecord sqmRecord, String sqmType, String sqmSubType) {
        StringBuffer sBuffer = new StringBuffer();
        if (appendSourceValue(sqmRecord, sqmType, sqmSubType, sBuffer)) {
            return applyVisibility(sBuffer.toString());
        }
        return null;
    }

    public void addConditions(FilterCondition condition) {
        this.conditions.add(condition);
    }

    // True when every condition holds; evaluation stops at the first failing one.
    public boolean checkConditions(SqmRecord sqmRecord, String subRecType) {
        // With no conditions the loop never runs and the result is true.
        boolean allSatisfied = true;
        Iterator<FilterCondition> it = this.conditions.iterator();
        while (it.hasNext()) {
            FilterCondition filterCondition = it.next();
            if (!allSatisfied || !filterCondition.isConditionSatisfied(sqmRecord, subRecType)) {
                allSatisfied = false;
            }
        }
        return allSatisfied;
    }

    public FilterAction getType() {
        return this.type;
    }

    public boolean processFilter(SqmRecord sqmRecord, StringBuffer sBufr, String sqmType, String sqmSubType) {
        String resolvedString = null;
        // Conditions are tested against the sub type, and a failed check stops the rule before any
        // value is resolved.
        if (this.conditions != null && this.conditions.size() > 0 && !checkConditions(sqmRecord, sqmSubType)) {
            return false;
        }
        if (this.type != null) {
            switch (this.type) {
                case replace:
                    resolvedString = resolveValue(sqmRecord, sqmType, sqmSubType);
                    break;
                case discard:
                    // discard produces an empty string, which the caller writes in place of the
                    // attribute's value.
                    resolvedString = "";
                    break;
            }
        }
        // Null means there is no usable value (unset type, failed source or unknown visibility),
        // and the buffer stays untouched.
        if (resolvedString == null) {
            return false;
        }
        sBufr.append(resolvedString);
        return true;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public void setType(FilterAction filterAction) {
        this.type = filterAction;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }
}
