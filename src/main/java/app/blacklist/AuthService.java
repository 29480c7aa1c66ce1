package app.blacklist;

/**
 * Data class that stores information about a specific authService.
 * 
 */
public class AuthService
{
	private String mac;

	/**
	 * The ssid argument is accepted but not stored; only the MAC is kept.
	 */
	public AuthService(String ssid, String mac)
	{
		this.mac = mac;
	}
	
	/**
	 * @return the mac
	 */
	public String getMac()
	{
		return mac;
	}
}
