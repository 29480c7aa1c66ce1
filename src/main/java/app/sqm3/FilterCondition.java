/*
 * Base for filter conditions. It holds one configured string value, which each subclass tests
 * against a record and its sub type.
 */
package app.sqm3;

import app.sqm.SqmRecord;

public abstract class FilterCondition {
    private String conditionValue;

    public abstract boolean isConditionSatisfied(SqmRecord sqmRecord, String subRecType);

    public String getConditionValue() {
        return this.conditionValue;
    }

    public void setConditionValue(String conditionValue) {
        this.conditionValue = conditionValue;
    }
}
