/*
 * Matches a record by its connectionStatusCode. The value inherited accepts only status code
 * 14407, and clientinitiated accepts any other code. An empty or different condition value, or a
 * record without that attribute, is not satisfied.
 */
package app.sqm3;

import app.sqm.SqmRecord;
import app.util.TextUtil;

public class ConnectionInitiatedCondition extends FilterCondition {
    @Override
    public boolean isConditionSatisfied(SqmRecord sqmRecord, String subRecType) {
        Boolean conditionStatus = Boolean.valueOf(false);
        String conditionValue = getConditionValue();
        if (!TextUtil.isNullOrEmpty(conditionValue) && sqmRecord.containsAttribute("connectionStatusCode")) {
            String conStatusCode = sqmRecord.getAtrributeValue("connectionStatusCode");
            if (conditionValue.equalsIgnoreCase("inherited")) {
                if (conStatusCode.equalsIgnoreCase("14407")) {
                    return true;
                }
            } else if (conditionValue.equalsIgnoreCase("clientinitiated") && !conStatusCode.equalsIgnoreCase("14407")) {
                return true;
            }
        }
        return conditionStatus.booleanValue();
    }
}
