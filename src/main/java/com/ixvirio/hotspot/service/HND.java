/*
 * Learns home-network candidates through the store. Each call stamps the store with the current
 * time and submits every active scan entry. Unless a question is still pending, it then picks at
 * most one network the store returns for the policy's day thresholds that is under its notice
 * limit and past its notice gap. That network is marked reporting, and its send time and pending
 * flag are stored before the broadcast goes out. cancelHNDNotificationAndDialog later clears the
 * flag so the next candidate can be reported.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.Intent;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.List;

/**
 * Home network detection: feeds each scan into the oft-seen store and, once an unmanaged network
 * has been seen on enough distinct days, asks the user about it once (OFT_SEEN_HOTSPOT broadcast,
 * which HotspotAgent turns into a notification or a direct dialog).
 */
public class HND {

    private static final String TAG = "HND";
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static HND sInstance;

    private final Context mContext;
    private final HotspotOftSeenStore mStore;

    private HND(Context context) {
        mContext = context;
        mStore = new HotspotOftSeenStore(context);
        mStore.dbOpen();
    }

    /**
     * Built on the first call from HotspotService.mContext, which must be set by then. The store
     * is opened once here and kept for the life of the process.
     */
    public static synchronized HND getInstance() {
        if (sInstance == null) {
            sInstance = new HND(HotspotService.mContext);
        }
        return sInstance;
    }

    public HotspotOftSeenStore getStore() {
        return mStore;
    }

    /** 1 when the policy asks for the dialog at once, 0 for a notification first. */
    public static int popupMode() {
        // Without a running service or its policy, the notification mode is chosen.
        HotspotService service = HotspotService.getInstance();
        if (service == null || service.getHotspotPolicy() == null) {
            return 0;
        }
        return service.getHotspotPolicy().getValueBoolean(HotspotPolicy.KEY_NET_DETECT_DIRECT_POPUP, false) ? 1 : 0;
    }

    public synchronized void processHndNotifications(ScanList scanList) {
        HotspotService service = HotspotService.getInstance();
        if (service == null || service.getHotspotPolicy() == null) {
            return;
        }
        HotspotPolicy policy = service.getHotspotPolicy();
        if (!policy.getValueBoolean(HotspotPolicy.KEY_NET_DETECT_ENABLED, false)) {
            Hotspot.hotspotLog(TAG, "net detect disabled");
            return;
        }
        long now = System.currentTimeMillis();
        mStore.setCurrentTime(now);
        List<ScanEntry> active = scanList.getActive();
        if (active != null) {
            for (ScanEntry entry : active) {
                mStore.submit(entry);
            }
        }
        // No other question is asked while one is pending, so at most one dialog or notification
        // is open at a time.
        if (mStore.isNotificationPending()) {
            return;
        }
        int minUniqueDays = policy.getValueInteger(HotspotPolicy.KEY_NET_DETECT_MIN_UNIQUE_DAYS, 3);
        int daysLimit = policy.getValueInteger(HotspotPolicy.KEY_NET_DETECT_DAYS_LIMIT, 7);
        int maxNotices = policy.getValueInteger(HotspotPolicy.KEY_NET_DETECT_MAX_NOTICE_NUMBER, 3);
        // The policy value is in days. With the default of 1, a network asked about 10 hours ago
        // is skipped until 24 hours have passed.
        long noticeGap = policy.getValueInteger(HotspotPolicy.KEY_NET_DETECT_MAX_NOTICE_FREQUENCY, 1) * DAY;
        HotspotOftSeenStore.OftSeenHotspot[] candidates = mStore.getQualifyingLearning(minUniqueDays, daysLimit);
        if (candidates == null) {
            return;
        }
        for (HotspotOftSeenStore.OftSeenHotspot hs : candidates) {
            if (hs.numSentIntent >= maxNotices || now - hs.lastSentIntent < noticeGap) {
                continue;
            }
            hs.setState(HotspotOftSeenStore.STATE_REPORTING);
            Intent intent = new Intent(HotspotService.OFT_SEEN_HOTSPOT);
            intent.setPackage(mContext.getPackageName());
            intent.putExtra("ssid", hs.ssid);
            intent.putExtra("bssid", hs.bssid);
            mStore.setLastSentIntent(hs.ssid, hs.bssid, now);
            mStore.setNotificationPending(hs.ssid, hs.bssid, true);
            Hotspot.hotspotLog(TAG, "home network candidate " + hs.ssid + " " + hs.bssid);
            mContext.sendBroadcast(intent);
            // Only the first eligible candidate is reported per call.
            break;
        }
    }

    public void cancelHNDNotificationAndDialog() {
        HotspotNotificationManager.getInstance().hideHNDNotification();
        // Null SSID and BSSID clear whatever question is pending, not one chosen network.
        mStore.setNotificationPending(null, null, false);
    }
}
