/*
 * Describes a mobile network as a snapshot of the fields read from an MdsNetwork, with getters
 * only, so nothing changes it after construction except clone filling in a new copy. Its
 * mdsNetworkType is the key EnvironmentMonitor uses for its cellular QoE cache.
 */
package app.autoconnect.selector;

import app.net.mds.MdsNetwork;

public class MobileNetwork extends Network2{
    private String networkTypeStr;

    private String cellId;
    private String countryIso;
    private String deviceId;
    private String subscriberId;
    private String simOperator;
    private String simOperatorName;
    private int mdsNetworkType;
    private boolean roaming;

    MobileNetwork() {
        super("mobile");
    }

    /**
     * Copies each value once, so later changes to the source do not reach this object.
     */
    MobileNetwork(MdsNetwork mdsNetwork) {
        super("mobile");
        this.networkTypeStr = mdsNetwork.getMdsNetworkTypeStr();
        this.cellId = mdsNetwork.getCellId();
        this.countryIso = mdsNetwork.getNetworkCountryIso();
        this.deviceId = mdsNetwork.getDeviceId();
        this.subscriberId = mdsNetwork.getSubscriberId();
        this.simOperator = mdsNetwork.getSimOperator();
        this.simOperatorName = mdsNetwork.getSimOperatorName();
        this.mdsNetworkType = mdsNetwork.getMdsNetworkType();
        this.roaming = mdsNetwork.isRoaming();
    }

    @Override
    public synchronized MobileNetwork clone(){
        MobileNetwork mn = new MobileNetwork();
        mn.networkTypeStr = this.getNetworkTypeStr();
        mn.cellId = this.getCellId();
        mn.countryIso = this.getCountryIso();
        mn.deviceId = this.getDeviceId();
        mn.subscriberId = this.getSubscriberId();
        mn.simOperator = this.getSimOperator();
        mn.simOperatorName = this.getSimOperatorName();
        mn.mdsNetworkType = this.getMdsNetworkType();
        mn.roaming = this.isRoaming();
        return mn;
    }

    public String getCellId() {
        return cellId;
    }

    public String getCountryIso() {
        return countryIso;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getMdsNetworkType() {
        return mdsNetworkType;
    }

    public String getNetworkTypeStr() {
        return networkTypeStr;
    }

    public String getSimOperator() {
        return simOperator;
    }

    public String getSimOperatorName() {
        return simOperatorName;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public boolean isRoaming() {
        return roaming;
    }

    @Override
    public String toString(){
        // Prints only the network type string.
        return this.networkTypeStr;
    }
}
