/*
 * Tracks cellular bytes received and sent, reading counters from NetworkStatsManager when
 * permitted and from TrafficStats otherwise. The constructor picks the source and sets the base
 * through updateInitial. Each updateIncremental rereads that source and hands the totals to
 * updateUsages, which adds the difference since the previous read. With NetworkStats the raw
 * counters are saved in ApplicationPrefs, so a later instance starts from them. A failed
 * NetworkStats read switches the counter to TrafficStats with a fresh base.
 */
package app.usage2;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.profile.ApplicationPrefs;
import app.util.DeviceIdentifier;
import app.util.Logger;
import sdk.usage.tracking.SolleVel;

/**
 * Usage counter for Cellular data usages
 */
public class CellUsageCounter extends UsageCounter {
    private final Context context;
    /**
     * Raw cumulative counters from the current source as of the latest read, not per-period
     * amounts.
     */
    private long rxCounter,txCounter;
    /**
     * Values read from ApplicationPrefs at construction; reset checks them to decide whether saved
     * values must be cleared.
     */
    private long initialRxBytes,initialTxBytes;
    ApplicationPrefs store;
    public CellUsageCounter(Context ctx) {
        context = ctx;
        store = ApplicationPrefs.getInstance(ctx);
        initialRxBytes = store.getCellRxCounter();
        initialTxBytes = store.getCellTxCounter();
        // Both saved counters must be positive to be reused. The saved NetworkStats totals then
        // become the base, so the first updateIncremental counts only traffic since they were
        // stored.
        if(initialRxBytes > 0 && initialTxBytes > 0) {
            // Then load from the shared preferences
            rxCounter = initialRxBytes;
            txCounter = initialTxBytes;
            usageSource = UsageSource.NETWORK_STATS;
        } else {
            //Otherwise, we should update/record the values
            if (DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.M) {
                queryNetworkStats();
            }
            if (usageSource == UsageSource.DEFAULT) {
                loadTrafficStats();
            }
        }
        Logger.info("OM.CellUsageCounter",new Object[]{String.format("On Initial Cell Usages counter RxByte=%d, Txbytes=%d",rxCounter,txCounter)});
        // If either reading is 0, the base stays at -1, so the first updateUsages call only
        // records a base and adds nothing.
        if(txCounter > 0 && rxCounter > 0) {
            // TX is passed first and RX second, the same order as updateUsages below; UsageCounter
            // pairs them back so RX differences reach the RX total.
            updateInitial(txCounter, rxCounter);
        }
    }

    /**
     * Tries to load the usage values from {@link NetworkStatsManager}
     * using {@link NetworkStats.Bucket} instance
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean queryNetworkStats() {
        // Both permission checks must pass; otherwise false is returned without touching the
        // counters or the source.
        if(SolleVel.getUsageTracker().hasNetworkStatsPermission(context) && SolleVel.getUsageTracker().hasPhoneStatePermission(context)) {
            NetworkStatsManager networkStatsManager;
            NetworkStats.Bucket bucket;
            try {
                networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String subscriberId = null;
                // A missing TelephonyManager leaves the subscriber id as an empty string rather
                // than null.
                if(tm != null) {
                    subscriberId = tm.getSubscriberId();
                }else {
                    subscriberId ="";
                }
                Logger.debug("OM.CellUsageCounter", new Object[]{"subscriberId "+subscriberId});
                // The summary spans from time 0 to now, so the bucket holds cumulative mobile
                // totals that updateUsages turns into deltas.
                bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, subscriberId, 0, System.currentTimeMillis());
                rxCounter = bucket.getRxBytes();
                txCounter = bucket.getTxBytes();
                Logger.debug("OM.CellUsageCounter", new Object[]{String.format("Cell Usages counter RxByte=%d, Txbytes=%d", rxCounter, txCounter)});
                // The source changes only after both reads succeed; an exception before this point
                // returns false and keeps the previous source.
                usageSource = UsageSource.NETWORK_STATS;
            } catch (Exception e) {
                //Log the message and report the failure to the caller
                Logger.error("OM.CellUsageCounter",e.getMessage());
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
        // Fall back to TrafficStats
        rxCounter = TrafficStats.getMobileRxBytes();
        txCounter = TrafficStats.getMobileTxBytes();
        usageSource = UsageSource.TRAFFIC_STATS;
    }

    /**
     * Get the current cellular data RX counter
     */
    public long getRxCounter() {
        return rxCounter;
    }

    /**
     * Get the current cellular data TX counter
     */
    public long getTxCounter() {
        return txCounter;
    }

    @Override
    public void reset() {
        // With NetworkStats the current raw totals are saved so the next instance uses them as its
        // base. Otherwise any values loaded at construction are cleared to 0, so a later instance
        // queries afresh.
        if(usageSource == UsageSource.NETWORK_STATS){
            store.setCellRxCounter(rxCounter);
            store.setCellTxCounter(txCounter);
        } else if(initialRxBytes > 0 || initialTxBytes > 0){
            store.setCellRxCounter(0L);
            store.setCellTxCounter(0L);
        }
        Logger.info("OM.CellUsageCounter",new Object[]{String.format("OnReset Cell Usages counter RxByte=%d, Txbytes=%d",rxCounter,txCounter)});
        super.reset();
    }

    /**
     * As a side effect, saves the raw RX counter when the source is NetworkStats, then returns the
     * RX total accumulated since the last reset.
     */
    public long updateBytesRx() {
        if(usageSource == UsageSource.NETWORK_STATS){
            store.setCellRxCounter(rxCounter);
        }
        return super.getBytesRx();
    }

    /**
     * Same as updateBytesRx, for the TX side.
     */
    public long updateBytesTx() {
        if(usageSource == UsageSource.NETWORK_STATS){
            store.setCellTxCounter(txCounter);
        }
        return super.getBytesTx();
    }

    public void updateIncremental() {
        if(usageSource != null) {
            switch (usageSource) {
                case TRAFFIC_STATS:
                    loadTrafficStats();
                    break;
                case NETWORK_STATS:
                    // The two sources count from different starting points, so after a failure the
                    // base is reset to the first TrafficStats values. For example, a NetworkStats
                    // base of 5,000,000 and a TrafficStats reading of 1,200,000 give a new base of
                    // 1,200,000, and the updateUsages call below adds 0 instead of a negative
                    // difference.
                    if(!queryNetworkStats()){
                        //Fall back to TrafficStats, but with a new base
                        Logger.info("OM.CellUsageCounter", new Object[]{"Counter source has changed and this counter cannot be updated, initialize again"});
                        loadTrafficStats();
                        if (txCounter > 0 && rxCounter > 0) {
                            updateInitial(txCounter, rxCounter);
                        } else {
                            // With a zero reading the base goes to -1, so the next call only
                            // records a base.
                            updateInitial(-1L, -1L);
                        }
                        // Saved NetworkStats totals are cleared so a new instance does not start
                        // from values of the abandoned source.
                        store.setCellRxCounter(0L);
                        store.setCellTxCounter(0L);
                        usageSource = UsageSource.TRAFFIC_STATS;
                    }
            }
            // Adds the difference since the previous read to the totals and makes this read the
            // next base; a read where either side is 0 leaves the base as it was.
            updateUsages(txCounter, rxCounter);
        }
    }

}
