/*
 * Three assignment type constants in a plain enum with no behavior.
 */
package app.connect.model;

public enum AssignmentType {
    AUTO_ASSIGNED, ACA_MIGRATED, MANUAL_ASSIGNED
}
