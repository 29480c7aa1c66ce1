/*
 * An immutable pair: both fields are final and set only by the constructor.
 */
package com.evtavia.rtn;

/** A decoded RTN response as it travels in OMRtnResponseEvent: the action and the message. */
public class RtnResponse {
	public final int action;
	public final String message;

	public RtnResponse(int action, String message) {
		this.action = action;
		this.message = message;
	}
}
