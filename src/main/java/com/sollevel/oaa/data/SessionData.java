/*
 * Holds one session's state as a bean that Gson can map: a session id, creation time in
 * milliseconds, dialer id and counter, and the auth and session-stop request parameter objects.
 * Callers reach the fields through the getters and setters, while Gson maps each field to the
 * lowercase JSON key in its @SerializedName annotation.
 */
package com.sollevel.oaa.data;

import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;

/*
 * OAA session instance data.
 */
public class SessionData implements NonObfuscateable
{
    /**
     * The no-argument constructor leaves every reference field null and the creation time at zero,
     * and Gson can build instances through it when reading JSON.
     */
    public SessionData()
    {
    }

    public AuthRequestParams getAuthRequestParams()
    {
        return mAuthRequestParams;
    }

    public String getDialerCounter()
    {
        return mDialerCounter;
    }

    public String getDialerId()
    {
        return mDialerId;
    }

    public String getSessionId()
    {
        return mSessionId;
    }

    public SessionStopRequestParams getSessionStopRequestParams()
    {
        return mSessionStopRequestParams;
    }

    public void setAuthRequestParams(AuthRequestParams authRequestParams)
    {
        this.mAuthRequestParams = authRequestParams;
    }

    public void setDialerCounter(String dialerCounter)
    {
        this.mDialerCounter = dialerCounter;
    }

    public void setDialerId(String dialerId)
    {
        this.mDialerId = dialerId;
    }

    public void setSessionId(String sessionId)
    {
        this.mSessionId = sessionId;
    }

    public void setSessionStopRequestParams(SessionStopRequestParams sessionStopRequestParams)
    {
        this.mSessionStopRequestParams = sessionStopRequestParams;
    }

    public void setTimeCreatedInMs(long timeCreatedInMs)
    {
        this.mTimeCreatedInMs = timeCreatedInMs;
    }

    /**
     * The stored JSON key comes from the annotation, not the field name, so renaming the Java
     * field keeps the format, but editing the annotation changes it.
     */
    @SerializedName("sessionid")
    private String mSessionId;

    /**
     * Stays 0 until setTimeCreatedInMs is called.
     */
    @SerializedName("timecreatedinms")
    private long mTimeCreatedInMs;

    @SerializedName("dialerid")
    private String mDialerId;

    @SerializedName("dialercounter")
    private String mDialerCounter;

    /**
     * Both nested objects stay null until their setters are called and are mapped as nested JSON
     * objects under these keys.
     */
    @SerializedName("authrequestparams")
    private AuthRequestParams mAuthRequestParams;

    @SerializedName("sessionstoprequestparams")
    private SessionStopRequestParams mSessionStopRequestParams;

}
