/*
 * Holds one operator's host name, ISO country code and default flag, plus a display text whose
 * choice between a custom value and a fallback is governed by its ResourceSetting.
 */
package app.profile;

import app.util.TextUtil;

public class OperatorEntry
{
	private ResourceSetting displayConfig;
	private String displayText;
	private String hostName;
	private String isoCountryCode;
	private boolean defaultFlag;

	public OperatorEntry(String hostName, String countryCodeStr,
			boolean isDefalt)
	{
		this.hostName = hostName;
		this.isoCountryCode = countryCodeStr;
		defaultFlag = isDefalt;
		displayConfig = new ResourceSetting();
	}

	ResourceSetting getDisplayConfig()
	{
		return displayConfig;
	}

	public String getDisplayText()
	{
		String defaultText = displayConfig.getDefaultValue();
		// The custom text wins only when the setting is not marked use-default and the text is
		// non-empty. For example, with useDefault false and displayText "Net", "Net" is returned,
		// but with displayText "" or null the default value is returned.
		if (!displayConfig.useDefault() && !TextUtil.isNullOrEmpty(displayText))
			return displayText;
		return defaultText;
	}

	public String getHostName()
	{
		return hostName;
	}

	public String getIsoCountryCodeString()
	{
		return isoCountryCode;
	}

	public boolean isDefault()
	{
		return defaultFlag;
	}

	public void setDefaultDisplayText(String dispText)
	{
		displayConfig.setDefaultValue(dispText);
	}

	public void setDisplayText(String text)
	{
		displayText = text;
	}

	public void setResource(String sourceType, String sourceName,
			boolean isDefault)
	{
		displayConfig.setResourceId(sourceType);
		displayConfig.setResourceFileName(sourceName);
		displayConfig.setUseDefault(isDefault);
	}
}
