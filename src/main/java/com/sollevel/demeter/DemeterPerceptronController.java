/*
 * Plans Wi-Fi collection from network lists that arrive through EventCenter. Each
 * OMNetworksProcessedEvent is posted again as an AvailableNetworksEvent, turned into a
 * NetworkSnapshot and compared with the stored snapshot. Battery level and charging decide whether
 * to collect, and a sum of battery and time-of-day terms sets the frequency. dispatchDecision
 * picks START, RESTART, MERGE or STOP from the previous action, merges into or replaces the stored
 * snapshot, and broadcasts an OMDemeterPerceptronEvent. The fields networks, currentAction and
 * lastReason carry state from one list to the next.
 */
package com.sollevel.demeter;

import android.content.Context;

import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.network.ConnectionManager;
import app.wifi.WifiNetwork;
import app.network2.NetworkCollection;
import app.util.ActivityDetectionUtil;
import app.util.BatteryMonitor;
import app.util.BatteryStatus;
import app.util.Logger;
import app.util.StateMachineThread;

import com.sollevel.events.OMDemeterPerceptronEvent;
import com.sollevel.events.OMNetworksProcessedEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class plans the next wifi collection.
 *
 * The singular input of this class is an event containing the list
 * of the available networks.
 * Output of this class is event that specifies the planned frequency of the next
 * wifi collection as well as a preliminary list of available networks.
 */
class DemeterPerceptronController extends StateMachineThread {
    /**
     * Stored snapshot of the networks last broadcast. It is merged into on MERGE or STOP, replaced
     * on START or RESTART, and is one side of both overlap checks.
     */
    private NetworkSnapshot networks;
    /**
     * Last action broadcast. It is null until the first broadcast and changes only when something
     * is broadcast.
     */
    private DemeterAction currentAction;
    private Context context;
    /**
     * No-connect reason of the previous list, starting at 0. A merge needs the new list's reason
     * to equal it.
     */
    private int lastReason;
    DemeterPerceptronController(Context context) {
        super("DemeterPerceptronController");
        // Starts empty, so both overlaps for the first non-empty list come out 0.0 (no shared
        // access points, and an empty stored side), and the first list never merges.
        networks = new NetworkSnapshot(new ArrayList<WifiNetwork>());
        super.start();
        // Without a context nothing is subscribed, so no network lists reach this controller.
        if (null != context) {
            this.context = context;
            subscribeToNetworks();
        }
        super.setEventLoggingEnabled(false);
    }

    @Override
    protected void onEvent(Event event) {
        // Only AvailableNetworksEvent is handled; null and any other event type are ignored.
        if (null != event) {
            if (event instanceof AvailableNetworksEvent) {
                handleAvailableNetworks((AvailableNetworksEvent) event);
            }
        }
    }

    /**
     * Compute the desired frequency of collection.
     *
     * @return the desired frequency of collection.
     */
    private double calculateFrequency(PerceptronInputs inputParams) {
        // Stays 0.0 when inputParams is null.
        double ret = 0.0;
        if (null == inputParams) {
            Logger.error("SMC.DemeterPerceptronController", "inputParams cannot be null");
        } else {
            boolean stationary = inputParams.stationary;

            double weader = 0;
            double battery = batteryFactor(inputParams.batteryPercent);
            double timeOfDay = durationFactor(inputParams.dayFraction);

            // Example: 60% battery with dayFraction at 0.0 gives 0 + 60/1200 + 300 = 300.05.
            ret = (weader + battery + timeOfDay) * 1.0;

            Logger.verbose("SMC.DemeterPerceptronController", "calculateFrequency, SUM:", ret, "inputParams:", inputParams.toString());
        }
        return ret;
    }

    /**
     * Compute the battery term of the frequency: the battery
     * level divided by 1200.
     *
     * @param batteryPercent battery level between 100.0 and 0.0
     * @return battery term
     */
    private double batteryFactor(double batteryPercent) {
        // Example: 60.0 gives 60/1200 = 0.05, so over 0 to 100% this term stays between 0 and
        // about 0.083.
        return (batteryPercent-0) / diff(1200, 0);
    }

    /**
     * Map the given time-fraction of a day to a value between 300 and 86400.
     *
     * @param dayFraction number between 0.0 and 1.0
     *
     * @return value between 300 and 86400
     */
    private double durationFactor(double dayFraction) {
        // Linear mapping: 0.0 gives 300, 0.5 gives 0.5 * 86100 + 300 = 43350, and 1.0 gives 86400.
        return dayFraction*diff(86400,300)+300;
    }

    /**
     * Returns the first argument minus the second.
     */
    private double diff(double max, double min) {
        return max - min;
    }



    private void processNetworks(NetworkSnapshot networkList, int reason) {
        // The whole pass is skipped only when the new snapshot exists and holds no networks; in
        // that case lastReason is not updated either.
        if (null == networkList || null == networkList.getNetworkMap() || !networkList.getNetworkMap().isEmpty()) {
            PerceptronInputs inputParams = new PerceptronInputs();
            boolean merge = false;
            String sessionId = ConnectionManager.getInstance(context).getCurrentSessionId();
            String baseSessionId = ConnectionManager.getInstance(context).getBaseSessionId();

            // Left overlap is the shared access points over the new list's access points; right
            // overlap is the shared access points over the stored snapshot's.
            double currentLeftOverlap = null != networks ? networks.overlap(networkList) : 1.0;
            double currentRightOverlap = null != networkList ? networkList.overlap(networks) : 1.0;

            BatteryStatus batteryStatus = BatteryMonitor.getCurrentBatteryStatus();

            inputParams.batteryPercent = batteryStatus.getBatteryPercent();
            inputParams.charging = batteryStatus.isCharging();
            inputParams.stationary = !ActivityDetectionUtil.isMoving();

            // Example: 10 stored access points, 8 new ones, 7 of them shared. Left is 7/8 = 0.875
            // and right is 7/10 = 0.7; neither is above its threshold, so there is no merge even
            // with the same reason.
            if (lastReason == reason && (currentLeftOverlap > 0.9 || currentRightOverlap > 0.7)) {
                merge = true;
            }

            FrequencyDecision fd = decideAction(inputParams);
            if (null != fd) {
                // The list holds the snapshot's own clones, which mergeNetworks may tag and store.
                dispatchDecision(merge, fd.collect, fd.freq, new ArrayList<>(networkList.getNetworkMap().values()), sessionId, baseSessionId, reason);
            }
            // Recorded even when nothing is dispatched, so the next list compares its reason with
            // this one.
            lastReason = reason;
        }
    }

    /**
     * For MERGE and STOP, new networks are folded into the stored map by SSID: an existing network
     * gains the new access points, and an unseen SSID is inserted as given. Other actions replace
     * the stored snapshot with one built from the new list. In both cases the caller gets clone()
     * copies of the stored map's networks rather than the stored objects.
     */
    private List<WifiNetwork> mergeNetworks(DemeterAction currentAction, List<WifiNetwork> newAps, int reason) {
        HashMap<String, WifiNetwork> networkMap = networks.getNetworkMap();
        List<WifiNetwork> ret = null;
        if (currentAction == DemeterAction.MERGE || currentAction == DemeterAction.STOP) {
            for (WifiNetwork current : newAps) {
                // A reason of 0 or below leaves each network's no-connect reason unchanged.
                if (reason > 0) {
                    current.setNoConnectReason(reason);
                }

                if (networkMap.containsKey(current.getSSID())) {
                    WifiNetwork old = networkMap.get(current.getSSID());
                    if (null != old) {
                        old.addAccessPoints(current.getAccessPointList());
                    }
                } else {
                    networkMap.put(current.getSSID(), current);
                }
            }
        } else {

            // Tagging happens before the new snapshot is built, so its clones carry the reason.
            if (reason > 0) {
                for (WifiNetwork current : newAps) {
                    current.setNoConnectReason(reason);
                    networkMap.put(current.getSSID(), current);
                }
            }

            // Replacing the snapshot here, so ret below is built from this new snapshot's map.
            networks = new NetworkSnapshot(newAps);
            networkMap = networks.getNetworkMap();
        }
        ret = new ArrayList<>();
        for (WifiNetwork current : networkMap.values()) {
            ret.add(current.clone());
        }
        return ret;
    }

    private FrequencyDecision decideAction(PerceptronInputs inputParams) {
        FrequencyDecision ret = null;
        if (null == inputParams) {
            Logger.error("SMC.DemeterPerceptronController", "inputParams  cannot be null");
        } else {
            ret = computeDecision(inputParams.charging, inputParams.batteryPercent);
            double seconds = calculateFrequency(inputParams);
            // Replaces the tier frequency from computeDecision (600, 900, 1200 or 0) with
            // calculateFrequency's sum; only the collect flag survives.
            ret.freq = seconds;
        }
        return ret;
    }

    private void handleAvailableNetworks(AvailableNetworksEvent networkListEvent) {
        // Holds the controller's lock while the snapshot and the state fields are read and
        // replaced.
        synchronized (this) {
            NetworkCollection networkList = networkListEvent.networks;
            if (null != networkList) {
                // The local list hides the networks field. NetworkSnapshot clones each network
                // into a map keyed by SSID, so a later network with the same SSID replaces an
                // earlier one.
                ArrayList<WifiNetwork> networks = networkList.getAllNetworks();
                NetworkSnapshot shot = new NetworkSnapshot(networks);
                processNetworks(shot, networkListEvent.noConnectReason);
            }
        }
    }

    /**
     * Charging or at least 70% collects every 600 s, 50 to under 70% every 900 s, and 30 to under
     * 50% every 1200 s. Below 30% without charging, collect is false and freq is 0. Example: 45%
     * unplugged gives collect true and freq 1200.
     */
    private FrequencyDecision computeDecision(boolean isCharging, float batteryPercent) {
        FrequencyDecision decision = new FrequencyDecision();

        if (isCharging || batteryPercent >= 70.0f) {
            decision.collect = true;
            decision.freq = 10.0 * 60;
        } else if (batteryPercent >= 50.0f
                && batteryPercent < 70.0f) {
            decision.collect = true;
            decision.freq = 15.0 * 60;
        } else if (batteryPercent >= 30.0f
                && batteryPercent < 50.0f) {
            decision.collect = true;
            decision.freq = 20.0 * 60;
        } else {
            decision.collect = false;
            decision.freq = 0;
        }

        Logger.debug("SMC.DemeterPerceptronController",
                String.format("outputResponse  %s for batteryPercent = %.01f, charging = %b",
                        decision.toString(), batteryPercent, isCharging));
        return decision;
    }

    private void dispatchDecision(boolean merge, boolean collect, double frequency, List<WifiNetwork> networkList, String sessionId, String baseSessionId, int reason) {
        DemeterAction action = null, out = null;

        DemeterAction oldAction = currentAction;
        // With collect: no earlier action or STOP gives START, a merge verdict gives MERGE, and
        // anything else gives RESTART. Without collect: an earlier START, MERGE or RESTART gives
        // STOP once, while no earlier action or an earlier STOP sends nothing.
        if (collect) {
            if (null == currentAction || currentAction == DemeterAction.STOP) {
                action = DemeterAction.START;
            } else if (merge) {
                action = DemeterAction.MERGE;
            } else {
                action = DemeterAction.RESTART;
            }
        } else if (null != oldAction) {
            action = DemeterAction.STOP;
            if (oldAction == DemeterAction.STOP) {
                action = null;
            }
        }

        out = action;

        // mergeNetworks runs only when there is an action, so an idle state or a repeated STOP
        // leaves the stored snapshot untouched.
        if (null != out && null != networks) {
            networkList = mergeNetworks(out, networkList, reason);
        }

        if (null != out) {
            EventCenter.getInstance().broadcast(new OMDemeterPerceptronEvent(out, networkList, frequency, sessionId, baseSessionId, reason));
            // Updated only after a broadcast, so the next choice is made relative to what
            // listeners last received.
            currentAction = out;
        }
    }

    private void subscribeToNetworks() {
        EventCenter.getInstance().subscribe(OMNetworksProcessedEvent.class, new NetworksProcessedListener());
    }

    private class NetworksProcessedListener extends OMEventReceiver<OMNetworksProcessedEvent> {
        @Override
        public void onEvent(OMNetworksProcessedEvent event) {
            if (null != event) {
                NetworkCollection networks = event.getNetworkList();
                // Wraps the list and its no-connect reason in an AvailableNetworksEvent and posts
                // it; onEvent handles only that type.
                postEvent(new AvailableNetworksEvent(networks, event.getNoConnectReason()));
            }
        }
    }

    private class AvailableNetworksEvent extends Event {
        private NetworkCollection networks;
        private int noConnectReason;
        AvailableNetworksEvent(NetworkCollection _networks, int reason) {
            super("AvailableNetworksEvent");
            networks = _networks;
            noConnectReason = reason;
        }
    }

    private class FrequencyDecision {
        boolean collect = false;
        /**
         * This default is always overwritten: computeDecision sets freq in every branch, and
         * decideAction then sets it again.
         */
        public double freq = 5.0;
        @Override
        public String toString() {
            return "collect: " + collect + " freq: " + freq;
        }
    }

    private class PerceptronInputs {
        float batteryPercent = 0.0f;
        boolean charging = false;
        boolean stationary = false;
        /**
         * processNetworks does not set this, so it stays 0.0 and durationFactor gives 300.
         */
        double dayFraction = 0.0;

        @Override
        public String toString() {
            return "battery: " + batteryPercent + " charging: " + charging + " stationary: " + (stationary ? "true" : "false");
        }
    }


}
