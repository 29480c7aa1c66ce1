package com.sollevel.auth.fhis.db;

import java.io.Serializable;

/**
 * Immutable description of one FHIS action parsed from the config JSON. Method and responseRegex
 * come from optString, so they are empty rather than null when absent.
 */
public final class FhisAction implements Serializable
{
    private String mActionType; // <action type >
    private String mAction; // <action>
    private FhisActionResponse mFhisActionResponse; // <action response data>
    private String mMethod; // <method>
    private String mResponseRegex; // <response regex>

    /**
     * @param actionType
     * @param action
     * @param fhisActionResponse
     * @param method
     * @param responseRegex
     */
    public FhisAction(String actionType, String action, FhisActionResponse fhisActionResponse, String method,
            String responseRegex)
    {
        // Fields are set once and never changed, since the class has no setters.
        super();
        mActionType = actionType;
        mAction = action;
        // Null when the action JSON has no "response" object.
        mFhisActionResponse = fhisActionResponse;
        mMethod = method;
        mResponseRegex = responseRegex;
    }

    /**
     * get Action
     *
     * @return mAction
     */
    public String getAction()
    {
        return mAction;
    }

    /**
     * get Action type
     *
     * @return mActionType
     */
    public String getActionType()
    {
        return mActionType;
    }

    /**
     * get Action response data
     *
     * @return mFhisActionResponse
     */
    public FhisActionResponse getFhisActionResponse()
    {
        return mFhisActionResponse;
    }

    /**
     * get Action method
     *
     * @return mMethod
     */
    public String getMethod()
    {
        return mMethod;
    }

    /**
     * get response regular expresion
     *
     * @return mResponseRegex
     */
    public String getResponseRegex()
    {
        return mResponseRegex;
    }

    @Override
    public String toString()
    {
        return "FhisAction [mActionType=" + mActionType + ", mAction=" + mAction + ", mFhisActionResponse="
                + mFhisActionResponse + ", mMethod=" + mMethod + ", mResponseRegex=" + mResponseRegex + "]";
    }
}
