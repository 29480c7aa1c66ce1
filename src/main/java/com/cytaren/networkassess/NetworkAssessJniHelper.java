/*
 * Gives Java callers one shared object for network assessment in a native library, which is loaded
 * once when the class initializes. The static block records in loaded whether loading succeeded.
 * Each lowercase wrapper checks that flag before calling its native method and returns -1 without
 * calling it when the library is missing.
 */
package com.cytaren.networkassess;

import app.util.Logger;

public class NetworkAssessJniHelper {

	static NetworkAssessJniHelper instance = null;
	/**
	 * Written only by the static block; the wrappers read it so they skip the native call when
	 * loading failed.
	 */
	private static boolean loaded;

	static {
		try {
			System.loadLibrary("NetworkAssess-jni");
			loaded = true;
			Logger.i("OM.NetworkAssessJniHelper", "NetworkAssessApi library loaded successfully");
		} catch (java.lang.UnsatisfiedLinkError ule) {
			Logger.e("OM.NetworkAssessJniHelper", "Unable to load NetworkAssessApi library - NetworkAssess will not be supported");
			loaded = false;
		}
	}

	/**
	 * No wrapper here guards this method, so a direct call has no -1 fallback when the library is
	 * absent.
	 */
	public native int AssessNetworkWithConfig(NetworkAssessConfig config, NetworkAssessParams params, NetworkAssessResponse response);

	public native int AssessNetwork(NetworkAssessParams params, NetworkAssessResponse response);

	public native int SetConfig(NetworkAssessConfig config);

	public native int SetNetworkAssessLogConfig(String logDir, int logLevel);


	/**
	 * Double-checked: the outer test avoids locking once the instance exists, and the inner test
	 * keeps two racing threads from both constructing it.
	 */
	public static NetworkAssessJniHelper getInstance() {
		if(instance == null){
			synchronized(NetworkAssessJniHelper.class) {
				if(instance == null)
					instance = new NetworkAssessJniHelper();
			}
		}
		return instance;
	}

	private NetworkAssessJniHelper() {
		super();
	}

	public int doAssessNetwork(NetworkAssessParams params, NetworkAssessResponse response){
		// -1 is returned when the library is absent; otherwise the native return code passes
		// through unchanged.
		int result = -1;
		if(loaded){
			result = this.AssessNetwork(params, response);
		}else{
			Logger.e("OM.NetworkAssessJniHelper", "NetworkAssessApi library not loaded." + "AssessNetwork Failed.");
		}
		return result;
		
	}
	

	public int setAssessConfig(NetworkAssessConfig config){
		int result = -1;
		if(loaded){
			result = this.SetConfig(config);
		}else{
			Logger.e("OM.NetworkAssessJniHelper", "NetworkAssessApi library not loaded." + "SetConfig Failed.");
		}
		return result;
		
	}
	
	public int setLogConfgParams(String logFileName, int logLevel) {

		int result = -1;
		if (loaded) {
			result = SetNetworkAssessLogConfig(logFileName, logLevel);
		} else {
			Logger.e("OM.NetworkAssessJniHelper", "NetworkAssessApi library not loaded."
					+ "setLogConfig Failed.");
		}
		return result;
	}
}
