/*
 * Package-private, so only this package uses it. Latency results arrive as SpeedTestResult and
 * throughput results as SpeedTestStats.
 */
package app.autoconnect.selector;

import app.speedtest.SpeedTestResult;
import app.speedtest.SpeedTestStats;

/**
 * What EnvironmentMonitor needs of the connection manager: the active network, and a way to pass
 * on cached quality results.
 */
interface NetworkStateProvider {

    Network2 getActiveNetwork();

    void updateLatencyStats(SpeedTestResult stats);

    void updateSpeedTestStats(SpeedTestStats stats);
}
