/*
 * Matches a record on whether it carries a non-empty directoryId. personal requires that it does
 * not, and provisioned requires that it does; any other or empty condition value is never
 * satisfied.
 */
package app.sqm3;

import app.sqm.SqmRecord;
import app.util.TextUtil;

public class DirectoryCondition extends FilterCondition {
    /**
     * A directoryId attribute that exists but is empty counts as absent.
     */
    private boolean hasDirectoryId(SqmRecord sqmRecord) {
        return sqmRecord.containsAttribute("directoryId") && !TextUtil.isNullOrEmpty(sqmRecord.getAtrributeValue("directoryId"));
    }

    @Override
    public boolean isConditionSatisfied(SqmRecord sqmRecord, String subRecType) {
        String conditionValue = getConditionValue();
        if (!TextUtil.isNullOrEmpty(conditionValue)) {
            if (conditionValue.equalsIgnoreCase("personal")) {
                return !hasDirectoryId(sqmRecord);
            }
            if (conditionValue.equalsIgnoreCase("provisioned")) {
                return hasDirectoryId(sqmRecord);
            }
        }
        return false;
    }
}
