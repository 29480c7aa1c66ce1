/*
 * Auth notification with a status and an optional message; the one-argument constructor leaves the
 * message null.
 */
package com.sollevel.auth.ixvirio;

import com.sollevel.auth.AuthNotification;

public class DSAuthNotification extends AuthNotification
{
	private String tcMsg = null;
	public DSAuthNotification(int authStatus)
	{
		super(authStatus);
	}

	public DSAuthNotification(int authStatus, String msg)
	{
		super(authStatus);
		this.tcMsg = msg;
	}

	public String getTCMsg()
	{
		return tcMsg;
	}
}
