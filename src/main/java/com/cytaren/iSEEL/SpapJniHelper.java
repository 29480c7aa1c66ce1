/*
 * Thin Java front for the native IpSpap library, shared through a lazily created singleton. The
 * static block tries to load the library once, when the class is initialised, and records the
 * outcome. After a load failure the wrapper methods skip the native call and return -1 or an empty
 * IpSpapReturnInfo.
 */
package com.cytaren.iSEEL;

import android.util.Log;

public class SpapJniHelper {
	static SpapJniHelper instance;
	private static boolean libraryLoaded;
	
	static {
		try {
			System.loadLibrary("IpSpap");
			libraryLoaded = true;
			Log.i("OM.SpapJniHelper", "iSEEL library loaded successfully");
		}
		catch (UnsatisfiedLinkError error) {
			Log.e("OM.SpapJniHelper", "Unable to load iSEEL library - iSEEL will not be supported");
			libraryLoaded = false;
		}
	}
	
	private SpapJniHelper() {
	}
	
	public static SpapJniHelper getInstance() {
		if (instance == null) {
			synchronized (SpapJniHelper.class) {
				if (instance == null)
					instance = new SpapJniHelper();
			}
		}
		
		return instance;
	}
	
	public int setLogConfigParams(String directory, int logLevel){
		int retCode;
		
		if (libraryLoaded)
			retCode = SetSpapLogConfig(directory,logLevel);
		else {
			Log.e("OM.SpapJniHelper", "iSEEL library not loaded.setLogConfig Failed.");
			retCode = -1;
		}
		return retCode;
	}
	
	/**
	 * Native entry points carry no load check; calling them directly without the library throws
	 * UnsatisfiedLinkError, so go through the wrappers.
	 */
	public native int SetSpapLogConfig(String directory,int logLevel);
	
	public IpSpapReturnInfo spapEncrypt(String algorithm, String encryptionKey, String password,
			String prefix, String counterStr, String accountType, String fixedPhrase) {
		// Returned unchanged when the library is missing; callers detect failure through its
		// fields, as buildEccString does with getEccString.
		IpSpapReturnInfo returnInfo = new IpSpapReturnInfo();
		
		if (libraryLoaded)
			returnInfo = encrypt(algorithm, encryptionKey, password, prefix, counterStr, accountType, fixedPhrase);
		else
			Log.e("OM.SpapJniHelper", "iSEEL library not loaded.Encrypt Failed.");
		
		return returnInfo;
	}
	
	public native IpSpapReturnInfo encrypt(String algorithm, String encryptionKey, String password, 
			String prefix, String counterStr, String accountType, String fixedPhrase);
	public native IpSpapReturnInfo decrypt(String algorithm, String decryptionKeyAlias, String imei, 
			String eccString, String headroom);
}
