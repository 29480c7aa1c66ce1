/*
 * Wraps a native library that builds and parses RTN messages as strings. The static block loads
 * the library once and records the outcome in loaded. Each public rtn method checks that flag,
 * calls its private native counterpart and returns an empty string when the library is missing or
 * the call throws, so callers test for an empty result instead of catching errors. A message is
 * built by first making a header with createRTNMessageHeader and passing it to one of the create
 * methods; replies go through rtnProcessResponse.
 */
package com.evtavia.rtn;

import app.util.Logger;

/** The Class RTNJniHelper. */
public class RTNJniHelper {

	static RTNJniHelper instance = null;
	/**
	 * Written only in the static block; every wrapper reads it, and libraryLoaded exposes it so
	 * callers can check support up front.
	 */
	private static boolean loaded;

	static {
		try {
			System.loadLibrary("RtnApi");
			loaded = true;
			Logger.i("OM.RTNJniHelper", "RTNApi library loaded successfully");
		} catch (java.lang.UnsatisfiedLinkError ule) {

			Logger.e("OM.RTNJniHelper",
					"Unable to load RTNApi library - RTN will not be supported");
			loaded = false;
		}
	}

	/**
	 * The private natives are reached only through the public wrappers below, which add the loaded
	 * check and exception handling.
	 */
	private static native String CreateRTNMsgAPIConnectKeyExchange(
			RTNMessageHeader rtnMsg, String version, String encryptedMackey,
			String keyRequest);

	private static native String CreateRTNMsgAPIConnectAttempt(
			RTNMessageHeader rtnMsg, String msgVersion, String encryptedLockKey,
			String userLockKey, String userKey, String key);

	private static native String CreateRTNMsgAPIConnectAttemptAuth(
			RTNMessageHeader rtnMsg, String msgVersion,
			String encryptedDestBSSID);

	private static native String CreateRTNMsgAPIConnectInfo15(
			RTNMessageHeader rtnMsg, String msgVersion, String uuid,
			String encUUID, String publicKey);

	private static native String CreateRTNMsgAPIConnectInfo25(
			RTNMessageHeader rtnMsg, String msgversion, String msgSignature,
			String msgEncSigsignature, String b64Uuid, String b64encUUid);

	private static native String CreateRTNMsgAPIConnectInfo30(
			RTNMessageHeader rtnMsg, String msgVersion,
			String encDevicePublicKey);

	private static native String CreateRTNMsgAPIConnectInfo35(
			RTNMessageHeader rtnMsg, String msgVersion, String encCredMacKey);

	private static native String CreateRTNMsgAPIConnectionFailure(
			RTNMessageHeader rtnMsg, String version, String msgSignature,
			String msgEncsignatur, String registrationID);

	private static native String CreateRTNMsgAPIConnectionSuccess(
			RTNMessageHeader rtnMsg, String version, String applicationID,
			String loginID);

	private static native String ProcessRTNMsgResponse(int nlength,
			String msgData, RTNResponseMsgAction rtnAction);

	/**
	 * Unlike the create methods, this native is public, so calling it directly skips the loaded
	 * check that setLogConfigParams adds.
	 */
	public static native int SetRTNLogConfig(String logDir, int logLevel);

	/**
	 * Only constructs the header object and runs no native code, so it works even when the library
	 * failed to load.
	 */
	public static RTNMessageHeader createRTNMessageHeader(String signature,
			int sequence, boolean authenticated) {

		return new RTNMessageHeader(signature, sequence, authenticated);
	}

	public static boolean libraryLoaded() {
		return loaded;
	}

	public static String rtnCreateRTNMsgAPIConnectKeyExchange(
			RTNMessageHeader rtnMsg, String version, String encryptedMackey,
			String keyRequest) {
		// The empty string is the failure value: it is returned unchanged when the library is
		// missing or the native call throws.
		String createMsg = "";
		try {
			// Only this wrapper logs when the library is absent; the wrappers below return the
			// empty string without logging in that case.
			if (loaded)
				createMsg = CreateRTNMsgAPIConnectKeyExchange(
						rtnMsg, version, encryptedMackey, keyRequest);
			else {
				Logger.e(
						"OM.RTNJniHelper",
								"RTN library not loaded."
								+ "CreateRTNMsgAPIConnectKeyExchange Failed."
								);
			}
		} catch (Exception ex) {
			// Only Exception is caught, so an Error from the native side, such as
			// UnsatisfiedLinkError for a missing symbol, still propagates.
			Logger
					.e("OM.RTNJniHelper",
					"rtnCreateRTNMsgAPIConnectKeyExchange : " + ex);
		}
		return createMsg;
	}

	public static String rtnMsgAPIConnectAttempt(RTNMessageHeader rtnMsg,
			String msgVersion, String encryptedLockKey, String userLockKey,
			String userKey, String key) {
		String createMsg = "";
		try {
			if (loaded)
				createMsg = CreateRTNMsgAPIConnectAttempt(rtnMsg, msgVersion,
						encryptedLockKey, userLockKey, userKey, key);
		} catch (Exception ex) {
			Logger.e("OM.RTNJniHelper", "rtnMsgAPIConnectAttempt : " + ex);
		}
		return createMsg;
	}

	public static String rtnMsgAPIConnectAttemptAuth(RTNMessageHeader rtnMsg,
			String msgVersion, String encryptedDestBSSID) {
		String createMsg = "";
		try {
			if (loaded)
				createMsg = CreateRTNMsgAPIConnectAttemptAuth(rtnMsg,
						msgVersion, encryptedDestBSSID);
		} catch (Exception ex) {
			Logger.e("OM.RTNJniHelper",
					"rtnMsgAPIConnectAttemptAuth : " + ex);
		}
		return createMsg;
	}

	public static String rtnMsgAPIConnectInfo15(RTNMessageHeader rtnMsg,
			String msgVersion, String uuid, String encUUID, String publicKey) {
		String createMsg = "";
		try {
			if (loaded)
				createMsg = CreateRTNMsgAPIConnectInfo15(rtnMsg,
						msgVersion, uuid, encUUID, publicKey);
		} catch (Exception ex) {
			Logger.e("OM.RTNJniHelper", "rtnMsgAPIConnectAttempt : " + ex);
		}
		return createMsg;
	}

	public static String rtnMsgAPIConnectInfo25(RTNMessageHeader rtnMsg,
			String msgVersion, String sig, String encSig, String uuid,
			String encUUID) {
		String createMsg = "";
		try {
			if (loaded)
				createMsg = CreateRTNMsgAPIConnectInfo25(rtnMsg, msgVersion,
						sig, encSig, uuid, encUUID);
		} catch (Exception ex) {
			Logger.e("OM.RTNJniHelper", "rtnMsgAPIConnectInfo25 : " + ex);
		}
		return createMsg;
	}

	public static String rtnMsgAPIConnectionFailure(RTNMessageHeader rtnMsg,
			String version, String sig, String encSig, String regID) {
		String createMsg = "";
		try {
			if (loaded)
				createMsg = CreateRTNMsgAPIConnectionFailure(rtnMsg, version, sig,
						encSig, regID);
		} catch (Exception ex) {
			Logger.e("OM.RTNJniHelper", "rtnMsgAPIConnectAttempt : " + ex);
		}
		return createMsg;
	}

	public static String rtnMsgAPIConnectionSuccess(RTNMessageHeader rtnMsg,
			String version, String appID, String loginID) {
		String createMsg = "";
		try {
			if (loaded)
				createMsg = CreateRTNMsgAPIConnectionSuccess(rtnMsg, version,
						appID, loginID);
		} catch (Exception ex) {
			Logger.e("OM.RTNJniHelper", "rtnMsgAPIConnectAttempt : " + ex);
		}

		return createMsg;
	}

	/**
	 * nLength is passed to the native parser alongside msgData; the wrapper does not check it
	 * against msgData's actual length.
	 */
	public static String rtnProcessResponse(int nLength, String msgData,
			RTNResponseMsgAction msgAction) {

		String responseMsg = "";
		try {
			if (loaded)
				responseMsg = ProcessRTNMsgResponse(nLength, msgData,
						msgAction);
		} catch (Exception ex) {
			Logger.e("OM.RTNJniHelper", "rtnProcessResponse : " + ex);
		}
		return responseMsg;
	}

	public static int setLogConfigParams(String logFileName, int logLevel) {

		// -1 signals that the library is absent; otherwise the native result is returned as is.
		int result = -1;
		if (loaded) {
			result = SetRTNLogConfig(logFileName, logLevel);
		} else {
			Logger.e("OM.RTNJniHelper", "RTN library not loaded."
					+ "setLogConfig Failed.");
		}
		return result;

	}

}
