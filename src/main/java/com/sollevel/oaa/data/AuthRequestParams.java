/*
 * Holds the fields of an OAA auth request. Gson writes the object as JSON under the
 * @SerializedName keys, so a field can be renamed without changing the JSON, while changing a key
 * does change it. Every value is a string passed to the constructor. Afterwards only the user name
 * and the password can be replaced, and getLogString masks both.
 */
package com.sollevel.oaa.data;

import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;

/**
 * Body of an OAA auth request.
 */
public class AuthRequestParams implements NonObfuscateable
{
    public AuthRequestParams(String sessionId, String ssid, String bssid, String authType,
            String localtime, String username, String password)
    {
        this.mSessionId = sessionId;
        this.mSsid = ssid;
        this.mBssid = bssid;
        this.mAuthType = authType;
        this.mLocaltime = localtime;
        this.mUsername = username;
        this.mPassword = password;
    }

    /**
     * Builds a log line without the user name and password themselves, only whether they are set.
     */
    public String getLogString()
    {
        return "AuthRequestParams{" +
                "mSessionId='" + mSessionId + '\'' +
                ", mSsid='" + mSsid + '\'' +
                ", mBssid='" + mBssid + '\'' +
                ", mAuthType='" + mAuthType + '\'' +
                ", mLocaltime='" + mLocaltime + '\'' +
                ", mUsername='" + (isEmpty(mUsername) ? "Empty" : "Not empty") + '\'' +
                ", mPassword='" + (isEmpty(mPassword) ? "Empty" : "Not empty") + '\'' +
                '}';
    }

    /**
     * Treats null and the empty string alike, so the log shows Empty for either.
     */
    private static boolean isEmpty(String s)
    {
        return s == null || s.isEmpty();
    }

    public String getUsername()
    {
        return mUsername;
    }

    public void setUsername(String username)
    {
        this.mUsername = username;
    }

    /**
     * There is no getter for the password, and getLogString reports only whether it is set.
     */
    public void setPassword(String password)
    {
        this.mPassword = password;
    }

    @SerializedName("sessionid")
    private String mSessionId;

    @SerializedName("ssid")
    private String mSsid;

    @SerializedName("bssid")
    private String mBssid;

    @SerializedName("authtype")
    private String mAuthType;

    @SerializedName("localtime")
    private String mLocaltime;

    @SerializedName("username")
    private String mUsername;

    @SerializedName("password")
    private String mPassword;
}
