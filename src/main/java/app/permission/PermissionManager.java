/*
 * Singleton that checks location, notification, storage and phone-state permissions and drives a
 * location permission request flow. When a listener is set, it picks the permissions to ask for by
 * SDK level and current grants, records one PendingRequest per permission under the shared lock,
 * and hands a PermissionRequest to the listener. Results come back through
 * onRequestPermissionsResult with code 100 and are routed to the matching pending callbacks. Once
 * fine location is granted, LocationHelper is registered.
 */
package app.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.sollevel.osplugin.locationservice.LocationHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Permission Manager to manage all the app permissions
 */
public class PermissionManager implements PermissionSource {

    /**
     * Set once location access has been requested, so later listeners skip the automatic request;
     * nothing in this class resets it.
     */
    private boolean requested = false;
    /**
     * Comes from the first getInstance call; contexts passed in later calls are ignored.
     */
    private Context context;
    /**
     * Receives outgoing requests; while null, pending callbacks are still recorded but nothing is
     * forwarded.
     */
    private PermissionRequestListener listener;
    /**
     * One entry per permission per request, guarded by lock; an entry stays until its permission
     * is reported granted.
     */
    private List<PendingRequest> pendingRequests = new ArrayList<PendingRequest>();
    private static PermissionManager instance;
    /**
     * Guards pendingRequests only; requestPermissions synchronizes on the instance instead.
     */
    private static final Object lock = new Object();

    private PermissionManager(Context context) {
        this.context = context;
    }

    /**
     * Gets a permission manager instance
     *
     * @param context The context.
     *
     * @return The permission manager instance
     */
    public static PermissionManager getInstance(Context context) {
        if (instance == null) {
            instance = new PermissionManager(context);
        }
        return instance;
    }

    /**
     * Determines if we have the background location permission.
     *
     * @return true if we have the background location permission.
     */
    public boolean hasBackgroundLocationPermission() {
        // Background location is a separate permission only from Android 10 (Q); below that, fine
        // location stands in for it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
        } else {
            return hasLocationPermission();
        }
    }

    /**
     * Determines if we have the location permission.
     *
     * @return true if we have the location permission.
     */
    public boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Determines if we have the notification permission.
     *
     * @return true if we have the notification permission.
     */
    public boolean hasNotificationPermission() {
        // Every caller in this class checks for API 33 (TIRAMISU) or higher before relying on
        // this.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Determines if we have the storage permission.
     *
     * @return true if we have the storage permission.
     */
    public boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Determines if we have the telephony permission.
     *
     * @return true if we have the telephony permission.
     */
    public boolean hasTelephonyPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Passes a permission result to the matching pending callbacks; granted ones are removed.
     */
    public void onPermissionResponse(String permission, int result) {
        // Callbacks run while lock is held, and the explicit iterator allows removing entries
        // during the walk.
        synchronized (lock) {
            Iterator<PendingRequest> iterator = pendingRequests.iterator();
            while (iterator.hasNext()) {
                final PendingRequest request = iterator.next();
                if (request.permission != null && request.callback != null) {
                    // Matching ignores case. Example: with fine and coarse pending on one
                    // callback, fine granted is delivered and removed, while coarse denied is
                    // delivered but kept, so it hears a later result again.
                    if (request.permission.equalsIgnoreCase(permission)) {
                        request.callback.onPermissionResponse(permission, result);
                        if (result == PackageManager.PERMISSION_GRANTED) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the results of a permission request made with request code 100.
     */
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        // Only code 100 is handled, the code every request here uses; results pair with
        // permissions by index, so [FINE, COARSE] with [GRANTED, DENIED] gives two calls.
        if(requestCode == 100){
            for (int i = 0; i < grantResults.length; ++i) {
                onPermissionResponse(permissions[i], grantResults[i]);
            }
        }
    }

    /**
     * Removes the request callback.
     */
    public void removeRequestCallback() {
        // After this, new requests are recorded as pending but not forwarded.
        this.listener = null;
    }

    /**
     * Sets the permission request callback.
     *
     * @param listener The permission request listener callback.
     */
    public void setPermissionRequestCallback(PermissionRequestListener listener) {
        this.listener = listener;
        if (this.listener != null) {
            // Without location it requests access and marks requested; with location it leaves
            // requested unset, so each later listener repeats this branch.
            if (!requested) {
                if (!hasLocationPermission()) {
                    requestLocationAccess();
                    requested = true;
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasNotificationPermission()){
                        // Fine location is already held, so requestPermissions asks for background
                        // location first if missing, otherwise notifications.
                        requestLocationAccess();
                    }
                    // Location is already granted, so registration happens now instead of through
                    // the permission callback.
                    LocationHelper.getInstance(context).register(true, false);
                }
            }
        }
    }

    private void requestLocationAccess() {
        // Every permission in the request reaches this callback, but only a granted fine location
        // result acts.
        requestPermissions(new PermissionResponseCallback() {
            @Override
            public void onPermissionResponse(String permission, int result) {
                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        LocationHelper.getInstance(context).register(true, false);
                    }
                }
            }
        }); 
    }

    /**
     * Example: API 31 without location asks [FINE, COARSE]; API 34 with fine and background held
     * but notifications missing asks [POST_NOTIFICATIONS]; with everything held nothing is sent.
     */
    private synchronized void requestPermissions(PermissionResponseCallback callback) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Exactly API 29 bundles background with fine location; later levels ask for
            // background alone via the branch below once fine is held.
            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                sendPermissionRequest(new String[]
                            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        callback, 100);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (!hasNotificationPermission()) {
                    sendPermissionRequest(new String[] {
                                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS},
                            callback, 100);
                } else {
                    sendPermissionRequest(new String[] {
                                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            callback, 100);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 (S) fine location is asked together with coarse location.
                sendPermissionRequest(new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        callback, 100);
            } else {
                sendPermissionRequest(new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION},
                        callback, 100);
            }
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !hasBackgroundLocationPermission()) {
            sendPermissionRequest(new String[] {
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    callback, 100);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasNotificationPermission()) {
            sendPermissionRequest(new String[] {
                            Manifest.permission.POST_NOTIFICATIONS},
                    callback, 100);
        }
    }

    /**
     * Each permission gets its own PendingRequest sharing the callback, so results route one by
     * one; a null callback records nothing.
     */
    private void sendPermissionRequest(String[] permissions, PermissionResponseCallback callback, int requestCode) {
        synchronized (lock) {
            for (String permission : permissions) {
                if (callback != null) {
                    pendingRequests.add(new PendingRequest(permission,callback));
                }
            }
        }
        PermissionRequest request = new PermissionRequest();
        request.setRequestCode(requestCode);
        request.setPermissions(permissions);
        request.setResponseCallback(callback);
        // Runs outside lock; without a listener the request object is dropped while the pending
        // entries remain.
        if (listener != null) {
            listener.onPermissionRequest(request, this);
        }
    }

    /**
     * Pairs one permission name with the callback awaiting its result.
     */
    private static class PendingRequest {
        private String permission;
        private PermissionResponseCallback callback;

        PendingRequest(String permission, PermissionResponseCallback callback) {
            this.permission = permission;
            this.callback = callback;
        }
    }
}
