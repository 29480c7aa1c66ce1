/*
 * Login request that carries the FHIS Wi-Fi identity along with the probe list held by the base
 * AuthResult; FHISAuthenticator.login casts its argument to this type.
 */
package com.sollevel.auth.fhis;

import app.util.WebProbeInfo;

import com.sollevel.auth.AuthResult;
import com.sollevel.auth.fhis.db.WifiIdentity;

import java.util.ArrayList;

public class FhisLoginRequest extends AuthResult {

    private WifiIdentity fhisLoginData;

    public FhisLoginRequest(WifiIdentity fhisLoginData, ArrayList<WebProbeInfo> amIOnList) {
        super(amIOnList);
        this.fhisLoginData = fhisLoginData;
    }

    public WifiIdentity getFhisLoginData() {
        return fhisLoginData;
    }
}
