/*
 * Caches the known Wi-Fi networks in a list, together with the currently active network (held in
 * an ActiveNetworkInfo) and an optional MdsNetwork. setActiveNetwork looks up the list entry with
 * the incoming SSID and has ActiveNetworkInfo merge the new data into it, so the active network is
 * usually the same object as its list entry. getColdNetworks and toString rely on that identity to
 * separate the active network from the rest. clone and snapshot hand out a new top-level list that
 * shares the network objects.
 */
package app.network2;

import android.os.Build;

import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.net.mds.MdsNetwork;
import app.util.Logger;
import app.util.TextUtil;
import app.wifi.WifiNetwork;

import java.util.ArrayList;
import java.util.List;

public final class NetworkCollection
{
    private final static String TAG = "OM.NetworkCollection";
    /**
     * Static, so every instance, clones and snapshots included, synchronizes on one monitor;
     * lookups called from inside locked blocks re-enter it without blocking.
     */
    private static final Object LOCK = new Object();
    private ActiveNetworkInfo activeNetwork;
    private MdsNetwork mdsNetwork;
    private ArrayList<WifiNetwork> networks;

    NetworkCollection(){
        networks = new ArrayList<WifiNetwork>();
    }

    /**
     * Builds a token such as SSID<strippedBSSID-o> for a network without authentication support,
     * or ends it with -i(acc=..., ocn=...)> carrying access type and confidence when it has
     * support; the connection state is appended in parentheses unless it is DISCONNECTED.
     */
    private String describeNetwork(WifiNetwork network) {
        StringBuilder b = new StringBuilder();
        int confidence = 0;
        boolean auth = network.supportsAuthentication();
        b.append(String.format("%s<%s",
                network.ssid,
                network.bssidStripped));
        if (auth) {
            confidence = network.getThemisDerivedConfidence();
        }
        b.append(auth ? String.format("-i(acc=%s, ocn=%d)>",
                network.getAccessType(), confidence) : "-o>");
        ConnectionState state = network.getConnectionStatus();
        if (state != ConnectionState.DISCONNECTED) {
            b.append(String.format("(%s)", network.getConnectionStatus()));
        }
        return b.toString();
    }

    void setMdsNetwork(MdsNetwork mds)
    {
        mdsNetwork = mds;
    }

    /**
     * Add WifiNetwork to collection
     */
    void addNetwork( WifiNetwork network)
    {
        synchronized (LOCK) {
            networks.add(network);
        }
    }

    /**
     * Add list of WifiNetworks to collection
     */
    void addNetworks(ArrayList<WifiNetwork> networkList)
    {
        synchronized (LOCK) {
            networks.addAll(networkList);
        }
    }

    /**
     * Return a copy of this collection object.
     * @return New NetworkCollection object having same state
     * as this instance.
     */
    @Override
    public NetworkCollection clone()
    {
        // Unlike snapshot, the shared network objects keep their access points; the active and
        // MdsNetwork references are shared as well.
        synchronized(LOCK) {
            NetworkCollection clone = new NetworkCollection();
            clone.networks.addAll(networks);
            clone.activeNetwork = activeNetwork;
            clone.mdsNetwork = mdsNetwork;
            return clone;
        }
    }

    void clearNetworks()
    {
        synchronized(LOCK) {
            networks.clear();
        }
    }

    /**
     * Reduces the list to at most one entry: the first stored network whose SSID equals
     * targetNetwork's, not targetNetwork itself. A null target or an SSID with no match leaves the
     * list empty. The lookup runs before the lock is taken, since getNetwork takes the same lock
     * on its own.
     */
    void retainOnly(WifiNetwork targetNetwork)
    {
        WifiNetwork network = null;
        if(targetNetwork != null) {
            network = getNetwork(targetNetwork.getSSID());
        }
        synchronized(LOCK) {
            networks.clear();
            if(network != null) {
                networks.add(network);
            }
        }
    }

    /**
     * Returns copy of this object for publication outside the class.
     * Note that top-level collections are copied, but not members.
     */
    NetworkCollection snapshot()
    {
        synchronized(LOCK) {

            NetworkCollection clone = new NetworkCollection();

            // access point data is cleared from each network before it is added

            for ( WifiNetwork network : networks ) {
                // The network objects are shared references, so clearing access points here also
                // clears them on this collection's own entries.
                network.clearAccessPoints();
                clone.networks.add(network);
            }
            clone.activeNetwork = activeNetwork;
            clone.mdsNetwork = mdsNetwork;
            return clone;
        }
    }

    /**
     * Case-insensitive match on the full bssid field, returning the first match or null; BSSID
     * must not be null because compareToIgnoreCase is called on it.
     */
    public WifiNetwork findNetwork(String BSSID) {
        synchronized (LOCK) {
            for (WifiNetwork network : networks) {
                String tempBSSID = network.bssid;
                if (BSSID.compareToIgnoreCase(tempBSSID) == 0) {
                    return network;
                }
            }
            return null;
        }
    }

    String describeMdsNetwork(MdsNetwork mds)
    {
        return String.format("MDS<%s:%s>", mds.getSimOperatorName(), mds.isRoaming() ? "(ROAMING)" : "(CONNECTED)");
    }

    public ActiveNetworkInfo getActiveNetworkInfo() {
        return activeNetwork;
    }

    /**
     * @return copy of the cached Network List
     */
    public ArrayList<WifiNetwork> getAllNetworks() {
        synchronized (LOCK) {
            ArrayList<WifiNetwork> arr = new ArrayList<WifiNetwork>();
            arr.addAll(networks);
            return arr;
        }
    }

    /**
     * Copies the list, then removes the entry at the index indexOf finds for the active network
     * through equals; if the active network is not in the list, every entry is returned.
     */
    public ArrayList<WifiNetwork> getColdNetworks()
    {
        synchronized (LOCK) {
            ArrayList<WifiNetwork> coldNetworks = new ArrayList<WifiNetwork>();
            coldNetworks.addAll(networks);
            if (activeNetwork != null) {
                int index = networks.indexOf(activeNetwork.getNetwork());
                if (index != -1) {
                    coldNetworks.remove(index);
                }
            }
            return coldNetworks;
        }
    }

    /**
     * Returns a Networks object list containing iPass networks in this list.
     * If parameter is set to false, then the returned list will not contain
     * any EAP networks.
     */

    public List<WifiNetwork> getManagedNetworks(boolean includeEAP) {
        // With includeEAP true, every non-null network for which isIpassIdentifiedNetwork() is
        // true is kept; with false, those that also support EAP are dropped. List order is
        // preserved.
        synchronized (LOCK) {
            List<WifiNetwork> retList = new ArrayList<WifiNetwork>();
            WifiNetwork wifiNetwork;
            for (int i = 0; i < networks.size(); i++) {
                wifiNetwork = networks.get(i);
                if (wifiNetwork != null) {
                    if (includeEAP) {
                        if(wifiNetwork.isIpassIdentifiedNetwork()) {
                            retList.add(wifiNetwork);
                        }
                    } else {
                        if (wifiNetwork.isIpassIdentifiedNetwork() && !wifiNetwork.supportsEap()) {
                            retList.add(wifiNetwork);
                        }
                    }
                }
            }
            return retList;
        }
    }

    public MdsNetwork getMdsNetwork()
    {
        return mdsNetwork;
    }

    public WifiNetwork getNetwork(String ssid) {
        synchronized (LOCK) {
            for (WifiNetwork network : networks) {
                String tempSSID = network.ssid;
                if (ssid.compareTo(tempSSID) == 0) {
                    return network;
                }
            }
            return null;
        }
    }

    /**
     * Both SSID and security string must match exactly, and exclusive networks are skipped, so an
     * exclusive entry is never returned even when it is the only match.
     */
    public WifiNetwork getNetwork(String ssid, String networkSecurity) {
        synchronized (LOCK) {
            for (WifiNetwork wifiNetwork : networks) {
                String networkSSID = wifiNetwork.ssid;
                String tempSecurity = wifiNetwork.security;

                if ((ssid.compareTo(networkSSID) == 0) && (networkSecurity.compareTo(tempSecurity) ==0) && !wifiNetwork.isExclusive()) {
                    return wifiNetwork;
                }
            }
            return null;
        }
    }

    /**
     * Looks up a network by SSID, ignoring case.
     */
    public WifiNetwork getNetworkCaseInsensitive(String ssid) {
        synchronized (LOCK) {
            for (WifiNetwork network : networks) {
                String tempSSID = network.ssid;
                if ( ssid.equalsIgnoreCase(tempSSID)) {
                    return network;
                }
            }
            return null;
        }
    }

    /**
     * @return number of networks currently in this collection,
     * not counting any MDS network.
     */

    int size()
    {
        synchronized (LOCK) {
            return networks.size();
        }
    }

    void clearActiveNetwork()
    {
        activeNetwork = null;
        Logger.debug(TAG, "removed ActiveNetworkInfo");
    }

    void clearMdsNetwork()
    {
        if (mdsNetwork != null) {
            mdsNetwork = null;
        }
    }

    /**
     * Nothing happens when ac is null or, below Android P, when its SSID is null or empty.
     * Example: the held network has SSID "Cafe" and ac has SSID "Home", so the "Home" list entry
     * is looked up; if none exists, ac itself becomes the held network.
     */
    void setActiveNetwork(ConnectTrigger mode, WifiNetwork ac, ConnectionState state, int statusCode, Object extras)
    {
        if (ac == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            if (TextUtil.isNullOrEmpty(ac.ssid)) {
                Logger.error(TAG, "SSID null/empty not setting Active network");
                return;
            }
        }

        // get/set corresponding network object

        WifiNetwork network;
        // The collection entry is looked up the first time and whenever the SSID changes; later
        // calls for the same SSID merge into the network already held.
        if ( activeNetwork == null ) {
            // The info object is created even when no list entry has ac's SSID; mergeNetwork then
            // holds ac itself.
            activeNetwork = new ActiveNetworkInfo();
            network = getNetwork(ac.ssid);
        } else {
            network = activeNetwork.getNetwork();
            if (network != null && network.ssid != null && !network.ssid.equals(ac.ssid)) {
                network = getNetwork(ac.ssid);
            }
        }
        activeNetwork.update(mode, network, ac, state, statusCode, extras);
        Logger.debug(TAG,"set Active network success");
    }

    /**
     * The value lands on the active network object, which is usually the list entry itself, so it
     * also changes where NetworkSorter places that entry by signal level.
     */
    void setNetworkRank(int signalLevel) {
        if (activeNetwork != null) {
            activeNetwork.getNetwork().signalLevel = signalLevel;
        }
    }

    /**
     * Returns diagnostic-only string of the contents of this collection.
     */
    @Override
    public String toString()
    {
        // Networks= counts every list entry, the active one included; Hot names the active network
        // and Cold lists the MdsNetwork, if any, followed by getColdNetworks().
        StringBuffer b = new StringBuffer();
        b.append("Networks=");
        b.append(size());
        if (activeNetwork != null) {
            b.append("`Hot=[");
            b.append(describeNetwork(activeNetwork.getNetwork()));
            b.append("] ");
        }
        b.append(" `Cold=[");
        if (mdsNetwork != null) {
            b.append(describeMdsNetwork(mdsNetwork));
            b.append(" ");
        }
        ArrayList<WifiNetwork> coldNets = getColdNetworks();
        for (WifiNetwork network: coldNets) {
            b.append(describeNetwork(network));
            b.append(" ");
        }
        b.append("]");
        return b.toString();
    }


    /**
     * Copies the given network into the corresponding network of this
     * collection, if one exists.
     */
    public void updateNetwork(WifiNetwork from)
    {
        // Copies from's data into the list entry with the same SSID; without one, into the active
        // network's object when its SSID matches; otherwise nothing changes. from and its SSID
        // must not be null.
        WifiNetwork to;
        synchronized(LOCK) {
            String tempSSID = from.getSSID();
            to = getNetwork(tempSSID);
            if ( to == null ) {
                if (activeNetwork != null) {
                    if((to = activeNetwork.getNetwork()) != null) {
                        if ( tempSSID.compareTo(to.ssid) == 0) {
                            to.copy(from);
                        }
                    }
                }
            } else {
                to.copy(from);
            }
        }
    }


}
