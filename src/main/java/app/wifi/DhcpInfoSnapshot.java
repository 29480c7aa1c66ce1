/*
 * Holds six int values taken from a DHCP result. Five of them come back as strings by passing each
 * through TextUtil.ipAddressToString. The lease duration has no getter and appears only in
 * toString, as a raw number, where all six values are joined into one labelled line.
 */
package app.wifi;

import app.util.CoreUtil;
import app.util.TextUtil;

/**
 *         This class represents the structure of a DhcpInfo snapshot. These are the values it needs to hold.
 */
public class DhcpInfoSnapshot
{
    int dns1;
    int dns2;
    int gateway;
    int ipAddress;
    int leaseDuration;
    int serverAddress;

    /**
     *  Constructor
     */
    DhcpInfoSnapshot (int dns1, int dns2, int gateway, int ipAddress, int leaseDuration, int serverAddress)
    {
        this.dns1 = dns1;
        this.dns2 = dns2;
        this.gateway = gateway;
        this.ipAddress = ipAddress;
        this.leaseDuration = leaseDuration;
        this.serverAddress = serverAddress;
    }

    public String getDns1()
    {
        return TextUtil.ipAddressToString(dns1);
    }

    public String getDns2()
    {
        return TextUtil.ipAddressToString(dns2);
    }

    public String getGateway()
    {
        return TextUtil.ipAddressToString(gateway);
    }

    public String getIpAddress()
    {
        return TextUtil.ipAddressToString(ipAddress);
    }

    public String getServerAddress()
    {
        return TextUtil.ipAddressToString(serverAddress);
    }

    @Override
    public String toString()
    {
        String dhcpInfo =
            "---DHCP Info--- dns1:" + getDns1() + " dns2:" + this.getDns2() + " gateway:" + this.getGateway()
                + " ip:" + this.getIpAddress() + " lease duration:" + this.leaseDuration + " server:"
                + this.getServerAddress();

        return CoreUtil.obfuscateParam(dhcpInfo, dhcpInfo, 1, true);
    }
}
