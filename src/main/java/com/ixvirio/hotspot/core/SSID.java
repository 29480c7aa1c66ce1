/*
 * Holds a Wi-Fi network identity as raw SSID bytes, their hex form, an optional BSSID with colons
 * removed and a security flag where null means unknown. Instances come from hex strings, byte
 * arrays, parcels or Android Wi-Fi objects, and the private decode helpers turn platform values
 * (quoted names, "0x" hex names, placeholder SSIDs and BSSIDs) into bytes before the hex is
 * derived. Equality and compareTo work on the hex string, plus BSSID and security as chosen by the
 * mode bit masks. getCurrentSSID and AddSecurity query WifiManager and match configured networks
 * by network id or unquoted name to learn the security state.
 */
package com.ixvirio.hotspot.core;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.BitSet;
import java.util.List;

public class SSID implements Parcelable
{
	private final static String TAG = "SSID";

	public static final String EMPTY = "empty";
	private byte[] ssid;
	private String hex;
	private String bssid;
	/**
	 * Tri-state: null means the security state is unknown, and a MODE_SECURE comparison then fails
	 * even against another null.
	 */
	private Boolean secure;
	
	/**
	 * The modes are bit masks that combine: MODE_NETWORK is SSID|SECURE (1|4=5), MODE_SSID_BSSID
	 * is 1|2 and MODE_ALL is 1|2|4.
	 */
	public final static int MODE_SSID = 0x00000001;
	public final static int MODE_BSSID = 0x00000002;
	public final static int MODE_SSID_BSSID = 0x00000003;
	public final static int MODE_SECURE = 0x00000004;
	public final static int MODE_NETWORK = 0x00000005;
	public final static int MODE_ALL = 0x00000007;

	private final static String DIGITS = "0123456789abcdef";
	
	public static final Parcelable.Creator<SSID> CREATOR = new Parcelable.Creator<SSID>() {
		public SSID createFromParcel(Parcel in) {
			return new SSID(in);
		}
	
		public SSID[] newArray(int size) {
			return new SSID[size];
		}
	};

	/**
	 * The hex string is stored exactly as passed, so its letter case is kept; compareTo matches
	 * hex case-sensitively, while hexEncode always produces lowercase.
	 */
	public SSID(String ssid_h, boolean secure_a)
	{
		hex = ssid_h;
		ssid = fromHex(ssid_h);
		bssid = null;
		secure = secure_a;
	}
	
	public SSID(String ssid_h) {
		hex = ssid_h;
		ssid = fromHex(ssid_h);
		bssid = null;
		secure = null;
	}

	public SSID(String ssid_h, String bssid_n)
	{
		hex = ssid_h;
		ssid = fromHex(ssid_h);
		bssid=bssid_n;
		secure = null;
	}
	public SSID(String ssid_h, String bssid_n, boolean secure)
	{
		hex = ssid_h;
		ssid = fromHex(ssid_h);
		bssid=bssid_n;
		this.secure = secure;
	}
	
	/**
	 * secure is not assigned here, so it keeps the field default of null, meaning unknown.
	 */
	public SSID(byte[] ssid) {
		this.ssid = ssid;
		hex = hexEncode(ssid);
		bssid = null;
	}

	public SSID(byte[] ssid, String bssid, Boolean secure)
	{
		this.ssid = ssid;
		this.hex = hexEncode(ssid);
		this.bssid = bssid;
		this.secure = secure;
	}

	private SSID(byte[] ssid, String ssid_h) {
		this.ssid = ssid;
		hex = ssid_h;
		bssid = null;
		secure = null;
	}

	/**
	 * The three strings are read in the same order writeToParcel writes them: bssid, hex, secure;
	 * the bytes are then rebuilt from the hex.
	 */
	public SSID(Parcel in) {
		String[] ss = new String[3];
		in.readStringArray(ss);
		bssid = ss[0];
		hex = ss[1];
		// writeToParcel stores secure as "null", "true" or "false"; "null" is read back as null,
		// so an unknown security state stays unknown after a parcel round trip.
		secure = "null".equals(ss[2]) ? null : Boolean.valueOf(ss[2]);
		ssid = fromHex(hex);
	}

	public SSID(WifiConfiguration aWifiConfig) {
		ssid = decodeSsidString(aWifiConfig);
		hex = hexEncode(ssid);
		bssid = decodeBssidString(aWifiConfig);
		secure = decodeSecureFlag(aWifiConfig);
	}

	/**
	 * A null SSID is treated as an empty name and marked open; otherwise secure stays null. Unlike
	 * decodeBssidString, the BSSID here keeps its letter case.
	 */
	public SSID(WifiInfo aWifiInfo) {
		String ssidname = aWifiInfo.getSSID();
		if (ssidname == null)
		{
			secure = Boolean.FALSE;
			ssidname = "";
		}
		ssid = decodeSsidString(ssidname);
		hex = hexEncode(ssid);
		String bssidname = aWifiInfo.getBSSID();
		if (bssidname == null) {
			bssid = null;
		} else {
			bssidname = bssidname.replaceAll(":", "");
			// An all-zero BSSID or 02:00:00:00:00:00 is stored as null, so it never matches in a
			// BSSID comparison.
			if (bssidname.equals("000000000000") || bssidname.equals("020000000000")) {
				bssid = null;
			} else {
				bssid=bssidname;
			}
		}
	}

	public SSID(WifiInfo aWifiInfo, WifiConfiguration aWifiConfig) {
		ssid = decodeSsidString(aWifiInfo);
		hex = hexEncode(ssid);
		bssid = decodeBssidString(aWifiInfo);
		secure = decodeSecureFlag(aWifiConfig);
	}

	private static String decodeBssidString(ScanResult aScanResult) {
		String result = aScanResult.BSSID;
		return (result == null) ? null : decodeBssidString(result.trim());
	}

	private static String decodeBssidString(WifiConfiguration aWifiConfig) {
		return decodeBssidString(aWifiConfig.BSSID);
	}

	private static String decodeBssidString(WifiInfo aWifiInfo) {
		return decodeBssidString(aWifiInfo.getBSSID());
	}

	/**
	 * Strips colons and lowercases, e.g. "AA:BB:CC:00:11:22" becomes "aabbcc001122"; null, empty
	 * and the two placeholder addresses give null.
	 */
	private static String decodeBssidString(String bssidraw) {
		String result;
		if (bssidraw == null || bssidraw.isEmpty()) return null;
		result = bssidraw.replaceAll(":", "");
		if (result.equals("000000000000") || result.equals("020000000000")) {
			return null;
		} else {
			return result.toLowerCase();
		}
	}
	
	/**
	 * Secure when the capabilities text contains "WPA", "WEP" or "IEEE"; getSecure(ScanResult)
	 * tests a different set of substrings.
	 */
	private static boolean decodeSecureFlag(ScanResult aScanResult)
	{
		return ((aScanResult.capabilities != null) && (aScanResult.capabilities.contains("WPA") ||
				aScanResult.capabilities.contains("WEP")||
				aScanResult.capabilities.contains("IEEE")));
	}
	
	private static boolean decodeSecureFlag(WifiConfiguration aWifiConfig)
	{
		// key management other than NONE, a pre-shared key or any WEP key means secure
		if (!aWifiConfig.allowedKeyManagement.get(0)) return true;
		if (aWifiConfig.preSharedKey != null) return true;
		for (String key:aWifiConfig.wepKeys) {
			if (key != null) return true;
		}
		return false;
	}

	/**
	 * ScanResult names are only trimmed, with no quote or "0x" handling, and encoded with the
	 * platform default charset.
	 */
	private static byte[] decodeSsidString(ScanResult aScanResult) {
		String result = aScanResult.SSID;
		if (result == null) result = "";
		result = result.trim();
		return result.getBytes();
	}

	private static byte[] decodeSsidString(WifiConfiguration aWifiConfig) {
		return decodeSsidString(aWifiConfig.SSID);
	}

	private static byte[] decodeSsidString(WifiInfo aWifiInfo) {
		return decodeSsidString(aWifiInfo.getSSID());
	}

	/**
	 * Null or "<unknown ssid>" gives no bytes. From API 17 on, a quoted name yields its inner
	 * text, e.g. "\"Cafe\"" gives the bytes of Cafe, and a "0x" prefix is hex-decoded, e.g.
	 * "0x4142" gives {0x41, 0x42}. Anything else, and every value below API 17, is taken as raw
	 * bytes.
	 */
	private static byte[] decodeSsidString(String aRawSsidValue) {
		if (aRawSsidValue == null || aRawSsidValue.equals("<unknown ssid>")) {
			return "".getBytes();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			int rawSsidLength = aRawSsidValue.length();
			if (rawSsidLength >= 2) {
				if (aRawSsidValue.startsWith("\"") && aRawSsidValue.endsWith("\"")) {
				return aRawSsidValue.substring(1, rawSsidLength - 1).getBytes();
				} else if (aRawSsidValue.startsWith("0x")) {
					String hex = aRawSsidValue.substring(2);
					if (hex.length() > 0) {
						return fromHex(hex);
					} else {
						return "".getBytes();
					}
				} else return aRawSsidValue.getBytes();
				
			} else
				return aRawSsidValue.getBytes();
		} else
			return aRawSsidValue.getBytes();
	}

	/**
	 * Reads two hex digits per byte, high nibble first, e.g. "4a0f" gives {0x4a, 0x0f}; null gives
	 * an empty array.
	 */
	public static byte[] fromHex(String hexString){
		if (hexString == null) return new byte[0];
		int len = hexString.length();
		byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
	                             + Character.digit(hexString.charAt(i+1), 16));
	    }
		return data;
	}
	/**
	 * A null input yields empty bytes and an empty hex string; otherwise the value is decoded like
	 * a platform SSID, so quotes and "0x" prefixes are handled.
	 */
	static public SSID fromSsidString(String aSsidStringValue) {
		if (aSsidStringValue == null) {
			aSsidStringValue = "";
			return new SSID(aSsidStringValue.getBytes(),aSsidStringValue);
		} else {
			byte[] ssidata = decodeSsidString(aSsidStringValue);
			String hex = hexEncode(ssidata);
			return new SSID(ssidata,hex);
		}
	}
	
	public static SSID getCurrentSSID(Context context) {
		WifiManager aWifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (aWifiManager == null) return null;
		else  return getCurrentSSID(aWifiManager);
	}

	/**
	 * Returns null when no network is connected (network id -1) or the BSSID or SSID is missing.
	 * If the configured list is null or has no entry with the same network id, only the name is
	 * kept, with bssid and secure left null.
	 */
	public static SSID getCurrentSSID(WifiManager aWifiManager) {
		WifiInfo aWifiInfo = aWifiManager.getConnectionInfo();
		if (aWifiInfo != null) {
			int myNetworkId = aWifiInfo.getNetworkId();
			if ((myNetworkId == -1) || (aWifiInfo.getBSSID() == null) || (aWifiInfo.getSSID() == null)) {
				return null;
			} else {
				List<WifiConfiguration> allNetworks = aWifiManager.getConfiguredNetworks();
				if (allNetworks == null) return fromSsidString(aWifiInfo.getSSID());
				for (WifiConfiguration aWifiConfig : allNetworks) {
					if (aWifiConfig.networkId == myNetworkId) {
						return new SSID(aWifiInfo,aWifiConfig);
					}
				}
				return fromSsidString(aWifiInfo.getSSID());
			}
		} else {
			return null;
		}
	}

	/**
	 * Counts WEP, PSK or EAP in the capabilities text as secure.
	 */
	static boolean getSecure(ScanResult aScanResult) {
		if (aScanResult.capabilities.contains("WEP")) {
			return true;
		} else if (aScanResult.capabilities.contains("PSK")) {
			return true;
		} else if (aScanResult.capabilities.contains("EAP")) {
			return true;
		}
		return false;
	}

	static boolean getSecure(WifiConfiguration aWifiConfig) {
		// Bits 1 to 3 are WPA_PSK, WPA_EAP and IEEE8021X in WifiConfiguration.KeyMgmt; a WEP key
		// in slot 0 also counts as secure.
		if (aWifiConfig.allowedKeyManagement.get(1)) {
			return true;
		} else if (aWifiConfig.allowedKeyManagement.get(2) ||
				aWifiConfig.allowedKeyManagement.get(3) || 
				(aWifiConfig.wepKeys[0]) != null) {
			return true;
		}
		return false;
	}
	/**
	 * Writes the high nibble then the low nibble of each byte in lowercase; masking avoids sign
	 * extension, so byte -1 encodes as "ff".
	 */
	private static String hexEncode(byte[] bytes) {
		String result = "";
		for (int i = 0; i < bytes.length; i++) {
			int ln = bytes[i] & 0x0f;
			int un = (bytes[i] & 0xf0) >> 4;
			result += DIGITS.charAt(un);
			result += DIGITS.charAt(ln);
		}
		return result;
	}

	public static boolean isValidSsidString(WifiConfiguration aWifiConfig) {
		return isValidSsidString(aWifiConfig.SSID);
	}

	public static boolean isValidSsidString(WifiInfo aWifiInfo) {
		return isValidSsidString(aWifiInfo.getSSID());
	}

	/**
	 * Valid only when the decoded name is non-empty, so null, "<unknown ssid>" and "0x" are all
	 * invalid.
	 */
	private static boolean isValidSsidString(String ssidString) {
		return decodeSsidString(ssidString).length > 0;
	}
 
	/**
	 * Returns null for a ScanResult whose trimmed SSID is empty, such as a hidden network.
	 */
	public static SSID parse(ScanResult aScanResult) {
		byte[] ssid = decodeSsidString(aScanResult);
		if (ssid.length < 1)
		{
		return null;
		}
		else
		{
			String bssid = decodeBssidString(aScanResult);
			boolean secure = decodeSecureFlag(aScanResult);
			return new SSID(ssid,bssid,secure);
		}
	}
	
	static public String removeQuotes(String s)
	{
		if (s==null) return null;
		if ((s.length()>=2) &&(s.startsWith("\"")) && (s.endsWith("\""))) return s.substring(1, s.length()-1);
		return s;
	}

	/**
	 * Uppercase and only the low 8 bits of each char, e.g. "AB" gives "4142"; chars above 0xff
	 * lose their high byte.
	 */
	static public String toHex(String aString) {
        StringBuilder sb = new StringBuilder();

        char[] ca = aString.toCharArray();
        for (char c : ca) {
            int i = (int) c;
            sb.append(String.format("%02X", i & 0xff));
        }

        return sb.toString();
    }

	/**
	 * Each requested field is checked only while earlier ones matched, and a null value on either
	 * side fails that field. A mode with no known bits returns true for any non-null argument.
	 */
	public boolean compareTo(SSID o,int mode) {
		if (o == null) return false;
		boolean result = true;
		if ((mode & MODE_SSID) == MODE_SSID) {
			if ((hex == null) || (o.hex == null)) {
				result = false;
			} else result = (hex.equals(o.hex));		
		}
		if (result && ((mode & MODE_BSSID) == MODE_BSSID)) {
			if ((bssid == null) || (o.bssid == null)) {
				result = false;
			} else result = (bssid.equals(o.bssid));
		}
		if (result && ((mode & MODE_SECURE) == MODE_SECURE)) {
			if ((secure == null) || (o.secure == null)) result = false;
			else result = (secure.equals(o.secure));
			
		}

		return result;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// String.valueOf on a null Boolean writes "null", which the parcel constructor turns back
		// into null.
		dest.writeStringArray(new String[] {this.bssid, this.hex, String.valueOf(this.secure)});
	}
	/**
	 * The security flag is compared only when both sides know it; if either is null, only the SSID
	 * hex is compared.
	 */
	public boolean equals(SSID o) {
		if (hex == null || o == null || o.hex == null) return false;
		int compareMode = MODE_SSID;
		if (secure != null && o.secure != null) compareMode = MODE_NETWORK;
		return compareTo(o,compareMode);
	}

	/**
	 * Readable name, then "/bssid" and "[secure]" or "[open]" when known, e.g.
	 * "Home/aabbcc001122[secure]".
	 */
	public String fullString() {
		StringBuilder builder = new StringBuilder(new String(ssid));
		if (bssid != null) builder.append("/").append(bssid);
		if (secure != null) builder.append("[").append((secure)?"secure":"open").append("]");
		return builder.toString();
	}

	public String getBssid() {		
		return bssid;
	}

	public byte[] getBytes() {
		return ssid;
	}
	public String getHexSsid() {
		return hex;
	}

	public String getReadableSsid() {
		return new String(ssid);
	}

	@Deprecated
	public String getString() {
		return hex;
	}

	public boolean isValid() {
		if (ssid.length == 0) return false;
		if ((bssid !=null) && (bssid.equals("000000000000"))) return false;
		return true;
	}

	public int length() {
		return ssid.length;
	}

	public Boolean secure() {
		return secure;
	}
	
	public void setSecurity(boolean secure2) {
		secure = secure2;		
	}
	@Override
	public String toString() {
		return new String(ssid);
	}

	/**
	 * Compares against the hex form ignoring case, unlike compareTo, which is case-sensitive.
	 */
	public boolean equals(String aSsid) {
		return hex.equalsIgnoreCase(aSsid);
		
	}

	/**
	 * A known security state is kept and an empty name is marked open. Otherwise the first
	 * configured network whose unquoted SSID equals the readable name supplies the flag. Without a
	 * match, or when the lookup throws (for instance on a null network list), the SSID is marked
	 * open.
	 */
	public static SSID AddSecurity(Context context,SSID aSsid) {
		if (aSsid.secure() != null) return aSsid;
		if (aSsid.toString() == null) {
			aSsid.setSecurity(false);
			return aSsid;
		}
		if (0 == aSsid.toString().length()) {
			aSsid.setSecurity(false);
			return aSsid;
		}
		WifiManager mWifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		try {
			for (WifiConfiguration aWifiConfig : mWifiManager.getConfiguredNetworks()) {
				if (aSsid.toString().equals(removeQuotes(aWifiConfig.SSID))) {
					aSsid.setSecurity(SSID.getSecure(aWifiConfig));
					return aSsid;
				}
			}
		} catch (Exception e) {
			
		}
		aSsid.setSecurity(false);
		return aSsid;
	}
}
