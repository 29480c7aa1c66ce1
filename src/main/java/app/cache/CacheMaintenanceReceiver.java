package app.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.themis.ThemisHandler;
import app.util.Logger;

/**
 * {@link BroadcastReceiver} to perform cache maintenance on
 * the database and internal cache.
 */
public class CacheMaintenanceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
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
