package com.sollevel.auth;

import app.http2.HttpResponse2;
import app.util.WebProbeInfo;

import java.util.ArrayList;

/**
 * This class is responsible for storing the data for the reply from {@link AuthController} 
 * upon completion of authentication.
 * 
 */
public class AuthResult {

    /**
     * Null when built from the list-only or empty constructors.
     */
    private HttpResponse2 response;
    private ArrayList<WebProbeInfo> amIOnList;

    /**
     * Construct AuthResult
     */
    public AuthResult(HttpResponse2 response,
            ArrayList<WebProbeInfo> amIOnList) {
        this.response = response;
        this.amIOnList = amIOnList;
    }
    
    /**
     * Construct AuthResult
     */
    public AuthResult(ArrayList<WebProbeInfo> amIOnList) {
        this.amIOnList = amIOnList;
    }
	
    /**
     * Construct AuthResult
     */
    public AuthResult() {
        
    }
    
    /**
     * Gets the WebProbeInfo list 
     * @return the WebProbeInfo arraylist
     */
    public ArrayList<WebProbeInfo> getAmIOnList() {
        return amIOnList;
    }

    /**
     * Gets the HttpResponse2
     * @return the HttpResponse2 which is HTTP reply from authentication
     */
    public HttpResponse2 getResponse() {
        return response;
    }
}
