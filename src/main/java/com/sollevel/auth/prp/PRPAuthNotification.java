/*
 * Adds nothing to AuthNotification; it only gives PRP1 results a type of their own.
 */
package com.sollevel.auth.prp;

import com.sollevel.auth.AuthNotification;

/**
 * Result of a PRP1 WebView login.
 */
public class PRPAuthNotification extends AuthNotification {

    public PRPAuthNotification(int responseCode) {
        super(responseCode);
    }
}
