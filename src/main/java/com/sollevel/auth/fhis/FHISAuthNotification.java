/*
 * Marks an outcome code as coming from an FHIS login; it adds nothing to the base notification.
 */
package com.sollevel.auth.fhis;

import com.sollevel.auth.AuthNotification;

/**
 * Result of an FHIS login: the lookup failure, authentication failure or AmIOn test code.
 */
public class FHISAuthNotification extends AuthNotification {

    public FHISAuthNotification(int responseCode) {
        super(responseCode);
    }
}
