/*
 * Holds the active network, the list of Wi-Fi networks and an error code, with most methods
 * synchronized on the instance. clone makes a deep copy for use outside the lock.
 */
package app.autoconnect.selector;

import java.util.ArrayList;

/**
 * Keeps the active network and the list of networks.
 */
public class NetworkState {
    private ArrayList<WifiNetwork> networkList;
    private Network2 activeNetwork;
    private int errorCode;

    public NetworkState(){
        this.networkList = new ArrayList<WifiNetwork>();
        this.errorCode = 0;
    }

    synchronized void reset() {
        activeNetwork = null;
        networkList.clear();
        errorCode = 0;
    }

    synchronized void setActiveNetwork(Network2 network) {
        activeNetwork = network;
    }

    @Override
    public synchronized NetworkState clone(){
        NetworkState n = new NetworkState();
        if(this.activeNetwork != null){
            // The cast assumes the active network is either WifiNetwork or MobileNetwork; any
            // other subclass would throw ClassCastException.
            n.activeNetwork = this.activeNetwork instanceof WifiNetwork? ((WifiNetwork)this.activeNetwork).clone() : ((MobileNetwork)this.activeNetwork).clone();
        }else{
            n.activeNetwork = null;
        }

        for(WifiNetwork wn : this.networkList){
            n.networkList.add(wn.clone());
        }
        n.errorCode = errorCode;
        return n;
    }

    public synchronized Network2 getActiveNetwork(){
        return this.activeNetwork;
    }

    public synchronized ArrayList<WifiNetwork> getNetworkList(){
        // Returns the live list rather than a copy, so callers share it with this object; use
        // clone for an independent snapshot.
        return this.networkList;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public synchronized void setNetworkList(
            ArrayList<WifiNetwork> list) {
        this.networkList = list;

    }

    @Override
    public synchronized String toString(){
        StringBuffer s = new StringBuffer();
        s.append("Networks=");
        s.append(networkList.size());
        if(activeNetwork != null)
        {
            s.append("ActiveNetwork=[");
            s.append(activeNetwork.toString());
            s.append("] ");
        }
        s.append(", NetworkList=[");
        for(WifiNetwork wn : networkList){
            s.append(wn.toCompactString());
            s.append(" ");
        }
        s.append("]");
        // An error code of 0 means no error and is left out of the text.
        if(errorCode != 0){
            s.append(", Error : ");
            s.append(errorCode);
        }
        return s.toString();
    }
}
