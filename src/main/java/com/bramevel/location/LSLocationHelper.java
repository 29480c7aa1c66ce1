/*
 * Public entry point for location. initialize checks Play services, then starts a background
 * handler thread and a GooglePlayLocationService and posts a connect. Registering a listener adds
 * it to a lock-guarded list and posts a register request; the service reports fixes through
 * onLocationChanged, which posts them to the same thread to be fanned out there. Because connect,
 * register, unregister and delivery all run in order on that thread, listener callbacks arrive off
 * the main thread. Without initialize or Play services there is no handler, so listeners can be
 * added but receive nothing.
 */
package com.bramevel.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationSettingsResult;
import com.bramevel.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * Description: Represents a helper class to retrieve device current location.
 */

public class LSLocationHelper implements ILocationUpdater {

	//#region Constants
    private static final String TAG = "LS.LocationHelper";
    /**
     * Static, so every helper instance shares one lock over its listener list.
     */
    private static final Object mSyncLock = new Object();
    private static final int TWO_MINUTES = 1000*60*2;

    /**
     * Message codes for the handler thread: connect the client, start updates (obj is a Boolean
     * mono flag), stop updates, and deliver a fix (obj is the Location).
     */
    private static final int HMSG_CONNECT = 1;
    private static final int HMSG_REGISTER = 2;
    private static final int HMSG_UNREGISTER = 3;
    private static final int HMSG_UPDATE = 4;
    //#endregion
    
	//#region Member Variables
    private Context mContext;
    /**
     * Each wrapper pairs a listener with whether it wants a single fix; the same listener may
     * appear more than once.
     */
    private List<LocationListenerWrapper> mLocationListeners;
    private BaseLocationService mLocationService;
    private Handler mLocationHandler;
	//#endregion

    private class LocationListenerWrapper {
        private final boolean mIsMonoUpdate;
        private final LSLocationListener mLocationListener;

        private LocationListenerWrapper(boolean mono, LSLocationListener listener) {
            mIsMonoUpdate = mono;
            mLocationListener = listener;
        }
    }

    public LSLocationHelper(Context context) {
        mContext = context;
        mLocationListeners = new ArrayList<>();
    }

    private void createLocationHandler() {
        HandlerThread handlerThread = new HandlerThread("LS.Location_Handler");
        handlerThread.start();
        mLocationHandler = new Handler(handlerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                int msgType = msg.what;
                switch (msgType) {
                    case HMSG_CONNECT: {
                        if (mLocationService != null) {
                            mLocationService.connect();
                        }
                    }
                    break;
                    case HMSG_REGISTER: {
                        // Unboxes the Boolean posted by registerListener; true means a one-shot
                        // request.
                        boolean mono = (boolean) msg.obj;
                        if (mLocationService != null) {
                            mLocationService.registerUpdates(mono);
                        }
                    }
                    break;
                    case HMSG_UNREGISTER: {
                        if (mLocationService != null) {
                            mLocationService.unregisterUpdates();
                        }
                    }
                    break;
                    case HMSG_UPDATE: {
                        Location location = (Location) msg.obj;
                        updateLocationToListeners(location);
                    }
                    break;
                    default:
                        // Unknown codes are logged and ignored.
                        Log.e(TAG, "received:", msgType);
                        break;
                }
            }
        };
    }

    /**
     * Any result other than SUCCESS, such as a missing or outdated install, counts as unavailable.
     */
    private boolean isGooglePlayServicesAvailable(Context context) {
        int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (errorCode != ConnectionResult.SUCCESS) {
            Log.e(TAG, "play services not available");
            return false;
        }

        return true;
    }

    /**
     * Iterates over a copy so mono wrappers can be removed from the live list mid-loop without a
     * ConcurrentModificationException. Callbacks run while the lock is held, so other threads
     * calling registerListener wait, while a listener that registers from inside its callback
     * proceeds because the lock is reentrant.
     */
    private void updateLocationToListeners(Location location) {
        synchronized (mSyncLock) {
            Iterator<LocationListenerWrapper> itr = new ArrayList<>(mLocationListeners).iterator();
            while (itr.hasNext()) {
                LocationListenerWrapper wrapper = itr.next();
                if (wrapper.mLocationListener != null) {
                    wrapper.mLocationListener.onLocationChanged(location);
                }
                // if it is a mono update, it should be removed.
                if (wrapper.mIsMonoUpdate) {
                    mLocationListeners.remove(wrapper);
                }
            }
        }
    }

    /**
     * Returns null when no service exists, when the client is disconnected, or when the lookup
     * throws.
     */
    public Location getLastLocation() {
        try {
            if (mLocationService != null) {
                return mLocationService.getLastLocation();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }

        return null;
    }

    /**
     * The service is created with the context passed here, and the connect is posted rather than
     * run, so it happens on the handler thread.
     */
    public void initialize(Context context) {
        //first check google play service up and running
        if (isGooglePlayServicesAvailable(context)) {
            createLocationHandler();
            mLocationService = new GooglePlayLocationService(context, this);
            mLocationHandler.sendEmptyMessage(HMSG_CONNECT);
        }
    }

    public boolean isAnyProviderEnabled(Context context) {
        return (isGPSProviderEnabled(context) || isNetworkProviderEnabled(context));
    }

    public boolean isGPSProviderEnabled(Context context) {
        LocationManager locManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return locManager != null && locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkProviderEnabled(Context context) {
        LocationManager locManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return locManager != null && locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Called by the service on whatever thread delivers the fix; posting moves delivery to the
     * handler thread, which is the only place listeners are notified.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (mLocationHandler != null) {
            mLocationHandler.sendMessage(Message.obtain(mLocationHandler, HMSG_UPDATE, location));
        }
    }

    /**
     * The listener is added even when the helper is uninitialised, but no register message is sent
     * then. A continuous request keeps the service in ALWAYS mode, so removing a mono listener
     * after its one fix does not stop the stream.
     */
    public void registerListener(boolean mono, LSLocationListener listener) {
        long lastLocationTime = mLocationService != null ? mLocationService.getLocationRetrievalTime() : 0;
        long currentTime = System.currentTimeMillis();

        LocationListenerWrapper wrapper = new LocationListenerWrapper(mono, listener);
        synchronized (mSyncLock) {
            mLocationListeners.add(wrapper);
        }

        if (mLocationHandler != null) {
            mLocationHandler.sendMessage(Message.obtain(mLocationHandler, HMSG_REGISTER, mono));
        }
    }

    public boolean requestLocationEnable(ResultCallback<? super LocationSettingsResult> cb) {
        if (mLocationService !=null) {
            return mLocationService.requestLocationEnableDialog(cb);
        }
        return false;
    }

    /**
     * Stops the service's updates but leaves the listener list unchanged, so registered listeners
     * get nothing more until another register is posted.
     */
    public  void unregister() {
        if (mLocationHandler != null) {
            mLocationHandler.sendEmptyMessage(HMSG_UNREGISTER);
        }
    }

    /**
     * Removes only the first wrapper holding an equal listener, so a listener registered twice
     * needs two calls; service updates keep running even when the list becomes empty.
     */
    public void unregisterListener(LSLocationListener listener) {
        synchronized (mSyncLock) {
            Iterator<LocationListenerWrapper> itr = mLocationListeners.iterator();
            while (itr.hasNext()) {
                final LSLocationListener ls = itr.next().mLocationListener;
                if (ls.equals(listener)) {
                    itr.remove();
                    break;
                }
            }
        }
    }
}
