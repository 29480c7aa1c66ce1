/*
 * Read-only view of the OAA server's JSON answer. Gson fills the status and the message from the
 * keys named in @SerializedName, and a field stays null when its key is absent.
 */
package com.sollevel.oaa.data;

import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;

/**
 * Answer of the OAA server to an auth or session stop request.
 */
public class OAAResponse implements NonObfuscateable
{
    public String getStatus()
    {
        return mStatus;
    }

    public String getMessage()
    {
        return mMessage;
    }

    @SerializedName("status")
    private String mStatus;

    @SerializedName("message")
    private String mMessage;
}
