/*
 * Holds a static, reassignable app name and a LimitType enum with Time and Volume values.
 */
package app.util;

public class ConnectConfig {
	public static String appName = "SampleNet";
	
	public static enum LimitType 
	{
		Time,
		Volume
	}

}
