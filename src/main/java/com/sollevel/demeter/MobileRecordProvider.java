/*
 * Builds a MobileRecord snapshot of the registered cells. getMobileRecord first checks for
 * telephony, a SIM operator, an SDK below S and location permission. It then takes cell info from
 * a shared CellSignalMonitor, or from TelephonyManager.getAllCellInfo when the monitor has none,
 * and hands it to collectMobileRecord with the latest SignalStrength. That method turns each
 * registered cell into an identity record and a signal record for its technology, plus a record
 * joining the two. buildMobileRecord then adds roaming, operator and radio-technology fields to
 * the four lists. All records go through RecordContextBuilder, using per-type builders created
 * once in the constructor and reused on every call.
 */
package com.sollevel.demeter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.sollevel.demeter.record.CdmaIdentityRecord;
import com.sollevel.demeter.record.CdmaRecord;
import com.sollevel.demeter.record.CdmaSignalRecord;
import com.sollevel.demeter.record.GsmIdentityRecord;
import com.sollevel.demeter.record.GsmRecord;
import com.sollevel.demeter.record.GsmSignalRecord;
import com.sollevel.demeter.record.LteIdentityRecord;
import com.sollevel.demeter.record.LteRecord;
import com.sollevel.demeter.record.LteSignalRecord;
import com.sollevel.demeter.record.MobileRecord;
import com.sollevel.demeter.record.RecordBuilderFactory;
import com.sollevel.demeter.record.WcdmaIdentityRecord;
import com.sollevel.demeter.record.WcdmaRecord;
import com.sollevel.demeter.record.WcdmaSignalRecord;

import app.net.mds.MdsUtil;
import app.permission.PermissionManager;
import app.util.DeviceIdentifier;
import app.util.Logger;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

class MobileRecordProvider {

    private static String TAG = "OM.MobileRecordHelper";
    /**
     * Static, so every instance shares one monitor. The first getMobileRecord call that has
     * location permission creates and registers it, and nothing here clears it, so the listener is
     * registered only once.
     */
    private static CellSignalMonitor signalMonitor;

    private Context context;
    /**
     * Stays null below SDK 18. In that case getMobileRecord returns null at once and
     * buildMobileRecord never builds a record.
     */
    private TelephonyManager telephonyManager = null;

    /**
     * One builder per record type, reused for every record of that type. Each cast below assumes
     * createBuilder returns the matching builder for its code; if it does not, the constructor
     * throws ClassCastException.
     */
    private GsmIdentityRecord.Builder gsmIdentityBuilder;
    private LteIdentityRecord.Builder lteIdentityBuilder;
    private WcdmaIdentityRecord.Builder wcdmaIdentityBuilder;
    private CdmaIdentityRecord.Builder cdmaIdentityBuilder;
    private GsmSignalRecord.Builder gsmSignalBuilder;
    private LteSignalRecord.Builder lteSignalBuilder;
    private WcdmaSignalRecord.Builder wcdmaSignalBuilder;
    private CdmaSignalRecord.Builder cdmaSignalBuilder;
    private GsmRecord.Builder gsmRecordBuilder;
    private LteRecord.Builder lteRecordBuilder;
    private WcdmaRecord.Builder wcdmaRecordBuilder;
    private CdmaRecord.Builder cdmaRecordBuilder;
    private MobileRecord.Builder mobileRecordBuilder;

    MobileRecordProvider(Context context) {
        this.context = context;
        if (DeviceIdentifier.getAndroidSdkVersion() >= 18)
            telephonyManager = (TelephonyManager) this.context.getSystemService(Context
                    .TELEPHONY_SERVICE);

        gsmIdentityBuilder = (GsmIdentityRecord.Builder)RecordBuilderFactory.createBuilder(15);
        lteIdentityBuilder = (LteIdentityRecord.Builder)RecordBuilderFactory.createBuilder(19);
        wcdmaIdentityBuilder = (WcdmaIdentityRecord.Builder)RecordBuilderFactory.createBuilder(21);
        cdmaIdentityBuilder = (CdmaIdentityRecord.Builder)RecordBuilderFactory.createBuilder(17);
        gsmSignalBuilder = (GsmSignalRecord.Builder)RecordBuilderFactory.createBuilder(16);
        lteSignalBuilder = (LteSignalRecord.Builder)RecordBuilderFactory.createBuilder(20);
        wcdmaSignalBuilder = (WcdmaSignalRecord.Builder)RecordBuilderFactory.createBuilder(22);
        cdmaSignalBuilder = (CdmaSignalRecord.Builder)RecordBuilderFactory.createBuilder(18);
        gsmRecordBuilder = (GsmRecord.Builder)RecordBuilderFactory.createBuilder(23);
        lteRecordBuilder = (LteRecord.Builder) RecordBuilderFactory.createBuilder(24);
        wcdmaRecordBuilder = (WcdmaRecord.Builder) RecordBuilderFactory.createBuilder(25);
        cdmaRecordBuilder = (CdmaRecord.Builder) RecordBuilderFactory.createBuilder(26);
        mobileRecordBuilder = (MobileRecord.Builder) RecordBuilderFactory.createBuilder(27);
    }

    /**
     * Joins the cell's age with its CDMA identity and signal records into one CdmaRecord.
     */
    private CdmaRecord createCdmaRecord(long ageInNano, CdmaIdentityRecord identity,
            CdmaSignalRecord signal) {

        RecordContextBuilder.CdmaInfo cdmaInfo = new RecordContextBuilder.CdmaInfo();

        cdmaInfo.ageInNano = ageInNano;
        cdmaInfo.identityRecord = identity;
        cdmaInfo.signalRecord = signal;

        return RecordContextBuilder.buildCdmaRecord(cdmaRecordBuilder, cdmaInfo);
    }

    private CdmaSignalRecord createCdmaSignal(CellSignalStrengthCdma cdma) {

        RecordContextBuilder.CdmaSignalInfo signalInfo = new RecordContextBuilder.CdmaSignalInfo();

        // Fills the signal info with CDMA and EVDO dBm and the CDMA level. evDBSignalLevel takes
        // the Ec/Io value read from the cell.
        signalInfo.signalStrength = cdma.getCdmaDbm();
        signalInfo.evSignalStrength = cdma.getEvdoDbm();
        signalInfo.signalLevel = cdma.getCdmaLevel();
        int evdoLevel = cdma.getEvdoLevel();
        signalInfo.evDBSignalLevel = cdma.getCdmaEcio();
        int evdoSnr = cdma.getEvdoSnr();

        return RecordContextBuilder.buildCdmaSignalRecord(cdmaSignalBuilder, signalInfo);
    }

    private LteIdentityRecord createLteIdentity(CellIdentityLte lte) {

        RecordContextBuilder.LteIdentityInfo identityInfo = new RecordContextBuilder.LteIdentityInfo();

        identityInfo.cellId = lte.getCi();
        identityInfo.areaCode = lte.getTac();
        identityInfo.countryCode = lte.getMcc();
        identityInfo.networkCode = lte.getMnc();
        identityInfo.physicalCellId = lte.getPci();
        // the tracking area code is the same getTac() value as the area code.
        identityInfo.trackingAreaCode = lte.getTac();

        // getEarfcn only exists from API 24. Below that, Integer.MAX_VALUE is stored, the value
        // the platform also uses for an unavailable cell field.
        if (DeviceIdentifier.getAndroidSdkVersion() >= 24)
            identityInfo.earfcn = lte.getEarfcn();
        else
            identityInfo.earfcn = Integer.MAX_VALUE;

        return RecordContextBuilder.buildLteIdentityRecord(lteIdentityBuilder, identityInfo);
    }

    /**
     * Joins the cell's age with its LTE identity and signal records.
     */
    private LteRecord createLteRecord(long ageInNano, LteIdentityRecord identity, LteSignalRecord signal) {

        RecordContextBuilder.LteInfo lteInfo = new RecordContextBuilder.LteInfo();

        lteInfo.ageInNano = ageInNano;
        lteInfo.identityRecord = identity;
        lteInfo.signalRecord = signal;

        return RecordContextBuilder.buildLteRecord(lteRecordBuilder, lteInfo);
    }

    private WcdmaRecord createWcdmaRecord(long ageInNano, WcdmaIdentityRecord identity, WcdmaSignalRecord signal) {

        RecordContextBuilder.WcdmaInfo wcdmaInfo = new RecordContextBuilder.WcdmaInfo();

        wcdmaInfo.ageInNano = ageInNano;
        wcdmaInfo.identityRecord = identity;
        wcdmaInfo.signalRecord = signal;

        return RecordContextBuilder.buildWcdmaRecord(wcdmaRecordBuilder, wcdmaInfo);
    }

    /**
     * Copies the CDMA base station, network and system ids and the reported latitude/longitude as
     * they are.
     */
    private CdmaIdentityRecord createCdmaIdentity(CellIdentityCdma cdma) {
        RecordContextBuilder.CdmaIdentityInfo identityInfo = new RecordContextBuilder.CdmaIdentityInfo();

        identityInfo.baseStationId = cdma.getBasestationId();
        identityInfo.networkId = cdma.getNetworkId();
        identityInfo.systemId = cdma.getSystemId();
        identityInfo.latitude = cdma.getLatitude();
        identityInfo.longitude = cdma.getLongitude();

        return RecordContextBuilder.buildCdmaIdentityRecord(cdmaIdentityBuilder, identityInfo);
    }

    /**
     * Takes the base CellSignalStrength type and uses only getDbm, getLevel and getAsuLevel, so
     * any subclass would map the same way.
     */
    private GsmSignalRecord createGsmSignal(CellSignalStrength gsm) {

        RecordContextBuilder.GsmSignalInfo signalInfo = new RecordContextBuilder.GsmSignalInfo();

        signalInfo.signalStrength = gsm.getDbm();
        signalInfo.signalLevel = gsm.getLevel();
        signalInfo.asuSignalLevel = gsm.getAsuLevel();

        return RecordContextBuilder.buildGSMSignalRecord(gsmSignalBuilder, signalInfo);
    }

    private GsmRecord createGsmRecord(long ageInNano, GsmIdentityRecord identity, GsmSignalRecord signal) {
        RecordContextBuilder.GsmInfo gsmInfo = new RecordContextBuilder.GsmInfo();

        gsmInfo.ageInNano = ageInNano;
        gsmInfo.identityRecord = identity;
        gsmInfo.signalRecord = signal;

        return RecordContextBuilder.buildGSMRecord(gsmRecordBuilder, gsmInfo);
    }

    /**
     * LTE signal fields come first from tokens 8 to 11 of the SignalStrength text and then from
     * the cell itself.
     */
    private LteSignalRecord createLteSignal(CellSignalStrengthLte lte, SignalStrength signalStrength) {
        RecordContextBuilder.LteSignalInfo info = new RecordContextBuilder.LteSignalInfo();

        // Values found in the space-separated text of SignalStrength take precedence over the cell's own
        String strength = signalStrength != null ? signalStrength.toString() : "";
        // A null SignalStrength gives "" and a single empty token, so every index check fails and
        // only cell values are used. For example, a twelve-token string ending "-95 -105 -10 30"
        // yields signalStrength -95, rsrp -105, rsrq -10 and rssnr 30.
        String[] parts = strength.split(" ");

        // A token that is missing or not a plain integer is ignored and the cell's own value is
        // used instead.
        info.signalStrength = isIntToken(parts, 8) ? Integer.valueOf(parts[8]) : lte.getDbm();
        info.signalLevel = lte.getLevel();
        info.asuSignalLevel = lte.getAsuLevel();
        // Below SDK 26 without a usable token, rsrp is left at whatever default LteSignalInfo holds,
        // unlike rsrq and rssnr, which get Integer.MAX_VALUE.
        if (isIntToken(parts, 9))
            info.rsrpLevel = Integer.valueOf(parts[9]);
        else if (DeviceIdentifier.getAndroidSdkVersion() >= 26) {
            // getRsrp is only called from API 26 on.
            info.rsrpLevel = lte.getRsrp();
        }
        if (isIntToken(parts, 10))
            info.rsrqLevel = Integer.valueOf(parts[10]);
        else if (DeviceIdentifier.getAndroidSdkVersion() < 26)
            info.rsrqLevel = Integer.MAX_VALUE;
        else
            info.rsrqLevel = lte.getRsrq();
        if (isIntToken(parts, 11))
            info.rssnrLevel = Integer.valueOf(parts[11]);
        else if (DeviceIdentifier.getAndroidSdkVersion() < 26)
            info.rssnrLevel = Integer.MAX_VALUE;
        else
            info.rssnrLevel = lte.getRssnr();

        // Logs the four chosen values so the token-versus-cell choice can be traced.
        Logger.info(TAG, String.format("SignalStrength %d,   Rsrp %d, Rsrq %d, Rssnr %d", info.signalStrength, info.rsrpLevel, info.rsrqLevel, info.rssnrLevel));

        return RecordContextBuilder.buildLteSignalRecord(lteSignalBuilder, info);
    }

    /**
     * Returns true only when the index is inside the array and the token parses as an int. For
     * example, "-95" passes, while "" and "2147483648" (too big for int) fail.
     */
    private static boolean isIntToken(String[] parts, int index) {
        if (parts.length <= index)
            return false;
        try {
            Integer.parseInt(parts[index]);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns null when telephonyManager is null, and then no roaming or operator lookup runs. The
     * lists are passed through as they are and may be empty.
     */
    private MobileRecord buildMobileRecord(List<GsmRecord> gsmRecords,
                                           List<LteRecord> lteRecords,
                                           List<WcdmaRecord> wcdmaRecords,
                                           List<CdmaRecord> cdmaRecords) {

        MobileRecord mobileRecord = null;

        if (telephonyManager != null) {
            RecordContextBuilder.MobileStats mobileStats = new RecordContextBuilder.MobileStats();

            // Roaming is stored as a number: 1 when roaming, 0 otherwise.
            mobileStats.roamingValue = telephonyManager.isNetworkRoaming() ? 1 : 0;

            String mobileCarrier = telephonyManager.getNetworkOperator();
            // A null or empty operator string leaves mobileCarrierNumber at its default; otherwise
            // the operator string is stored trimmed.
            if (! TextUtil.isNullOrEmpty(mobileCarrier)) {
                mobileStats.mobileCarrierNumber = mobileCarrier.trim();
            }

            mobileStats.gsmRecords = gsmRecords;
            mobileStats.lteRecords = lteRecords;
            mobileStats.wcdmaRecords = wcdmaRecords;
            mobileStats.cdmaRecords = cdmaRecords;

            mobileStats.radioTechnology = MdsUtil.getDetailedNetworkClass(context);

            mobileRecord = RecordContextBuilder.buildMobileRecord(mobileRecordBuilder, mobileStats);
        }

        return mobileRecord;
    }

    /**
     * Maps the WCDMA cid, lac, mcc and mnc, and stores the primary scrambling code as
     * scramblingCode.
     */
    private WcdmaIdentityRecord createWcdmaIdentity(CellIdentityWcdma wcdma) {
        RecordContextBuilder.WcdmaIdentityInfo identityInfo = new RecordContextBuilder.WcdmaIdentityInfo();

        identityInfo.cellId = wcdma.getCid();
        identityInfo.areaCode = wcdma.getLac();
        identityInfo.countryCode = wcdma.getMcc();
        identityInfo.networkCode = wcdma.getMnc();
        identityInfo.scramblingCode = wcdma.getPsc();

        return RecordContextBuilder.buildWcdmaIdentityRecord(wcdmaIdentityBuilder, identityInfo);
    }

    /**
     * Same dBm/level/ASU mapping as GSM, but typed to WCDMA.
     */
    private WcdmaSignalRecord createWcdmaSignal(CellSignalStrengthWcdma wcdma) {
        RecordContextBuilder.WcdmaSignalInfo signalInfo = new RecordContextBuilder.WcdmaSignalInfo();

        signalInfo.signalStrength = wcdma.getDbm();
        signalInfo.signalLevel = wcdma.getLevel();
        signalInfo.asuSignalLevel = wcdma.getAsuLevel();

        return RecordContextBuilder.buildWcdmaSignalRecord(wcdmaSignalBuilder, signalInfo);
    }

    /**
     * Records are built in list order, so each per-technology list keeps the order of the input
     * cells.
     */
    private MobileRecord collectMobileRecord(List <CellInfo> cellInfo, SignalStrength signalStrength) {

        MobileRecord mobileRecord = null;

        try {
            List<GsmRecord> gsmRecords = new ArrayList<>();
            List<LteRecord> lteRecords = new ArrayList<>();
            List<WcdmaRecord> wcdmaRecords = new ArrayList<>();
            List<CdmaRecord> cdmaRecords = new ArrayList<>();

            // A null list is only logged. The record is still built, with four empty lists.
            if (cellInfo == null)
                Logger.info(TAG, "no cell info");
            else
                for (CellInfo cell : cellInfo) {
                    boolean registered = cell.isRegistered();
                    // Age in nanoseconds since the cell was measured; both values count from boot.
                    // For example, a clock of 5,000,000,000 and a stamp of 4,200,000,000 give
                    // 800,000,000 ns.
                    long when = SystemClock.elapsedRealtimeNanos() - cell.getTimeStamp();

                    // Unregistered cells are skipped, and so is any cell type other than GSM, LTE,
                    // WCDMA and CDMA.
                    if (registered) {
                        if (cell instanceof CellInfoGsm) {
                            CellInfoGsm gsm = (CellInfoGsm) cell;
                            CellIdentityGsm identity = gsm.getCellIdentity();
                            CellSignalStrengthGsm signal = gsm.getCellSignalStrength();
                            gsmRecords.add(
                                    createGsmRecord(when,
                                            createGSMIdentityRecord(identity),
                                            createGsmSignal(signal)
                                    ));
                        } else if (cell instanceof CellInfoLte) {
                            CellInfoLte lte = (CellInfoLte) cell;
                            CellIdentityLte identity = lte.getCellIdentity();
                            CellSignalStrengthLte signal = lte.getCellSignalStrength();

                            lteRecords.add(
                                    createLteRecord(when,
                                            createLteIdentity(identity),
                                            createLteSignal(signal, signalStrength)
                                    )
                            );
                        } else if (cell instanceof CellInfoWcdma) {
                            CellInfoWcdma wcdma = (CellInfoWcdma) cell;
                            CellIdentityWcdma identity = wcdma.getCellIdentity();
                            CellSignalStrengthWcdma signal = wcdma.getCellSignalStrength();

                            wcdmaRecords.add(
                                    createWcdmaRecord(when,
                                            createWcdmaIdentity(identity),
                                            createWcdmaSignal(signal)
                                    )
                            );
                        } else if (cell instanceof CellInfoCdma) {
                            CellInfoCdma cdma = (CellInfoCdma) cell;
                            CellIdentityCdma identity = cdma.getCellIdentity();
                            CellSignalStrengthCdma signal = cdma.getCellSignalStrength();

                            cdmaRecords.add(
                                    createCdmaRecord(when,
                                            createCdmaIdentity(identity),
                                            createCdmaSignal(signal)
                                    )
                            );
                        }
                    }
                }


            mobileRecord = buildMobileRecord(gsmRecords, lteRecords, wcdmaRecords, cdmaRecords);

        } catch (Exception ex) {
            Logger.error(TAG, "Exception", ex.getMessage());
        }

        return mobileRecord;
    }

    /**
     * Protected, unlike the other create methods, so a subclass can change how GSM identities are
     * mapped.
     */
    protected GsmIdentityRecord createGSMIdentityRecord(CellIdentityGsm gsm) {
        RecordContextBuilder.GsmIdentityInfo identityInfo = new RecordContextBuilder.GsmIdentityInfo();

        identityInfo.cellId = gsm.getCid();
        identityInfo.areaCode = gsm.getLac();
        identityInfo.countryCode = gsm.getMcc();
        identityInfo.networkCode = gsm.getMnc();

        return RecordContextBuilder.buildGSMIdentityRecord(gsmIdentityBuilder, identityInfo);
    }

    /**
     * Returns null for each unmet condition below, in order: no TelephonyManager, no SIM operator,
     * SDK S or newer, or no location permission.
     */
    @SuppressLint("MissingPermission")
    public MobileRecord getMobileRecord() {
        if (telephonyManager == null)
            return null;

        // A null or empty SIM operator string is treated as having no SIM, so no record is built.
        if (TextUtil.isNullOrEmpty(telephonyManager.getSimOperator()))
            return null;

        // From Android 12 (S) on, no record is produced at all, whatever the permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return null;

        if (PermissionManager.getInstance(context).hasLocationPermission()) {
            // Registers for cell location, cell info and signal strength changes once, on the
            // first call that has permission.
            if (signalMonitor == null) {
                signalMonitor = new CellSignalMonitor(context);
                telephonyManager.listen(signalMonitor,
                        PhoneStateListener.LISTEN_CELL_LOCATION |
                                PhoneStateListener.LISTEN_CELL_INFO |
                                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }

            // Uses the monitor's cached list when it is non-null and non-empty; otherwise it
            // queries getAllCellInfo directly.
            List<CellInfo> cellInfo =
                    signalMonitor.getCurrentCellInfo() != null
                            && !signalMonitor.getCurrentCellInfo()
                            .isEmpty() ?
                            signalMonitor.getCurrentCellInfo() :
                            telephonyManager.getAllCellInfo();
            // May be null, for example before any signal update arrives. createLteSignal then
            // falls back to the cell's own values.
            SignalStrength signalStrength = signalMonitor.getSignalStrength();

            return collectMobileRecord(cellInfo, signalStrength);
        }

        return null;
    }
}
