/*
 * Mutable holder for three independent flags: captive portal capability, lost internet
 * connectivity and power save mode. All three default to false and change only through their
 * setters, since the class computes none of them itself.
 */
package app.net.state;

public class ConnectivityFlags
{
	private boolean captivePortalCapability;
	private boolean internetConnectivityLost;	// internet connectivity lost
	private boolean powerSaveMode;				// phone power save mode
	
	public boolean hasCaptivePortalCapability()
	{
		return captivePortalCapability;
	}

	public boolean isInternetConnectivityLost()
	{
		return internetConnectivityLost;
	}

	public boolean isPowerSaveMode()
	{
		return powerSaveMode;
	}

	public void setCaptivePortalCapability(boolean captivePortalCapability)
	{
		this.captivePortalCapability = captivePortalCapability;
	}

	public void setInternetConnectivityLost(boolean internetConnectivityLost)
	{
		this.internetConnectivityLost = internetConnectivityLost;
	}

	public void setPowerSaveMode(boolean powerSaveMode)
	{
		this.powerSaveMode = powerSaveMode;
	}
}
