/*
 * Marker event with no fields; receivers act on its type alone.
 */
package com.sollevel.events;

public class UserActionOnCaptivePortalEvent extends OMEvent {

}
