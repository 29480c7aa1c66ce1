/*
 * Targets one record attribute, chosen by an xpath, and rewrites it with the output of the first
 * of its rules that produces a value.
 */
package app.sqm3;

import app.sqm.SqmRecord;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class NativeDataFilter {
    private ArrayList<FilterRule> rules = new ArrayList<>();
    private String xpath;

    public void addRule(FilterRule rule) {
        this.rules.add(rule);
    }

    public void setXpath(String xpath) {
        this.xpath = xpath;
    }

    // Replaces the addressed attribute with the output of the first rule that applies.
    public void transformNativeData(SqmRecord sqmRecord, String sqmType, String sqmSubType) {
        int size = this.rules.size();
        // Nothing changes when the xpath is empty, there are no rules, the xpath does not fit the
        // record type, or the record lacks the attribute.
        if (!TextUtil.isNullOrEmpty(this.xpath) && size > 0) {
            String elementName = SqmFilterUtil.getElementNameFromXPath(this.xpath, sqmType, sqmSubType);
            if (!TextUtil.isNullOrEmpty(elementName) && sqmRecord.containsAttribute(elementName)) {
                Iterator<FilterRule> it = this.rules.iterator();
                while (it.hasNext()) {
                    FilterRule filterRule = it.next();
                    // Each rule gets a fresh buffer, and the loop returns at the first success, so
                    // later rules are skipped. If no rule succeeds, the attribute keeps its value.
                    StringBuffer sBufr = new StringBuffer();
                    if (filterRule.processFilter(sqmRecord, sBufr, sqmType, sqmSubType)) {
                        sqmRecord.setAttribute(elementName, sBufr.toString());
                        return;
                    }
                }
            }
        }
    }
}
