/*
 * Holds three process-wide switches for REST, DNS and cache use as static fields. Static setters
 * write them, and they are read through the static getters or through the ThemisPolicy methods, so
 * every instance reports the same values.
 */
package com.fendaTro.OpenMobile;

import app.themis.ThemisHandler.ThemisPolicy;

public class DisableFlags implements ThemisPolicy
{
	/**
	 * Each flag starts false until its setter runs, so none of the three is reported disabled by
	 * default.
	 */
	static boolean restDisabled;
	static boolean dnsDisabled;
	static boolean cacheDisabled;
	
	public static boolean getCacheDisabled()
	{
		return cacheDisabled;
	}

	public static boolean getDnsDisabled()
	{
		return dnsDisabled;
	}
	
	public static boolean getRestDisabled()
	{
		return restDisabled;
	}
		
	public static void setCacheDisabled(boolean cacheDisabled)
	{
		DisableFlags.cacheDisabled = cacheDisabled;
	}

	public static void setDNSDisabled(boolean dnsDisabled)
	{
		DisableFlags.dnsDisabled = dnsDisabled;
	}

	public static  void setRestDisabled(boolean restDisabled)
	{
		DisableFlags.restDisabled = restDisabled;
	}

	@Override
	public boolean cacheUsageDisabled()
	{
		return cacheDisabled;
	}

	@Override
	public boolean isDNSDisabled()
	{
		return dnsDisabled;
	}

	@Override
	public boolean isRESTDisabled()
	{
		return restDisabled;
	}
}
