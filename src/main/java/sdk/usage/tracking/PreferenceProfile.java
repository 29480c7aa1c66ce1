/*
 * Read-only contract for one profile's tuning values. It declares only getters, so each
 * implementation decides the units and defaults. The two enums name a profile's choices: which
 * network to prefer, and which speed test to run on each medium.
 */
package sdk.usage.tracking;

/**
 * Network-selection tuning values of one preference profile, as the connection manager reads them.
 */
public interface PreferenceProfile {

    enum NetworkPreferenceType {
        WIFI_FIRST, ALWAYS_BEST_CONNECTED
    }

    enum SpeedTestMode {
        NONE, FULL_TEST, MINI_TEST, LATENCY_ONLY
    }

    /**
     * Traffic thresholds come separately for cellular and for Wi-Fi.
     */
    TrafficThresholds getAIMForCellular();

    TrafficThresholds getAIMForWiFi();

    int getBlackListPeriod();

    int getCellularLatencyPercentage();

    int getDefaultConnectRSSIThreshold();

    int getDefaultDisconnectRSSIThreshold();

    int getDefaultRSSIDisconnectLagTime();

    String getID();

    boolean getIsActiveInterfaceMonitoring();

    boolean getIsMotionTrackingEnabled();

    boolean getIsQoECheckWiFi();

    boolean getIsWiFiPOIEnable();

    int getMinConnectRanking();

    int getMotionFlag();

    String getName();

    boolean getPerformSpeedTestOnBearerChangeFlag();

    int getQoECacheIntervalCellular();

    int getQoECheckIntervalWiFi();

    QoeThresholds getQoEWiFiParam();

    SpeedTestMode getSpeedTestModeOnCellular();

    SpeedTestMode getSpeedTestModeOnWiFi();

    NetworkPreferenceType getType();

    String getVersion();
}
