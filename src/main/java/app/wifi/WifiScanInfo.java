/*
 * Holds one Wi-Fi scan entry's values for reading through getters. The constructor keeps eight of
 * its eleven arguments and drops authenticator, level and status. getSSID returns the name with
 * its surrounding double quotes removed.
 */
package app.wifi;

import app.util.TextUtil;

public class WifiScanInfo
{
    private String ssid;
    private String bssid;
    private int frequency;
    private int linkSpeed;
    private String macAddress;
    private int rssi;
    private String friendlyName;
    private String passpointFqdn;

    /**
     * Constructor
     */
    public WifiScanInfo(String ssid, String bssid, boolean authenticator, int level, 
    		int linkSpeed, String macAddress, int status, int rssi, int frequency, String friendlyName, String passpointFqdn)
    {
        this.ssid = ssid;
        this.bssid = bssid;
        this.linkSpeed = linkSpeed;
        this.macAddress = macAddress;
        this.rssi = rssi;
        this.frequency = frequency;
        this.friendlyName = friendlyName;
        this.passpointFqdn = passpointFqdn;
    }

    private String stripQuotes(String ssid)
    {
        if(TextUtil.isNullOrEmpty(ssid))
            return "";
        // Quotes are removed only when the string is longer than two characters and both ends are
        // quote marks. So a quoted Home becomes Home and a quoted single letter loses its quotes,
        // but a string of just two quote marks is returned unchanged. Null or empty input gives an
        // empty string.
        if(ssid.length()>2
            && (ssid.charAt(0) == '"')
            && (ssid.charAt(ssid.length()-1) == '"'))
            return ssid.substring(1,ssid.length()-1);
        else
            return ssid;
    }

    public String getBssid()
    {
        return bssid;
    }

    public int getFrequency()
    {
        return frequency;
    }

    public String getFriendlyName()
    {
        return friendlyName;
    }

    public int getLinkSpeed()
    {
        return linkSpeed;
    }

    public String getMacAddress()
    {
        return macAddress;
    }

    public String getPasspointFqdn()
    {
        return passpointFqdn;
    }

    public int getRssi()
    {
        return rssi;
    }

    public String getSSID()
    {
        return stripQuotes(ssid);
    }

}
