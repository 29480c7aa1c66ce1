/*
 * Identifies a network by name alone and carries a captcha flag that PolicyLoader copies onto
 * matching provider configs.
 */
package app.passpoint.policy;

class NetworkInfo2
{
	private String name;
	private boolean showCaptcha;

	NetworkInfo2(String name)
	{
		this.name = name;
		this.showCaptcha = true;
	}

	NetworkInfo2(String ssid, boolean showCaptcha)
	{
		this.name = ssid;
		this.showCaptcha = showCaptcha;
	}

	/**
	 * showCaptcha is ignored, so entries that differ only in that flag are equal and collide as
	 * map keys.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if( this == obj )
			return true;
		if( obj == null )
			return false;
		if( NetworkInfo2.class != obj.getClass() )
			return false;
		NetworkInfo2 other = (NetworkInfo2)obj;
		// Two null names are equal.
		if( name == null ? other.name == null : name.equals(other.name) )
			return true;
		return false;
	}

	@Override
	public int hashCode()
	{
		return name == null ? 0 : name.hashCode();
	}

	public boolean isShowCaptcha()
	{
		return showCaptcha;
	}
}
