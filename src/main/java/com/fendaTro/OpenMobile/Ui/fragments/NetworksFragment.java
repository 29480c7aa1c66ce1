package com.fendaTro.OpenMobile.Ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.Fragment;

import app.autoconnect.selector.ConnectionManager;
import app.autoconnect.selector.Network2;
import app.autoconnect.selector.NetworkState;
import app.autoconnect.selector.WifiNetwork;
import app.events2.EventCenter;
import app.net.mds.MdsUtil;
import app.wifi.WifiConnectionManager;
import app.wifi.WifiUtil;
import app.profile.ApplicationPrefs;
import app.util.DeviceIdentifier;
import app.util.Logger;
import app.util.TextUtil;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.Ui.BitmapCache;
import com.fendaTro.OpenMobile.Ui.NetworksActivity;
import com.fendaTro.OpenMobile.Ui.dialogs.MessageDialogFragment;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;
import com.fendaTro.OpenMobile.Ui.UiUtil;
import com.fendaTro.OpenMobile.Ui.view.NetworkFrameLayout;
import com.fendaTro.OpenMobile.ViewUtil;
import com.fendaTro.OpenMobile.connection.ConnectionUtil2;
import com.fendaTro.OpenMobile.database.HotspotUtils2;
import com.bramevel.ILSHotspotResponseCallback;
import com.bramevel.LSCore;
import com.bramevel.LSHotspot;
import com.bramevel.LSHotspotResponse;
import com.bramevel.hotspotfinder.constants.EnumSearchStatus;
import com.bramevel.location.LSLocationListener;
import com.sollevel.events.wifi.OMActiveWiFiScanRequestEvent;
import com.sollevel.osplugin.locationservice.LocationUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** 
 * Shows the Wi-Fi networks in range, the Wi-Fi on/off switch and the nearby hotspots footer.
 * It also offers editing and clearing the keys of saved PSK networks.
 */
public class NetworksFragment extends Fragment implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Receives taps on network rows; position is the child index in group 0, which is the same
     * index as in getDisplayedNetworks(). onAttach makes the activity supply it.
     */
    public interface ConnectListener {
        void onConnect(int position);
    }

    /**
     * Receives the network chosen in the long-press menu. Edit is forwarded at once, while delete
     * is forwarded only after the user confirms the dialog in onContextItemSelected.
     */
    public interface NetworkKeyListener {
        void onEditNetworkKey(WifiNetwork network);
        void onDeleteNetworkKey(WifiNetwork network);
    }

    /**
     * Forwards child taps only for group 0, the only group the adapter reports, and only while a
     * listener is attached; the method returns true whether or not it forwards, so the list view
     * treats every child click as handled.
     */
    private class ChildClickListener implements ExpandableListView.OnChildClickListener {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                final int childPosition, long id) {

            if (groupPosition == 0 && connectListener != null) {
                connectListener.onConnect(childPosition);
            }

            return true;
        }
    }

    /**
     * Holds the fragment only weakly, so a search answering after the fragment is gone is ignored.
     * Results are also dropped while the fragment is not added or its activity is finishing, and
     * any status other than the two success values is ignored together with errorCode.
     */
    private class HotspotResponseCallback implements ILSHotspotResponseCallback {

        private final WeakReference<NetworksFragment> fragmentRef;

        HotspotResponseCallback(NetworksFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onHotspotResponse(EnumSearchStatus status, LSHotspotResponse response, int errorCode) {
            NetworksFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // isAdded() is tested first, so getActivity() is attached when isFinishing() is called
            // on it.
            if (fragment.isAdded() && !fragment.getActivity().isFinishing()) {
                if (status == EnumSearchStatus.HOTSPOT_SEARCH_SUCCESS
                        || status == EnumSearchStatus.OFFLINE_SEARCH_SUCCESS) {
                    fragment.onHotspotsReceived(response);
                }
            }
        }
    }

    /**
     * Turns location fixes into hotspot queries, skipping fixes too close to the location last
     * queried.
     */
    private class LocationCallback implements LSLocationListener {
        private final WeakReference<NetworksFragment> fragmentRef;

        LocationCallback(NetworksFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onLocationChanged(Location paramAndroidLocation) {
            NetworksFragment fragment = fragmentRef.get();

            if (fragment == null) {
                return;
            }
            if (paramAndroidLocation != null) {
                // only query again once we have moved at least 50 meters
                if (lastLocation == null || lastLocation.distanceTo(paramAndroidLocation) >= 50.0f) {
                    // lastLocation moves only when a query is sent, so distance is measured from
                    // the last queried point, not the last fix. Example: a first fix always
                    // queries because lastLocation is null; a fix 30 m away is skipped; a later
                    // fix 55 m from the first point queries again even if it is only 25 m from the
                    // skipped one.
                    lastLocation = paramAndroidLocation;
                    fragment.queryHotspots(paramAndroidLocation);
                }
            }
        }
    }

    /**
     * Implementation of the ExpandableListAdapter. We provide the data to draw the list.
     */
    private class NetworkListAdapter extends BaseExpandableListAdapter {
        /**
         * Caches the child row's views in the row tag, so recycled rows skip findViewById.
         */
        class ViewHolder {
            NetworkFrameLayout networkFrame;
            RobotoTextView ssidText;
            ImageView signalIcon;
            RobotoTextView securityText;
        }

        private View groupView;

        /**
         * Maps group position to its children; only key 0 is used, and notifyScannedNetworks
         * replaces its list.
         */
        private SparseArray<List<?>> childrenByGroup = new SparseArray<>();

        /**
         * Drawable states passed to setImageState on the signal icon; the empty array drops the
         * custom encrypted state that a recycled row may still carry.
         */
        private final int[] noEncryptedState = new int[]{};
        private final int encryptedState[] = new int[]{R.attr.state_encrypted};


        /**
         * Returns the encrypted state unless getSecurity() is null, empty, or exactly "Open". The
         * comparison is case sensitive, so "WPA2" and also "open" pick the encrypted state, while
         * "" picks none.
         */
        private int[] getSecurityState(WifiNetwork wifiNet) {
            if (!TextUtil.isNullOrEmpty(wifiNet.getSecurity()) && !wifiNet.getSecurity().equals("Open")) {
                    return encryptedState;
            }
            return noEncryptedState;
        }

        /**
         * Builds the accessibility description of the signal icon. Security is judged from the
         * capabilities text, not from getSecurity() as in getSecurityState. Example: capabilities
         * "[WPA2-PSK-CCMP]" at UI level 3 yields the good-signal string formatted with the secure
         * word; any level outside 0 to 4 falls back to the generic network string.
         */
        private void bindSignalDescription(final ViewHolder holder, WifiNetwork network) {
            if (holder == null || network == null){
                return;
            }


            String security;
            // Substring tests, so any capabilities text containing WEP, PSK or EAP anywhere counts
            // as secure.
            if (network.getCapabilities().contains("WEP") || network.getCapabilities().contains("PSK") || network.getCapabilities().contains("EAP")){
                security =getString(R.string.secure);
            }
            else{
                security =getString(R.string.open);
            }

            String signal;
            switch (network.getUiSignalLevel()){
                case 0:
                    signal = getString(R.string.wifi_network_very_poor_signal_strength,security);
                    break;
                case 1:
                    signal = getString(R.string.wifi_network_poor_signal_strength,security);
                    break;
                case 2:
                    signal = getString(R.string.wifi_network_average_signal_strength,security);
                    break;
                case 3:
                    signal = getString(R.string.wifi_network_good_signal_strength,security);
                    break;
                case 4:
                    signal = getString(R.string.wifi_network_excellent_signal_strength,security);
                    break;
                default:
                    signal = getString(R.string.wifi_network,security);
                    break;
            }


            holder.signalIcon.setContentDescription(signal);

        }

        // Group names are not used by the list view.
        private List<String> groupList = new ArrayList<>();

        /**
         * Group 0 is seeded with an empty list so getChildrenCount(0) returns 0, and the
         * empty-list status logic works, before the first scan arrives.
         */
        NetworkListAdapter() {
            super();

            // This represents the SSID group, it's not visible and pretty
            // useless aside from enabling the group expand/collapse.
            groupList.add("");
            childrenByGroup.put(0, new ArrayList<WifiNetwork>());
        }

        /**
         * Returns null when the group has no list or an empty one; otherwise childPosition must be
         * within the list, since List.get throws for an index out of range.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Object result = null;
            List<?> children = childrenByGroup.get(groupPosition);
            if (children != null && children.size() > 0) {
                result = children.get(childPosition);
            }
            return result;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The id is just the position; hasStableIds() returns false, so ids are not expected
            // to stay tied to a network across updates.
            return childPosition;
        }

        /**
         * This is where we populate the list. The Expandable list is organized by groups and children.
         * Groups are not visible, and most are pretty useless. Children are what we're interested in,
         * all the wi-fi networks in range.
         */
        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isExpanded,
                                 View view, ViewGroup parent)
        {
            // Inflates and tags a row on first use, then rebinds every field on each call, because
            // the list hands back rows that still show another network.
            ViewHolder vh;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.network_list_item, parent, false);
                vh = new ViewHolder();
                vh.networkFrame = view.findViewById(R.id.network_frame_layout);
                // The connect listener is attached only when a row is inflated, so a listener set
                // later through setNetworkConnectListener reaches only rows inflated after that.
                vh.networkFrame.setNetworkConnectListener(networkConnectListener);
                vh.ssidText = view.findViewById(R.id.text1);
                vh.signalIcon = view.findViewById(R.id.icon2);
                vh.securityText = view.findViewById(R.id.text2);

                view.setTag(vh);
            } else {
                vh = (ViewHolder) view.getTag();
            }

            final Object networkObj = getChild(groupPosition, childPosition);

            // Only group 0 exists, so every child row is bound here; a row from any other group
            // would be returned with its previous content.
            if (groupPosition == 0) {    // are we an SSID?
                Context context = parent.getContext().getApplicationContext();
                WifiNetwork network = (WifiNetwork)networkObj;

                String dirId = network.getDirId();
                String accessType = network.getAccessType();
                Bitmap bitmap = null;
                // A bitmap is looked up only for networks whose isIpassNetwork() is true; for the
                // rest it stays null and the final branch sets a null bitmap. Inside this branch
                // the third argument is always false.
                if(network.isIpassNetwork()){
                     bitmap = BitmapCache.getInstance().getBitmap(context, dirId, !network.isIpassNetwork(), accessType);
                }





                vh.ssidText.setText(network.getSsid());


                // debugMode is read from the preferences in onResume and overrides the normal icon
                // for every row.
                if (debugMode) {
                    Drawable drawable = getResources().getDrawable(R.drawable.custom_wifi_network_icon);
                    vh.networkFrame.setImageDrawable(drawable);
                }
                else if (network.isIpassNetwork()) {    // iPass networks show their directory icon
                    vh.networkFrame.setNetworkIcon(network, bitmap, dirId);
                }
                else {
                    vh.networkFrame.setImageBitmap(bitmap);
                }


                // The annotation comes from NetworksActivity, and the current fragment context is
                // passed to it.
                SpannableString annotation = NetworksActivity.getAnnotation(network,getContext());

                vh.securityText.setText(annotation);

                // Rows are recycled, so the enabled state, drawable, state and level are all reset
                // on every bind.
                view.setEnabled(true);
                // The drawable is set first so the state and level calls below apply to it: the
                // state picks the encrypted or open variant and the level, from
                // getUiSignalLevel(), picks the signal image.
                vh.signalIcon.setImageResource(R.drawable.wifi_signal);
                int[] encryptedState = getSecurityState(network);
                vh.signalIcon.setImageState(encryptedState, true);
                vh.signalIcon.setImageLevel(network.getUiSignalLevel());
                bindSignalDescription(vh,network);


            }

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            List<?> children = childrenByGroup.get(groupPosition);
            return children != null ? children.size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupList.get(groupPosition);
        }

        /**
         * Returns the stored list itself, the same object given to notifyScannedNetworks, which
         * getDisplayedNetworks casts to a WifiNetwork list.
         */
        public List<?> getGroupChildren(int groupPosition) {
            return childrenByGroup.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            // Always one group, whatever groupList holds.
            return 1;    // we have a group, but it's empty
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // One empty View is created once and returned for every group, so the group header
            // draws nothing and exists only so group 0 can be expanded.
            if (convertView == null) {
                Context context = parent.getContext();
                groupView = new View(context);
            }

            return groupView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * A null list is ignored and keeps the current rows; an empty list clears them. The given
         * list is stored as is and the list view is told to redraw.
         */
        public void notifyScannedNetworks(List<WifiNetwork> networks) {
            if (networks != null) {
                childrenByGroup.put(0, networks);
                notifyDataSetChanged();
            }
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
        }

    }

    /**
     * Tracks whether a finger is down and feeds events to the scroll detector without consuming
     * them.
     */
    private class NetworkTouchListener implements View.OnTouchListener {

        private GestureDetector gestureDetector;

        public NetworkTouchListener(Context context) {
            gestureDetector = new GestureDetector(context, new GestureScrollListener());
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // touching is true only for ACTION_DOWN; the next event of any kind, such as a move,
            // sets it back to false, so shouldRefreshList can hold off updates only between a down
            // event and the one after it.
            touching = event.getActionMasked() == MotionEvent.ACTION_DOWN ? true : false;

            gestureDetector.onTouchEvent(event);

            // Returning false lets the list view still scroll, click and long-press normally.
            return false;
        }
    }

    /**
     * Gets each new network state from the connection manager; mode is not used.
     */
    private class NetworksAvailableListener implements ConnectionManager.NetworksListener {

        @Override
        public void onNetworksAvailable(NetworkState networkState, int mode) {
            // When a refresh is allowed, the refresh spinner is stopped and the filtered list is
            // shown. A null state becomes an empty list, which clears the rows and brings up the
            // nothing-in-range status.
            if (shouldRefreshList()) {
                ViewUtil.rotate(refreshButton, false);
                List<WifiNetwork> wNetList = networkState != null
                        ? networkState.getNetworkList()
                        : new ArrayList<WifiNetwork>();

                List<WifiNetwork> filteredList = filterNetworks(wNetList);
                Logger.d(TAG,"Filtered networks size :" , filteredList.size());
                updateNetworkList(filteredList);    // do this whether or not we have networks.
            }

            // Runs even when the list update is skipped, so the footer still follows the latest
            // overlayVisible value.
            updateHotspotFooter();
        }
    }

    /**
     * Slides the hotspot footer out when the list scrolls down and back in when it scrolls up, but
     * only when there are more rows than fit on screen.
     */
    class GestureScrollListener extends GestureDetector.SimpleOnGestureListener {
        private boolean scrolled = false;

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Example: 10 rows with the last visible position at 9 gives 10 > 10, false, so
            // nothing moves; with the last visible position at 6 the footer may slide.
            if (listView.getCount() > listView.getLastVisiblePosition() + 1) {
                if (distanceY > 1) {
                    // scrolled makes each slide happen once per direction; the slide-out also
                    // needs Wi-Fi on and the slide-in needs the overlay to be visible.
                    if (!scrolled && wifiEnabled) {
                        ViewUtil.slideOut(hotspotFooter, 200);
                        scrolled = true;
                    }
                } else if (distanceY < 0) {
                    if (scrolled && overlayVisible) {
                        ViewUtil.slideIn(hotspotFooter);
                        scrolled = false;
                    }
                }
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * Registered by showWifiOffDialog; once the radio reports enabled or enabling while that
     * dialog exists, it unregisters the airplane-mode receiver if still registered and dismisses
     * the dialog.
     */
    private class WifiRadioListener implements ConnectionManager.WifiStateListener {

        @Override
        public void onWiFiRadioStateChanged(int state) {
            if ((state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING)
                    && wifiDialog != null) {

                if (airplaneReceiverRegistered && airplaneReceiver != null) {
                    getActivity().unregisterReceiver(airplaneReceiver);
                    airplaneReceiverRegistered = false;
                }

                wifiDialog.dismiss();
            }
        }
    }

    private static String TAG = "OM.NetworksFragment";

    /**
     * Given to each child row at inflation by setNetworkConnectListener.
     */
    private NetworkFrameLayout.NetworkConnectListener networkConnectListener;

    private NetworkKeyListener networkKeyListener;

    private ConnectListener connectListener;

    /**
     * The network whose context menu is shown.
     */
    private WifiNetwork selectedNetwork;

    private LocationCallback locationCallback;

    private NetworkListAdapter adapter;    // this supplies data to the list view

    // contains nearby hotspot info
    private RobotoTextView hotspotFooter;

    private ImageView refreshButton;

    // contains the state of the wifi hardware on/off switch
    private SwitchCompat wifiSwitch;

    private LinearLayout inRangeContainer;    // warns if there's nothing in range

    // the networks are displayed by our ExpandableListView. Only one group.
    private ExpandableListView listView;

    /**
     * Reloaded from ApplicationPrefs on every onResume.
     */
    private boolean debugMode;
    /**
     * Written by onResume and onWiFiRadioStateChange; read by computeOverlayVisibility,
     * setWiFiStatusVisibility and the scroll gesture.
     */
    private boolean wifiEnabled;

    /**
     * The location of the last sent hotspot query; null until the first one.
     */
    private Location lastLocation;

    /**
     * Whether the hotspot footer should show; written by computeOverlayVisibility and
     * onConnecting, read by updateHotspotFooter and the scroll gesture.
     */
    private boolean overlayVisible;
    private RobotoTextView statusText;

    /**
     * The Wi-Fi-off dialog from showWifiOffDialog; WifiRadioListener dismisses it when the radio
     * comes on.
     */
    private AlertDialog wifiDialog;

    private WifiRadioListener wifiStateListener = new WifiRadioListener();

    private BroadcastReceiver airplaneReceiver;
    /**
     * Set when showWifiOffDialog registers the receiver, so WifiRadioListener unregisters it at
     * most once.
     */
    private boolean airplaneReceiverRegistered = false;

    private HotspotResponseCallback hotspotCallback;

    /**
     * Refreshed in onResume; searchHotspots starts nothing while it is false.
     */
    private boolean inAppHsfSupported = true;    // is searching for hotspots supported?

    /**
     * When true, a disconnect or the radio turning off starts a hotspot search; when false, a
     * disconnect clears the hotspots.
     */
    private boolean searchOnConnect = false;    // do we query for hotspots before we have a connection?


    /**
     * Either null or a non-empty copy of the last successful response, except after onDisconnected
     * empties it; hasHotspots treats null and empty alike.
     */
    private List<LSHotspot> hotspots = null;

    /**
     * Set while a location based hotspot search is running, so that it is started only once.
     * Cleared in onPause().
     */
    private boolean searchInProgress = false;

    // receives network list updates
    private NetworksAvailableListener networksListener = new NetworksAvailableListener();
    /**
     * Written by NetworkTouchListener and read by shouldRefreshList.
     */
    boolean touching = false;
    /**
     * Start of the 5-second update throttle in shouldRefreshList; with 0 the elapsed time far
     * exceeds 5000 ms, so the throttle passes.
     */
    private long lastSearchTime = 0L;
    /**
     * Runs hotspotRunnable after its delay; onPause removes any pending run.
     */
    private Handler handler = new Handler();
    /**
     * Posted 200 ms after onResume when Wi-Fi is on: it applies the enabled-radio UI and pulls the
     * current network list instead of waiting for the next callback.
     */
    private Runnable hotspotRunnable = new Runnable() {
        @Override
        public void run() {
            onWiFiRadioStateChange(WifiManager.WIFI_STATE_ENABLED);
            refreshNetworkList();
        }
    };
    /**
     * Decides whether the hotspot footer should show and stores the answer in overlayVisible.
     * Example: no isIpassNetwork network, hotspots found, mobile data up gives true; with mobile
     * down and Wi-Fi on, it is true when not connected and not connecting, and when connected only
     * if the active Wi-Fi needs no authentication.
     */
    private boolean computeOverlayVisibility() {
        boolean shouldDisplay = false;

        if (!hasIpassNetwork() && hasHotspots()) {    // we show one or the other

            if (!ConnectionUtil2.isMobileConnected()) {
                if (!wifiEnabled) {
                    shouldDisplay = false;
                }
                else {
                    boolean wifiConnected = ConnectionUtil2.isWiFiConnected();
                    Network2 activeNetwork = ConnectionUtil2.getActiveNetwork();
                    WifiNetwork activeWifi = activeNetwork != null && activeNetwork instanceof WifiNetwork
                            ? (WifiNetwork) activeNetwork
                            : null;

                    if (wifiConnected) {
                        // activeWifi is null when the active network is not Wi-Fi, which also
                        // gives false.
                        shouldDisplay = activeWifi != null && !activeWifi.requiresAuthentication();
                    }
                    else if (ConnectionUtil2.isWiFiConnecting()) {
                        shouldDisplay = false;
                    }
                    else {
                        shouldDisplay = true;
                    }
                }
            }
            else {
                shouldDisplay = true;
            }
        }

        Logger.d(TAG, "display overlay: ", shouldDisplay);
        // Callers such as updateNetworkList ignore the return value and rely on this field.
        overlayVisible = shouldDisplay;
        return shouldDisplay;
    }


    /**
     * Builds a new list with null entries skipped and with EAP networks kept only when
     * isIpassNetwork() is true; each kept entry is added as its clone(). Example: open A, plain
     * EAP B, null, isIpassNetwork EAP C gives clones of A and C.
     */
    private List<WifiNetwork> filterNetworks(List<WifiNetwork> wNetList) {
        List<WifiNetwork> list = new ArrayList<>();
        for (WifiNetwork aWNetList : wNetList) {
            if (aWNetList == null){
                // skip empty entries
                continue;
            }

            if (!aWNetList.supportsEap() || aWNetList.isIpassNetwork()) {
                // we don't show non-IPASS EAP networks.
                list.add(aWNetList.clone());
            }
        }
        return list;
    }

    /**
     * Only HOTSPOT responses change state; other response types keep the previous hotspots. A
     * non-empty result is copied into a new list and the footer refreshed from the current
     * overlayVisible; an empty or null result sets hotspots to null without touching the footer.
     */
    private void onHotspotsReceived(LSHotspotResponse response) {

        if (response.getResponseType() == LSHotspotResponse.HotspotResponseType.HOTSPOT) {
            List<LSHotspot> received = response.getHotspots();

          if (received != null && received.size() > 0) {
                hotspots = new ArrayList<>(received);
                updateHotspotFooter();
            }
            else {
                hotspots = null;
            }
        }
    }

    /**
     * Changes the user interface in response to the state of the Wi-Fi hardware on/off switch. This is
     * used to notify the user that there are no networks in range and to get out of the way
     * of the hot spot footer ui so users with nothing in range can still see their hot spots.
     *
     * @param enabled if true the wi-fi switch is on. If false, the Wi-Fi radio is off.
     */
    private void handleWifiRadioState(boolean enabled) {

        Logger.d(TAG,"handleWifiRadioState:" ,enabled);

        if (!this.isAdded()) {
            Logger.e(TAG,"Fragment not added!");
            return;
        }

        if (enabled) {
            // setChecked fires onCheckedChanged when the value changes, which calls
            // onWifiSwitchSlide(true); with the radio already enabled that call does nothing.
            wifiSwitch.setChecked(true);

            ViewUtil.setVisibility(wifiSwitch,View.GONE);
            ViewUtil.setVisibility(inRangeContainer,View.GONE);
            ViewUtil.setVisibility(refreshButton,View.VISIBLE);


        } else {

            if (adapter != null) {
                // Clears the rows, since a disabled radio has no networks to show.
                adapter.notifyScannedNetworks(new ArrayList<WifiNetwork>());    // clear the list
            }

            ViewUtil.setVisibility(wifiSwitch,View.VISIBLE);
            wifiSwitch.setEnabled(true);
            wifiSwitch.setChecked(false);

            String statusString = App.getContext().getString(R.string.wifi_disabled);
            // The second argument is the length of the first line only, so just the disabled
            // message is enlarged and bold. Example: a 12-character first line styles characters 0
            // to 11, leaving the newline and the tap hint plain.
            setStatusText(statusString + "\n" + App.getContext().getString(R.string.tap_to_turn_on_wifi), statusString.length());
            ViewUtil.setVisibility(inRangeContainer, View.VISIBLE);
            ViewUtil.setVisibility(refreshButton, View.GONE);

        }
    }

    /**
     * The hotspot finder is initialised before the location listener is registered, and
     * LocationCallback then receives the fixes.
     */
    private void registerLocationListener() {
        HotspotUtils2.initHotspotFinder(App.getContext());
        LSCore.getLocationHelper()
              .registerListener(true, locationCallback);
    }

    /**
     * Online means Wi-Fi connected according to WifiUtil or MdsUtil reporting a connection;
     * queryHotspots uses this to pick an online or offline query.
     */
    private boolean isOnline() {
        return WifiUtil.getsInstance(App.getContext()).isConnected() || MdsUtil.isMdsConnected(App.getContext());
    }

    /**
     * Determines whether the active network or any network in the list is an IPASS network.
     *
     * @return true if an IPASS network was found.
     */
    private boolean hasIpassNetwork() {
        // The initial true is always overwritten: null state gives false, otherwise the active
        // Wi-Fi network is checked first and the scanned list only if that did not match.
        boolean result = true;
        NetworkState state = ConnectionUtil2.getNetworkList();

        if (state == null) {
            result = false;
        }
        else {
            boolean found = false;
            if (state.getActiveNetwork() != null && state.getActiveNetwork() instanceof WifiNetwork) {
                WifiNetwork activeNetwork = (WifiNetwork) state.getActiveNetwork();

                if (activeNetwork.isIpassNetwork()) {
                    found = true;
                }
            }

            if (!found) {
                List<WifiNetwork> networks = state.getNetworkList();

                for (WifiNetwork network : networks) {
                    if (network.isIpassNetwork()) {
                        found = true;
                        break;
                    }
                }
            }

            result = found;
                      }

        return result;
    }

    /**
     * Pulls the cached state directly. A null state leaves the rows as they are, unlike the
     * listener path, which clears them; neither shouldRefreshList nor the refresh spinner is
     * involved here.
     */
    private void refreshNetworkList() {
        // we can ask for the latest list or wait for callback in onNetworksAvailable()
        NetworkState state = ConnectionUtil2.getNetworkList();
        if (state != null) {
            List<WifiNetwork> wNetList = state.getNetworkList();
            wNetList = filterNetworks(wNetList);
            updateNetworkList(wNetList);
        }
    }

    /**
     * Shared by the listener and refreshNetworkList: the adapter gets the list, then the in-range
     * status, the footer and overlayVisible are updated from it.
     */
    private void updateNetworkList(List<WifiNetwork> networks) {
        if (adapter != null) {
            adapter.notifyScannedNetworks(networks);
        }

        setWiFiStatusVisibility(networks);
        updateHotspotFooter();
        computeOverlayVisibility();
    }

    /**
     * A null location is ignored. Both query kinds get the same coordinates, the same two numeric
     * arguments and null filters, and report to hotspotCallback; isOnline() alone chooses between
     * them.
     */
    private void queryHotspots(Location paramAndroidLocation) {
        if (paramAndroidLocation != null) {
            boolean online = isOnline();
            Logger.i(TAG, String.format("Initiating %s query", online ? "online" : "offline"));

            if (online) {
                LSCore.getHotspotFinder().performNearbyQueryByLocation(paramAndroidLocation.getLatitude()
                        , paramAndroidLocation.getLongitude()
                        , 50, 3, null, null, hotspotCallback);
            } else {
                LSCore.getHotspotFinder().performOfflineQueryByLocation(paramAndroidLocation.getLatitude()
                        , paramAndroidLocation.getLongitude()
                        , 50, 3, null, null, hotspotCallback);
            }

        }
    }

    /**
     * When the hotspot finder is not supported, the footer's visibility is left unchanged.
     */
    private void updateHotspotFooter() {
        if (HotspotUtils2.isHSFSupported(App.getContext())) {
            int visibility = overlayVisible ? View.VISIBLE : View.GONE;
            ViewUtil.setVisibility(hotspotFooter, visibility);
        }
    }

    /**
     * Enlarges by 1.5 and bolds characters 0 up to linkedTextStartLength of status in statusText.
     */
    private void setStatusText(String status, int linkedTextStartLength)
    {
        ViewUtil.setSpannableSize(statusText, status, 1.5f, 0, linkedTextStartLength);
        ViewUtil.setSpannableStyle(statusText, status, Typeface.BOLD, 0, linkedTextStartLength);
    }

    /**
     * Gets the number of networks in range, and updates the label to display that information
     * **/
    @SuppressLint("StaticFieldLeak")
    private void countScanResults(){
        new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Integer scanCount = null;
                try {
                    List<ScanResult> scanResults = WifiUtil.getsInstance(App.getContext()).getScanResult();
                    if(scanResults != null) scanCount = scanResults.size();
                    else scanCount = 0;
                } catch (Exception e) {
                    Logger.e(TAG, e.getMessage());
                }
                return scanCount;
            }
            protected void onPostExecute(Integer results){
                // The task can finish after the fragment is removed, so nothing is touched unless
                // it is still added.
                if(!isAdded())return;
                super.onPostExecute(results);
                if (results != null && results == 0) {
                    String statusString = App.getContext().getString(R.string.wifi_no_networks);
                    setStatusText(statusString,statusString.length());
                    ViewUtil.setVisibility(inRangeContainer, View.VISIBLE);
                }
            }
        }.execute();
    }

    /** Shows status if we have nothing in range. **/
    private void setWiFiStatusVisibility(List<WifiNetwork> wNetList) {
        Logger.d(TAG, "setWiFiStatusVisibility");
        if (wifiEnabled) {
            if (wNetList != null && wNetList.size() != 0) {
                ViewUtil.setVisibility(inRangeContainer, View.GONE);
                Logger.d(TAG,"status visibility:" , "gone");
            } else {
                Logger.d(TAG,"no SSID List available");
                // On Android M and later with every location provider off, the empty list gets
                // special handling: certain releases get a message about enabling location, others
                // are checked by countScanResults.
                if(DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.M && !LocationUtil.isAnyProviderEnabled(App.getContext())) {
                    if(DeviceIdentifier.isFaultyMarshmallowReleaseVersion()) {
                        String statusString = String.format(App.getContext().getString(R.string.enable_gps_for_scanlist), App.getContext().getString(R.string.entity_name));
                        setStatusText(statusString, statusString.length());
                        // The HTML-parsed string is set after setStatusText has run on the raw
                        // string.
                        statusText.setText(Html.fromHtml(statusString));
                    } else {
                        // Returns early, so the status container's visibility is left to
                        // countScanResults, which shows it only when there are no raw scan
                        // results.
                        countScanResults();
                        return;
                    }
                }
                else{
                    String statusString = App.getContext().getString(R.string.wifi_no_networks);
                    setStatusText(statusString,statusString.length());
                }
                ViewUtil.setVisibility(inRangeContainer, View.VISIBLE);
            }
        }
    }

    /**
     * Example: with 5 rows shown, no finger down and lastSearchTime at 0, the elapsed time passes
     * 5000 ms, so true; with a finger just down and rows shown, false, and the listener skips the
     * list but still updates the footer. An empty list always allows an update.
     */
    private boolean shouldRefreshList() {
        // update the list if no SSID is displayed, or if the user is not touching the list view
        return (isNoSsidDisplayed()) || (!touching && System.currentTimeMillis() - lastSearchTime >= 5 * 1000);
    }

    /**
     * Shows a dialog that cannot be cancelled and sends the user to Wi-Fi settings. The radio
     * listener is registered before showing it, so the radio coming on dismisses it even without a
     * tap on OK.
     */
    private void showWifiOffDialog() {
        String message = getString(R.string.tap_ok_to_launch_settings_to_turn_on_wifi);
        String title = getString(R.string.wifi_is_off);

        ConnectionUtil2.registerWifiStateListener(wifiStateListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Tapping OK stops radio callbacks for this dialog before leaving for settings.
                ConnectionUtil2.unregisterWifiStateListener(wifiStateListener);
                airplaneReceiverRegistered = false;

                Intent wifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
                wifiSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    // started from the application context

                // check for availability before attempting to use
                if (wifiSettings.resolveActivity(getContext().getPackageManager()) != null) {
                    getActivity().getApplicationContext().startActivity(wifiSettings);
                }
                else {
                    Logger.i(TAG, "Couldn't get activity to show ACTION_WIFI_SETTINGS");
                }
            }
        });

        wifiDialog = builder.create();
        wifiDialog.show();

        // The action string is the platform airplane-mode-changed broadcast; the flag set below
        // lets WifiRadioListener unregister the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.AIRPLANE_MODE");
        getActivity().registerReceiver(airplaneReceiver, filter);
        airplaneReceiverRegistered = true;
    }

    boolean hasHotspots() {
        return hotspots != null && hotspots.size() > 0;
    }

    /**
     * Returns the adapter's own list for group 0, not a copy, or a new empty list before the
     * adapter exists; onCreateContextMenu indexes into it.
     */
    public List<WifiNetwork> getDisplayedNetworks() {
        List<WifiNetwork> displayedNetworkList;

        if(adapter != null) {
            displayedNetworkList = (List<WifiNetwork>) adapter.getGroupChildren(0);
        }
        else {
            displayedNetworkList = new ArrayList<>();
        }

        return displayedNetworkList;
    }

    /**
     * 0 when no adapter exists yet; isNoSsidDisplayed and shouldRefreshList rely on this.
     */
    public int getDisplayedSSIDCount (){
        int count = 0;
        if(adapter!=null){
            count = adapter.getChildrenCount(0);
        }
        return count;
    }

    public boolean isNoSsidDisplayed () {
        return getDisplayedSSIDCount() == 0;
    }

    /**
     * Runs after onCreateView, so the views it uses already exist.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.i(TAG, "NetworksFragment: onActivityCreated");

        // show we're using the entity name in this text
        String hotspotList = String.format(getString(R.string.nearby_hotspots), getString(R.string.entity_name));
        String tapSee = getString(R.string.tap_to_see);

        String styledHotspotList = tapSee + hotspotList;

        // Enlarges by 1.2 only the hotspot part after the tap prefix. Example: a prefix of 11
        // characters in a 40-character text enlarges characters 11 to 39.
        ViewUtil.setSpannableSize(hotspotFooter, styledHotspotList, 1.2f, tapSee.length(), styledHotspotList.length());

        Context context = getActivity().getApplicationContext();
        // The touch listener gets the application context; it feeds the touching flag and the
        // footer scroll gesture.
        listView.setOnTouchListener(new NetworkTouchListener(context));
        // Long-pressing a row now calls onCreateContextMenu.
        registerForContextMenu(listView);
    }

    /**
     * Fails at attach with a ClassCastException unless the activity implements both listener
     * interfaces, so the listener fields are set whenever the fragment is attached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        FragmentActivity tabFragmentActivity = (FragmentActivity) activity;

        // making sure the top level activity implements the ConnectListener ensures our
        // networks list intents connect to networks as expected
        try {
            connectListener = (ConnectListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onConnectListener");
        }

        try {
            networkKeyListener = (NetworkKeyListener) activity;
        } catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onNetworkKeyListener");
        }
    }

    /**
     * Also runs when handleWifiRadioState sets the switch, not only for user slides.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.wifi_switch) {
            onWifiSwitchSlide(isChecked);
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        // Refresh clears the rows and starts the spinner, then an event asks for an active scan;
        // because the list is now empty, isNoSsidDisplayed is true and the next network callback
        // always updates the list and stops the spinner.
        switch (id) {
            case R.id.tv_action_refresh:
                ViewUtil.rotate(refreshButton, true);
                if (adapter != null) {
                    adapter.notifyScannedNetworks(new ArrayList<WifiNetwork>());
                }

                updateHotspotFooter();
                EventCenter.getInstance().broadcast(new OMActiveWiFiScanRequestEvent(0L));
                break;

            // Opens the hotspot finder only when HotspotUtils2 returns an intent for it.
            case R.id.tv_header_nearby_hotspots_footer:
                Context context = getActivity().getApplicationContext();
                Intent hotspotFinderIntent = HotspotUtils2.getHotspotFinderIntent(context);
                if (hotspotFinderIntent != null) {
                    startActivity(hotspotFinderIntent);
                }
                break;
        }
    }

    /**
     * Called when a connection has been established.
     * Searches for hotspots and updates the hotspot footer.
     */
    public void onConnected() {
        if (isAdded() && !App.isUnActivated()) {
            searchHotspots();
            updateHotspotFooter();
        }

        // hides the hotspot button now that we're connected
        computeOverlayVisibility();
    }

    /**
     * Called when a connection attempt starts.
     */
    public void onConnecting() {
        if (isAdded()) {
            updateHotspotFooter();
        }

        overlayVisible = false;
    }

    /**
     * Acts only when a network with a non-empty SSID is selected. Edit is forwarded at once; clear
     * first asks for confirmation, and the OK listener reads selectedNetwork when OK is tapped.
     * The superclass result is returned, whether or not an item was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isSsidValid = selectedNetwork != null && !TextUtil.isNullOrEmpty(selectedNetwork.getSsid());
        if (item != null && isSsidValid) {
            switch (item.getItemId()) {
                case R.id.edit_wifi_password:
                    Logger.i(TAG,"edit key for:" , selectedNetwork.getSsid());
                    if(networkKeyListener != null) {
                        networkKeyListener.onEditNetworkKey(selectedNetwork);
                    }
                    break;
                case R.id.clear_wifi_password:
                    Logger.i(TAG,"clear password for:" , selectedNetwork.getSsid());
                    String info = App.getContext().getString(R.string.clear_wifi_password);
                    MessageDialogFragment dialog = MessageDialogFragment.newInstance(selectedNetwork.getSsid(), info,
                            1,
                            MessageDialogFragment.MessageLevel.INFO);
                    if (dialog != null) {
                        dialog.setOkListener(new MessageDialogFragment.OkListener() {
                            @Override
                            public void onClickOk() {
                                if(networkKeyListener != null) {
                                    networkKeyListener.onDeleteNetworkKey(selectedNetwork);
                                }
                            }
                        });
                        dialog.show(getFragmentManager(),TAG);
                    }
                    break;
            }
        }

        return super.onContextItemSelected(item);
    }    // end onContextItemSelected method

    /**
     * Records the long-pressed network and fills the menu only for networks that support PSK and
     * whose isIpassNetwork() is false; for any other network no items are inflated.
     * selectedNetwork is still set to the pressed network in that case.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        ExpandableListView.ExpandableListContextMenuInfo info =
                (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        // The packed position carries the child index within group 0, which matches the index in
        // getDisplayedNetworks().
        int position = ExpandableListView.getPackedPositionChild(info.packedPosition);

        List<WifiNetwork> wNetList = getDisplayedNetworks();
        if(position != wNetList.size()) {
            selectedNetwork = wNetList.get(position);
            if (selectedNetwork == null || !selectedNetwork.supportsPsk() || selectedNetwork.isIpassNetwork()) {
                Logger.e(TAG,"invalid position");
                return;
            }
            Activity activity = getActivity();
            if (activity != null) {
                activity.getMenuInflater().inflate(R.menu.network_menu, menu);
                // set the menu title to be the same as the SSID the user long-pressed
                menu.setHeaderTitle(selectedNetwork.getSsid());
            }
        }

    }

    /**
     * Finds the views, makes this fragment the click and switch listener, and builds the adapter
     * and both callbacks; the callbacks are created here so later searches from onResume have
     * them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        View rootView = inflater.inflate(R.layout.networks_list_view, container, false);
        FrameLayout headerLayout = (FrameLayout) rootView.findViewById(R.id.ssid_header_layout);
        inRangeContainer = (LinearLayout) rootView.findViewById(R.id.inrange_status_container);

        wifiSwitch = (SwitchCompat) rootView.findViewById(R.id.wifi_switch);
        wifiSwitch.setOnCheckedChangeListener(this);

        hotspotFooter = (RobotoTextView) rootView.findViewById(R.id.tv_header_nearby_hotspots_footer);
        hotspotFooter.setOnClickListener(this);

        refreshButton = (ImageView) rootView.findViewById(R.id.tv_action_refresh);
        refreshButton.setOnClickListener(this);

        statusText = (RobotoTextView) rootView.findViewById(R.id.tv_status_inrange_networks);

        listView = (ExpandableListView) rootView.findViewById(android.R.id.list);

        adapter = new NetworkListAdapter();
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(new ChildClickListener());
        hotspotCallback = new HotspotResponseCallback(this);
        locationCallback = new LocationCallback(this);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listeners are dropped on detach; the key actions check them for null.
        connectListener = null;
        networkKeyListener = null;
    }

    /**
     * Called when we disconnect using our disconnect button.
     * Now the search if it's on must refire since we may be
     * on a different network.
     */
    public void onDisconnected() {
        if (!isAdded()) {
            return;
        }

        if (!App.isUnActivated()) {
            // if we want to search, search. We're using offline queries if we aren't connected but we'd
            // like to search.
            if (searchOnConnect) {
                searchHotspots();
            }
            else {
                // clear the hot spots
                if (hotspots != null) {
                    // The list is emptied rather than set to null; hasHotspots() is false either
                    // way.
                    hotspots.clear();
                }
            }

            // hides the hotspot button
            computeOverlayVisibility();
            updateHotspotFooter();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The location listener of a running search is dropped, and clearing the flag lets the
        // next onResume start a new search. The delayed refresh is removed so that it cannot run
        // after pause.
        if (searchInProgress) {
            LSCore.getLocationHelper().unregisterListener(locationCallback);
        }
        searchInProgress = false;
        handler.removeCallbacks(hotspotRunnable);
        // Matches the registration in onResume, so list callbacks arrive only between resume and
        // pause.
        ConnectionUtil2.unregisterNetworksListener(networksListener);
    }


    /**
     * An unactivated app returns before anything is registered; otherwise the group is expanded, a
     * search starts if online, list updates are registered, and the Wi-Fi state decides between
     * the delayed refresh and the disabled UI.
     */
    @Override
    public void onResume() {
        super.onResume();

        // if we're unactivated, none of this stuff should work anyway
        if (App.isUnActivated()) {
            Logger.i(TAG, "unactivated fragment");
            return;
        }

        inAppHsfSupported = HotspotUtils2.isInAppHSFSupported(getActivity().getApplicationContext());
        // Child rows show only while group 0 is expanded, and the group header is empty, so the
        // user could not expand it.
        if(listView != null && !listView.isGroupExpanded(0)) {
            listView.expandGroup(0);
        }

        if (isOnline()) {
            searchHotspots();
        }

        ConnectionUtil2.registerNetworksListener(networksListener);

        ApplicationPrefs applicationPrefs = ApplicationPrefs.getInstance(App.getContext());
        debugMode = applicationPrefs.isFhisDebugModeON();

        WifiUtil wifiUtil = WifiUtil.getsInstance(App.getContext());
        wifiEnabled = wifiUtil.isWifiEnabled();
        if(wifiEnabled) {
            // Delays the enabled-radio UI and list pull by 200 ms; onPause removes it if it has
            // not run yet.
            handler.postDelayed(hotspotRunnable,200);

            ViewUtil.setVisibility(refreshButton,View.VISIBLE);

        }
        else {
            onWiFiRadioStateChange(WifiManager.WIFI_STATE_DISABLED);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Maps each radio state to the flags and switch: disabling locks the switch, disabled shows
     * the off UI and may start a search, enabling only sets the flag, enabled shows the on UI, and
     * unknown unlocks the switch. Any other value returns without change.
     */
    public void onWiFiRadioStateChange(int newWiFiState) {
        Logger.i(TAG, "onWiFiStateChange", WifiConnectionManager.getHumanReadableWifiState(newWiFiState));

        switch (newWiFiState) {
            case WifiManager.WIFI_STATE_DISABLING:
                wifiEnabled = false;
                wifiSwitch.setEnabled(false);    // can't slide the switch while transitioning states
                break;

            case WifiManager.WIFI_STATE_DISABLED:
                wifiEnabled = false;
                handleWifiRadioState(false);

                if (searchOnConnect) {
                    searchHotspots();
                }
                break;

            case WifiManager.WIFI_STATE_ENABLING:
                wifiEnabled = true;
                break;

            case WifiManager.WIFI_STATE_ENABLED:
                wifiEnabled = true;
                handleWifiRadioState(true);
                break;

            case WifiManager.WIFI_STATE_UNKNOWN:
                wifiSwitch.setEnabled(true);
                break;

            default:
                return;
        }
    }


    /**
     * Acts on the user's slide according to the current radio state: enabled plus a slide off
     * turns Wi-Fi off; disabled plus a slide on falls through to enabling. Enabling and unknown
     * states are ignored.
     */
    public void onWifiSwitchSlide(boolean enableWifi) {
        if (enableWifi) {
            Logger.ui(TAG, "enable Wi-Fi (slide right)");
        } else {
            Logger.ui(TAG, "disabled Wi-Fi");
        }

        WifiUtil wifiUtil = WifiUtil.getsInstance(App.getContext());
        int wifiState = wifiUtil.getWifiState();

        switch (wifiState) {
            case WifiManager.WIFI_STATE_ENABLED:
                if (!enableWifi) {
                    Logger.i(TAG,"Disabling WiFi");
                    wifiUtil.enableWiFi(false);
                }
                break;

            case WifiManager.WIFI_STATE_DISABLED:
                if (!enableWifi){
                    break;
                }
                // falls through
            case WifiManager.WIFI_STATE_DISABLING:
                Logger.i(TAG,"Enabling WiFi");
                // On Android P and later with airplane mode on, the settings dialog is shown and
                // Wi-Fi is not turned on here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (UiUtil.isAirplaneModeOn(getActivity().getApplicationContext())) {
                        showWifiOffDialog();
                        break;
                    }
                }
                wifiUtil.enableWiFi(true);
                break;
            default:
        }

    }

    /**
     * Searches for hot spots, if we've begun and it's enabled for this user.
     */
    public void searchHotspots() {
        if (!HotspotUtils2.isHSFSupported(App.getContext())) {
            return;        // cannot search if not supported
        }

        if (!searchInProgress && inAppHsfSupported) {
            searchInProgress = true;
            Logger.i(TAG,"Querying current location");
            registerLocationListener();
        }
    }

    /**
     * Takes effect only for rows inflated after this call, since getChildView attaches it only at
     * inflation.
     */
    public void setNetworkConnectListener(NetworkFrameLayout.NetworkConnectListener networkConnectListener) {
        this.networkConnectListener = networkConnectListener;
    }

}
