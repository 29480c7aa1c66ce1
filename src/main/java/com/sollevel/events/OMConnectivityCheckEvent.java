package com.sollevel.events;

/**
 * Sent by the connectivity check job when it runs, to have the connectivity checked.
 */
public class OMConnectivityCheckEvent extends OMEvent {
}
