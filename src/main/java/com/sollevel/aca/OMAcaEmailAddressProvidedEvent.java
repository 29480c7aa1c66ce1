package com.sollevel.aca;

import com.sollevel.events.OMEvent;

/**
 * Event carrying an email address provided by the user.
 */
public class OMAcaEmailAddressProvidedEvent extends OMEvent {
    /**
     * Defaults to empty, but the constructor may store null.
     */
    private String emailAddress = "";

    public OMAcaEmailAddressProvidedEvent(String email) {
        emailAddress = email;
    }

    public String getEmailAddress() {
        return emailAddress;
    }
}
