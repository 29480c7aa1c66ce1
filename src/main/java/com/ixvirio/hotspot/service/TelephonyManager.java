/*
 * Wraps the platform telephony service so callers get cell, SIM, operator and network facts
 * without compiling against its methods. The constructor looks up the platform class and the
 * service object once. Each instance method then finds the platform method it needs by name
 * through reflection and invokes it on that object. The string and cell getters catch reflection
 * failures and return null or -1, while getNetworkType and the is-queries turn lookup and invoke
 * failures into one of four checked exceptions that carry the wrapper. Three static switch tables
 * classify the int network type codes by generation, radio family and display name. Cell ID and
 * area code first ask TelephonyManagerAPI17 on API 17 and later, and fall back to the older
 * cell-location call when it reports Integer.MAX_VALUE.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.os.Build;

import com.ixvirio.hotspot.core.Hotspot;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Wrapper around android.telephony.TelephonyManager that calls its methods
 * through reflection.
 */
public class TelephonyManager {

    /**
     * Generation buckets returned by getNetworkClass; they are this class's own numbering,
     * separate from the network type codes, and 0 doubles as the unknown bucket.
     */
    static final int NETWORK_CLASS_UNKNOWN = 0;
    static final int NETWORK_CLASS_2_G = 1;
    static final int NETWORK_CLASS_3_G = 2;
    static final int NETWORK_CLASS_4_G = 3;
    /**
     * Network type codes matched against the int that getNetworkType returns; getNetworkClass,
     * getRadioTechnology and networkTypeToName each switch over this set, so a new code has to be
     * added to all three switches or it falls into their unknown defaults.
     */
    static final int NETWORK_TYPE_1xRTT = 7; // Current network is 1xRTT
    static final int NETWORK_TYPE_CDMA = 4; // Current network is CDMA: Either IS95A or IS95B
    static final int NETWORK_TYPE_EDGE = 2; // Current network is EDGE
    static final int NETWORK_TYPE_EHRPD = 14; // Current network is eHRPD
    static final int NETWORK_TYPE_EVDO_0 = 5; // Current network is EVDO revision 0
    static final int NETWORK_TYPE_EVDO_A = 6; // Current network is EVDO revision A
    static final int NETWORK_TYPE_EVDO_B = 12; // Current network is EVDO revision B
    static final int NETWORK_TYPE_GPRS = 1; // Current network is GPRS
    static final int NETWORK_TYPE_HSDPA = 8; // Current network is HSDPA
    static final int NETWORK_TYPE_HSPA = 10; // Current network is HSPA
    static final int NETWORK_TYPE_HSPAP = 15; // Current network is HSPA+
    static final int NETWORK_TYPE_HSUPA = 9; // Current network is HSUPA
    static final int NETWORK_TYPE_IDEN = 11; // Current network is iDen
    static final int NETWORK_TYPE_LTE = 13; // Current network is LTE
    static final int NETWORK_TYPE_UMTS = 3; // Current network is UMTS
    static final int NETWORK_TYPE_UNKNOWN = 0; // Current network is unknown
    /**
     * Radio families produced by getRadioTechnology; isNetworkTypeGSM treats 0 as a failure and
     * only 1 as GSM.
     */
    static final int RADIO_TECHNOLOGY_CDMA = 2; // Phone's radio technology is CDMA
    static final int RADIO_TECHNOLOGY_GSM = 1; // Phone's radio technology is GSM
    static final int RADIO_TECHNOLOGY_UNKNOWN = 0; // Phone's radio technology is unknown

    /**
     * The tag to use when logging.
     */
    private static final String TAG = "TelephonyManager";
    /**
     * Class object of the platform telephony service, used for the by-name method and static-field
     * lookups on the service; set only when Class.forName succeeds.
     */
    private Class<?> mClass = null;
    /**
     * Service instance that the looked-up methods are invoked on; stays null if getSystemService
     * returned null or threw, and the methods test it before their reflective calls so that case
     * yields null, -1 or an Unknown exception.
     */
    private Object mTelephonyManager = null;
    /**
     * Kept only to build a TelephonyManagerAPI17 in getCid and getLac; it is assigned after the
     * service lookup, so it stays null if that lookup threw.
     */
    private Context mContext;

    /**
     * Create a Telephony Manager.
     *
     * @throws ClassNotFoundException
     */
    public TelephonyManager(Context context) throws ClassNotFoundException {
        // Class lookup comes first so a missing platform class surfaces as ClassNotFoundException
        // before any service is fetched; any other exception is swallowed and leaves the remaining
        // fields at their initial values.
        try {
            this.mClass = Class.forName("android.telephony.TelephonyManager");
            this.mTelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE);
            mContext = context;
        } catch (ClassNotFoundException e) {

            // Rethrown so the caller, which must declare it, learns the platform class is absent;
            // the catch-all below would otherwise hide it.
            throw e;
        } catch (Exception e) {

        }
    }

    /**
     * Determines the class of the current network.
     *
     * @return The class of the network.
     * @see TelephonyManager#NETWORK_CLASS_UNKNOWN
     * @see TelephonyManager#NETWORK_CLASS_2_G
     * @see TelephonyManager#NETWORK_CLASS_3_G
     * @see TelephonyManager#NETWORK_CLASS_4_G
     * @see #getNetworkType()
     */
    public static int getNetworkClass(int networkType) {
        // Example: HSPAP (15) gives NETWORK_CLASS_3_G, LTE (13) gives NETWORK_CLASS_4_G and EDGE
        // (2) gives NETWORK_CLASS_2_G; the argument is normally the value from getNetworkType, but
        // any int is accepted.
        int retval;
        switch (networkType) {
            case NETWORK_TYPE_1xRTT:
                retval = NETWORK_CLASS_2_G;
                break;
            case NETWORK_TYPE_CDMA:
                retval = NETWORK_CLASS_2_G;
                break;
            case NETWORK_TYPE_EDGE:
                retval = NETWORK_CLASS_2_G;
                break;
            case NETWORK_TYPE_EVDO_0:
                retval = NETWORK_CLASS_3_G;
                break;
            case NETWORK_TYPE_EVDO_A:
                retval = NETWORK_CLASS_3_G;
                break;
            case NETWORK_TYPE_GPRS:
                retval = NETWORK_CLASS_2_G;
                break;
            case NETWORK_TYPE_HSDPA:
                retval = NETWORK_CLASS_3_G;
                break;
            case NETWORK_TYPE_HSPA:
                retval = NETWORK_CLASS_3_G;
                break;
            case NETWORK_TYPE_HSUPA:
                retval = NETWORK_CLASS_3_G;
                break;
            case NETWORK_TYPE_UMTS:
                retval = NETWORK_CLASS_3_G;
                break;
            case NETWORK_TYPE_EHRPD:
                retval = NETWORK_CLASS_3_G;
                break;
            case NETWORK_TYPE_EVDO_B:
                retval = NETWORK_CLASS_3_G;
                break;
            case NETWORK_TYPE_HSPAP:
                retval = NETWORK_CLASS_3_G;
                break;
            case NETWORK_TYPE_IDEN:
                retval = NETWORK_CLASS_2_G;
                break;
            case NETWORK_TYPE_LTE:
                retval = NETWORK_CLASS_4_G;
                break;
            // Covers NETWORK_TYPE_UNKNOWN (0) and every code not listed above, such as 16, which
            // all map to NETWORK_CLASS_UNKNOWN.
            default:
                retval = NETWORK_CLASS_UNKNOWN;
                break;
        }
        return retval;
    }

    /**
     * @param networkType - network type reported by getNetworkType()
     * @return The radio technology of the network, limited to GSM/CDMA
     * @see TelephonyManager#RADIO_TECHNOLOGY_UNKNOWN
     * @see TelephonyManager#RADIO_TECHNOLOGY_GSM
     * @see TelephonyManager#RADIO_TECHNOLOGY_CDMA
     */
    public static int getRadioTechnology(int networkType) {
        // Groups each network type into a GSM-family or CDMA-family radio; for example UMTS (3)
        // and LTE (13) give RADIO_TECHNOLOGY_GSM, while EVDO_B (12) gives RADIO_TECHNOLOGY_CDMA.
        int radioTechnology;
        switch (networkType) {
            case NETWORK_TYPE_EDGE:
                radioTechnology = RADIO_TECHNOLOGY_GSM;
                break;
            case NETWORK_TYPE_GPRS:
                radioTechnology = RADIO_TECHNOLOGY_GSM;
                break;
            case NETWORK_TYPE_HSDPA:
                radioTechnology = RADIO_TECHNOLOGY_GSM;
                break;
            case NETWORK_TYPE_HSPA:
                radioTechnology = RADIO_TECHNOLOGY_GSM;
                break;
            case NETWORK_TYPE_HSUPA:
                radioTechnology = RADIO_TECHNOLOGY_GSM;
                break;
            case NETWORK_TYPE_UMTS:
                radioTechnology = RADIO_TECHNOLOGY_GSM;
                break;
            case NETWORK_TYPE_HSPAP:
                radioTechnology = RADIO_TECHNOLOGY_GSM;
                break;
            case NETWORK_TYPE_LTE:
                radioTechnology = RADIO_TECHNOLOGY_GSM;
                break;
            case NETWORK_TYPE_1xRTT:
                radioTechnology = RADIO_TECHNOLOGY_CDMA;
                break;
            case NETWORK_TYPE_CDMA:
                radioTechnology = RADIO_TECHNOLOGY_CDMA;
                break;
            case NETWORK_TYPE_EVDO_0:
                radioTechnology = RADIO_TECHNOLOGY_CDMA;
                break;
            case NETWORK_TYPE_EVDO_A:
                radioTechnology = RADIO_TECHNOLOGY_CDMA;
                break;
            case NETWORK_TYPE_EHRPD:
                radioTechnology = RADIO_TECHNOLOGY_CDMA;
                break;
            case NETWORK_TYPE_EVDO_B:
                radioTechnology = RADIO_TECHNOLOGY_CDMA;
                break;
            case NETWORK_TYPE_IDEN:
                radioTechnology = RADIO_TECHNOLOGY_CDMA;
                break;
            // NETWORK_TYPE_UNKNOWN (0) and any unlisted code land here, which isNetworkTypeGSM
            // turns into NetworkTypeUnknownException.
            default:
                radioTechnology = RADIO_TECHNOLOGY_UNKNOWN;
                break;
        }
        return radioTechnology;
    }

    /**
     * Gives a display label for a network type code, e.g. 15 yields "HSPA+"; the result is never
     * null because every branch, the default included, assigns a literal.
     */
    public static String networkTypeToName(int networkType) {
        String ret;
        switch (networkType) {
            case NETWORK_TYPE_UNKNOWN:
                ret = "Unknown";
                break;
            case NETWORK_TYPE_GPRS:
                ret = "GPRS";
                break;
            case NETWORK_TYPE_EDGE:
                ret = "EDGE";
                break;
            case NETWORK_TYPE_UMTS:
                ret = "UMTS";
                break;
            case NETWORK_TYPE_HSDPA:
                ret = "HSDPA";
                break;
            case NETWORK_TYPE_HSUPA:
                ret = "HSUPA";
                break;
            case NETWORK_TYPE_HSPA:
                ret = "HSPA";
                break;
            case NETWORK_TYPE_IDEN:
                ret = "iDen";
                break;
            case NETWORK_TYPE_EVDO_0:
                ret = "EVDO rev. 0";
                break;
            case NETWORK_TYPE_EVDO_A:
                ret = "EVDO rev. A";
                break;
            case NETWORK_TYPE_CDMA:
                ret = "CDMA";
                break;
            case NETWORK_TYPE_1xRTT:
                ret = "1xRTT";
                break;
            case NETWORK_TYPE_EVDO_B:
                ret = "EVDO rev. B";
                break;
            case NETWORK_TYPE_LTE:
                ret = "LTE";
                break;
            case NETWORK_TYPE_EHRPD:
                ret = "eHRPD";
                break;
            case NETWORK_TYPE_HSPAP:
                ret = "HSPA+";
                break;

            // Same label as code 0, so the text cannot tell an unknown code apart from an unlisted
            // one.
            default:
                ret = "Unknown";
                break;
        }

        return ret;
    }

    /**
     * Returns the SIM operator code.
     *
     * @return the SIM operator code, or null if not available
     */
    public String getCarrierCode() {
        // Stays null unless the reflective call completes; lookup or invoke failures are caught
        // below and the null is returned.
        String code = null;

        if (this.mTelephonyManager != null) {
            try {
                // The method is looked up by name on every call rather than cached, so each call
                // repeats the reflection cost.
                final Method method = this.mClass.getMethod("getSimOperator");
                code = (String) method.invoke(this.mTelephonyManager);
            } catch (Exception e) {
            }
        }

        return code;
    }

    /**
     * Returns the current cell ID, or -1 if not available.
     */
    public int getCid() {
        // -1 is the not-available result; cid_API17 keeps -1 below API 17, which is why the test
        // below also gates on the SDK version rather than on this value alone.
        int cid = -1;
        int cid_API17 = -1;

        // On API 17 and later the CellInfo-based path runs first; it returns Integer.MAX_VALUE
        // when no usable registered cell was found.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            cid_API17 = new TelephonyManagerAPI17(mContext).getCi_API17();

        // Integer.MAX_VALUE is the no-result sentinel from the newer path and sends control to the
        // cell-location fallback; any other value, including 0, is returned as is.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && (cid_API17 != Integer.MAX_VALUE)) {
            cid = cid_API17;
        } else if (this.mTelephonyManager != null) {
            try {
                // call getCellLocation
                Method method = this.mClass.getMethod("getCellLocation");
                // A null location makes the getClass call below throw NullPointerException, which
                // the catch absorbs, so cid stays -1.
                final Object location = method.invoke(this.mTelephonyManager);
                // Exact class-name comparison: any other location class, such as a CDMA one or a
                // subclass, skips the call and leaves cid at -1.
                if (location.getClass().getName().equals("android.telephony.gsm.GsmCellLocation")) {
                    method = location.getClass().getMethod("getCid");
                    cid = (Integer) method.invoke(location);
                }
            } catch (Exception e) {
            }
        }
        return cid;
    }

    /**
     * Returns the unique device ID, for example, the IMEI for GSM phones. Return
     * null if device ID is not available.
     */
    public String getDeviceId() {
        // Null when the service is missing or the reflective call fails; the value, null or not,
        // is then passed to Hotspot.hotspotLog.
        String imei = null;
        if (this.mTelephonyManager != null) {
            try {
                Method method = this.mClass.getMethod("getDeviceId");
                imei = (String) method.invoke(this.mTelephonyManager);
            } catch (Exception e) {
            }
        }
        Hotspot.hotspotLog(TAG, "device id = " + imei);
        return imei;
    }

    /**
     * Returns the ICCID (Integrated Circuit Card Identification) value, which is
     * a unique sim card serial number assigned by the card supplier.
     */
    public String getICCID() {
        // Reads the SIM serial through the platform getSimSerialNumber method; null on any caught
        // failure, and the result is logged the same way as in getDeviceId.
        String iccid = null;
        if (this.mTelephonyManager != null) {
            try {
                Method method = this.mClass.getMethod("getSimSerialNumber");
                iccid = (String) method.invoke(this.mTelephonyManager);
            } catch (Exception e) {
            }
        }
        Hotspot.hotspotLog(TAG, "ICCID = " + iccid);
        return iccid;
    }

    /**
     * Returns the Location Area Code (LAC), or -1 if not available.
     */
    public int getLac() {
        // Mirrors getCid: -1 means not available, and Integer.MAX_VALUE from TelephonyManagerAPI17
        // triggers the cell-location fallback. On a registered CDMA cell the newer path yields 0,
        // which is returned directly without fallback.
        int lac = -1;
        int lac_API17 = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            lac_API17 = new TelephonyManagerAPI17(mContext).getLac_API17();

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && (lac_API17 != Integer.MAX_VALUE)) {
            lac = lac_API17;
        } else if (this.mTelephonyManager != null) {
            try {
                // call getCellLocation
                Method method = this.mClass.getMethod("getCellLocation");
                // Only a GsmCellLocation, matched by exact class name, supplies a LAC; a null
                // location throws inside the try and leaves -1.
                final Object location = method.invoke(this.mTelephonyManager);
                if (location.getClass().getName().equals("android.telephony.gsm.GsmCellLocation")) {
                    method = location.getClass().getMethod("getLac");
                    lac = (Integer) method.invoke(location);
                }
            } catch (Exception e) {
            }
        }
        return lac;
    }

    /**
     * Returns the phone number string for line 1, for example, the MSISDN for a
     * GSM phone. If it is not available, the device ID prefixed with "I" is
     * returned instead.
     */
    public String getLine1Number() {
        // Stays null if the service is missing or the lookup throws before any substitute is
        // computed.
        String phonenumber = null;
        if (this.mTelephonyManager != null) {
            try {
                Method method = this.mClass.getMethod("getLine1Number");
                phonenumber = (String) method.invoke(this.mTelephonyManager);
                if (phonenumber == null || phonenumber.length() == 0) {
                    String id = getDeviceId();
                    phonenumber = id;
                    if (id != null && id.length() > 0) {
                        phonenumber = "I" + id;
                    }
                }
            } catch (Exception e) {
            }
        }

        Hotspot.hotspotLog(TAG, "line 1 number = " + phonenumber);
        return phonenumber;
    }

    /**
     * Returns the name of the current network operator, or null if not
     * available.
     */
    String getNetworkName() {
        // Package-private; calls the platform getNetworkOperatorName and returns its value or
        // null, unlike the public getNetworkOperatorName below, which builds a combined string.
        String name = null;
        if (this.mTelephonyManager != null) {
            try {
                final Method method = this.mClass.getMethod("getNetworkOperatorName");
                name = (String) method.invoke(this.mTelephonyManager);
            } catch (Exception e) {
            }
        }

        return name;
    }

    /**
     * Returns the code of the current network operator, or null if not
     * available.
     */
    public String getNetworkOperator() {
        // Null when the service is missing or any reflective step throws; otherwise the raw string
        // from the platform getNetworkOperator.
        String str = null;
        if (this.mTelephonyManager != null) {
            try {
                final Method method = this.mClass.getMethod("getNetworkOperator");
                str = (String) method.invoke(this.mTelephonyManager);
            } catch (Exception e) {
            }
        }

        return str;
    }

    /**
     * Builds a four-part summary in the form simName/networkName [simCode/networkCode], e.g. "A/B
     * [111/222]", by calling four platform getters in turn.
     */
    public String getNetworkOperatorName() {
        String operatorName = null;
        if (this.mTelephonyManager != null) {
            try {
                Method method = this.mClass.getMethod("getSimOperatorName");
                operatorName = (String) method.invoke(this.mTelephonyManager);

                method = this.mClass.getMethod("getNetworkOperatorName");
                // String concatenation renders a null part as the text null. Because operatorName
                // is extended step by step, an exception part-way returns what was built so far,
                // e.g. "A/B" if the getSimOperator step throws.
                operatorName = operatorName + "/" + (String) method.invoke(this.mTelephonyManager);

                method = this.mClass.getMethod("getSimOperator");
                operatorName = operatorName + " [" + (String) method.invoke(this.mTelephonyManager);

                method = this.mClass.getMethod("getNetworkOperator");
                operatorName = operatorName + "/" + (String) method.invoke(this.mTelephonyManager) + "]";
            } catch (Exception e) {
            }
        }

        // Logged whether the result is complete, partial or null.
        Hotspot.hotspotLog(TAG, "operator name = " + operatorName);
        return operatorName;
    }

    /**
     * Returns the radio technology (network type) currently in use on the device
     * for data transmission.
     *
     * @return the network type
     * @see TelephonyManager#NETWORK_TYPE_UNKNOWN
     * @see TelephonyManager#NETWORK_TYPE_GPRS
     * @see TelephonyManager#NETWORK_TYPE_EDGE
     * @see TelephonyManager#NETWORK_TYPE_UMTS
     * @see TelephonyManager#NETWORK_TYPE_HSDPA
     * @see TelephonyManager#NETWORK_TYPE_HSUPA
     * @see TelephonyManager#NETWORK_TYPE_HSPA
     * @see TelephonyManager#NETWORK_TYPE_IDEN
     * @see TelephonyManager#NETWORK_TYPE_EVDO_0
     * @see TelephonyManager#NETWORK_TYPE_EVDO_A
     * @see TelephonyManager#NETWORK_TYPE_CDMA
     * @see TelephonyManager#NETWORK_TYPE_1xRTT
     * @see TelephonyManager#NETWORK_TYPE_EVDO_B
     * @see TelephonyManager#NETWORK_TYPE_LTE
     * @see TelephonyManager#NETWORK_TYPE_EHRPD
     * @see TelephonyManager#NETWORK_TYPE_HSPAP
     */
    public int getNetworkType() throws TelephonyManager.NetworkTypeUnknownException {
        // Unlike the getters above, a failure here is reported by throwing
        // NetworkTypeUnknownException instead of returning a default, starting with a missing
        // service.
        if (this.mTelephonyManager == null) {
            throw new TelephonyManager.NetworkTypeUnknownException(this);
        } else {
            Method method = null;
            // Lookup and invocation sit in separate try blocks so the logged text names the
            // failing step; each checked failure is converted to NetworkTypeUnknownException.
            try {
                method = this.mClass.getMethod("getNetworkType");
            } catch (SecurityException e) {
                Hotspot.hotspotLog(TAG, "getNetworkType: SecurityException: getMethod");

                throw new TelephonyManager.NetworkTypeUnknownException(this);
            } catch (NoSuchMethodException e) {
                Hotspot.hotspotLog(TAG, "getNetworkType: NoSuchMethodException: getMethod");

                throw new TelephonyManager.NetworkTypeUnknownException(this);
            }

            try {
                // The boxed Integer from invoke is unboxed to the raw platform code, which the
                // static tables above interpret.
                return ((Integer) method.invoke(this.mTelephonyManager)).intValue();
            } catch (IllegalArgumentException e) {
                Hotspot.hotspotLog(TAG, "getNetworkType: IllegalArgumentException: invoke");

                throw new TelephonyManager.NetworkTypeUnknownException(this);
            } catch (IllegalAccessException e) {
                Hotspot.hotspotLog(TAG, "getNetworkType: IllegalAccessException: invoke");

                throw new TelephonyManager.NetworkTypeUnknownException(this);
            } catch (InvocationTargetException e) {
                Hotspot.hotspotLog(TAG, "getNetworkType: InvocationTargetException: invoke");

                throw new TelephonyManager.NetworkTypeUnknownException(this);
            }
        }
    }

    /**
     * Returns true if the device is considered roaming on the current network.
     *
     * @throws TelephonyManager.RoamingStateUnknownException
     */
    public boolean isNetworkRoaming() throws TelephonyManager.RoamingStateUnknownException {
        // Only returned on the success path; on any failure an exception is thrown instead of
        // returning this default.
        boolean result = false;

        if (this.mTelephonyManager == null) {
            throw new TelephonyManager.RoamingStateUnknownException(this);
        } else {
            // call isNetworkRoaming
            Method method = null;
            try {
                // A single catch-all covers lookup, invoke and the Boolean cast, and the exception
                // text is logged before it is converted to RoamingStateUnknownException.
                method = this.mClass.getMethod("isNetworkRoaming");
                result = (Boolean) method.invoke(this.mTelephonyManager);
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "isNetworkRoaming Exception " + e);
                throw new TelephonyManager.RoamingStateUnknownException(this);
            }
        }

        Hotspot.hotspotLog(TAG, "isNetworkRoaming = " + result);

        return result;
    }

    /**
     * Returns true if the device is considered to use the GSM network
     *
     * @throws TelephonyManager.NetworkTypeUnknownException
     */
    public boolean isNetworkTypeGSM() throws TelephonyManager.NetworkTypeUnknownException {
        // Combines getNetworkType with getRadioTechnology; example: LTE (13) gives true, EVDO_A
        // (6) gives false, and unknown (0) throws instead of returning false.
        final int type;
        try {
            type = getRadioTechnology(getNetworkType());
        } catch (TelephonyManager.NetworkTypeUnknownException e) {
            // The caught exception is replaced by a fresh one for this same wrapper, so callers
            // see the same type either way.
            Hotspot.hotspotLog(TAG, "isNetworkTypeGSM: SecurityException: getMethod");

            throw new TelephonyManager.NetworkTypeUnknownException(this);
        }

        // An unrecognised code is treated as an error, not as a non-GSM answer, so callers can
        // tell a CDMA result from an undetermined one.
        if (type == RADIO_TECHNOLOGY_UNKNOWN) {
            throw new TelephonyManager.NetworkTypeUnknownException(this);
        }

        return type == RADIO_TECHNOLOGY_GSM;
    }

    /**
     * True only for code 13; any other code, including 0, gives false, while a failure in
     * getNetworkType becomes NetworkTypeUnknownException.
     */
    public boolean isNetworkTypeLTE() throws TelephonyManager.NetworkTypeUnknownException {
        try {
            int networkType = (getNetworkType());
            if (networkType == NETWORK_TYPE_LTE) {
                return true;
            } else {
                return false;
            }

        } catch (TelephonyManager.NetworkTypeUnknownException e) {
            Hotspot.hotspotLog(TAG, "isNetworkTypeGSM: SecurityException: getMethod");

            throw new TelephonyManager.NetworkTypeUnknownException(this);
        }
    }

    /**
     * Returns true if the phone type is GSM
     *
     * @throws TelephonyManager.PhoneTypeUnknownException
     */
    public boolean isPhoneTypeGSM() throws TelephonyManager.PhoneTypeUnknownException {
        // Compares the platform getPhoneType result with the platform's own PHONE_TYPE_GSM
        // constant, both read by reflection; each failing step is logged by name and becomes
        // PhoneTypeUnknownException.
        boolean gsm = false;
        Method method;
        int iphonetype;

        if (this.mTelephonyManager == null) {
            throw new TelephonyManager.PhoneTypeUnknownException(this);
        } else {
            try {
                method = this.mClass.getMethod("getPhoneType");
            } catch (SecurityException e) {
                Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: SecurityException: getMethod");

                throw new TelephonyManager.PhoneTypeUnknownException(this);
            } catch (NoSuchMethodException e) {
                Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: NoSuchMethodException: getMethod");

                throw new TelephonyManager.PhoneTypeUnknownException(this);
            }

            try {
                iphonetype = ((Integer) method.invoke(this.mTelephonyManager)).intValue();
            } catch (IllegalArgumentException e) {
                Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: IllegalArgumentException: invoke");

                throw new TelephonyManager.PhoneTypeUnknownException(this);
            } catch (IllegalAccessException e) {
                Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: IllegalAccessException: invoke");

                throw new TelephonyManager.PhoneTypeUnknownException(this);
            } catch (InvocationTargetException e) {
                Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: InvocationTargetException: invoke");

                throw new TelephonyManager.PhoneTypeUnknownException(this);
            }

            Field field;
            try {
                // The GSM constant is fetched from the platform class at run time rather than
                // written here, so the comparison follows whatever value the platform defines.
                field = this.mClass.getField("PHONE_TYPE_GSM");
            } catch (NoSuchFieldException e) {
                Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: NoSuchFieldException: PHONE_TYPE_GSM");

                throw new TelephonyManager.PhoneTypeUnknownException(this);
            }

            int igsm = 0;

            try {
                // For a static field, Field.getInt ignores its object argument, so passing the
                // Class object here has no effect on the value read.
                igsm = field.getInt(this.mClass);
            } catch (IllegalArgumentException e) {
                Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: IllegalArgumentException: getInt");

                throw new TelephonyManager.PhoneTypeUnknownException(this);
            } catch (IllegalAccessException e) {
                Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: IllegalAccessException: getInt");

                throw new TelephonyManager.PhoneTypeUnknownException(this);
            }

            // Equality with the constant decides the answer; any other phone type gives false.
            gsm = iphonetype == igsm ? true : false;
        }

        Hotspot.hotspotLog(TAG, "isPhoneTypeGSM = " + gsm);

        return gsm;
    }

    /**
     * Returns true if the SIM card is missing.
     *
     * @throws TelephonyManager.SimStateUnknownException
     */
    public boolean isSimAbsent() throws TelephonyManager.SimStateUnknownException {
        // Same pattern as isPhoneTypeGSM: the getSimState result is compared with the platform
        // SIM_STATE_ABSENT constant, and every other SIM state gives false.
        boolean notPresent = false;
        Method method;

        if (this.mTelephonyManager == null) {
            throw new TelephonyManager.SimStateUnknownException(this);
        } else {
            try {
                method = this.mClass.getMethod("getSimState");
            } catch (SecurityException e) {
                Hotspot.hotspotLog(TAG, "isSimAbsent: SecurityException: getMethod");

                throw new TelephonyManager.SimStateUnknownException(this);
            } catch (NoSuchMethodException e) {
                Hotspot.hotspotLog(TAG, "isSimAbsent: NoSuchMethodException: getMethod");

                throw new TelephonyManager.SimStateUnknownException(this);
            }

            int isimstate;
            try {
                isimstate = ((Integer) method.invoke(this.mTelephonyManager)).intValue();
            } catch (IllegalArgumentException e) {
                Hotspot.hotspotLog(TAG, "isSimAbsent: IllegalArgumentException: invoke");

                throw new TelephonyManager.SimStateUnknownException(this);
            } catch (IllegalAccessException e) {
                Hotspot.hotspotLog(TAG, "isSimAbsent: IllegalAccessException: invoke");

                throw new TelephonyManager.SimStateUnknownException(this);
            } catch (InvocationTargetException e) {
                Hotspot.hotspotLog(TAG, "isSimAbsent: InvocationTargetException: invoke");

                throw new TelephonyManager.SimStateUnknownException(this);
            }

            Field field;
            try {
                field = this.mClass.getField("SIM_STATE_ABSENT");
            } catch (NoSuchFieldException e) {
                Hotspot.hotspotLog(TAG, "isSimAbsent: NoSuchFieldException: SIM_STATE_ABSENT");

                throw new TelephonyManager.SimStateUnknownException(this);
            }

            int isimstateabsent = 0;
            try {
                // Static field read; the Class argument is ignored, as in isPhoneTypeGSM.
                isimstateabsent = field.getInt(this.mClass);
            } catch (IllegalArgumentException e) {
                Hotspot.hotspotLog(TAG, "isSimAbsent: IllegalArgumentException: getInt");

                throw new TelephonyManager.SimStateUnknownException(this);
            } catch (IllegalAccessException e) {
                Hotspot.hotspotLog(TAG, "isSimAbsent: IllegalAccessException: getInt");

                throw new TelephonyManager.SimStateUnknownException(this);
            }

            notPresent = isimstate == isimstateabsent ? true : false;
        }
        Hotspot.hotspotLog(TAG, "isSimAbsent = " + notPresent);

        return notPresent;
    }

    /**
     * This exception will be thrown when the sim state is unknown, by
     * {@link TelephonyManager#isSimAbsent}.
     */
    public static class SimStateUnknownException extends Exception {

        /**
         * The default serial version UID.
         */
        private static final long serialVersionUID = 1L;
        /**
         * Reference to the wrapper whose query failed, fixed at construction; the exception
         * carries no message or cause, only this reference.
         */
        final TelephonyManager telephonyManager;

        /**
         * Initializes this class.
         */
        public SimStateUnknownException(TelephonyManager manager) {
            this.telephonyManager = manager;
        }

    }

    /**
     * This exception will be thrown when the network type is unknown, by
     * {@link TelephonyManager#getNetworkType}.
     */
    public static class NetworkTypeUnknownException extends Exception {

        /**
         * The default serial version UID.
         */
        private static final long serialVersionUID = 1L;
        /**
         * Same shape as SimStateUnknownException; thrown by getNetworkType, isNetworkTypeGSM and
         * isNetworkTypeLTE.
         */
        final TelephonyManager telephonyManager;

        /**
         * Initializes this class.
         */
        public NetworkTypeUnknownException(TelephonyManager manager) {
            this.telephonyManager = manager;
        }

    }

    /**
     * This exception will be thrown when the roaming state is unknown, by
     * {@link TelephonyManager#isNetworkRoaming}.
     */
    public static class RoamingStateUnknownException extends Exception {

        /**
         * The default serial version UID.
         */
        private static final long serialVersionUID = 1L;
        /**
         * Same shape as the other Unknown exceptions; thrown only by isNetworkRoaming.
         */
        final TelephonyManager telephonyManager;

        /**
         * Initializes this class.
         */
        public RoamingStateUnknownException(TelephonyManager manager) {
            this.telephonyManager = manager;
        }

    }

    /**
     * This exception will be thrown when the phone type is unknown, by
     * {@link TelephonyManager#isPhoneTypeGSM}.
     */
    public static class PhoneTypeUnknownException extends Exception {

        /**
         * The default serial version UID.
         */
        private static final long serialVersionUID = 1L;
        /**
         * Same shape as the other Unknown exceptions; thrown only by isPhoneTypeGSM.
         */
        final TelephonyManager telephonyManager;

        /**
         * Initializes this class.
         */
        public PhoneTypeUnknownException(TelephonyManager manager) {
            this.telephonyManager = manager;
        }

    }
}
