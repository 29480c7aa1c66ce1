package com.sollevel.auth;

/**
 * This is the listener interface to get the timeout events.
 *
 */
public interface AuthTimeoutListener 
{
	/**
	 * Called from a timer thread when the authentication timeout expires.
	 */
	void onAuthTimeout();
}
