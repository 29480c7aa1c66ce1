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
    private String hashPrefix = "[H]";
    private String tagName = "SqmFilter";
    private FilterAction type;
    private String value;
    private String visibility;

    /**
     * "encrypted" and "plain" leave the value unchanged, "hashed" gives "[H]" plus the hash, and
     * any other visibility returns null, which rejects the rule. An empty value or visibility
     * passes through unchanged.
     */
    private String applyVisibility(String resolvedString) {
        if (!TextUtil.isNullOrEmpty(resolvedString) && !TextUtil.isNullOrEmpty(this.visibility) && !this.visibility.equalsIgnoreCase("encrypted")) {
            if (this.visibility.equalsIgnoreCase("hashed")) {
                resolvedString = this.hashPrefix + SqmFilterUtil.hashData(resolvedString);
            } else if (!this.visibility.equalsIgnoreCase("plain")) {
                resolvedString = null;
            }
        }
        return resolvedString;
    }

    /**
     * "static" appends the configured value; "sqmelement" treats the value as an xpath and appends
     * that record attribute. Any other source, or a missing value, appends nothing and returns
     * false.
     */
    private boolean appendSourceValue(SqmRecord rec, String sqmType, String sqmSubType, StringBuffer sBuffer) {
        if (TextUtil.isNullOrEmpty(this.dataSource)) {
            return false;
        }
        if (this.dataSource.equalsIgnoreCase("static")) {
            String str = this.tagName;
            Object[] objArr = new Object[2];
            objArr[0] = "DataSource=";
            objArr[1] = "static";
            Logger.debug(str, objArr);
            if (TextUtil.isNullOrEmpty(this.value)) {
                return false;
            }
            sBuffer.append(this.value);
            return true;
        } else if (!this.dataSource.equalsIgnoreCase("sqmelement")) {
            return false;
        } else {
            String str2 = this.tagName;
            Object[] objArr2 = new Object[2];
            objArr2[0] = "DataSource=";
            objArr2[1] = "sqmelement";
            Logger.debug(str2, objArr2);
            String str3 = this.tagName;
            Object[] objArr3 = new Object[2];
            objArr3[0] = "sourceAttributeName=";
            objArr3[1] = this.value;
            Logger.debug(str3, objArr3);
            if (TextUtil.isNullOrEmpty(this.value)) {
                return false;
            }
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

    public void addConditions(FilterCondition conditions2) {
        this.conditions.add(conditions2);
    }

    // True when every condition holds; evaluation stops at the first failing one.
    public boolean checkConditions(SqmRecord sqmRecord, String subRecType) {
        boolean conttinue = true;
        Iterator<FilterCondition> it = this.conditions.iterator();
        while (it.hasNext()) {
            FilterCondition filterCondition = it.next();
            // Once one condition fails, the rest are still iterated but not evaluated.
            if (!conttinue || !filterCondition.isConditionSatisfied(sqmRecord, subRecType)) {
                conttinue = false;
            }
        }
        // With no conditions this returns true.
        return conttinue;
    }

    public FilterAction getType() {
        return this.type;
    }

    /**
     * On success the result goes into sBufr: "" for discard, or the resolved value for replace.
     * Returns false when conditions fail, when there is no type, or when replace resolves to null.
     */
    public boolean processFilter(SqmRecord sqmRecord, StringBuffer sBufr, String sqmType, String sqmSubType) {
        String resolvedString = null;
        if (this.conditions != null && this.conditions.size() > 0 && !checkConditions(sqmRecord, sqmSubType)) {
            return false;
        }
        if (this.type != null) {
            switch (this.type) {
                case replace:
                    resolvedString = resolveValue(sqmRecord, sqmType, sqmSubType);
                    break;
                case discard:
                    // Discard blanks the attribute rather than removing it.
                    resolvedString = "";
                    break;
            }
        }
        if (resolvedString == null) {
            return false;
        }
        sBufr.append(resolvedString);
        return true;
    }

    public void setDataSource(String dataSource2) {
        this.dataSource = dataSource2;
    }

    public void setType(FilterAction filterAction) {
        this.type = filterAction;
    }

    public void setValue(String value2) {
        this.value = value2;
    }

    public void setVisibility(String visibility2) {
        this.visibility = visibility2;
    }
}
