package com.sollevel.events;

/**
 * Broadcast when the user name that the user entered holds a domain ("@").
 */
public class OMDomainATUsernameEvent extends OMAccountEvent {
}
