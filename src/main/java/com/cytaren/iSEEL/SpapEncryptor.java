/*
 * Builds the two SPAP credential parts, a user name and a password, from the native iSEEL encrypt
 * result, and configures native logging. SPAPEncrypt repeats buildEccString up to 50 times until
 * the user name has no '/' and the password has no leading or trailing whitespace. Each attempt
 * overwrites the two StringBuilders in eccParts in place. buildEccString reads fixed positions of
 * crDialerInfo and splits the encrypted string at the password length. All JNI work goes through
 * the SpapJniHelper singleton.
 */
package com.cytaren.iSEEL;

import android.content.Context;

import app.util.Logger;

import java.util.ArrayList;

public class SpapEncryptor {

	/**
	 * Shortcut that always asks for a dynamic password; any exception is logged and becomes false.
	 */
	public static boolean SPAPEncrypt(ArrayList<String> crDialerInfo, ArrayList<StringBuilder> eccParts) {
		boolean retCode = false;
		
		try {
			retCode = SPAPEncrypt(crDialerInfo, eccParts, true);
		}
		catch(Exception e) {
			Logger.e("OM.ISEELHelper", e);
		}
		
		return retCode;
	}
	
	/**
	 * Generate SPAP(Dynamic Password)
	 * 
	 */
	public static boolean SPAPEncrypt(ArrayList<String> crDialerInfo,
			ArrayList<StringBuilder> eccParts, boolean dynamicPass) {
		String dynamicTokenOnly = new String();
		boolean returnCode = false;
		// Declared outside the loop so the final log shows the attempt reached: the last index on
		// success, or 50 when every attempt was rejected.
		int i = 0;
		for (i = 0; i < 50; i++) // retry until the ECC user name has no '/' and the password has no outer spaces
		{
			// A failed build stops retrying at once and leaves returnCode false; eccParts may then
			// hold partial output.
			if (!buildEccString(crDialerInfo, eccParts, dynamicPass)) {
				Logger.e("OM.ISEELHelper", "Core spap encryption failed");
				break;
			}
			
			// Make sure ECCUserName does not contain '/' character
			String eccUserName = eccParts.get(0).toString();
			if (eccUserName.contains("/")) {
				Logger.i("OM.ISEELHelper", new Object[] { String.format(
						"Generating one more ECCString as ECCUserName contains /. ECCUserName=%s,"
						+ " SPAPCounter=%d", eccUserName,i) });
				continue;
			}
			
			dynamicTokenOnly = eccParts.get(1).toString();
			
			// trim() strips every character up to U+0020, so a tab or control character at either
			// end also forces a retry, and the log then names neither start nor End.
			if (!dynamicTokenOnly.equals(dynamicTokenOnly.trim())) {
				Logger.i("OM.ISEELHelper", new Object[] { String.format(
						"Generating one more ECCString as Encrypted password has space at %s,"
						+ " SPAPCounter=%d", dynamicTokenOnly.startsWith(" ") ? "start" : dynamicTokenOnly
						.endsWith(" ") ? "End" : "",i) });
				continue;
			}
			
			returnCode = true;
			
			break;
		}
		
		Logger.i("OM.ISEELHelper", new Object[] { String.format("SPAPEncrypt returncode=%s, SPAPCounter=%d", 
				Boolean.toString(returnCode), i) });
		
		return returnCode;
	}

	/**
	 * Set log config parameters and file path
	 * 
	 * @return true if the configuration call did not throw
	 */
	public static boolean SetLogConfigParams(Context context) {
		boolean retSetConfig = true;
		
		try {
			SpapJniHelper spapHelper = SpapJniHelper.getInstance();
			String logPath = context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
			int iseelLogLevel = Logger.getLogLevel();
			spapHelper.setLogConfigParams(logPath, iseelLogLevel);
		}
		catch(Exception e) {
			Logger.e("OM.ISEELHelper", e);
			retSetConfig = false;
		}
		
		return retSetConfig;
	}

	/**
	 * Expects crDialerInfo to hold at least seven entries (1 password, 2 prefix, 3 counter, 4 key,
	 * 5 network info, 6 algorithm) and eccParts at least two; a shorter list throws and is caught
	 * as false.
	 */
	private static boolean buildEccString(ArrayList<String> crDialerInfo,
			ArrayList<StringBuilder> eccParts, boolean dynamicPass) {
			try{
			String spapAlgorithm = crDialerInfo.get(6);
			String encryptionKey = crDialerInfo.get(4);
			String walNetworkInfo = crDialerInfo.get(5);
		
			// Replacing &amp; with &
			encryptionKey = encryptionKey.replace("&amp;", "&");
			int rawPasswordLen = crDialerInfo.get(1).length();
			Logger.v("OM.ISEELHelper", String.format("Raw Password Length = %s", rawPasswordLen));
			// The password is at least 15 characters and never shorter than the raw password: raw
			// length 8 gives 15, raw length 20 gives 20.
			int passwordLen = Math.max(15, rawPasswordLen);
			Logger.i("OM.ISEELHelper", new Object[] { String.format(
					"iSEEL: Algorithm=%s,PublicKey=%s,KeyVersion=%s,DialerCounter=%s",
					spapAlgorithm,encryptionKey,walNetworkInfo,crDialerInfo.get(3)) });
			
			SpapJniHelper spapHelper = SpapJniHelper.getInstance();
			IpSpapReturnInfo returnInfo = new IpSpapReturnInfo();
			String eccString = null;
			returnInfo = spapHelper.spapEncrypt(spapAlgorithm, encryptionKey, crDialerInfo.get(1),
					crDialerInfo.get(2), crDialerInfo.get(3), null, null);
			eccString = returnInfo.getEccString();
			if (eccString == null) {
				Logger.i("OM.ISEELHelper", new Object[] { String.format(
						"Core spap encryption failed with code = %d", returnInfo.getRetCode()) });
				return false;
			}
			
			StringBuilder eccUserName = eccParts.get(0);
			// Drop the result of a previous attempt before building a new one
			eccUserName.setLength(0);
			eccUserName.append(walNetworkInfo);
			eccUserName.append(spapAlgorithm);	
			// Everything past the password length goes to the user name; a 40-character eccString
			// with passwordLen 15 adds 25 characters after network info and algorithm, and an
			// eccString of exactly passwordLen adds nothing.
			if (eccString.length() > passwordLen)
			    eccUserName.append(eccString.substring(passwordLen));
			
			// Prefix and counter are appended only for algorithm "S" with a non-empty prefix.
			if (!isNullOrEmpty(crDialerInfo.get(2))){
				if( true == spapAlgorithm.equals("S")) {
					eccUserName.append(crDialerInfo.get(2)).append(crDialerInfo.get(3));
				}
			}
			
			StringBuilder eccPassword = eccParts.get(1);
			eccPassword.setLength(0);
			// An eccString shorter than passwordLen throws here, after the user name was rewritten
			// and the password cleared; the catch returns false.
			eccPassword.append(eccString.substring(0, passwordLen));
		}catch(Exception e){
			Logger.e("OM.ISEELHelper", String.format("Exception in SPAPEncrpyt : %s", e.getMessage()));
			return false;
		}
		
		// Exceptions are logged and return false, so the caller only inspects eccParts
		// after both parts were built.
		return true;
	}

	public static boolean isNullOrEmpty(String strVal) {
		if (null == strVal || strVal.length() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Alias for SetLogConfigParams.
	 */
	public static boolean setConfig(Context context) {
		return SetLogConfigParams(context);
	}
}
