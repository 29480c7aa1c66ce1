/*
 * Network event carrying the DHCP outcome for a Wi-Fi network: the client IP string and a
 * DhcpInfoSnapshot. Both are final and set in the constructor.
 */
package app.network.result;

import app.connect.model.ConnectTrigger;
import app.wifi.DhcpInfoSnapshot;
import app.wifi.WifiNetwork;

public class DhcpResult extends BaseNetworkEvent {
    /**
     * Kept as the string passed in; no parsing or format check is done here.
     */
    private final String clientIp;
    private final DhcpInfoSnapshot dhcp;

    public DhcpResult(ConnectTrigger connectionMode, WifiNetwork network, String clientIp, DhcpInfoSnapshot dhcp) {
        super(connectionMode, network);
        this.clientIp = clientIp;
        this.dhcp = dhcp;
    }

    public String getClientIP() {  return clientIp; }

    public DhcpInfoSnapshot getDhcp() { return dhcp; }
}
