package com.sollevel.events;

import app.wifi.WifiNetwork;
import com.sollevel.types.ConnectionMode;

/**
 * An OMAuthFailureEvent is broadcasted when authentication fails
 * 
 */
public class OMAuthFailureEvent extends OMEvent
{

	/**
	 * Not final because setNetwork can replace it after the event is built.
	 */
	private WifiNetwork network; // network
	private final ConnectionMode connectionMode; // connection mode, can be
													// either VPN or Direct
	private final int errorCode; // OM error code
	/**
	 * True when the failed authentication used an auto-assigned credential rather than a
	 * user-entered one.
	 */
	private final boolean autoAssignedCred; // is auth failuer happens to auto
											// assigned credential
	private final Object extras; // extra data

	/**
	 * Constructor
	 * 
	 * @param network
	 *            Wi-Fi Network that has failed authentication
	 * @param connectionMode
	 *            VPN or Direct
	 * @param errorCode
	 *            OM error code
	 * @param autoAssignedCred
	 *            Whether or not the auto assigned credential is used
	 * @param extras
	 *            Extra data that can be useful in identifying certain behavior
	 *            on the listener
	 */
	public OMAuthFailureEvent(final WifiNetwork network, final ConnectionMode connectionMode,
			final int errorCode, final boolean autoAssignedCred, final Object extras)
	{
		this.network = network;
		this.connectionMode = connectionMode;
		this.errorCode = errorCode;
		this.autoAssignedCred = autoAssignedCred;
		this.extras = extras;
	}

	/**
	 * @return Connection Mode, can be either VPN or Direct
	 */
	public ConnectionMode getConnectionMode()
	{
		return connectionMode;
	}

	/**
	 * Get OM Error Code to identify the cause of failure
	 * 
	 * @return The OM Error Code
	 */
	public int getErrorCode()
	{
		return errorCode;
	}

	/**
	 * When listeners need certain local objects, it can be done this way
	 * 
	 * @return The extras data object
	 */
	public Object getExtras()
	{
		return extras;
	}

	/**
	 * @return The network that has failed authentication
	 */
	public WifiNetwork getNetwork()
	{
		return network;
	}

	/**
	 * @return is the auth failuer using auto assigned credential
	 */
	public boolean isAutoAssignedCred()
	{
		return autoAssignedCred;
	}
	
	/**
	 * Lets a listener swap in another network object; every later reader of this event sees the
	 * new one.
	 */
	public void setNetwork(WifiNetwork nw)
	{
		network = nw;
	}
}
