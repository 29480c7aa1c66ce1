/*
 * Wraps four native calls behind public methods that first check whether the static initializer
 * loaded the library. The builders fill a PreparedQuery and return a status. The decoders write
 * into a ThemisResponseMsgAction, which stays at THEMIS_FAILURE if the native call never runs. The
 * nested classes are the plain public-field shapes passed to the native code.
 */
package com.cytaren.themis.dns;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.util.Logger;

/**
 * Java side of the native Themis DNS message encoder (library "themis-dns-jni"). When the library
 * can't be loaded, every builder answers status 1 (invalid input) and every decoder leaves the
 * action at THEMIS_FAILURE, so no DNS query is sent and the callers fall back to REST.
 */
public class JniHelper {

    private static final String LOG_TAG = "OM.ThemisJniHelper";

    /** Status the builders return when they could not build a query. */
    static final int STATUS_INVALID_INPUT = 1;

    /**
     * Written only by the static block, which runs before any instance or static method can, so
     * every wrapper sees its final value.
     */
    private static boolean loaded;

    static {
        try {
            // An UnsatisfiedLinkError is caught and logged instead of failing class loading, so
            // the class stays usable without the library.
            System.loadLibrary("themis-dns-jni");
            loaded = true;
        } catch (UnsatisfiedLinkError ule) {
            Logger.e(LOG_TAG, "Unable to load themis-dns-jni library - Themis DNS queries will not be supported");
            loaded = false;
        }
    }

    public JniHelper(Context context) {
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * The native entry points are private; callers go through the Jni-prefixed wrappers, which
     * guard them with the loaded flag.
     */
    private native int CreateThemisMsgAPQuery(ThemisMessageHeader header, int version, String profileIdVersion,
            String clientId, int apCount, AccessPoint[] accessPoints, int cnCount, CellularNetwork[] cellularNetworks,
            LocationInfo location, String dnsSuffix, PreparedQuery query);

    private native int CreateThemisMsgKeyExchange(ThemisMessageHeader header, String version, String clientX,
            String clientY, String dnsSuffix, PreparedQuery query);

    private native void ProcessThemisMsgAPQueryResponse(ThemisMessageHeader header, int apCount, int cnCount,
            String response, ThemisResponseMsgAction action);

    private native void ProcessThemisMsgKeyExchangeResponse(ThemisMessageHeader header, String response,
            ThemisResponseMsgAction action);

    public int JniCreateThemisMsgAPQuery(ThemisMessageHeader header, int version, String profileIdVersion,
            String clientId, int apCount, AccessPoint[] accessPoints, int cnCount, CellularNetwork[] cellularNetworks,
            LocationInfo location, String dnsSuffix, PreparedQuery query) {
        // Without the library the method returns STATUS_INVALID_INPUT and query.query stays as it
        // was, which for a fresh PreparedQuery is its initial value.
        if (!loaded) {
            return STATUS_INVALID_INPUT;
        }
        return CreateThemisMsgAPQuery(header, version, profileIdVersion, clientId, apCount, accessPoints, cnCount,
                cellularNetworks, location, dnsSuffix, query);
    }

    public int JniCreateThemisMsgKeyExchange(ThemisMessageHeader header, String version, String clientX,
            String clientY, String dnsSuffix, PreparedQuery query) {
        if (!loaded) {
            return STATUS_INVALID_INPUT;
        }
        return CreateThemisMsgKeyExchange(header, version, clientX, clientY, dnsSuffix, query);
    }

    public void JniProcessThemisMsgAPQueryResponse(ThemisMessageHeader header, int apCount, int cnCount,
            String response, ThemisResponseMsgAction action) {
        // Without the library the call does nothing, so the action keeps its prior value, which is
        // THEMIS_FAILURE for a new object.
        if (loaded) {
            ProcessThemisMsgAPQueryResponse(header, apCount, cnCount, response, action);
        }
    }

    public void JniProcessThemisMsgKeyExchangeResponse(ThemisMessageHeader header, String response,
            ThemisResponseMsgAction action) {
        if (loaded) {
            ProcessThemisMsgKeyExchangeResponse(header, response, action);
        }
    }

    /** Key material that the encoder puts in front of every message. */
    public static class ThemisMessageHeader {
        public String UUID;
        public String encryptionKey;
        public String iv;
    }

    /** The DNS name that the encoder builds; empty until a builder succeeds. */
    public static class PreparedQuery {
        /**
         * Initialised to a non-null value, so it can be read before any builder has run.
         */
        public String query = "";
    }

    public static class BSSID {
        public String bssid;

        public BSSID(String bssid) {
            this.bssid = bssid;
        }

        @Override
        public String toString() {
            return bssid;
        }
    }

    public static class AccessPoint {
        public String ssid;
        public boolean isOpen;
        public int bssidCount;
        /**
         * Starts as an empty array with a count of zero, so an access point without BSSIDs still
         * has a non-null array.
         */
        public BSSID[] bssids = new BSSID[0];

        public void setSSID(String ssid) {
            this.ssid = ssid;
        }

        /**
         * Copies the list into a fresh array and keeps bssidCount equal to its length. A null list
         * throws.
         */
        public void setBssidList(List<BSSID> bssidList) {
            bssids = bssidList.toArray(new BSSID[0]);
            bssidCount = bssids.length;
        }

        @Override
        public String toString() {
            // Prints the SSID directly followed by the bracketed BSSIDs, for example home[b1, b2].
            return ssid + java.util.Arrays.toString(bssids);
        }
    }

    public static class CellularNetwork {
        public final int mcc;
        public final int mnc;
        public final int lac;
        public final int cellId;
        public final int systemId;
        public final int networkId;
        public final int baseStationId;

        /**
         * All seven codes are final and set once here, so the object cannot change after
         * construction.
         */
        public CellularNetwork(int mcc, int mnc, int lac, int cellId, int systemId, int networkId, int baseStationId) {
            this.mcc = mcc;
            this.mnc = mnc;
            this.lac = lac;
            this.cellId = cellId;
            this.systemId = systemId;
            this.networkId = networkId;
            this.baseStationId = baseStationId;
        }
    }

    public static class LocationInfo {
        public double Latitude;
        public double Longitude;
    }

    /** What the decoder made of a response: the action, and the JSON payload on THEMIS_SUCCESS. */
    public static class ThemisResponseMsgAction {
        public enum Action {
            THEMIS_SUCCESS,
            THEMIS_BAD_CRYPTO,
            THEMIS_FAILURE
        }

        /**
         * Stored as the enum's ordinal int rather than as the enum itself. It starts at
         * THEMIS_FAILURE, so an untouched action reads as a failure.
         */
        public int mAction = Action.THEMIS_FAILURE.ordinal();
        public String mResponseData;

        public Action getAction() {
            Action[] values = Action.values();
            // Any out-of-range code maps to THEMIS_FAILURE. For example, 1 gives
            // THEMIS_BAD_CRYPTO, while 3 or -1 gives THEMIS_FAILURE.
            return mAction >= 0 && mAction < values.length ? values[mAction] : Action.THEMIS_FAILURE;
        }

        @Override
        public String toString() {
            return getAction() + " " + mResponseData;
        }
    }
}
