/*
 * A mutable holder whose constructor sets the signature, the sequence number and the authenticated
 * flag in one step; all fields stay public.
 */
package com.evtavia.rtn;

/** The header that the native RTN message builders put in front of every message. */
public class RTNMessageHeader {
	public String signature;
	public int sequence;
	public boolean authenticated;

	public RTNMessageHeader(String signature, int sequence, boolean authenticated) {
		this.signature = signature;
		this.sequence = sequence;
		this.authenticated = authenticated;
	}
}
