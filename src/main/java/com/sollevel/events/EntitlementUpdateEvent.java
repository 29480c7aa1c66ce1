/*
 * Carries no data; EntitlementEngine broadcasts it after storing a new network pack value, so
 * listeners read the value again.
 */
package com.sollevel.events;

public class EntitlementUpdateEvent extends OMEvent {
}
