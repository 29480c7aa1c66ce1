/*
 * Three task status constants, declared as ASSIGNED, IN_PROGRESS, COMPLETED.
 */
package app.connect.model;

public enum TaskStatus {
    ASSIGNED, IN_PROGRESS, COMPLETED;
}
