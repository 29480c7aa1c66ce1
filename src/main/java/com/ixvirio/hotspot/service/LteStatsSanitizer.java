package com.ixvirio.hotspot.service;

public class LteStatsSanitizer {
    private static final String TAG = "LteStatsSanitizer";

	/**
	 * Slope of the linear SNR-to-CQI approximation in calculateLteCqi.
	 */
	private static final double RSSNR_DISCREPANCY_FACTOR = .61;

    private static final int CQI_NONE = -1;
    private static final int CQI_MIN = 1;
    private static final int CQI_MAX = 15;

	/**
	 * Converts a value reported by getLteAsuLevel() to an ASU value.
	 * 
	 * @see android.telephony.SignalStrength#getLteAsuLevel()
	 */
    public static int getLteAsuLevel(int lteAsuLevel) {
		return lteAsuLevel;
	}
    
    /**
     * Converts a value reported by getLteCqi() to a CQI value, or -1 if it is unavailable.
     * 
     * @see android.telephony.SignalStrength#getLteCqi()
     */
	public static int getLteCqi(int lteCqi) {
		// Integer.MAX_VALUE is the unavailable value and maps to -1 here.
		if (lteCqi == Integer.MAX_VALUE) {
			return CQI_NONE;
		}
		return lteCqi;
	}

	/**
     * Converts a value reported by getLteLevel() to a level value.
     * 
     * @see android.telephony.SignalStrength#getLteLevel()
     */
    public static int getLteLevel(int lteLevel) {
		return lteLevel;
	}

    /**
     * Converts a value reported by getLteRsrp() to an RSRP value.
     * 
     * @see android.telephony.SignalStrength#getLteRsrp()
     */
	public static int getLteRsrp(int lteRsrp) {
		// Unavailable RSRP maps to 0.
		if (lteRsrp == Integer.MAX_VALUE) {
			return 0;
		}
		return lteRsrp;
	}

	/**
     * Converts a value reported by getLteRsrq() to an RSRQ value.
     * 
     * @see android.telephony.SignalStrength#getLteRsrq()
     */
	public static int getLteRsrq(int lteRsrq) {
		if (lteRsrq == Integer.MAX_VALUE) {
			return 0;
		}
		// Positive RSRQ is negated so that values are always 0 or below.
		if (lteRsrq > 0) {
			return -lteRsrq;
		}
		return lteRsrq;
	}

	/**
     * Converts a value reported by getLteRssi() to an RSSI value.
     * 
     * @see android.telephony.SignalStrength#getLteRssi()
     */
	public static int getLteRssi(int lteRssi) {
		// Non-negative values are read as ASU, so 10 gives 10*2-113 = -93.
		if (lteRssi >= 0) {
			return lteRssi * 2 - 113;
		}
		return lteRssi;
	}

	/**
     * Converts a value reported by getLteRssnr() to an RSSNR value.
     * 
     * @see android.telephony.SignalStrength#getLteRssnr()
     */
	public static double getLteRssnr(double lteRssnr) {
		// Unknown SNR maps to -999; any other value is in tenths, so 125 gives 12.5.
		if (lteRssnr == Integer.MAX_VALUE) {
			return -999;
        }
		return lteRssnr/10;
	}

    /**
     * calculateLteCqi
     * 
     * Linear approximation of the conversion of SNR to CQI, clamped to 1..15.
     * Returns -1 if the SNR is unknown.
     */
	public static int calculateLteCqi(final double rssnr) {
		// Same -999 sentinel as getLteRssnr; SNR 10 gives (int)(6.1+4) = 10, and SNR -20 gives -8,
		// raised to 1.
		int cqi = -1;
		if (rssnr == getLteRssnr(Integer.MAX_VALUE)) {
			return cqi;
		}
		cqi = Math.min(CQI_MAX, ((int) ((RSSNR_DISCREPANCY_FACTOR * rssnr) + 4)));
	    cqi = Math.max(CQI_MIN, cqi);
	    return cqi;
	}
}
