/*
 * Satisfied when the condition value equals the sub type, ignoring case; the record is not read.
 */
package app.sqm3;

import app.sqm.SqmRecord;

public class EqualsCondition extends FilterCondition {
    @Override
    public boolean isConditionSatisfied(SqmRecord sqmRecord, String subRecType) {
        return getConditionValue().equalsIgnoreCase(subRecType);
    }
}
