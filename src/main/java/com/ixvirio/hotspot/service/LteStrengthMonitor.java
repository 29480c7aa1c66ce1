package com.ixvirio.hotspot.service;

import android.telephony.SignalStrength;

import com.ixvirio.hotspot.core.Hotspot;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LteStrengthMonitor {
	private static final String TAG = "LteStrengthMonitor";
	
	/** The current SignalStrength. */
	private static SignalStrength mSigStrength;

	/** If this is too old, return 0. */
	private static long mLastUpdated;

	/** Maximum age of the signal strength data in milliseconds. */
	private static final int MAX_AGE = 120000;

	/** LPF time constant; 1, as setRsrqTc gives for 0, until it is set. */
	private static int mRsrqTc = 1;

	/** Last filtered RSRQ. */
	private static double mPrevRsrq;

	/** Factor of the linear SNR to CQI approximation. */
	private static final double RSSNR_DISCREPANCY_FACTOR = .61;

	/** CQI filtering last CQI in dB. */
	private static double mPrevCqi;

	/** Use CQI filter? */
	private static boolean mCqiFa;

	/** CQI filter time constant multiplier. */
	private static int mCqiTcm;

	/** CQI filter low limit. */
	private static int mCqiLtc;

	/** CQI at or below which the filter takes immediate effect. */
	private static int mCqiTct;

	/** CQI filter current TC. */
	private static int mFilteredCqiTC = 0;

	/** Parameter enables used by test(). */
	private static boolean mUseCqi;
	private static boolean mUseRsrp;
	private static boolean mUseRsrq;

	/** Thresholds. */
	private static int mThreshCqi;
	private static int mThreshRsrpLower;
	private static int mThreshRsrpUpper;
	private static int mThreshRsrq;

	/**
	 * Suppress default constructor for noninstantiability
	 */
	private LteStrengthMonitor() {
    }
    
	/**
	 * Returns 0 when the value cannot be read and -1 when it is reported as unavailable.
	 */
	public static int getLteCqi() {
		Object o = getSignalParam("getLteCqi");
		if (o != null) {
			int ltecqi = Integer.valueOf(o.toString());
			if (ltecqi == Integer.MAX_VALUE) {
				return -1;
			}
			return ltecqi;
		} else {
			return 0;
		}
	}

	/**
	 * Linear approximation of the conversion of SNR to CQI, clamped to 1..15.
	 * Returns -1 if the SNR is unknown.
	 */
	public static int getCalculatedLteCqi() {
		int cqi = -1;
		double rssnr = getLteRssnr();
		// Compares with the sentinel -999 that getLteRssnr returns for missing or unknown SNR.
		if (rssnr == LteStatsSanitizer.getLteRssnr(Integer.MAX_VALUE)) {
			return cqi;
		}
		cqi = Math.min(15, ((int) ((RSSNR_DISCREPANCY_FACTOR * rssnr) + 4)));
	    cqi = Math.max(1, cqi);
	    return cqi;
	}

	/**
	 * With fast attack on, a rising CQI is taken directly and only a falling one is smoothed; the
	 * time constant is set for the next call from the result.
	 */
	public static double getFilteredLteCqi() {
		// Read CQI to see if it can be filtered
		double cqi = getCalculatedLteCqi();

		if (cqi >= mPrevCqi && mCqiFa) {
			mPrevCqi = cqi;
		} else {
			cqi = getLpf(cqi, mPrevCqi, mFilteredCqiTC);
			mPrevCqi = cqi;
		}

		// Adjust the filter time constant.
		if (cqi <= mCqiTct) {
			// A time constant of 1 makes getLpf return the new value unchanged.
			mFilteredCqiTC = 1;		// immediate effect
		} else {
			// For example mCqiTcm 2 and a CQI of 8 give a time constant of 16. It is held at or
			// above the low limit and never below 1, so getLpf does not divide by zero.
			mFilteredCqiTC = Math.max(1, Math.max(mCqiLtc, (int) (mCqiTcm * cqi)));
		}

		return mPrevCqi;
	}

	public static double getFilteredLteRsrq() {
		// Stores and returns the filtered RSRQ in one step; before setRsrqTc the time constant is
		// 1, so getLpf does not divide by zero.
		return (mPrevRsrq = getLpf(getLteRsrq(), mPrevRsrq, mRsrqTc));
	}

	/**
	 * Filter a measured value.
	 * 
	 * @param curr The current value to filter.
	 * @param last The most recent filtered value.
	 * @param tc The time constant.
	 * @return Updated value based on the filter.
	 */
	private static double getLpf(final double curr, final double last, final int tc) {
		// A previous value of 0 is treated as no history, so the first sample passes through
		// unfiltered.
		if (last != 0) {
			// One-pole low-pass filter: last -10, curr -14 and tc 4 give -11.
			return last + ((curr - last) / tc);
		} else {
			return curr;
		}
	}

	public static int getLteAsuLevel() {
		Object o = getSignalParam("getLteAsuLevel");
		if (o != null) {
			return Integer.valueOf(o.toString());
		} else {
			return -999;
		}
	}

	public static int getLteLevel(){
		Object o = getSignalParam("getLteLevel");
		if (o != null) {
			return Integer.valueOf(o.toString());
		} else {
			return 0;
		}
	}
	
	public static String getLteMethods() {
		String s = "";
		Method[] m = SignalStrength.class.getDeclaredMethods();
		for (Method x : m) {
			String methodName = x.getName();
			if (methodName.contains("get") && methodName.contains("Lte")) {
				s += methodName + ", ";
			}
		}
		return s;
	}

	public static int getLteRsrp() {
		Object o = getSignalParam("getLteRsrp");
		if (o != null) {
			int rsrp = Integer.valueOf(o.toString());
			if (rsrp == Integer.MAX_VALUE) {
				return 0;
			}
			return rsrp;
		} else {
			return 0;
		}
	}

	public static int getLteRsrq() {
		Object o = getSignalParam("getLteRsrq");
        // Data older than MAX_AGE (two minutes) reads as 0, the same value as unavailable.
        if (System.currentTimeMillis() - MAX_AGE > mLastUpdated) {
		    Hotspot.hotspotLog(TAG, "RSRQ Data too old; returning 0");
            return 0;
        }
        if (o != null) {
            int rsrq = Integer.valueOf(o.toString());
            if (rsrq == Integer.MAX_VALUE) {
                return 0;
            }
            if (rsrq > 0) {
                return -rsrq;
            }
            return rsrq;
        } else {
            return 0;
        }
	}

	public static int getLteRssi() {
		Object o = getSignalParam("getLteRssi");
		if (o != null) {
			int rssi = Integer.valueOf(o.toString());
			if (rssi >= 0) {
				return rssi * 2 - 113;
			} else {
				return rssi;
			}
		} else {
			return -1;
		}
	}

	public static double getLteRssnr() {
		// Tries getLteSnr first and falls back to getLteRssnr.
		Object o = getSignalParam("getLteSnr");
		if (o == null){
			o = getSignalParam("getLteRssnr");
		}
		if (o!=null){
			int rssnr = Integer.valueOf(o.toString());

			if (rssnr == Integer.MAX_VALUE) {
				return -999;
	        }
			// Integer division, so 125 gives 12, not 12.5.
			return rssnr/10;
		} else{
			return -999;
		}
	}

	/**
	 * Returns null when no SignalStrength is set or the method is missing or fails; callers turn
	 * null into their own default.
	 */
	private static Object getSignalParam(String param){
		Method method;
		Object retval = null;

		if (mSigStrength != null){
			try {
				method = SignalStrength.class.getDeclaredMethod(param);
				// Allows calling methods that are not public.
				method.setAccessible(true);
				retval = method.invoke(mSigStrength);
			} catch (IllegalArgumentException e) { 
			} catch (IllegalAccessException e) {
			} catch (NoSuchMethodException e) {
			} catch (InvocationTargetException e) {
			}
		}

		return retval;
	}

	/**
	 * Set the coefficients for the one-pole low-pass for CQI.
	 * 
	 * @param tcl Low limit on CQI filter time constant.
	 * @param tcm Multiplying factor versus CQI.
	 * @param tch CQI at or below which the filter takes immediate effect.
	 * @param fa A flag to enable a fast attack in using the filter.
	 */
	public static void setCqiFilter(final int tcl, final int tcm, final int tch, final boolean fa) {
		mCqiLtc = tcl;
		mCqiTcm = tcm;
		mCqiTct = tch;
		mCqiFa = fa;
	}

	/**
	 * Configure what signal strength parameters are used.
	 *
	 * @param cqi True to use CQI, otherwise not.
	 * @param rsrp True to use RSRP, otherwise not.
	 * @param rsrq True to use RSRQ, otherwise not.
	 */
	public static void setLteParams(final boolean cqi, final boolean rsrp, final boolean rsrq) {
		mUseCqi = cqi;
		mUseRsrp = rsrp;
		mUseRsrq = rsrq;
	}

	/**
	 * Sets the LTE thresholds.
	 * 
	 * @param cqi CQI
	 * @param rsrp_low RSRP down
	 * @param rsrp_high RSRP up
	 * @param rsrq RSRQ
	 */
	public static void setLteThresholds(final int cqi, final int rsrp_low, final int rsrp_high, final int rsrq) {
		mThreshCqi = cqi;
		mThreshRsrpLower = rsrp_low;
		mThreshRsrpUpper = rsrp_high;
		mThreshRsrq = rsrq;
	}
	
	/**
	 * Sets the RSRQ LPF time constant.
	 * @param rsrqTc RSRQ Filter value
	 */
	public static void setRsrqTc(final int rsrqTc) {
		mRsrqTc = rsrqTc;
		if (mRsrqTc == 0) {
			mRsrqTc = 1; // Fully weighting new value
		}
	}

	/** Update the current signal strength. */
	public static void setSignalStrength(final SignalStrength s) {
		mSigStrength = s;
        mLastUpdated = System.currentTimeMillis();
	}

	public static boolean test() {
		boolean lteTestResult;
		boolean cqiCheckResult;
		boolean rsrqCheckResult;
		boolean rsrpCheckResult;

		// Only meaningful on LTE; off LTE the test always fails.
		if (HotspotRadioControl.isLTENetwork() == true) {
			double cqi = LteStrengthMonitor.getLteCqi();
			
			// Fall back to a CQI derived from the SNR when none is reported.
			if (cqi == -1)
				cqi = LteStrengthMonitor.getFilteredLteCqi();
			 
			cqiCheckResult = cqi >= mThreshCqi;
			rsrqCheckResult = (getFilteredLteRsrq()) >= mThreshRsrq;

			/*
			 * A strong RSRP also passes the CQI test; a weak one fails both.
			 */
			rsrpCheckResult = true;
			// RSRP between the two thresholds leaves both results as they were.
			if (mUseRsrp) {
				if (getLteRsrp() >= mThreshRsrpUpper) {
					rsrpCheckResult = true;
					cqiCheckResult = true;	
				}	
				else if (getLteRsrp() <= mThreshRsrpLower) {
					rsrpCheckResult = false;
					cqiCheckResult = false;
				}
			} 

			// Disabled parameters pass regardless of the checks above, so an RSRP veto on CQI is
			// dropped when CQI is off.
			if (!mUseCqi){
				cqiCheckResult = true;
			}

			if (!mUseRsrq){
				rsrqCheckResult = true;
			}

			if (cqiCheckResult && rsrpCheckResult && rsrqCheckResult) {
				lteTestResult = true;
			} else {
				lteTestResult = false;
			}
		} else {
			lteTestResult = false;
		}
		return lteTestResult;
	}

	public static boolean usingCqi(){
		return mUseCqi;
	}

	public static boolean usingRsrp(){
		return mUseRsrp;
	}	

	public static boolean usingRsrq(){
		return mUseRsrq;
	}
}
