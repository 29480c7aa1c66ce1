/*
 * Records and acts on the user's answer to the terms screen. Acceptance is kept as an integer flag
 * in private shared preferences. EulaScreenState intents tell the service whether the screen is
 * showing. doStart must run first: it stores the context and display callback that the other
 * methods use, and it sends displayed=true. doStop and doAcceptTerms send displayed=false.
 * Accepting also opens the activity named by a resource string, if one is set, and then finishes
 * the display.
 */
package com.ixvirio.hotspot.actions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.responses.HotspotEulaResponses;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

public class HotspotEulaActions {
    private static final String TAG = "HotspotEulaActions";
    private static HotspotEulaActions mInstance = new HotspotEulaActions(); 
    private Context mContext;
    private HotspotEulaResponses mDisplay;
    

    public static HotspotEulaActions getInstance()  { 
		if(mInstance == null) { 
			mInstance = new HotspotEulaActions(); 
		}
		return mInstance;	
	}
	private HotspotEulaActions()  { 
	}
    
	public void doAcceptTerms() {
        final String actityName;
        final Intent intent;

        Hotspot.hotspotLog(TAG, "Global TC accept");
        
        if (mContext == null) {
            // mContext is only set by doStart, so accepting before it stops here, before any
            // preference is written or intent sent.
            throw new RuntimeException("doStart() has not been called first.");
        }

        // The EULA is now accepted. This is tracked
        // in private shared prefs.
        final SharedPreferences settings
            = mContext.getSharedPreferences("hotspotservice", android.content.Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        // haveTermsBeenAccepted treats any positive value as accepted. commit writes
        // synchronously, so the flag is stored before the service and activity below are started.
        editor.putInt("global-tc-accepted", 1);
        editor.commit();
        
        Intent eulaIntent = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
        eulaIntent.setPackage(mContext.getPackageName());
        // displayed=false tells the service the terms screen is no longer showing, the same
        // message doStop sends.
        eulaIntent.putExtra("displayed", false);
        mContext.startService(eulaIntent);

        // Go to the configured EULA acceptance activity, if any
        actityName = ResourceHelper.getString(mContext, "eula_accept_activity_class");
        // A null or empty resource string skips navigation, so acceptance then only stores the
        // flag, notifies the service and finishes the display.
        if(actityName != null && actityName.length() != 0) {
            intent = new Intent();
            intent.setClassName(mContext.getPackageName(), actityName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            mContext.startActivity(intent); 
        }

        if (mDisplay != null) {
            mDisplay.finishActivity();
        }
    }
  

    public void doDeclineTerms() {
        doDeclineTerms(false); 
    }
    /**
     * Only logs the decision and whether it was explicit; no preference changes, so
     * haveTermsBeenAccepted keeps its prior answer. The no-argument overload passes false.
     */
    public void doDeclineTerms(boolean explicitDecline) {
        Hotspot.hotspotLog(TAG, "Global TC decline (" 
                           + (explicitDecline ? "Explicit" : "Implicit")
                           + ") - Going to TC confirm screen...");
    }
    public void doReloadInitialPage() {
        Intent intent = new Intent();

        // Needs mContext from doStart. The target class name is read from a resource string and
        // opened in a new task that clears activities above it.
        intent.setClassName(mContext.getPackageName(),
                            ResourceHelper.getString(
                                mContext, 
                                "intro_sequence_activity_class"));

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        mContext.startActivity(intent);
        
        Hotspot.hotspotLog(TAG, "Intent sent for intro_sequence_activity_class ");

        if (mDisplay != null) {
            mDisplay.finishActivity();
        }
        
        // Sent after the display is finished, marking the terms screen as displayed again for the
        // service.
        Intent eulaIntent = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
        eulaIntent.setPackage(mContext.getPackageName());
        eulaIntent.putExtra("displayed", true);

        mContext.startService(eulaIntent);

    }
    /**
     * Both values are kept for later calls. hideEulaNotif then immediately reports the screen as
     * displayed.
     */
    public void doStart(Context context, HotspotEulaResponses display) {
        mContext = context;
        mDisplay = display;
        hideEulaNotif(mContext);
        
    }
    public void doStop() { 
        Intent intent = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("displayed", false);
        mContext.startService(intent);
    }
    public boolean haveTermsBeenAccepted() {
        boolean result = false;

        if (mContext != null) {
            final SharedPreferences settings
            = mContext.getSharedPreferences("hotspotservice",
                                            android.content.Context.
                                            MODE_PRIVATE);

            // A missing key defaults to 0, so this is false until doAcceptTerms stores 1, and also
            // false when doStart has never run.
            result = (0 < settings.getInt("global-tc-accepted",0));
        }

        return result;
    }
    
    /**
     * Remove the EULA notification.
     */
    public void hideEulaNotif(Context context) {        
        // Uses the context passed in rather than mContext, so it works from doStart before any
        // other call. It sends the same displayed=true message as doReloadInitialPage.
        Intent eulaIntent =
            new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
        eulaIntent.setPackage(context.getPackageName());
        eulaIntent.putExtra("displayed", true);
        context.startService(eulaIntent);
    }


}
