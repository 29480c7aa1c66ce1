/*
 * Authentication notification that also records whether the AmIOn check succeeded; the flag stays
 * false unless the two-argument constructor sets it.
 */
package com.sollevel.auth.fhis2;

import com.sollevel.auth.AuthNotification;

public class FHIS2AuthNotification extends AuthNotification {

	private boolean amIOnSucceeded = false;

	public FHIS2AuthNotification(int status) {
		super(status);
	}

	public FHIS2AuthNotification(int status, boolean amIOnSucceeded) {
		super(status);
		this.amIOnSucceeded = amIOnSucceeded;
	}
	
	public boolean isAmIonSucceeded() {
		return amIOnSucceeded;
	}

}
