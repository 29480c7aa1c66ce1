/*
 * Three location priority constants in a plain enum with no fields.
 */
package app.connect.model;

public enum LocationPriority {

PRIORITY_HIGH_ACCURACY,
PRIORITY_BALANCED_POWER_ACCURACY,
PRORITY_NO_POWER;
}
