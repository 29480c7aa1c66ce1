package app.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.themis.ThemisHandler;
import app.util.Logger;

/**
 * {@link BroadcastReceiver} to perform cache maintenance on
 * the database and internal cache.
 */
public class CacheMaintenanceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (cacheManager == null) {
            // Created by the system for the daily alarm: hand the alarm on to the receiver that
            // the running cache registered with its handler.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(intent.getAction()));
            return;
        }
        // Maintenance touches the database, so it runs on a new thread rather than on the thread
        // delivering the broadcast.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "Initiating cache maintenance...");
                cacheManager.performCacheMaintenance();
            }
        }).start();
    }

    /**
     * For the system, which creates the receiver when the maintenance alarm fires.
     */
    public CacheMaintenanceReceiver() {
    }

    /**
     * Constructor.
     */
    public CacheMaintenanceReceiver(ThemisHandler cacheManager) {
        // Maintenance is always delegated to this handler; the receiver keeps no cache of its own.
        this.cacheManager = cacheManager;
    }

    /**
     * {@link ThemisHandler} to perform cache maintenance on.
     */
    private ThemisHandler cacheManager;

    private static final String TAG = "OM.Themis.Db.CacheMaintenance";
}
