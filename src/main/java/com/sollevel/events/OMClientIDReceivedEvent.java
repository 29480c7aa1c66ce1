/*
 * Carries the received client id string, fixed at construction, to the event's listeners.
 */
package com.sollevel.events;

/**
 * The client (dialer) id has been received from the server and stored.
 */
public class OMClientIDReceivedEvent extends OMEvent
{
	private final String clientID;

	public OMClientIDReceivedEvent(String clientID)
	{
		this.clientID = clientID;
	}

	public String getClientID()
	{
		return clientID;
	}
}
