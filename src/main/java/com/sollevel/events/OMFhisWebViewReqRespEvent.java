/*
 * Carries one logged request or response text from the FHIS web view as an event, fixed at
 * construction.
 */
package com.sollevel.events;

/**
 * Carries one request or response that the FHIS web view logged, to the FHIS lookup state.
 */
public class OMFhisWebViewReqRespEvent extends OMEvent {

    private final String reqResp;

    public OMFhisWebViewReqRespEvent(String reqResp) {
        this.reqResp = reqResp;
    }

    public String getReqResp() {
        return reqResp;
    }
}
