/*
 * Five Wi-Fi failure reason constants, two of them EAP failures.
 */
package app.connect.model;

public enum WifiFailureReason {
    WIFI_KEY_INVALID,
    FAILED_TO_OBTAIN_IP,
    ASSOCIATION_FAILED,
    EAP_CERTIFICATE_FAILURE,
    EAP_AUTHENTICATION_FAILURE
}
