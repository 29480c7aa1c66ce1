/*
 * Holds a VPN session's name, host, provider and whether it came from the app or elsewhere.
 */
package app.vpn;

public class VpnSession
{
	private String host;
	private String provider;
	private String vpnName;
	private VpnSource source;

	/**
	 * APP or OTHER, as passed in by the caller.
	 */
	public enum VpnSource
	{
		APP, OTHER;
	}

	public VpnSession(String vpnName, String vpnHost, VpnSource source,
			String vpnProvider)
	{

		this.vpnName = vpnName;
		host = vpnHost;
		this.source = source;
		provider = vpnProvider;
	}

	public String getHost()
	{

		return host;
	}

	public String getProvider()
	{

		return provider;
	}

	public String getVpnName()
	{

		return vpnName;
	}

	public VpnSource getVpnSource()
	{

		return source;
	}

}
