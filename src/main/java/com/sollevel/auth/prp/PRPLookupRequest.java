/*
 * Carries the SSID and candidate PRP configs into PRP1Authenticator.login; the constructor copies
 * the list into its own.
 */
package com.sollevel.auth.prp;

import app.passpoint.policy.ProviderConfig;
import app.profile.WifiNetworkRecord;

import com.sollevel.auth.AuthResult;

import java.util.LinkedList;
import java.util.List;

/**
 * Encapsulates requests to look up PRP networks.
 *
 */
public class PRPLookupRequest extends AuthResult {
    public final String ssid;
    public final List<WifiNetworkRecord.PrpAuthConfig> configs = new LinkedList<>();
    /**
     * Read by login() as the lookup API info.
     */
    public ProviderConfig.ApiInfo accumulator;

    public PRPLookupRequest(String ssid, List<WifiNetworkRecord.PrpAuthConfig> configs) {
        this.ssid = ssid;
        this.configs.addAll(configs);
    }
}
