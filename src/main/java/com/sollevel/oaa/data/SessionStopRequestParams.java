/*
 * Carries the values of a session-stop request as fields that Gson can map: session id, network
 * SSID and BSSID, received and sent byte counts, session length, auth type, local time and user
 * name. The constructor sets all nine fields at once, and afterwards only the user name can be
 * read or replaced. getLogString builds a text form for logs in which the user name is reduced to
 * "Empty" or "Not empty".
 */
package com.sollevel.oaa.data;

import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;

public class SessionStopRequestParams implements NonObfuscateable
{
    public SessionStopRequestParams(String sessionId,
            String ssid, String bssid, long bytesRx,
            long bytesTx, long sessionLength, String authType,
            String localtime, String username)
    {
        this.mSessionId = sessionId;
        this.mSsid = ssid;
        this.mBssid = bssid;
        this.mBytesRx = bytesRx;
        this.mBytesTx = bytesTx;
        this.mSessionlength = sessionLength;
        this.mAuthType = authType;
        this.mLocaltime = localtime;
        this.mUsername = username;
    }

    /**
     * Example output: with a zero-length user name the text ends with mUsername='Empty'}, and with
     * any other name it ends with mUsername='Not empty'}. Every other field is printed as stored,
     * with byte counts and length unquoted.
     */
    public String getLogString()
    {
        // the user name itself is never logged, only whether it is set
        String un = "Not empty";
        // isEmpty is true only for a zero-length string, so a name made of spaces still prints as
        // Not empty.
        if (mUsername.isEmpty())
            un = "Empty";
        final String ssrpLogString = "SessionStopRequestParams{" +
                "mSessionId='" + mSessionId + '\'' +
                ", mSsid='" + mSsid + '\'' +
                ", mBssid='" + mBssid + '\'' +
                ", mBytesRx=" + mBytesRx +
                ", mBytesTx=" + mBytesTx +
                ", mSessionlength=" + mSessionlength +
                ", mAuthType='" + mAuthType + '\'' +
                ", mLocaltime='" + mLocaltime + '\'' +
                ", mUsername='" + un + '\'' +
                '}';
        return ssrpLogString;
    }

    public String getUsername()
    {
        return mUsername;
    }

    public void setUsername(String username)
    {
        this.mUsername = username;
    }

    @SerializedName("sessionid")
    private String mSessionId;

    @SerializedName("ssid")
    private String mSsid;

    @SerializedName("bssid")
    private String mBssid;

    /**
     * These two keys are camel-case ("bytesRx", "bytesTx"), unlike the lowercase keys of the other
     * fields.
     */
    @SerializedName("bytesRx")
    private long mBytesRx;

    @SerializedName("bytesTx")
    private long mBytesTx;

    @SerializedName("sessionlength")
    private long mSessionlength;

    @SerializedName("authtype")
    private String mAuthType;

    @SerializedName("localtime")
    private String mLocaltime;

    @SerializedName("username")
    private String mUsername;

}
