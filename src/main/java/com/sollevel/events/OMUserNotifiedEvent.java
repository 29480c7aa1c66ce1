package com.sollevel.events;

/**
 * Sent when the user interacted with a notification of the app.
 */
public class OMUserNotifiedEvent extends OMEvent {
}
