/*
 * Converts raw connection data into the short values written into Demeter records. Timing and
 * status values are read from an AccumulatorGroup, either from its own keys or from the
 * per-attempt groups under its "Authentication" child. Each getter returns a fixed default when
 * the group or value is absent. Enum values such as auth method, connect trigger and activity type
 * map to fixed labels or codes.
 */
package com.sollevel.demeter;

import app.connect.model.ActivityType;
import app.connect.model.AuthMethod;
import app.connect.model.ConnectTrigger;
import app.diagnostic.AccumulatorGroup;
import app.diagnostic.AccumulatorNode;
import app.themis.NetworkResponseEntry;
import app.util.NumberParser;
import app.util.TextUtil;
import app.wifi.WifiNetwork;
import com.sollevel.conn.util.NetworkUtil;

import java.util.List;

/**
 * RecordValueFormatter is part of Demeter component of OM framework 
 * This class is responsible for formatting necessary values for record from respective fields
 */
 
class RecordValueFormatter {
	
	static String getAccessLabel(String authMethod) {
		// The auth method string is first resolved to an AuthMethod by NetworkUtil, then mapped to
		// its label.
		return accessTypeLabel(NetworkUtil.getAccessType(authMethod));
	}

	private static String accessTypeLabel(AuthMethod inType) {
		switch (inType) {
		case GIS:
			return "GI";
		case DS:
			return "DS.1";
		case FHIS:
			return "FH.1";
		case FHIS2:
			return "FH.2";
		case CG:
			return "CG.1";
		case PRP1:
			return "PRP.1";
		case GC:
			return "GC.1";
		case FLT1:
			return "FLT.1";
		case FLT2:
			return "FLT.2";
		case X8021:
			return "8021x";
		case FLT3:
			return "FLT.3";
		// Any access type not listed above is reported as "Other".
		default:
			return "Other";
		}
	}

	/**
	 * Returns a connection type label for the given trigger and network. 
	 * The label is "probe" when user probing is enabled on the network and it has
	 * no FHIS2 fallback, otherwise the trigger's label.
	 * 
	 * @param connectTrigger The connection trigger.
	 * @param activeNetwork The active network.
	 * @return The connection type label: auto, user, os or probe.
	 */
	static String getConnectionType(ConnectTrigger connectTrigger, WifiNetwork activeNetwork) {
		// An FHIS2 fallback takes precedence over probing, so a probe-enabled network with such an
		// entry still reports the trigger label.
		if(hasActiveFhis2Network(activeNetwork)){
			return connectionTypeLabel(connectTrigger);
		} else if (activeNetwork.isUserProbeEnabled()){
			return "probe";
		} else {
			return connectionTypeLabel(connectTrigger);
		}
	}

	private static String connectionTypeLabel(ConnectTrigger inType) {
		switch (inType) {
		case AUTO_CONN:
			return "auto";
		case USER_CONN:
			return "user";
		// Triggers other than auto and user connect are labelled "os".
		default:
			return "os";
		}
	}
	
	private static boolean hasActiveFhis2Network(WifiNetwork activeNetwork){
		// check whether the Themis response of activeNetwork holds a record where
		// type is FHIS2, predicted success > 0 and predicted block = 1
		boolean hasFhisFallback = false;
		if(activeNetwork.getThemisNetworksResponse() != null){
			for(NetworkResponseEntry network: activeNetwork.getThemisNetworksResponse()){
				// One matching entry is enough: an FHIS2 entry with predictedSuccess 1 and
				// predictedBlock 1 sets the flag, while one with predictedBlock 0 does not.
				if(NetworkUtil.getAccessType(network.type).equals(AuthMethod.FHIS2) && network.predictedSuccess > 0 && network.predictedBlock == 1){
					hasFhisFallback = true;
					break;
				}	
			}
		}
		return hasFhisFallback;
	}
	
	/**
	 * Rank 0 - Low 0-40; Rank 1 - Medium 41-70; Rank 2 - any other value
	 */
	public static int getActivityRank(int activityRank) {
		int rank = 0;
		// Negative values fall through to rank 2, e.g. 25 gives 0, 55 gives 1, and both 90 and -5
		// give 2.
		if (activityRank >= 0 && activityRank <= 40) {
			rank = 0;
		} else if (activityRank >= 41 && activityRank <= 70){
			rank = 1;
		} else {
			rank = 2;
		}
		return rank;
	}
	
	public static long getAmIOnTime(final AccumulatorGroup networkGroup, boolean isStartTime) {
		long ain = 0;
		// A null group yields 0; otherwise the value under the start or end key is parsed as a
		// long.
		if(networkGroup != null) { 
			ain = NumberParser.getLong(networkGroup.getValue(isStartTime ? 
							"AmIOnStartMillis": "AmIOnEndMillis"));
		}
		return ain;
	}

	public static long getConnectionEndTime(final AccumulatorGroup networkGroup) {
		// Defaults to now. A non-empty top-level value replaces it, and a non-empty value on any
		// Authentication node replaces that again, with the last such node winning.
		long connectionEndTime = System.currentTimeMillis();
		if(networkGroup != null) { 
			String connectionEndTimeStr = networkGroup.getValue("ConnectionEndTimeMillis");
			if(!TextUtil.isNullOrEmpty(connectionEndTimeStr)) {
				connectionEndTime = NumberParser.getLong(connectionEndTimeStr);
			}
		}
		if( networkGroup!= null){
			AccumulatorGroup connectionGroup = networkGroup.getAccumulator("Authentication");
			if(connectionGroup != null){
				List<AccumulatorNode> nodes = connectionGroup.getList();
				if(nodes != null){
					for (AccumulatorNode node : nodes) {
						// Each Authentication child is cast to AccumulatorGroup, so a node of
						// another type would throw ClassCastException.
						String connetionStatusStr = ((AccumulatorGroup)node).getValue("ConnectionEndTimeMillis");
						if(!TextUtil.isNullOrEmpty(connetionStatusStr))
							connectionEndTime = NumberParser.getLong(connetionStatusStr);
					}
				}
			}
		}
		return connectionEndTime;
	}
	
	public static long getConnectionStartTime(final AccumulatorGroup networkGroup) {
		// A missing group gives a start time of 0, unlike the end-time getters, which default to
		// now.
		long startTime = 0;
		if(networkGroup != null) { 
			startTime = NumberParser.getLong(networkGroup.getValue("ConnectionStartMillis"));
		}
		return startTime;
	}
	
	public static int getConnectionStatusCode(final AccumulatorGroup networkGroup) {
		int connetionStatus = 0;
		if(networkGroup != null){
			AccumulatorGroup connectionGroup = networkGroup.getAccumulator("Authentication");
			if(connectionGroup != null){
				List<AccumulatorNode> nodes = connectionGroup.getList();
				if(nodes != null){
					// Every node overwrites the result, so the status code comes from the last
					// node in the list.
					for (AccumulatorNode node : nodes) {
						String connetionStatusStr = ((AccumulatorGroup)node).getValue("connectionStatusCode");
						connetionStatus = NumberParser.getInteger(connetionStatusStr);
					}
				}
			}
		}
		return connetionStatus;
	}
	
	
	public static int getDetectedActivity(final ActivityType activityType){
		// -1 is returned for a null activity type and for any type without a code below.
		int detectedActivity = -1; // unknown
		if (activityType != null) {
			switch (activityType) {
			case STILL:
				detectedActivity = 0;
				break;
			case TILTING:
				detectedActivity = 1;
				break;
			case ON_FOOT:
				detectedActivity = 2;
				break;
			case WALKING:
				detectedActivity = 3;
				break;
			case RUNNING:
				detectedActivity = 4;
				break;
			case ON_BICYCLE:
				detectedActivity = 5;
				break;
			case IN_VEHICLE:
				detectedActivity = 6;
				break;
			default:
				break;
			}
		}
		return detectedActivity;
	}
	
	public static long getDhcpAcquiredTime(final AccumulatorGroup networkGroup) {
		long dhcpAcquired = 0;
		if(networkGroup != null) { 
			dhcpAcquired = NumberParser.getLong(networkGroup.getValue("dhcpAcquiredMillis"));
		}
		return dhcpAcquired;
	}
	
	public static long getDisconnectEndTime(final AccumulatorGroup networkGroup) {
		// Defaults to the current time when the group is missing or its value is missing or empty.
		long disconnectTime = System.currentTimeMillis();
		if(networkGroup != null) { 
			String disconnectTimeStr= networkGroup.getValue("DisconnectEndTimeMillis");
			if(!TextUtil.isNullOrEmpty(disconnectTimeStr))
				disconnectTime = NumberParser.getLong(disconnectTimeStr);
		}
		return disconnectTime;
	}
	/**
	 * Returns the frequency in MHz formatted as a record value.
	 */
	public static String getFrequency( Double freq){
		// For example, 2412.0 gives "F:2412.0:MHz"; a null argument throws NullPointerException.
		return "F:"+freq.toString()+":MHz";
	}
	
	public static int getLoginResult(final AccumulatorGroup networkGroup) {
		int loginResult = 0;
		if(networkGroup != null){
			AccumulatorGroup connectionGroup = networkGroup.getAccumulator("Authentication");
			if(connectionGroup != null){
				List<AccumulatorNode> nodes = connectionGroup.getList();
				if(nodes != null){
					// As with the status code, the value from the last Authentication node is the
					// one returned.
					for (AccumulatorNode node : nodes) {
						String connetionStatusStr = ((AccumulatorGroup)node).getValue("connectionStatus");
						loginResult = NumberParser.getInteger(connetionStatusStr);
					}
				}
			}
		}
		return loginResult;
	}
}
