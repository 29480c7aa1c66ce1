/*
 * Names eight int values that run consecutively from 2131755028 to 2131755035; only demeterschema
 * is a compile-time constant.
 */
package app.core;

public final class ConfigFileIds
{
	public static final int demeterschema= 2131755029;
	public static final int logback;
	public static final int omclientconfig;
	public static final int omconfig;
	public static final int open_mobile_profile;
	public static final int partnerconfig;
	public static final int serverconfig;

	public static final int build;

	/**
	 * build takes the lowest value of the run even though it is declared last.
	 */
	static
	{
		logback = 2131755030;
		omclientconfig = 2131755031;
		omconfig = 2131755032;
		open_mobile_profile = 2131755033;
		partnerconfig = 2131755034;
		serverconfig = 2131755035;
		build = 2131755028;
	}

}
