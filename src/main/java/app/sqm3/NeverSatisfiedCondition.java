/*
 * A condition that always fails, so any rule holding it never applies.
 */
package app.sqm3;

import app.sqm.SqmRecord;

public class NeverSatisfiedCondition extends FilterCondition {
    @Override
    public boolean isConditionSatisfied(SqmRecord sqmRecord, String subRecType) {
        return false;
    }
}
