package app.vpn;

/**
 * Receives the start and end of a VPN session; implementations get the session details and traffic
 * totals.
 */
public interface VpnListener
{

	/**
	 * Reports the start of a VPN session.
	 * 
	 * @param vpn
	 *            contains host and provider name.
	 */
	public void reportVPNSessionStart(VpnSession vpn, boolean newSession,
			String connectionTime);

	/**
	 * Reports the end of a VPN session.
	 */
	public void reportVPNSessionEnd(double sendData, double receiveData,
			double timeTaken);
}
