/*
 * Contract of the FLT2 authenticator: the whole GIS authenticator API plus one call that passes
 * the app's visibility state in three separate flags.
 */
package com.sollevel.auth.flt2;

import com.sollevel.auth.gis.GisAuthenticatorApi;

/**
 * FLT2 authenticator: a GIS login with a captcha that the app shows itself, which needs to know
 * whether the app is on screen.
 */
public interface IFlt2Authenticator extends GisAuthenticatorApi
{
    void setForegroundInfo(boolean visibilityListenerRegistered, boolean foreground,
                           boolean userInitiatedConnection);
}
