/*
 * Carries the FHIS web view's final int error code, fixed at construction and read with
 * getErrorCode.
 */
package com.sollevel.events;

/**
 * Sent when the FHIS web view is done, with its error code.
 */
public class OMFhisWebViewStatusEvent extends OMEvent {

    private final int errorCode;

    public OMFhisWebViewStatusEvent(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
