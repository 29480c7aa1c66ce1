/*
 * Tracks Wi-Fi bytes received and sent from the first source that works: NetworkStatsManager on
 * Android M and later, then TrafficStats on Android N and later, otherwise the wlan0 statistics
 * files, with TrafficStats as a last resort. The constructor reads the chosen source once and sets
 * it as the base. Each updateIncremental rereads that source and passes the values to
 * updateUsages, which adds the difference since the previous read. Nothing is saved between
 * instances, and the source never changes after construction.
 */
package app.usage2;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;

import app.util.DeviceIdentifier;
import app.util.Logger;
import sdk.usage.tracking.SolleVel;

public class WifiUsageCounter extends UsageCounter {
    private final Context context;

    /**
     * Raw cumulative counters from the latest read of the current source.
     */
    private long rxCounter,txCounter;
    public WifiUsageCounter(Context ctx) {
        context = ctx;
        if (DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.M) {
            queryNetworkStats();
        }
        // DEFAULT here means the NetworkStats attempt was skipped, lacked permission or failed.
        if (usageSource == UsageSource.DEFAULT) {
            if (DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.N) {
                loadTrafficStats();
            } else {
                loadFromSysFiles(true);
            }
        }
        Logger.info("OM.WifiUsageCounter",new Object[]{String.format("WiFi Usages counter RxByte=%d, Txbytes=%d",rxCounter,txCounter)});
        // Sets the base from this first read; TX is passed first, matching updateUsages below.
        updateInitial(txCounter, rxCounter);
    }

    private void loadFromSysFiles(boolean shouldLoadTrafficStats) {
        // readLongFromFile returns -1 when a file is missing or holds no number, and the values
        // are used only when both files read.
        long rxCounter = readLongFromFile("/sys/class/net/wlan0/statistics/rx_bytes");
        long txCounter = readLongFromFile("/sys/class/net/wlan0/statistics/tx_bytes");
        if(rxCounter != -1 && txCounter != -1) {
            this.rxCounter = rxCounter;
            this.txCounter = txCounter;
            usageSource = UsageSource.INTERNAL_FILE;
        } else if (shouldLoadTrafficStats){
            loadTrafficStats();
        }
    }

    /**
     * Tries to load the usage values from {@link NetworkStatsManager}
     * using {@link android.app.usage.NetworkStats.Bucket} instance
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean queryNetworkStats() {
        if(SolleVel.getUsageTracker().hasNetworkStatsPermission(context) && SolleVel.getUsageTracker().hasPhoneStatePermission(context)) {
            NetworkStatsManager networkStatsManager;
            NetworkStats.Bucket bucket;
            try {
                networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
                // Passes an empty subscriber id and spans from time 0 to now, giving cumulative
                // Wi-Fi totals.
                bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_WIFI, "", 0, System.currentTimeMillis());
                rxCounter = bucket.getRxBytes();
                txCounter = bucket.getTxBytes();
                // Set only after both reads succeed; a failure returns false and leaves the source
                // unchanged.
                usageSource = UsageSource.NETWORK_STATS;
            } catch (Exception e) {
                //Report the failure to the caller
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Load the usages counter values using {@link TrafficStats}
     */
    private void loadTrafficStats() {
        // TrafficStats totals for all interfaces since boot.
        rxCounter = TrafficStats.getTotalRxBytes();
        txCounter = TrafficStats.getTotalTxBytes();
        usageSource = UsageSource.TRAFFIC_STATS;
    }

    /**
     * Made public so that callers outside the package can read the accumulated totals.
     */
    @Override
    public long getBytesRx() {
        return super.getBytesRx();
    }

    @Override
    public long getBytesTx() {
        return super.getBytesTx();
    }

    @Override
    public void reset() {
        super.reset();
    }

    public void updateIncremental() {
        if(usageSource != null) {
            switch (usageSource) {
                case INTERNAL_FILE:
                    //Do not fall back to TrafficStats here
                    loadFromSysFiles(false);
                    break;
                case TRAFFIC_STATS:
                    loadTrafficStats();
                    break;
                case NETWORK_STATS:
                    // On failure the counters keep their previous values, so the updateUsages call
                    // below adds nothing for this round.
                    if(!queryNetworkStats()){
                        Logger.info("OM.WifiUsageCounter", new Object[]{"Counter source has changed and this counter cannot be updated. Retaining old values"});
                    }
            }
        }
        // Runs even when usageSource is null, using whatever counters were last read.
        updateUsages(txCounter, rxCounter);
    }
}
