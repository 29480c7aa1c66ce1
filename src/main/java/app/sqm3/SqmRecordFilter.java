/*
 * Holds the filtering setup for one record type. A collect flag and discard rules decide whether
 * the record is kept, and native element filters rewrite its attributes.
 */
package app.sqm3;

import app.sqm.SqmRecord;
import app.sqm3.SqmFilterUtil.FilterAction;

import java.util.ArrayList;
import java.util.Iterator;

public class SqmRecordFilter {
    private String collect;
    private ArrayList<NativeDataFilter> nativeElements = new ArrayList<>();
    private ArrayList<FilterRule> rules = new ArrayList<>();
    private String type;

    public void addNativeElements(NativeDataFilter sqmFilters) {
        this.nativeElements.add(sqmFilters);
    }

    public void addRule(FilterRule rule) {
        this.rules.add(rule);
    }

    public void applyFilter(SqmRecord sqmRecord) {
        // Every native filter runs in order on the same record, so a later one sees earlier
        // rewrites. This filter's type is passed as the record type.
        String sqmSubType = sqmRecord.getSubRecType();
        Iterator<NativeDataFilter> it = this.nativeElements.iterator();
        while (it.hasNext()) {
            it.next().transformNativeData(sqmRecord, this.type, sqmSubType);
        }
    }

    public String getType() {
        return this.type;
    }

    public boolean isRecordingDisabled(SqmRecord sqmRecord) {
        String sqmSubType = sqmRecord.getSubRecType();
        // collect set to no disables recording whatever the rules say. Without a discard rule,
        // recording stays enabled.
        if (this.collect != null && this.collect.equalsIgnoreCase("no")) {
            return true;
        }
        // Only the first discard rule decides
        Iterator<FilterRule> it = this.rules.iterator();
        while (it.hasNext()) {
            FilterRule filterRule = it.next();
            if (filterRule.getType() != null && filterRule.getType() == FilterAction.discard) {
                return filterRule.checkConditions(sqmRecord, sqmSubType);
            }
        }
        return false;
    }

    public void setCollect(String collect) {
        this.collect = collect;
    }

    public void setType(String type) {
        this.type = type;
    }
}
