// Stand-in for the private-Wi-Fi VPN app's service interface (that app's AIDL is not served):
// only the calls that VpnControllerPwf makes; the app that implements it is not on this machine.
package com.private_wifi.api;

import android.content.Intent;
import com.private_wifi.api.IPwfStatusCallback;

interface IPwfAPIService {
    void registerStatusCallback(IPwfStatusCallback callback);
    void requestAuthToken(String clientToken, String username, String password);
    void init(String clientToken, String username, String authToken, String macAddress);
    void registerDevice(String clientToken, String username, String authToken, String macAddress, String deviceName);
    Intent prepareVPNService();
    void connect();
    void disconnect();
}
