/*
 * Two lowercase constants, so name() gives exactly "message" and "job".
 */
package app.connect.model;

public enum MessageKind {
    message, job;
}
