/*
 * Carries the outcome of a credentials check as three flags that are fixed at construction and
 * read through matching getters.
 */
package com.sollevel.events;

/**
 * The result of a credentials check: whether it finished, whether it was a late check, and
 * whether the credentials are valid.
 */
public class OMAuthCheckedEvent extends OMEvent {
    /**
     * The flags are independent, since validCredential is set even when credentialsChecked is
     * false. So validCredential alone does not show that a check finished.
     */
    private final boolean credentialsChecked;
    private final boolean lateCheck;
    private final boolean validCredential;

    public OMAuthCheckedEvent(boolean credentialsChecked, boolean lateCheck, boolean validCredential) {
        this.credentialsChecked = credentialsChecked;
        this.lateCheck = lateCheck;
        this.validCredential = validCredential;
    }

    public boolean isCredentialsChecked() {
        return credentialsChecked;
    }

    public boolean isLateCheck() {
        return lateCheck;
    }

    public boolean isValidCredential() {
        return validCredential;
    }
}
