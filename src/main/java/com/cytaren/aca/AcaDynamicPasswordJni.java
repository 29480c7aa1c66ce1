/*
 * Generates dynamic passwords and one-time passwords through native methods in a JNI library that
 * is loaded when the class initializes. Each call is wrapped so that exceptions are logged, and
 * only the password's length is written to the info log.
 */
package com.cytaren.aca;

import app.util.Logger;

import com.cytaren.proguard.NonObfuscateable;

public class AcaDynamicPasswordJni implements NonObfuscateable, DynamicPasswordProvider
{
	static
	{
		System.loadLibrary("dyncred-jni");
	}

	private static native String generateDynamicPassword(String seed, String algo, int period, String serverUrl, String gplVersion);

	private static native String generateOTP(String token, String cardId, int userIdType, String userId, String pinLocation);

	@Override
	public String getDynamicPassword(String seed, String algo, int period, String serverUrl, String gplVersion)
	{
		// Starts empty so a thrown exception yields an empty string; the native call can still
		// return null, which the length log reports as 0.
		String dpass = "";
		try
		{
			dpass = generateDynamicPassword(seed, algo, period, serverUrl, gplVersion);
		}
		catch (Exception e)
		{
			Logger.e("OM.AcaDynamicPasswordJni", e);
		}
		Logger.i("OM.AcaDynamicPasswordJni", "dynamic password length:", (dpass != null) ? dpass.length() : 0);
		return dpass;
	}

	@Override
	public String getOTPPassword(String token, String cardId, int userIdType, String userId, String pinLocation)
	{
		String dpass = "";
		try
		{
			dpass = generateOTP(token, cardId, userIdType, userId, pinLocation);
		}
		catch (Exception e)
		{
			Logger.e("OM.AcaDynamicPasswordJni", e);
		}
		Logger.i("OM.AcaDynamicPasswordJni", "otp password length:", (dpass != null) ? dpass.length() : 0);
		return dpass;
	}

	public enum Platform
	{
		/**
		 * Byte code for each platform, counting up from 0x00; getValue returns it.
		 */
		eANDROID((byte) 0x00),
		eIOS((byte) 0x01),
		eWINDOWS_PHONE((byte) 0x02),
		eWINDOWS_DESKTOP((byte) 0x03),
		eMAC((byte) 0x04),
		eWINDOWS_TOUCH((byte) 0x05);

		private byte value;

		Platform(byte aValue)
		{
			value = aValue;
		}

		public byte getValue()
		{
			return value;
		}
	}
}
