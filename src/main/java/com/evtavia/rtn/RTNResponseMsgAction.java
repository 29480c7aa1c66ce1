/*
 * Holds a single public int, zero until something writes it.
 */
package com.evtavia.rtn;

/** What the native RTN decoder made of a response: it fills the action code. */
public class RTNResponseMsgAction {
	public int action;
}
