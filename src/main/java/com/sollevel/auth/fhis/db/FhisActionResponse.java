package com.sollevel.auth.fhis.db;

import java.io.Serializable;

/**
 * Holds the response check for an action. At least one of the success and failure action IDs is
 * non-empty when built by FhisDbHelper.
 */
public final class FhisActionResponse implements Serializable
{
    private String mResponseType; // <response>
    private String mResponseRegex; // <regex>
    /**
     * These come from optString, so a missing ID is an empty string, not null.
     */
    private String mResponseSuccessActionId; // <success>
    private String mResponseFailureActionId; // <failure>

    /**
     ** @param responseType
     ** @param responseRegex
     ** @param successActionId
     ** @param failureActionId
     **/
    public FhisActionResponse(String responseType, String responseRegex, String successActionId, String failureActionId)
    {
        super();
        mResponseType = responseType;
        mResponseRegex = responseRegex;
        mResponseSuccessActionId = successActionId;
        mResponseFailureActionId = failureActionId;
    }

    /**
     * get response regular expresion
     *
     * @return mResponseRegex
     */
    public String getmResponseRegex()
    {
        return mResponseRegex;
    }

    /**
     * get response action
     *
     * @return mResponseSuccessActionId
     */
    public String getmResponseSuccessActionId()
    {
        return mResponseSuccessActionId;
    }

    /**
     * get the action taken when the response does not match
     *
     * @return mResponseFailureActionId
     */
    public String getmResponseFailureActionId()
    {
        return mResponseFailureActionId;
    }

    /**
     * get response action type
     *
     * @return mResponseType
     */
    public String getmResponseType()
    {
        return mResponseType;
    }

    @Override
    public String toString()
    {
        return "FhisActionResponse [mResponseType=" + mResponseType + ", mResponseRegex=" + mResponseRegex
                + ", mResponseSuccessActionId=" + mResponseSuccessActionId + ", mResponseFailureActionId="
                + mResponseFailureActionId + "]";
    }
}
