/*
 * Immutable base holding the authentication method string, set once through a package-private
 * constructor.
 */
package com.sollevel.conn.util.inflight;

public abstract class AuthInfo {
    private final String authenticationMethod;

    AuthInfo(String authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }

    public String getAuthenticationMethod() {
        return authenticationMethod;
    }
}
