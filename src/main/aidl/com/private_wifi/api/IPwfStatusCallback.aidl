// Stand-in for the private-Wi-Fi VPN app's callback interface (that app's AIDL is not served):
// only the call that VpnControllerPwf implements.
package com.private_wifi.api;

import android.os.Bundle;

interface IPwfStatusCallback {
    void onReceivedUpdate(in Bundle update);
}
