/*
 * Eight activity type constants in a plain enum with no fields.
 */
package app.connect.model;

public enum ActivityType {
    IN_VEHICLE,
    ON_BICYCLE,
    ON_FOOT,
    STILL,
    UNKNOWN,
    TILTING,
    WALKING,
    RUNNING;
}
