/*
 * Handles the user's answers on the home network dialog. Each answer becomes analytics events,
 * report counters and state changes on per-hotspot records in HotspotOftSeenStore, keyed by SSID
 * string and BSSID. doStart must be called first, since it sets the context, display and analytics
 * object the handlers use. Each database step opens its own store and closes it in a finally
 * block. Most handlers end in finishUp, which clears or records notification state by popup mode,
 * optionally stamps the last-sent time, and always closes the dialogs and activity.
 */
package com.ixvirio.hotspot.actions;

import android.content.Context;
import android.content.Intent;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.responses.HotspotHNDResponses;
import com.ixvirio.hotspot.service.HND;
import com.ixvirio.hotspot.service.HotspotAnalytics;
import com.ixvirio.hotspot.service.HotspotHNDReport;
import com.ixvirio.hotspot.service.HotspotOftSeenStore;
import com.ixvirio.hotspot.service.HotspotProfile;
import com.ixvirio.hotspot.service.HotspotRadioControl;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.hotspot.service.HotspotUtil;

import java.util.HashMap;

public class HotspotHNDActions {
    private static final String TAG = "HotspotHNDActions";
    private static HotspotHNDActions mInstance = new HotspotHNDActions(); 
    private Context mContext;
    private HotspotHNDResponses mDisplay;
    private HotspotAnalytics mAnalytics = null;
    
    public static HotspotHNDActions getInstance()  { 
        if(mInstance == null) { 
            mInstance = new HotspotHNDActions(); 
        }
        return mInstance;	
    }
    
    private HotspotHNDActions()  { 
    }
    
    /**
     * Returns false if the store cannot open or the radio rejects the entry. The record moves to
     * state 2 only after addNetworkEntry succeeds. The report call comes first, so it is made even
     * when adding fails.
     */
    public boolean addNetwork(SSID ssidObj, String bssid, String password) {
    	Hotspot.hotspotLog(TAG,"HND: addNetwork ssid: " + ssidObj.toString() + " bssid: " + bssid);
        HotspotHNDReport.addNetwork(mContext, ssidObj.getString(), bssid);
        HotspotProfile wrComp = null; // Build a component to add later.

        // Check for WEP before doing anything.
        boolean success = false;
        final HotspotOftSeenStore htsDB = new HotspotOftSeenStore(mContext);

        try {
            if (htsDB.dbOpen() == false)
                return success;
            // The profile gets the password as a WEP key when the stored security level for this
            // SSID and BSSID is 1. Any other level stores it hex-encoded as a PSK.
            wrComp = new HotspotProfile();
            wrComp.setSsid(ssidObj.getString());
            // Security level 1 is WEP
            if (htsDB.getSecurity(ssidObj.getString(), bssid) 
                == 1) {
            	Hotspot.hotspotLog(TAG,"HND: addNetwork: wep");
                wrComp.setWepkey(password);
            } else {
            	Hotspot.hotspotLog(TAG,"HND: addNetwork: wpa");
                wrComp.setPsk(CoreUtils.hexString(password));
            }
            // A negative result returns false and leaves the stored state unchanged; the store is
            // still closed by finally.
            if (HotspotRadioControl
                .addNetworkEntry(mContext, wrComp, true) < 0)
                return success;
            Hotspot.hotspotLog(TAG,"HND: addNetwork success, moving to MONITORING state");
            htsDB.setState(ssidObj.getString(), bssid, 
                           2);
            success = true;
        } finally {
            htsDB.dbClose();
        }

        return success;
    }

    /**
     * Returns null when the store cannot open, after finishUp has closed the dialogs and activity.
     * Callers must check for null before unboxing.
     */
    public Integer getSecurityLevel(SSID ssidObj, String bssid) {
        final HotspotOftSeenStore htsDB = new HotspotOftSeenStore(mContext);
        try {
            if (htsDB.dbOpen() == false) {
                finishUp(true, false, ssidObj, bssid);
                return null;
            }
            return htsDB.getSecurity(ssidObj.getString(), bssid);
        } finally {
            htsDB.dbClose();
        }
    }
    /**
     * If the service instance is null, only the optional last-sent timestamp is written before the
     * screen closes.
     */
    public void finishUp(boolean sendRecord,
            boolean dismissed,
            SSID ssidObj,
            String bssid) {
    	final HotspotOftSeenStore htsDB = new HotspotOftSeenStore(mContext);
    	try {
    		// When the store cannot open, finishActivity runs here and again in finally, along
    		// with closeAllDialogs.
    		if (! htsDB.dbOpen()) {
    			mDisplay.finishActivity();
    			return;
    		}
    		final HotspotService appsvc =
    				HotspotService.getInstance();
    		if (appsvc != null) {
    			if (!dismissed) {
    				// The cancel broadcast is sent only in popup mode 0 with a pending
    				// notification. setNotificationPending below clears the pending flag for any
    				// non-dismissed finish.
    				if ((HND.popupMode() == 0)
    						&& htsDB.isNotificationPending()) {
    					Hotspot.hotspotLog(TAG,"finishUp: Removing notification for "
    							+ "ssid=" + ssidObj.toString() + " bssid=" + bssid);
    					// This broadcast makes the service
    					// remove the current notification.
    					final Intent intent =
    							new Intent("com.ixvirio.hotspot.OFT_SEEN_HOTSPOT");
    					intent.putExtra("cancelled", true);
    					mContext.sendBroadcast(intent);
    				}
    				htsDB.setNotificationPending(null, null, false);
    			} else {
    				// A dismissal, which among these handlers only doCancel passes, records state
    				// 4 in popup mode 1. moveToMissedDialogState opens a second store instance
    				// while this one is still open.
    				if (HND.popupMode() == 1) {
    					// Record that the dialog was missed.
    					moveToMissedDialogState(ssidObj.getString(), bssid);
    				}
    			}
    		}
    		// Among these handlers only doSetupComplete passes false, so a completed setup does
    		// not stamp the last-sent time.
    		if (sendRecord) {
    			// Mark the hotspot that an intent was actually sent.
    			htsDB.setLastSentIntent(ssidObj.getString(), bssid,
    					HotspotUtil.timeNow());
    		}
    	} catch (Throwable e) {
    		// Errors are swallowed; the dialogs are closed below regardless.
    	} finally {
    		// Runs even after an exception was swallowed above, so the screen is closed on every
    		// path.
    		mDisplay.closeAllDialogs();
    		mDisplay.finishActivity();
    		htsDB.dbClose();
    	}
    }
    /**
     * The reporting counters are reset before state 3 is set. If the store cannot open, finishUp
     * closes the screen instead, and doIgnore's own finishUp call then runs again.
     */
    public void moveToIgnoreState(SSID ssidObj, String bssid) {
    	final HotspotOftSeenStore htsDB = new HotspotOftSeenStore(mContext);
    	try {
    		if (! htsDB.dbOpen()) {
    			finishUp(true, false, ssidObj, bssid);
    			return;
    		}
    		// Clear the reporting counters.
    		htsDB.resetReportingCounters(ssidObj.getString(), bssid);
    		htsDB.setState(ssidObj.getString(), bssid,
    				3);
    	} finally {
    		htsDB.dbClose();
    	}
    }

    /**
     * Uses the context argument rather than mContext and removes every learning record in one
     * call.
     */
    public void resetLearningHotspots(Context context) {
        final HotspotOftSeenStore htsDB = new HotspotOftSeenStore(context);
        try {
            if (htsDB.dbOpen() == false)
                return;
            htsDB.removeAllLearning();
        } finally {
            htsDB.dbClose();
        }
    }

    /**
     * Takes the raw SSID string rather than an SSID object; only the log line unhexes it.
     */
    public void moveToMissedDialogState(String ssid, String bssid) {
        final HotspotOftSeenStore htsDB = new HotspotOftSeenStore(mContext);
        try {
            if (htsDB.dbOpen() == false)
                return;
            Hotspot.hotspotLog(TAG,"Moving to STATE_MISSED_DIALOG for " + 
                       CoreUtils.unhexString(ssid));
            htsDB.setState(ssid, bssid, 
                           4);
        } finally {
            htsDB.dbClose();
        }
    }

    /**
     * mAnalytics is set only by doStart, so these handlers need it to have run. Each sends a
     * generic event, then a named event whose "ap" value is the SSID string, a comma and the
     * stripped BSSID.
     */
    public void doBackOnInitial(SSID ssidObj, String bssid) {
        HashMap<String, String> parameters;

        mAnalytics.sendEvent("hnd cancel");
        HotspotHNDReport.incCounter(mContext, "no-tapped");
        Hotspot.hotspotLog(TAG,"Hit Back on the initial dialog");
        parameters = new HashMap<String, String>();
        parameters.
            put("ap", ssidObj.getString() + "," + CoreUtils.stripBssid(bssid)); 
        mAnalytics.sendEvent("HND-BACK-INITIAL", parameters);

        finishUp(true, false, ssidObj, bssid);
    }


    /**
     * Unlike doBackOnInitial, this path increments no report counter.
     */
    public void doBackOnPassword(SSID ssidObj, String bssid) {
        HashMap<String,String> parameters = null;

        mAnalytics.sendEvent("hnd cancel");
        parameters = new HashMap<String,String>();
        parameters.put("ap", ssidObj.getString() + "," + CoreUtils.stripBssid(bssid));
        mAnalytics.sendEvent("HND-BACK-PASSWORD", parameters);
        Hotspot.hotspotLog(TAG,"Hit Back on the password entry dialog");
        finishUp(true, false, ssidObj, bssid);
    }


    /**
     * The only handler passing dismissed=true, so in popup mode 1 the hotspot is marked as having
     * missed the dialog.
     */
    public void doCancel(SSID ssidObj, String bssid) {
        HashMap<String,String> parameters = null;

        mAnalytics.sendEvent("hnd cancel");
        parameters = new HashMap<String,String>();
        parameters.put("ap", ssidObj.getString() + "," + CoreUtils.stripBssid(bssid));
        mAnalytics.sendEvent("HND-CANCEL", parameters);
        Hotspot.hotspotLog(TAG,"Hit Cancel on the password entry dialog");
        finishUp(true, true, ssidObj, bssid);
    }

    public void doClear() {
        if(mDisplay != null) {
            mDisplay.closeAllDialogs();
        }
    }


    /**
     * Order matters: the record moves to state 3, all learning records are cleared, and finishUp
     * then closes the screen. No generic "hnd ..." event is sent on this path.
     */
    public void doIgnore(SSID ssidObj, String bssid) {
        HashMap<String,String> parameters = null;
        HotspotHNDReport.incCounter(mContext, "no-tapped");
        Hotspot.hotspotLog(TAG,"X-HND-Reporting Hit No on HND-Notification sent dialog");
        parameters = new HashMap<String,String>();
        parameters.put("ap", ssidObj.getString() + "," + CoreUtils.stripBssid(bssid));
        mAnalytics.sendEvent("HND-IGNORE", parameters);
        moveToIgnoreState(ssidObj, bssid);
        resetLearningHotspots(mContext);
        finishUp(true, false, ssidObj, bssid);
    }


    /**
     * Leaves the hotspot state unchanged and only records the choice before closing the screen.
     */
    public void doLater(SSID ssidObj, String bssid)  { 
        HashMap<String,String> parameters = null;
        mAnalytics.sendEvent("hnd later");
        HotspotHNDReport.incCounter(mContext, "later-tapped");
        parameters = new HashMap<String,String>();
        parameters.put("ap", ssidObj.getString() + "," + CoreUtils.stripBssid(bssid));
        mAnalytics.sendEvent("HND-LATER", parameters);
        Hotspot.hotspotLog(TAG,"X-HND-Reporting Hit Later on HND-Notification sent dialog");
        finishUp(true, false, ssidObj, bssid);
    }

    /**
     * Does not call finishUp, so the display stays open after this answer is recorded.
     */
    public void doAccept(SSID ssidObj, String bssid) {
        HashMap<String,String> parameters = null;
        mAnalytics.sendEvent("hnd accept");
        parameters = new HashMap<String,String>();
        parameters.put("ap", ssidObj.getString() + "," + CoreUtils.stripBssid(bssid));
        mAnalytics.sendEvent("HND-ACCEPT", parameters);
        Hotspot.hotspotLog(TAG,"X-HND-Reporting Hit Yes on HND-Notification sent dialog");
        HotspotHNDReport.incCounter(mContext, "yes-tapped");

    }
    /**
     * Counters are reset only if the store opens. finishUp still runs afterwards with sendRecord
     * false.
     */
    public void doSetupComplete(SSID ssidObj, String bssid) {
        mAnalytics.sendEvent("hnd complete");
        final HotspotOftSeenStore htsDB = new HotspotOftSeenStore(mContext);

        try {
            if (htsDB.dbOpen()) { 
                htsDB.resetReportingCounters(ssidObj.getString(), bssid);
            }
        } finally {
            htsDB.dbClose();
        }
        finishUp(false, false, ssidObj, bssid);
    }


    /**
     * The analytics object is chosen from the context, and the dialog-shown event is sent at once.
     */
    public void doStart(Context context, HotspotHNDResponses display) {
        mContext = context;
        mDisplay = display;
        mAnalytics = HotspotUtil.selectHotspotAnalytics(mContext);
        mAnalytics.sendEvent("hnd dialog");
    }
    /**
     * Ends the analytics session only if doStart created one. The context and display stay stored.
     */
    public void doStop() {
        if(mAnalytics != null) { 
          mAnalytics.endSession();  
        }
    }

}
