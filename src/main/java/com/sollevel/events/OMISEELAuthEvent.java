/*
 * Carries the NAI, the password and the success flag of one login attempt made with iSEEL-built
 * credentials, all fixed at construction.
 */
package com.sollevel.events;

/**
 * Result of a login with iSEEL-built credentials; IseelValidator caches the NAI and password of a
 * failed attempt.
 */
public class OMISEELAuthEvent extends OMEvent {
    private final String naiString;
    private final String password;
    private final boolean success;

    /**
     * Each value is stored as given, null included, with no check here.
     */
    public OMISEELAuthEvent(String naiString, String password, boolean success) {
        this.naiString = naiString;
        this.password = password;
        this.success = success;
    }

    public String getNaiString() {
        return naiString;
    }

    public String getPassword() {
        return password;
    }

    public boolean isSuccess() {
        return success;
    }
}
