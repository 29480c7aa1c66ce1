package app.blacklist;

/**
 * Data class that stores information about a specific authService.
 * 
 */
public class AccessTrackedAuthService extends AuthService
{
	/**
	 * Stays 0 until updateAccessTime is first called.
	 */
	protected long lastAccessTime;

	public AccessTrackedAuthService(String ssid, String mac)
	{
		super(ssid,mac);
	}
	
	/**
	 * @return the lastAccessTime
	 */
	public long getLastAccessTime()
	{
		return lastAccessTime;
	}
	
	/**
	 * Updates the last access time to the current system's time.
	 */
	public void updateAccessTime()
	{
		// Wall-clock milliseconds, so the value moves if the device clock is changed.
		lastAccessTime = System.currentTimeMillis();
	}
}
