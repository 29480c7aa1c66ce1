/*
 * Event that carries an upload listener together with log-collection details to the component
 * handling it. The short constructor sets only the callback, log type and reason, which leaves
 * failure type, HTTP status code and client status null and serviceConfigPresent false. The long
 * constructor fills every field.
 */
package com.sollevel.events;

import app.upload.UploadStatusListener;

public class OMForceCollectLogsEvent extends OMEvent {

    private String failureType;
    private boolean serviceConfigPresent;
    private String clientStatus;
    /**
     * Passed through unchanged for the receiver to use; the event itself never calls it.
     */
    private UploadStatusListener logUploadCallback;
    private String logType;
    /**
     * Kept as a string, so receivers must parse it if they need a number; it is null for events
     * built with the short constructor.
     */
    private String httpStatusCode;
    private String reason;

    public OMForceCollectLogsEvent(UploadStatusListener callback, String logType, String reason) {
        logUploadCallback = callback;
        this.logType = logType;
        this.reason = reason;
    }

    public OMForceCollectLogsEvent(UploadStatusListener callback, String logType, String failureType, String httpStatusCode,
                                   String reason, boolean serviceConfigPresent, String clientStatus) {
        logUploadCallback = callback;
        this.logType = logType;
        this.reason = reason;
        this.httpStatusCode = httpStatusCode;
        this.failureType = failureType;
        this.serviceConfigPresent = serviceConfigPresent;
        this.clientStatus = clientStatus;
    }

    public String getClientStatus() {
        return clientStatus;
    }

    public String getFailureType() {
        return failureType;
    }

    public String getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getLogType() {
        return logType;
    }

    public UploadStatusListener getLogUploadCallback() {
        return logUploadCallback;
    }

    public String getReason() {
        return reason;
    }

    public boolean isServiceConfigPresent() {
        return serviceConfigPresent;
    }


}
