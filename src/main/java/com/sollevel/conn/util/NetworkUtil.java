package com.sollevel.conn.util;

import app.connect.model.AuthMethod;
import app.util.TextUtil;
import com.sollevel.jsonlog.connection.ConnectionLog;

/**
 * A utility class that contains network-related utility methods
 *
 */
public class NetworkUtil {

	private static String logTag = "OM.NetworkUtil";
	
	/**
	 * Normalizes a loose access type string to its canonical form, e.g. "fh" gives "FH.1" and
	 * "prp1" gives "PRP.1".
	 */
	public static String convertToAuthMethodStr(String accessType) {
		AuthMethod auth = getAccessType(accessType);

		return getAuthMethodStr(auth);
	}

	/**
	 * Returns the short procedure code. This differs from getAuthMethodStr for several methods,
	 * e.g. FHIS gives "FH" here but "FH.1" there. Other and CUSTOM give an empty string.
	 */
	public static String getAccessProcedure(AuthMethod authMethod) {
		switch (authMethod) {
			case FHIS:
				return "FH";
			case FHIS2:
				return "FH.2";
			case GIS:
				return "GI";
			case DS:
				return "DS";
			case GC:
				return "GC";
			case PRP1:
				return "PRP1";
			case CG:
				return "CG";
			case X8021:
				return "8021x";
			case FLT1:
				return "FLT1";
			case FLT2:
				return "FLT.2";
			case FLT3:
				return "FLT.3";
			case Other:
			case CUSTOM:
				return "";
		}
		return "";
	}
	
	/**
	 * Matching is case-insensitive and by prefix, so trailing text is ignored, e.g. "gis-x" gives
	 * GIS. Only CUSTOM needs an exact match. Null and unknown input give Other.
	 */
	public static AuthMethod getAccessType(String accessType) {
		if (accessType == null)
			return AuthMethod.Other;
		
		// The FH.2/FHIS2 test must come before the plain "FH" prefix test, or "FH.2" and "FHIS2"
		// would match "FH" and come back as FHIS.
		if (accessType.regionMatches(true, 0, "FH.2", 0, 4) || 
		    accessType.regionMatches(true, 0, "FHIS2", 0, 5))
			return AuthMethod.FHIS2;
	
		else if (accessType.regionMatches(true, 0, "FH", 0, 2))
			return AuthMethod.FHIS;
		else if (accessType.regionMatches(true, 0, "GI", 0, 2))
			return AuthMethod.GIS;
		else if (accessType.regionMatches(true, 0, "DS", 0, 2))
			return AuthMethod.DS;
		else if (accessType.regionMatches(true, 0, "GC", 0, 2))
			return AuthMethod.GC;
		else if (accessType.regionMatches(true, 0, "CG", 0, 2))
			return AuthMethod.CG;
		else if (accessType.regionMatches(true, 0, "PRP1", 0, 4) || 
				 accessType.regionMatches(true, 0, "PRP.1", 0, 5))
			return AuthMethod.PRP1;
		else if (accessType.regionMatches(true, 0, "FLT.1", 0, 5) || 
				 accessType.regionMatches(true, 0, "FLT1", 0, 4))
			return AuthMethod.FLT1;
		else if (accessType.compareToIgnoreCase("CUSTOM") == 0)
			return AuthMethod.CUSTOM;
		else if (accessType.regionMatches(true, 0, "8021x", 0, 5))
			return AuthMethod.X8021;
		else if (accessType.regionMatches(true, 0, "FLT.2", 0, 5))
			return AuthMethod.FLT2;
		else if (accessType.regionMatches(true, 0, "FLT.3", 0, 5) || 
				 accessType.regionMatches(true, 0, "FLT3", 0, 4))
			return AuthMethod.FLT3;
		else
			return AuthMethod.Other;
			 
	}

	/**
	 * Returns the canonical label used by convertToAuthMethodStr. Unlisted values fall to "Other".
	 */
	public static String getAuthMethodStr(AuthMethod authMethod) {
		String authMethodStr = "Other";
		switch (authMethod) {
			case FHIS:
				authMethodStr = "FH.1";
				break;

			case FHIS2:
				authMethodStr = "FH.2";
				break;

			case GIS:
				authMethodStr = "GI";
				break;

			case DS:
				authMethodStr = "DS.1";
				break;

			case GC:
				authMethodStr = "GC.1";
				break;

			case PRP1:
				authMethodStr = "PRP.1";
				break;
				
			case CG:
				authMethodStr = "CG.1";
				break;
				
			case X8021:
				authMethodStr = "8021x";
				break;

			case FLT1:
				authMethodStr = "FLT.1";
				break;

			case FLT2:
				authMethodStr = "FLT.2";
				break;

			case FLT3:
				authMethodStr = "FLT.3";
				break;

			case CUSTOM:
				authMethodStr = "Custom";
				break;

			case Other:
			default:
				authMethodStr = "Other";
				break;
		}
		return authMethodStr;
	}
	
	/**
	 * Utility method to return whether the network type to be one of mobile data network (Cellular network) or not. 
	 * Accepted input values are : "mobile" and "wimax"
	 * 
	 * @param networkType - A string representing the type of network
	 * @return - true if the networkType is either mobile or wimax, else returns false
	 */
	public static boolean isMobileType(String networkType) {
		if(TextUtil.isNullOrEmpty(networkType)) {
			ConnectionLog.e(logTag, "networkType is empty");
			return false;
		}
		
		// The comparison is case-sensitive, so "Mobile" returns false.
		boolean isMobileType = networkType.equals("mobile");
		boolean isWiMaxType = networkType.equals("wimax");
		
		return (isMobileType || isWiMaxType);		
	}
	
	/**
	 * Utility method to return whether the network type to be one of the local area network or not. 
	 * Accepted input values are : "wifi" 
	 * 
	 * @param networkType - A string representing the type of network
	 * @return - true if the networkType is wifi, else returns false
	 */
	public static boolean isWiFiType(String networkType) {
		// A null or empty type is logged as an error and treated as not wifi.
		if(TextUtil.isNullOrEmpty(networkType)) {
			ConnectionLog.e(logTag, "networkType is empty");
			return false;
		} else {
			return (networkType.equals("wifi"));
		}
	}
	
}
