package app.util;

public class SignalUtil {
	
	/* A signal strength level is calculated based on the signal strength provided.
	 * The level ranges from 0 to levels - 1.
	 * Ex: a percentage where levels is 100 or
	 * Ex: a bar count where levels is 4
	 */
	public static int calculateSignalLevel(int aSignalStrength, int levels) {
		int strength = 0;
		
		// Clamps at -100 dBm and -55 dBm; values between scale linearly over the 45 dB span.
		if (aSignalStrength <= -100){
			strength = 0;			// Poor
		}
		else if (aSignalStrength >= -55){
			strength = levels - 1;	// Excellent
		}
		else {
			float inputRange = (-55) - (-100);
			float outputRange = levels;
			// Example: -70 dBm with 100 levels gives (30/45)*100 = 66. Values just below -55
			// approach levels, so the maximum stays levels - 1.
			strength = (int) ((float)(aSignalStrength - (-100)) / inputRange * outputRange);
		}
		
		return strength;
	}
	
	public static int convertWifiDbmToPercentage(int aWifiDbmSignalStrength){
	
		int pctSignal = -1;
		pctSignal = calculateSignalLevel(aWifiDbmSignalStrength, 100);
		
		return pctSignal;
	}

}
