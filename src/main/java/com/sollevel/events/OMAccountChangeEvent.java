/*
 * Account event that adds one AccountChangeParams object to OMAccountEvent, keeping the reference
 * exactly as passed.
 */
package com.sollevel.events;

import app.profile.AccountChangeParams;

public class OMAccountChangeEvent extends OMAccountEvent {
    private AccountChangeParams accountChangeParams;

    public OMAccountChangeEvent(AccountChangeParams accountChangeParams) {
        this.accountChangeParams = accountChangeParams;
    }

    public AccountChangeParams getAccountChangeParams() {
        return accountChangeParams;
    }
}
