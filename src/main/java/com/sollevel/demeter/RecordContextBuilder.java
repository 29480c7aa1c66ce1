/*
 * Turns data collected during a Wi-Fi session into report record objects, using builders obtained
 * from RecordBuilderFactory. The inputs are accumulator groups of string values, the plain info
 * holders nested here, WifiNetwork objects and telephony state. Most methods are independent
 * static conversions, but larger records take finished smaller ones. Network records go into a
 * scan list, and a scan list into a scan record. Association, AmIOn and attempt records go into
 * the auth record, and the start, network and auth records go into the active record. Callers must
 * therefore build the inner records first and store them on the info holders. buildAuthRecord also
 * writes its results back into the AuthInfo it receives.
 */
package com.sollevel.demeter;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import app.net.mds.MdsUtil;
import app.diagnostic.AccumulatorGroup;
import app.diagnostic.AccumulatorNode;
import app.network2.NetworkCollection;
import app.network2.NetworkService;
import app.profile.WifiNetworkRecord;
import app.util.NumberParser;
import app.util.Logger;
import app.util.TextUtil;
import app.util.ZipUtil;
import app.wifi.WifiNetwork;

import com.sollevel.demeter.record.ActiveRecord;
import com.sollevel.demeter.record.ActiveStartRecord;
import com.sollevel.demeter.record.ActivityRecognitionRecord;
import com.sollevel.demeter.record.AmIOnRecord;
import com.sollevel.demeter.record.AmIOnTraceRecord;
import com.sollevel.demeter.record.AssociationRecord;
import com.sollevel.demeter.record.AuthAttemptRecord;
import com.sollevel.demeter.record.AuthRecord;
import com.sollevel.demeter.record.BlobRecord;
import com.sollevel.demeter.record.CdmaIdentityRecord;
import com.sollevel.demeter.record.CdmaRecord;
import com.sollevel.demeter.record.CdmaSignalRecord;
import com.sollevel.demeter.record.CellRecord;
import com.sollevel.demeter.record.DeviceRecord;
import com.sollevel.demeter.record.DhcpRecord;
import com.sollevel.demeter.record.FhisAttemptRecord;
import com.sollevel.demeter.record.FlightInfoRecord;
import com.sollevel.demeter.record.GeoRecord;
import com.sollevel.demeter.record.GsmIdentityRecord;
import com.sollevel.demeter.record.GsmRecord;
import com.sollevel.demeter.record.GsmSignalRecord;
import com.sollevel.demeter.record.KronosResponseRecord;
import com.sollevel.demeter.record.LteIdentityRecord;
import com.sollevel.demeter.record.LteRecord;
import com.sollevel.demeter.record.LteSignalRecord;
import com.sollevel.demeter.record.MobileRecord;
import com.sollevel.demeter.record.NetworkRecord;
import com.sollevel.demeter.record.PageSourceRecord;
import com.sollevel.demeter.record.RecordBuilderFactory;
import com.sollevel.demeter.record.ScanListRecord;
import com.sollevel.demeter.record.ScanRecord;
import com.sollevel.demeter.record.SpeedRecord;
import com.sollevel.demeter.record.TunnelRecord;
import com.sollevel.demeter.record.WcdmaIdentityRecord;
import com.sollevel.demeter.record.WcdmaRecord;
import com.sollevel.demeter.record.WcdmaSignalRecord;
import com.sollevel.demeter.record.WifiSessionRecord;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class builds Active/Auth/AmIOn/Association/network/scan/cellular report records.
 */
class RecordContextBuilder {

    /**
     * Log tag used by every Logger.error call in this class.
     */
    private static String TAG = "OM.RecordContextBuilder";

    /**
     * Reads the top-level connection status, status code and login start time from the
     * accumulator. Each child of its "Authentication" group then becomes one AuthAttemptRecord.
     * These attempts are wrapped together with the association, AmIOn and flight info records
     * already stored on authInfo. The results are written back into authInfo (result,
     * sqmStatusCode, startTimeMillis, authAttemptsRecords), so the caller sees them even when the
     * builder is missing and null is returned. With a null accumulator, the record gets an empty
     * attempt list and the call time as its end.
     */
    public static AuthRecord buildAuthRecord(ActiveSessionInfo.AuthInfo authInfo, AccumulatorGroup accumulator) {
        AuthRecord rec = null;
        AuthRecord.Builder builder = (AuthRecord.Builder) RecordBuilderFactory.createBuilder(9);

        // Build the authAttempts record
        authInfo.authAttemptsRecords = new ArrayList<AuthAttemptRecord>();
        // The end time defaults to the call time. Each attempt that reports a non-empty
        // ConnectionEndTimeMillis replaces it, and the value carries into later attempts and the
        // outer record. Example: if three attempts report 1000, nothing and 3000, their end stamps
        // are 1000, 1000 and 3000, and the auth record ends at 3000.
        long endTimeMillis = System.currentTimeMillis();
        long startTimeMillis;
        String authMethod;
        int statusCode;
        int connectionStatus;
        int loginRetry;
        AccumulatorGroup fhis2LoginAccumulator;
        List<FhisAttemptRecord> curationRecords;
        List<String> forms;
        List<String> pages;
        String sSreportEndTime, value;
        // With a null accumulator nothing below is read, so authInfo keeps whatever result and
        // status code it already had and its construction-time start.
        if (accumulator != null) {
            AccumulatorGroup auth = accumulator.getAccumulator("Authentication");
            // NumberParser decides what a missing or non-numeric string becomes. The result set
            // here is overwritten by every attempt in the loop, so this top-level status only
            // survives when there are no attempts.
            connectionStatus = NumberParser.getInteger(accumulator.getValue("connectionStatus"));
            authInfo.result = connectionStatus;
            statusCode = NumberParser.getInteger(accumulator.getValue("connectionStatusCode"));
            // sqmStatusCode comes only from this top-level value. Override codes found on
            // individual attempts go to the attempt records alone.
            authInfo.sqmStatusCode = statusCode;
            // This is the session's login start, despite the variable name. It replaces
            // authInfo.startTimeMillis only when it is non-empty; otherwise the value set when
            // AuthInfo was created stays.
            sSreportEndTime = accumulator.getValue("loginStartTimeMillis");

            if (!TextUtil.isNullOrEmpty(sSreportEndTime)) {
                authInfo.startTimeMillis = NumberParser.getLong(sSreportEndTime);
            }
            // A missing "Authentication" group leaves the attempt list empty, but the top-level
            // result and status code are still recorded.
            if (auth != null) {
                List<AccumulatorNode> list = auth.getList();
                for (int index = 0; index < list.size(); index++) {
                    // Every node in the list is cast to AccumulatorGroup, so the group must hold
                    // only groups; any other node type throws ClassCastException here.
                    AccumulatorGroup authAttemptAcc = (AccumulatorGroup) list.get(index);
                    AuthAttemptRecord.Builder authAttemptBuilder =
                            (AuthAttemptRecord.Builder) RecordBuilderFactory.createBuilder(10);
                    // The same variable is reused to hold each attempt's own start time, which
                    // NumberParser converts below.
                    sSreportEndTime = authAttemptAcc.getValue("loginStartTimeMillis");
                    startTimeMillis = NumberParser.getLong(sSreportEndTime);
                    // The raw method value is first mapped through
                    // RecordValueFormatter.getAccessLabel. The "8021x" check therefore compares
                    // against the formatted label, not the stored string.
                    authMethod = RecordValueFormatter.getAccessLabel(authAttemptAcc.getValue("authMethod"));
                    if (authMethod.equals("8021x")) {
                        //When authMethod is 8021x, the access procedure is reported instead
                        authMethod = authAttemptAcc.getValue("accessProcedure");
                    }

                    // Each attempt also overwrites authInfo.result. After the loop it holds the
                    // last attempt's status, which both that attempt and the outer record report.
                    connectionStatus = NumberParser.getInteger(authAttemptAcc.getValue("connectionStatus"));
                    authInfo.result = connectionStatus;

                    // A non-empty "ConnectionStatusCodeOverride" wins over "connectionStatusCode".
                    // Example: override "12" with code "5" reports 12; an empty override reports
                    // 5.
                    value = authAttemptAcc.getValue("ConnectionStatusCodeOverride");
                    if (TextUtil.isNullOrEmpty(value)) {
                        value = authAttemptAcc.getValue("connectionStatusCode");
                    }
                    statusCode = NumberParser.getInteger(value);

                    String sessionID = authAttemptAcc.getValue("sessionId");

                    value = authAttemptAcc.getValue("ConnectionEndTimeMillis");
                    if (!TextUtil.isNullOrEmpty(value)) {
                        endTimeMillis = NumberParser.getLong(value);
                    }

                    String dsLoginSequence = authAttemptAcc.getValue("dsLoginSequence");

                    // A missing or empty "GISRedirectCount" counts as one redirect. A present
                    // value is parsed as given, so "0" reports 0 and "3" reports 3.
                    value = authAttemptAcc.getValue("GISRedirectCount");

                    if (TextUtil.isNullOrEmpty(value)) {
                        loginRetry = 1;
                    } else {
                        loginRetry = NumberParser.getInteger(value);
                    }

                    // The start stamp is this attempt's own value. The end stamp may be inherited
                    // from an earlier attempt or the call time, as traced above.
                    authAttemptBuilder.addStartTimeStamp(startTimeMillis);
                    authAttemptBuilder.addEndTimeStamp(endTimeMillis);

                    // Adding the fhis2LoginInfo accumulator data to AuthAttempt Record
                    fhis2LoginAccumulator = authAttemptAcc.getAccumulator("fhis2LoginInfo");
                    // A fresh list is created for each attempt, so curation records from one
                    // attempt never appear on another.
                    curationRecords = new LinkedList<FhisAttemptRecord>();
                    if (fhis2LoginAccumulator != null) {
                        curationRecords.addAll(buildFhisAttemptRecords(fhis2LoginAccumulator));
                        // Forms and pages are read only when the "fhis2LoginInfo" group exists.
                        // Each string is compressed and Base64-encoded on its own, giving one
                        // encoded entry per captured string in accumulator order.
                        forms = fhis2LoginAccumulator.getAllValues("forms");
                        pages = fhis2LoginAccumulator.getAllValues("pages");

                        if (forms != null) {
                            for (String inLinks : forms) {
                                authAttemptBuilder.addForm(compressAndEncode(inLinks));
                            }
                        }
                        if (pages != null) {
                            for (String outLinks : pages) {
                                authAttemptBuilder.addPage(compressAndEncode(outLinks));
                            }
                        }
                    }
                    //authMethod may have been replaced by the access procedure
                    authAttemptBuilder.addAuth(authMethod);
                    authAttemptBuilder.addSQMStatusCode(statusCode);
                    authAttemptBuilder.addSessionId(sessionID);
                    authAttemptBuilder.addNumberRedirect(loginRetry);
                    // The result passed here is the value just taken from this attempt's
                    // connectionStatus.
                    authAttemptBuilder.addResult(authInfo.result);
                    authAttemptBuilder.addDSLoginSequence(dsLoginSequence);

                    // Curation records are attached only when at least one "fhis2Attempt" child
                    // was found; otherwise the builder keeps its own default for that field.
                    if (curationRecords.size() > 0) {
                        authAttemptBuilder.addCurationRecords(curationRecords);
                    }
                    AuthAttemptRecord attemptRec = authAttemptBuilder.build();
                    // Add this auth attempt to the list
                    authInfo.authAttemptsRecords.add(attemptRec);
                }
            }
        }
        // Without a builder the method returns null, but authInfo has already been updated with
        // the attempts and the result.
        if (builder != null) {
            // Build auth section.
            builder.addStartTimeStamp(authInfo.startTimeMillis);
            // This end time is the last attempt end that was reported, or the call time when none
            // was.
            builder.addEndTimeStamp(endTimeMillis);
            builder.addAssociationRecord(authInfo.associationRecord);
            builder.addAmIOnRecord(authInfo.amIOnRecord);
            // The list handed over is the same one stored on authInfo.authAttemptsRecords.
            builder.addAuthAttemptsRecord(authInfo.authAttemptsRecords);
            builder.addResult(authInfo.result);
            builder.addFlightInfoRecord(authInfo.flightInfoRecord);
            builder.addSQMStatusCode(authInfo.sqmStatusCode);
            builder.addInheritSource(authInfo.inheritSource);
            builder.addUserCaptivePortalAction(authInfo.userCaptivePortalAction);
            rec = builder.build();
        }
        return rec;
    }

    /**
     * Build ActiveStartRecord object.
     *
     * @param activeStartInfo A <code>ActiveSessionInfo.ActiveStartInfo</code> object.
     * @return <code>ActiveStartRecord</code> object.
     */

    public static ActiveStartRecord buildActiveStartRecord
            (ActiveSessionInfo.ActiveStartInfo activeStartInfo) {

        ActiveStartRecord rec = null;
        ActiveStartRecord.Builder builder = (ActiveStartRecord.Builder)
                RecordBuilderFactory.createBuilder(11);
        // Copies every ActiveStartInfo field unchanged into the record. A missing builder is
        // logged and yields null. Unless the caller changes them, decisionSource is reported as -1
        // and the Kronos response list as empty.
        if (builder != null) {
            builder.addTimeStamp(activeStartInfo.timeStamp);
            builder.addActiveNetworkRecord(activeStartInfo.activeNetworkRecord);
            builder.addBaseSessionId(activeStartInfo.baseSessionId);
            builder.addScanRecord(activeStartInfo.scanRecord);
            builder.addDeviceRecord(activeStartInfo.deviceRecord);
            builder.addConnectionSource(activeStartInfo.connectionSource);
            builder.addAuthType(activeStartInfo.authType);
            builder.addDecisionSource(activeStartInfo.decisionSource);
            builder.addKronosResponseList(activeStartInfo.kronosResponseList);
            builder.addWiFiConnectReason(activeStartInfo.wifiConnectReason);
            builder.addSignalStrength(activeStartInfo.signalStrength);
            rec = builder.build();
        } else {
            Logger.error(TAG, "builder cannot be null");
        }
        return rec;
    }

    /**
     * Build ActiveRecord object.
     *
     * @return <code>ActiveRecord</code> object.
     */

    public static ActiveRecord buildActiveRecord(ActiveSessionInfo activeSessionInfo) {

        ActiveRecord rec = null;
        ActiveRecord.Builder builder = (ActiveRecord.Builder) RecordBuilderFactory.createBuilder
                (2);
        // Combines records built earlier (active start, network, auth, geo) with the lists
        // collected during the session. An unset endTimeMillis is reported as 0 and an unset
        // disconnect reason as -1.
        if (builder != null) {
            builder.addActiveStartRecord(activeSessionInfo.activeStartRecord);
            builder.addNetworkRecord(activeSessionInfo.networkRecord);
            builder.addSpeedTestRecord(activeSessionInfo.speedTestRecords);
            builder.addAuthRecord(activeSessionInfo.authRecord);
            builder.addGeoPointRecord(activeSessionInfo.geoRecord);
            builder.addScanRecords(activeSessionInfo.scanRecords);
            builder.addWiFiDisconnectReason(activeSessionInfo.wifiDisconnectReason);
            builder.addEndTimeStamp(activeSessionInfo.endTimeMillis);
            rec = builder.build();
        } else {
            Logger.error(TAG, "active rec builder cannot be null");
        }
        return rec;
    }

    /**
     * Build AssociationRecord object.
     *
     * @param associationInfo A <code>ActiveSessionInfo.AssociationInfo</code> object.
     * @return <code>AssociationRecord</code> rec.
     */
    public static AssociationRecord buildAssociationRecord(ActiveSessionInfo.AssociationInfo associationInfo) {

        AssociationRecord rec = null;
        AssociationRecord.Builder builder = (AssociationRecord.Builder)
                RecordBuilderFactory.createBuilder(5);
        // ipStack is the DhcpRecord that buildDhcpRecord produced for this association. All fields
        // are copied as they are.
        if (builder != null) {
            builder.addStartTimeStamp(associationInfo.startTimeMillis);
            builder.addEndTimeStamp(associationInfo.endTimeMillis);
            builder.addIPStack(associationInfo.ipStack);
            builder.addResultCode(associationInfo.resultCode);
            builder.addSignalStrength(associationInfo.signalStrength);
            rec = builder.build();
        } else {
            Logger.error(TAG, "assoc builder cannot be null");
        }
        return rec;
    }

    /**
     * Build AmIOn object
     *
     * @param amIOnInfo              A <code>ActiveSessionInfo.AmIOnInfo</code> object.
     * @param shouldCompressContents boolean if page source need to be compressed.
     * @param amIOnTraceAcc          accumulator node holding list of trace accum
     * @return <code>AmIOnRecord</code>
     */
    public static AmIOnRecord buildAmIOnRecord(ActiveSessionInfo.AmIOnInfo amIOnInfo, boolean shouldCompressContents, AccumulatorGroup amIOnTraceAcc) {
        AmIOnRecord rec = null;
        AmIOnRecord.Builder builder = (AmIOnRecord.Builder) RecordBuilderFactory.createBuilder(3);
        // The trace list is created on every call, even when the builder is missing and null is
        // returned.
        List<AmIOnTraceRecord> amIOnTraceRecords = new ArrayList<AmIOnTraceRecord>();
        if (builder != null) {
            // amIOnTraceAcc is dereferenced whenever the builder exists, so callers must pass a
            // non-null group. Each "AmIOnTrace" child produces one trace record, in list order.
            List<AccumulatorGroup> amIOnTraceAccums = amIOnTraceAcc.getAllAccumulators("AmIOnTrace");
            if (amIOnTraceAccums != null) {
                for (AccumulatorGroup acc : amIOnTraceAccums) {
                    // Null entries in the child list are skipped without producing a trace record.
                    if (acc != null) {
                        AmIOnTraceRecord.Builder amIOnTraceRecordBuilder = (AmIOnTraceRecord.Builder) RecordBuilderFactory.createBuilder
                                (4);
                        PageSourceRecord.Builder pageSourceRecordBuilder = (PageSourceRecord.Builder) RecordBuilderFactory.createBuilder
                                (8);
                        String url = acc.getValue("URL");
                        String userAgent = acc.getValue("UserAgent");
                        // The response body is reported raw unless shouldCompressContents is set.
                        String responseContent = acc.getValue("ResponseData");
                        // A missing or non-numeric "StatusCode" is reported with the parser's
                        // default value.
                        int httpStatusCode = NumberParser.getInteger(acc.getValue("StatusCode"));
                        // Boolean.parseBoolean is true only for "true" in any letter case, so a
                        // missing or malformed value counts as false.
                        boolean manualRedirectEnabled = Boolean.parseBoolean(acc.getValue("manualRedirect"));
                        String startTimeMillis = acc.getValue("traceStartMillis");
                        String endTimeMillis = acc.getValue("traceEndMillis");
                        // Example: "true" or "TRUE" gives redirect type 0; "false", "yes" or a
                        // missing value gives 1.
                        int redirectType = !manualRedirectEnabled ? 1 : 0;

                        // The content is compressed and then Base64-encoded with NO_WRAP, the same
                        // transform compressAndEncode applies, so the content stays on a single
                        // line.
                        if (shouldCompressContents) {
                            responseContent = Base64.encodeToString(ZipUtil.compress(responseContent), Base64.NO_WRAP);
                        }

                        pageSourceRecordBuilder.addUserAgent(userAgent);
                        pageSourceRecordBuilder.addRedirectType(redirectType);
                        pageSourceRecordBuilder.addPageContent(responseContent);
                        PageSourceRecord pageSourceRecord = pageSourceRecordBuilder.build();

                        // The trace start and end strings go through NumberParser, so a missing
                        // stamp becomes the parser's default rather than an exception.
                        long startTime = NumberParser.getLong(startTimeMillis);
                        long endTime = NumberParser.getLong(endTimeMillis);

                        amIOnTraceRecordBuilder.addStartTimeStamp(startTime);
                        amIOnTraceRecordBuilder.addEndTimeStamp(endTime);
                        amIOnTraceRecordBuilder.addUrl(url);
                        amIOnTraceRecordBuilder.addPageSourceRecord(pageSourceRecord);
                        amIOnTraceRecordBuilder.addHttpStatusCode(httpStatusCode);

                        AmIOnTraceRecord amIOnTraceRecord = amIOnTraceRecordBuilder.build();
                        amIOnTraceRecords.add(amIOnTraceRecord);
                        // amIOnAttempts is set to the new list only once at least one trace
                        // exists. With no traces, whatever list amIOnInfo already held, possibly
                        // null, is reported.
                        amIOnInfo.amIOnAttempts = amIOnTraceRecords;
                    }
                }
            }
            // The outer start, end, result and connection type come from amIOnInfo, not from the
            // individual traces.
            builder.addStartTimeStamp(amIOnInfo.startTimeMillis);
            builder.addEndTimeStamp(amIOnInfo.endTimeMillis);
            builder.addAmIOnAttempts(amIOnInfo.amIOnAttempts);
            builder.addResult(amIOnInfo.result);
            builder.addConnectionType(amIOnInfo.connectionType);
            rec = builder.build();
        }
        return rec;
    }

    /**
     * This method returns the Status Code to be sent in Feedback API
     *
     * @param activeAcc
     * @return
     */
    public static String getConnStatusCode(AccumulatorGroup activeAcc) {
        // A null group yields "". Otherwise this returns the raw string from getValue without
        // parsing, unlike buildAuthRecord, which converts the same key to an int.
        String connStatusCode = "";
        if (activeAcc != null) {
            connStatusCode = activeAcc.getValue("connectionStatusCode");
        }
        return connStatusCode;
    }

    /**
     * Build <code>DeviceRecord</code> object that stores device inforamtion.
     *
     * @param deviceInfo A <code>DeviceInfo</code> object.
     * @return <code>DeviceRecord</code> object.
     */
    public static DeviceRecord buildDeviceRecord(DeviceRecord.Builder builder, DeviceInfo deviceInfo) {
        // The caller supplies the builder. The timestamp is the build time, not any time stored on
        // DeviceInfo. All other fields are copied as they stand, including DeviceInfo's "-1" and 0
        // defaults.
        DeviceRecord rec = null;
        if (builder != null) {
            builder.addTimeStamp(System.currentTimeMillis());
            builder.addInstallId(deviceInfo.installId);
            builder.addManufacturerName(deviceInfo.manufacturerName);
            builder.addModelName(deviceInfo.modelName);
            builder.addProductName(deviceInfo.productName);
            builder.addProductVersion(deviceInfo.productVersion);
            builder.addLanguage(deviceInfo.language);
            builder.addOS(deviceInfo.os);
            builder.addOSVersion(deviceInfo.osVersion);
            builder.addProfileId(deviceInfo.profileId);
            builder.addProfileVersion(deviceInfo.profileVersion);
            builder.addNetworkName(deviceInfo.networkName);
            builder.addMobileCarrierNumber(deviceInfo.mobileCarrierNumber);
            builder.addSdkVersion(deviceInfo.sdkVersion);
            builder.addApplicationId(deviceInfo.applicationId);
            builder.addPreferenceProfileId(deviceInfo.preferenceProfileId);
            builder.addPreferenceProfileVersion(deviceInfo.preferenceProfileVersion);
            builder.addPreferenceProfileName(deviceInfo.preferenceProfileName);
            builder.addPreferenceProfileType(deviceInfo.preferenceProfileType);
            builder.addHotspotUUID(deviceInfo.hotspotUuid);
            builder.addLocationPermissionInfo(deviceInfo.locationPermissionInfo);
            builder.addWhiteBatteryInfo(deviceInfo.whiteBatteryInfo);

            rec = builder.build();


        } else {
            Logger.error(TAG, "builder cannot be null");
        }
        //return null on else
        return rec;
    }

    /**
     * Build <code>WifiSessionRecord</code> object that stores wifi session information.
     *
     * @param trafficCounter A <code>DualTrafficCounter</code> object.
     * @return <code>WifiSessionRecord</code> object.
     */
    static WifiSessionRecord buildWifiSessionRecord(DualTrafficCounter trafficCounter) {
        // The builder from the factory is used directly. Only the session receive and transmit
        // byte counts are taken from the counter.
        WifiSessionRecord.Builder builder = ((WifiSessionRecord.Builder)
                (RecordBuilderFactory.createBuilder(33)));

        builder.setReceivedBytes(trafficCounter.getWifiSessionRx());
        builder.setTransferredBytes(trafficCounter.getWifiSessionTx());
        return builder.build();
    }

    /***
     * creates a TunnelRecord object.
     *
     * @param tunnelStats the tunnel connection stats.
     */
    static TunnelRecord buildTunnelRecord(TunnelStats tunnelStats) {
        // Each TunnelStats field is copied one to one onto the builder.
        TunnelRecord.Builder builder = ((TunnelRecord.Builder)
                (RecordBuilderFactory.createBuilder(34)));

        builder.setHostName(tunnelStats.hostName);
        builder.setTunnelName(tunnelStats.tunnelName);
        builder.setProvider(tunnelStats.provider);
        builder.setConnectionSuccess(tunnelStats.connectionSuccess);
        builder.setFailureReason(tunnelStats.failureReason);
        builder.setConnectionSource(tunnelStats.connectionSource);
        builder.setDuration(tunnelStats.duration);
        builder.setBytesRx(tunnelStats.bytesRx);
        builder.setBytesTx(tunnelStats.bytesTx);
        builder.addStartTimeStamp(tunnelStats.startTimeMillis);
        builder.addEndTimeStamp(tunnelStats.endTimeMillis);

        // BUILD THE RECORD
        return builder.build();
    }

    /**
     * Plain holder that the caller fills in and that buildTunnelRecord reads. Unset fields reach
     * the record as Java defaults: null strings, false, 0.0 and 0.
     */
    public static class TunnelStats {
        public String hostName;
        public String tunnelName;
        public String provider;
        public boolean connectionSuccess;
        public String failureReason;
        public String connectionSource;
        public double duration;
        public double bytesRx;
        public double bytesTx;
        public long startTimeMillis;
        public long endTimeMillis;
    }

    /**
     * Build <code>CellRecord</code> object that stores cell session information.
     *
     * @param context        A <code>Context</code> object.
     * @param trafficCounter A <code>DualTrafficCounter</code> object.
     * @return <code>CellRecord</code> object.
     */
    static CellRecord buildCellRecord(Context context, DualTrafficCounter trafficCounter) {
        CellRecord rec = null;
        CellRecord.Builder builder = (CellRecord.Builder)
                RecordBuilderFactory.createBuilder(32);

        // Carrier and radio technology are set only when the TelephonyManager service is
        // available. An empty or null operator name is skipped, so the builder keeps its own
        // default carrier.
        TelephonyManager telephonyManager = (TelephonyManager) context.
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String carrier = telephonyManager.getNetworkOperatorName();
            if (!TextUtil.isNullOrEmpty(carrier)) {
                builder.setCarrier(carrier);
            }
            builder.setRadioTech(MdsUtil.getDetailedNetworkClass(context));
        }

        // Byte and packet counters plus the cell start and end stamps are always copied from the
        // traffic counter, whether or not telephony data was available.
        builder.setReceivedBytes(trafficCounter.getCellBytesRx());
        builder.setTransferredBytes(trafficCounter.getCellBytesTx());
        builder.setRxCounter(trafficCounter.getCellRxCounter());
        builder.setTxCounter(trafficCounter.getCellTxCounter());
        builder.addStartTimeStamp(trafficCounter.getCellStartTimeStamp());
        builder.addEndTimeStamp(trafficCounter.getCellEndTimeStamp());
        rec = builder.build();

        return rec;
    }

    /**
     * Build <code>DhcpRecord</code> object that stores ip address.
     *
     * @param accumulator   A <code>Accumulator</code> object.
     * @param includeIpAddr member variable.
     * @return <code>DhcpRecord</code> object.
     */
    static DhcpRecord buildDhcpRecord(AccumulatorGroup accumulator, boolean includeIpAddr) {
        DhcpRecord rec = null;
        DhcpRecord.Builder builder = (DhcpRecord.Builder) RecordBuilderFactory.createBuilder
                (6);
        if (builder != null) {
            // accumulator is dereferenced whenever the builder exists, so it must be non-null.
            // Only its "DHCPInfo" children are read.
            List<AccumulatorGroup> accumulators = accumulator.getAllAccumulators("DHCPInfo");
            if (accumulators != null) {
                // One builder is shared by every "DHCPInfo" child. Each child's values are added
                // to it and the record is rebuilt, so the returned record is the one built after
                // the last non-null child. If there are no children, or only null ones, the result
                // is null.
                for (AccumulatorGroup acc : accumulators) {
                    if (acc != null) {
                        String value;
                        value = acc.getValue("DNS1");
                        builder.addDNS1(value);

                        value = acc.getValue("DNS2");
                        builder.addDNS2(value);

                        // includeIpAddr decides whether the "NIC" value is reported as the IP
                        // address. When it is false, no address is added at all.
                        if (includeIpAddr) {
                            value = acc.getValue("NIC");
                            builder.addIPAddress(value);
                        }

                        value = acc.getValue("Gateway");
                        builder.addGateway(value);

                        rec = builder.build();
                    }
                }
            }
            return rec;
        }
        return rec;
    }

    /**
     * Turns each "fhis2Attempt" child of the given group into one FhisAttemptRecord, in list
     * order. The result is an empty list, never null, when there are none.
     */
    private static List<FhisAttemptRecord> buildFhisAttemptRecords(AccumulatorGroup accumulator) {
        FhisAttemptRecord.Builder builder;
        List<FhisAttemptRecord> records = new LinkedList<FhisAttemptRecord>();
        List<AccumulatorGroup> fhisAttempts = null;

        fhisAttempts = accumulator.getAllAccumulators("fhis2Attempt");
        if (fhisAttempts != null) {
            for (AccumulatorGroup attempt : fhisAttempts) {
                builder = new FhisAttemptRecord.Builder();

                String blobString = attempt.getValue("blob");
                String blobID = attempt.getValue("blobID");
                String errorCode = attempt.getValue("errorCode");
                // The attempt status is the "errorCode" value converted by NumberParser.
                builder.setStatus(NumberParser.getInteger(errorCode));

                // A non-empty blob is parsed as a JSON array and tagged with type "js". If parsing
                // throws JSONException, the message is logged and the attempt is kept without a
                // blob.
                if (!TextUtil.isNullOrEmpty(blobString)) {
                    try {
                        BlobRecord blob;
                        BlobRecord.Builder blobRecordBuilder = new BlobRecord.Builder();
                        blobRecordBuilder.setType("js");
                        blobRecordBuilder.setAction(new JSONArray(blobString));
                        blob = blobRecordBuilder.build();
                        builder.setBlob(blob);
                    } catch (JSONException e) {
                        Logger.error(TAG, e.getMessage());
                    }
                }
                // A missing or empty "blobID" leaves the attempt without a blob id.
                if (!TextUtil.isNullOrEmpty(blobID)) {
                    // Double.parseDouble throws NumberFormatException for non-numeric text; it is
                    // not caught here, so it leaves through buildAuthRecord.
                    builder.setBlobId(Double.parseDouble(blobID));
                }
                // The attempt is added even when its blob could not be parsed.
                records.add(builder.build());
            }
        }
        return records;
    }

    // Compresses the text and encodes it as Base64 without line wrapping.
    private static String compressAndEncode(String text) {
        // buildAuthRecord applies this to each captured form and page string.
        return Base64.encodeToString(ZipUtil.compress(text), Base64.NO_WRAP);
    }

    /**
     * Holds a session's pieces for buildActiveRecord. The nested info classes are non-static inner
     * classes, so each instance needs an enclosing ActiveSessionInfo, e.g. session.new AuthInfo().
     */
    public static class ActiveSessionInfo {
        public ActiveStartRecord activeStartRecord;
        public NetworkRecord networkRecord;
        /**
         * Both lists start empty rather than null, so buildActiveRecord passes empty lists when
         * nothing was collected.
         */
        public List<ScanRecord> scanRecords = new ArrayList<ScanRecord>();
        public List<SpeedRecord> speedTestRecords = new ArrayList<SpeedRecord>();
        public AuthRecord authRecord;
        public long endTimeMillis;
        /**
         * -1 is the disconnect reason reported when the caller never sets one.
         */
        public int wifiDisconnectReason = -1;
        public GeoRecord geoRecord;

        /**
         * Input to buildAssociationRecord. ipStack is expected to be the DhcpRecord produced by
         * buildDhcpRecord.
         */
        public class AssociationInfo {
            public long startTimeMillis;
            public long endTimeMillis;
            public DhcpRecord ipStack;
            public String resultCode;
            public int signalStrength;
        }

        /**
         * Input to buildAmIOnRecord. That method replaces amIOnAttempts whenever it builds at
         * least one trace record.
         */
        public class AmIOnInfo {
            public long startTimeMillis;
            public long endTimeMillis;
            public List<AmIOnTraceRecord> amIOnAttempts;
            public int result;
            public String connectionType;
        }

        /**
         * Input to buildAuthRecord, which overwrites result, sqmStatusCode and
         * authAttemptsRecords, and startTimeMillis when a login start is recorded.
         */
        public class AuthInfo {
            /**
             * Defaults to the moment this AuthInfo was created, and is used when no login start
             * time was recorded.
             */
            public long startTimeMillis = System.currentTimeMillis();
            public AssociationRecord associationRecord;
            public AmIOnRecord amIOnRecord;
            public List<AuthAttemptRecord> authAttemptsRecords;
            public int result;
            public FlightInfoRecord flightInfoRecord;
            public int sqmStatusCode;
            public int inheritSource;
            public boolean userCaptivePortalAction;
        }

        /**
         * Input to buildActiveStartRecord. Every field is copied unchanged, so these defaults are
         * what gets reported when unset.
         */
        public class ActiveStartInfo {
            public long timeStamp;
            public NetworkRecord activeNetworkRecord;
            public String baseSessionId;
            public ScanRecord scanRecord;
            public DeviceRecord deviceRecord;
            public String connectionSource;
            public String authType;
            /**
             * -1 is the decision source reported when the caller never sets one.
             */
            public int decisionSource = -1;
            public List<KronosResponseRecord> kronosResponseList = new ArrayList<KronosResponseRecord>();
            public int wifiConnectReason;
            public int signalStrength;
        }
    }

    /**
     * Input to buildDeviceRecord. Fields left unset are reported as these defaults: "-1" for
     * several identifiers, "Android" for the OS, 0 for the two int fields and null for the rest.
     */
    public static class DeviceInfo {
        public String installId;
        public String manufacturerName;
        public String modelName;
        public String productName;
        public String productVersion;
        public String language;
        public String os = "Android";
        public String osVersion;
        public String profileId;
        public String profileVersion;
        public String networkName = "-1";
        public String mobileCarrierNumber = "-1";
        public String sdkVersion;
        public String applicationId = "-1";
        public String preferenceProfileId = "-1";
        public String preferenceProfileVersion;
        public String preferenceProfileName;
        public String preferenceProfileType;
        public int locationPermissionInfo = 0;
        public String hotspotUuid = "-1";
        public int whiteBatteryInfo = 0;
    }

    /**
     * Plain holder of a location fix and its provider; nothing in this class reads it.
     */
    public static class GeoInfo {
        public double latitude;
        public double longitude;
        public double altitude;
        public float speed;
        public float bearing;
        public float accuracy;
        public String provider;
        public long timeMillis;
    }

    /**
     * The private constructor lets only classes nested in RecordContextBuilder extend this. It
     * gives the four cellular info classes their ageInNano, which the matching build method
     * copies.
     */
    static class BaseRecord {

        public long ageInNano;

        private BaseRecord() {
        }
    }


    /**
     * Pairs the records made by buildGSMIdentityRecord and buildGSMSignalRecord, which must be
     * built first; buildGSMRecord then combines them with ageInNano.
     */
    public static class GsmInfo extends BaseRecord {

        public GsmIdentityRecord identityRecord;
        public GsmSignalRecord signalRecord;
    }

    /**
     * LTE counterpart of GsmInfo, consumed by buildLteRecord after the identity and signal records
     * are built.
     */
    public static class LteInfo extends BaseRecord {

        public LteIdentityRecord identityRecord;
        public LteSignalRecord signalRecord;
    }

    /**
     * WCDMA counterpart of GsmInfo, consumed by buildWcdmaRecord.
     */
    public static class WcdmaInfo extends BaseRecord {

        public WcdmaIdentityRecord identityRecord;
        public WcdmaSignalRecord signalRecord;
    }

    /**
     * CDMA counterpart of GsmInfo, consumed by buildCdmaRecord.
     */
    public static class CdmaInfo extends BaseRecord {

        public CdmaIdentityRecord identityRecord;
        public CdmaSignalRecord signalRecord;
    }

    /**
     * Input to buildGSMIdentityRecord; each field is copied unchanged, and unset ones are reported
     * as 0.
     */
    public static class GsmIdentityInfo {

        public int cellId;
        public int areaCode;
        public int countryCode;
        public int networkCode;
    }

    /**
     * Input to buildLteIdentityRecord; it adds physical cell id, tracking area code and earfcn to
     * the GSM identity fields.
     */
    public static class LteIdentityInfo {

        public int cellId;
        public int areaCode;
        public int countryCode;
        public int networkCode;
        public int physicalCellId;
        public int trackingAreaCode;
        public int earfcn;
    }

    /**
     * Input to buildWcdmaIdentityRecord; it adds physical cell id and scrambling code to the GSM
     * identity fields.
     */
    public static class WcdmaIdentityInfo {

        public int cellId;
        public int areaCode;
        public int countryCode;
        public int networkCode;
        public int physicalCellId;
        public int scramblingCode;
    }

    /**
     * Input to buildCdmaIdentityRecord, which copies all five ints unchanged.
     */
    public static class CdmaIdentityInfo {

        public int baseStationId;
        public int networkId;
        public int systemId;
        public int latitude;
        public int longitude;
    }

    /**
     * Input to buildGSMSignalRecord; all three values are copied as they are.
     */
    public static class GsmSignalInfo {

        public int signalLevel;
        public int asuSignalLevel;
        public int signalStrength;
    }

    /**
     * Input to buildLteSignalRecord; it adds RSRP, RSRQ and RSSNR levels to the GSM signal fields.
     */
    public static class LteSignalInfo {

        public int signalLevel;
        public int asuSignalLevel;
        public int signalStrength;
        public int rsrpLevel;
        public int rsrqLevel;
        public int rssnrLevel;
    }

    /**
     * Input to buildWcdmaSignalRecord, which copies all three values unchanged.
     */
    public static class WcdmaSignalInfo {

        public int signalLevel;
        public int asuSignalLevel;
        public int signalStrength;
    }

    /**
     * Input to buildCdmaSignalRecord.
     */
    public static class CdmaSignalInfo {

        public int signalLevel;
        public int signalStrength;
        public int evSignalStrength;
        public int evDBSignalLevel;
    }

    /**
     * Input to buildMobileRecord. The four radio lists are passed as they are, so any left null
     * reaches the builder as null.
     */
    public static class MobileStats {

        public String radioTechnology;
        public List<GsmRecord> gsmRecords;
        public List<LteRecord> lteRecords;
        public List<WcdmaRecord> wcdmaRecords;
        public List<CdmaRecord> cdmaRecords;
        public int roamingValue;
        public String mobileCarrierNumber;
    }

    /**
     * Like the other cellular builders below, this takes the builder from the caller, copies every
     * input field unchanged, and returns null after logging when the builder is null.
     */
    public static CdmaIdentityRecord buildCdmaIdentityRecord(CdmaIdentityRecord.Builder builder, CdmaIdentityInfo identityInfo) {
        CdmaIdentityRecord rec;
        if (builder != null) {
            builder.addBaseStationId(identityInfo.baseStationId);
            builder.addNetworkId(identityInfo.networkId);
            builder.addSystemId(identityInfo.systemId);
            builder.addLatitude(identityInfo.latitude);
            builder.addLongitude(identityInfo.longitude);
            rec = builder.build();
        } else {
            Logger.error(TAG, "builder cannot be null");
            rec = null;
        }
        return rec;
    }

    /**
     * Combines an identity record and a signal record built beforehand, together with their age,
     * into one CDMA cell entry.
     */
    public static CdmaRecord buildCdmaRecord(CdmaRecord.Builder builder, CdmaInfo cdmaInfo) {
        CdmaRecord rec;
        if (builder != null) {
            builder.addAgeInNano(cdmaInfo.ageInNano);
            builder.addIdentityRecord(cdmaInfo.identityRecord);
            builder.addSignalRecord(cdmaInfo.signalRecord);
            rec = builder.build();
        } else {
            Logger.error(TAG, "builder cannot be null");
            rec = null;
        }
        return rec;
    }

    /**
     * Copies the CDMA and EV signal values from signalInfo onto the builder.
     */
    public static CdmaSignalRecord buildCdmaSignalRecord(CdmaSignalRecord.Builder builder, CdmaSignalInfo signalInfo) {
        CdmaSignalRecord rec;
        if (builder != null) {
            builder.addSignalStrength(signalInfo.signalStrength);
            builder.addEVSignalStrength(signalInfo.evSignalStrength);
            builder.addSignalLevel(signalInfo.signalLevel);
            builder.addEvSignalLevel(signalInfo.signalLevel);
            builder.addEvDBSignalLevel(signalInfo.evDBSignalLevel);
            rec = builder.build();
        } else {
            Logger.error(TAG, "builder cannot be null");
            rec = null;
        }
        return rec;
    }

    /**
     * Copies the four identity numbers unchanged; there is no range check here.
     */
    public static GsmIdentityRecord buildGSMIdentityRecord(GsmIdentityRecord.Builder builder, GsmIdentityInfo identityInfo) {
        GsmIdentityRecord rec;
        if (builder != null) {
            builder.addCellId(identityInfo.cellId);
            builder.addAreaCode(identityInfo.areaCode);
            builder.addCountryCode(identityInfo.countryCode);
            builder.addNetworkCode(identityInfo.networkCode);
            rec = builder.build();
        } else {
            Logger.error(TAG, "builder cannot be null");
            rec = null;
        }
        return rec;
    }

    /**
     * Combines the GSM identity and signal records built beforehand with the age from BaseRecord.
     */
    public static GsmRecord buildGSMRecord(GsmRecord.Builder builder, GsmInfo gsmInfo) {
        GsmRecord rec;
        if (builder != null) {
            builder.addAgeInNano(gsmInfo.ageInNano);
            builder.addIdentityRecord(gsmInfo.identityRecord);
            builder.addSignalRecord(gsmInfo.signalRecord);
            rec = builder.build();
        } else {
            Logger.error(TAG, "builder cannot be null");
            rec = null;
        }
        return rec;
    }

    /**
     * Copies level, ASU level and strength unchanged.
     */
    public static GsmSignalRecord buildGSMSignalRecord(GsmSignalRecord.Builder builder, GsmSignalInfo signalInfo) {
        GsmSignalRecord rec;
        if (builder != null) {
            builder.addSignalLevel(signalInfo.signalLevel);
            builder.addAsuSignalLevel(signalInfo.asuSignalLevel);
            builder.addSignalStrength(signalInfo.signalStrength);
            rec = builder.build();
        } else {
            Logger.error(TAG, "builder cannot be null");
            rec = null;
        }
        return rec;
    }

    /**
     * Copies all seven LTE identity fields unchanged.
     */
    public static LteIdentityRecord buildLteIdentityRecord(LteIdentityRecord.Builder builder, LteIdentityInfo identityInfo) {
        LteIdentityRecord rec;
        if (builder != null) {
            builder.addCellId(identityInfo.cellId);
            builder.addAreaCode(identityInfo.areaCode);
            builder.addCountryCode(identityInfo.countryCode);
            builder.addNetworkCode(identityInfo.networkCode);
            builder.addPhysicalCellId(identityInfo.physicalCellId);
            builder.addTrackingAreaCode(identityInfo.trackingAreaCode);
            builder.addEarfcn(identityInfo.earfcn);
            rec = builder.build();
        } else {
            Logger.error(TAG, "builder cannot be null");
            rec = null;
        }
        return rec;
    }

    /**
     * Combines the LTE identity and signal records built beforehand with their age.
     */
    public static LteRecord buildLteRecord(LteRecord.Builder builder, LteInfo lteInfo) {
        LteRecord rec;
        if (builder != null) {
            builder.addAgeInNano(lteInfo.ageInNano);
            builder.addIdentityRecord(lteInfo.identityRecord);
            builder.addSignalRecord(lteInfo.signalRecord);
            rec = builder.build();
        } else {
            Logger.error(TAG, "builder cannot be null");
            rec = null;
        }
        return rec;
    }

    /**
     * Copies the three common signal values plus the RSRP, RSRQ and RSSNR levels.
     */
    public static LteSignalRecord buildLteSignalRecord(LteSignalRecord.Builder builder, LteSignalInfo signalInfo) {
        LteSignalRecord rec;
        if (builder != null) {
            builder.addSignalLevel(signalInfo.signalLevel);
            builder.addAsuSignalLevel(signalInfo.asuSignalLevel);
            builder.addSignalStrength(signalInfo.signalStrength);
            builder.addRsrpLevel(signalInfo.rsrpLevel);
            builder.addRsrqLevel(signalInfo.rsrqLevel);
            builder.addRssnrLevel(signalInfo.rssnrLevel);
            rec = builder.build();
        } else {
            Logger.error(TAG, "builder cannot be null");
            rec = null;
        }
        return rec;
    }

    /**
     * Wraps the per-technology cell lists built beforehand, along with the roaming value, radio
     * technology and carrier number from mobileStats.
     */
    public static MobileRecord buildMobileRecord(MobileRecord.Builder builder, MobileStats mobileStats) {
        MobileRecord rec;
        if (builder != null) {
            builder.addRoamingValue(mobileStats.roamingValue);
            builder.addRadioTechnology(mobileStats.radioTechnology);
            builder.addMobileCarrierNumber(mobileStats.mobileCarrierNumber);
            builder.addGsmRecords(mobileStats.gsmRecords);
            builder.addLteRecords(mobileStats.lteRecords);
            builder.addWcdmaRecords(mobileStats.wcdmaRecords);
            builder.addCdmaRecords(mobileStats.cdmaRecords);
            rec = builder.build();
        } else {
            Logger.error(TAG, "builder cannot be null");
            rec = null;
        }
        return rec;
    }

    /**
     * Copies the six WCDMA identity fields unchanged.
     */
    public static WcdmaIdentityRecord buildWcdmaIdentityRecord(WcdmaIdentityRecord.Builder builder, WcdmaIdentityInfo identityInfo) {
        WcdmaIdentityRecord rec;
        if (builder != null) {
            builder.addCellId(identityInfo.cellId);
            builder.addAreaCode(identityInfo.areaCode);
            builder.addCountryCode(identityInfo.countryCode);
            builder.addNetworkCode(identityInfo.networkCode);
            builder.addPhysicalCellId(identityInfo.physicalCellId);
            builder.addScramblingCode(identityInfo.scramblingCode);
            rec = builder.build();
        } else {
            Logger.error(TAG, "builder cannot be null");
            rec = null;
        }
        return rec;
    }

    /**
     * Combines the WCDMA identity and signal records built beforehand with their age.
     */
    public static WcdmaRecord buildWcdmaRecord(WcdmaRecord.Builder builder, WcdmaInfo wcdmaInfo) {
        WcdmaRecord rec;
        if (builder != null) {
            builder.addAgeInNano(wcdmaInfo.ageInNano);
            builder.addIdentityRecord(wcdmaInfo.identityRecord);
            builder.addSignalRecord(wcdmaInfo.signalRecord);
            rec = builder.build();
        } else {
            Logger.error(TAG, "builder cannot be null");
            rec = null;
        }
        return rec;
    }

    /**
     * Copies level, ASU level and strength unchanged.
     */
    public static WcdmaSignalRecord buildWcdmaSignalRecord(WcdmaSignalRecord.Builder builder, WcdmaSignalInfo signalInfo) {
        WcdmaSignalRecord rec;
        if (builder != null) {
            builder.addSignalLevel(signalInfo.signalLevel);
            builder.addAsuSignalLevel(signalInfo.asuSignalLevel);
            builder.addSignalStrength(signalInfo.signalStrength);
            rec = builder.build();
        } else {
            Logger.error(TAG, "builder cannot be null");
            rec = null;
        }
        return rec;
    }

    /**
     * A non-empty old auth method wins over the current one, and the chosen value is formatted
     * through getAccessLabel. Example: old "" and current X give getAccessLabel(X); old Y and
     * current X give getAccessLabel(Y).
     */
    public static String getAuthMethodFromNwRecord(WifiNetworkRecord nwRecord) {

        String oldAuthMethod = nwRecord.getOldAuthMethod();
        String currentAuthMethod = nwRecord.getAuthMethod();
        String authMethodToSend = TextUtil.isNullOrEmpty(oldAuthMethod) ?
                currentAuthMethod : oldAuthMethod;
        return RecordValueFormatter.getAccessLabel(authMethodToSend);
    }

    /**
     * This method creates a list of network records using the list of network collection.
     *
     * @param context Context object.
     * @return list of <code>NetworkRecord</code> object.
     */
    public static List<NetworkRecord> getNetworkRecordList(Context context) {

        // Returns null, not an empty list, when the service has no network collection or the
        // collection returns no network list. Otherwise there is one record per access point,
        // built by buildNetworkRecordList.
        NetworkService networkService = NetworkService.getInstance(context);
        NetworkCollection networkCollection = networkService.getNetworkCollection();
        return networkCollection != null ? buildNetworkRecordListOrNull(networkCollection.getAllNetworks()) : null;
    }

    /**
     * Keeps a null network list as a null result instead of iterating it.
     */
    private static List<NetworkRecord> buildNetworkRecordListOrNull(List<WifiNetwork> allNetworks) {
        return allNetworks != null ? buildNetworkRecordList(allNetworks) : null;
    }

    /**
     * Build <code>NetworkRecord</code> from the data present on the WifiNetwork.
     * </p>
     * Link speed and frequency are taken from the accumulator when present.
     *
     * @param network       <code>WifiNetwork</code> object.
     * @param accumulatorGp accumulator
     * @return the NetworkRecord object created.
     */
    public static NetworkRecord buildNetworkRecord(WifiNetwork network, AccumulatorGroup accumulatorGp) {
        // Builds a network-level record, taking the BSSID, signal level and frequency from the
        // WifiNetwork itself. Link speed and frequency strings come from the accumulator when it
        // has them.
        NetworkRecord.Builder builder = (NetworkRecord.Builder) RecordBuilderFactory.createBuilder(7);

        NetworkRecord networkRecord;
        if (builder != null) {
            String trimmedLinkSpeed = getTrimmedLinkSpeed(accumulatorGp);
            String accFrequency = getTrimmedFrequency(accumulatorGp);
            // A frequency found in the accumulator wins. Only when getTrimmedFrequency returns
            // null is the network's own frequency formatted by RecordValueFormatter.
            String trimmedFreq = accFrequency == null
                    ? RecordValueFormatter.getFrequency(Double.valueOf(network.getFrequency())) : accFrequency;
            WifiNetworkRecord nwRecord = network.getBestNwRecord();
            // "Other" is reported when the network has no best record to read an auth method from.
            String authMethod = nwRecord != null ? getAuthMethodFromNwRecord(nwRecord) : "Other";
            builder.addSSID(network.ssid);
            builder.addBSSID(network.bssid);
            builder.addSecurity(network.capabilities);
            builder.addFrequency(trimmedFreq);
            builder.addSignalStrength(network.signalLevel);
            builder.addHidden(network.hidden);
            // The link speed is null when there is no accumulator or it has no "linkSpeed" value.
            builder.addLinkSpeed(trimmedLinkSpeed);
            builder.addNoConnectReason(network.getNoConnectReason());
            builder.addAuthType(authMethod);
            networkRecord = builder.build();
        } else {
            Logger.error(TAG, "builder cannot be null");
            networkRecord = null;
        }
        return networkRecord;
    }

    /**
     * A different method to build <code>NetworkRecord</code>.
     * </p>
     * This builds the records to reflect data that is present on AccessPoints
     * rather than data that is present on WifiNetwork with
     * multiple AccessPoints within it.
     *
     * @param network       <code>WifiNetwork</code> object.
     * @param bssid         unique ID of the Wifi access point.
     * @param signalLevel   signal strength level.
     * @param frequency     frequency in megahertz.
     * @param accumulatorGp accumulator
     * @return the NetworkRecord object created.
     */
    public static NetworkRecord buildNetworkRecord(WifiNetwork network, String bssid,
                                                   int signalLevel, double frequency,
                                                   AccumulatorGroup accumulatorGp) {
        // Per-access-point variant. The BSSID, signal level and frequency come from the caller,
        // and the frequency is never taken from the accumulator, unlike the other overload. Link
        // speed still comes from the accumulator when one is given.
        NetworkRecord.Builder builder = (NetworkRecord.Builder) RecordBuilderFactory.createBuilder(7);

        NetworkRecord networkRecord;
        if (builder != null) {
            String trimmedLinkSpeed = getTrimmedLinkSpeed(accumulatorGp);
            String trimmedFreq = RecordValueFormatter.getFrequency(frequency);
            WifiNetworkRecord nwRecord = network.getBestNwRecord();
            String authMethod = "Other";
            if (nwRecord != null) {
                authMethod = getAuthMethodFromNwRecord(nwRecord);
            }
            builder.addSSID(network.ssid);
            builder.addBSSID(bssid);
            builder.addSecurity(network.capabilities);
            builder.addFrequency(trimmedFreq);
            builder.addSignalStrength(signalLevel);
            builder.addHidden(network.hidden);
            builder.addLinkSpeed(trimmedLinkSpeed);
            builder.addNoConnectReason(network.getNoConnectReason());
            builder.addAuthType(authMethod);
            networkRecord = builder.build();

        } else {
            Logger.error(TAG, "builder cannot be null");
            networkRecord = null;
        }
        return networkRecord;
    }

    /**
     * Builds a list of <code>NetworkRecord</code> object.
     * </p>
     * Iterates through list of AccessPoints found in each WifiNetwork and builds
     * NetworkRecords for them.
     *
     * @param networkList the list of WifiNetwork objects.
     * @return Returns a list of NetworkRecord objects.
     */
    public static List<NetworkRecord> buildNetworkRecordList(List<WifiNetwork> networkList) {
        // Walks each network and then each of its access points, producing one record per access
        // point in that order. A network without access points adds nothing. A null accumulator is
        // passed, so these records carry no link speed.
        List<NetworkRecord> networkRecords = new ArrayList<NetworkRecord>();

        for (WifiNetwork network : networkList) {
            List<WifiNetwork.AccessPoint> accessPoints = network.getAccessPointList();
            for (WifiNetwork.AccessPoint accessPoint : accessPoints) {

                // BUILD THE NETWORK RECORD
                NetworkRecord networkRecord = buildNetworkRecord(network, accessPoint.getBssid(), accessPoint
                        .getSignalLevel(), accessPoint.getFrequency(), null/* don't need acc group */);
                networkRecords.add(networkRecord);
            }
        }

        return networkRecords;
    }

    /**
     * Rewrites an accumulator frequency into a "value:MHz" form. Example: "5180MHz" becomes
     * "5180:MHz", while "5180 MHz" becomes "5180 :MHz" because the space is kept. A value without
     * "MHz" is returned unchanged. Null is returned when the group or key is missing, which makes
     * buildNetworkRecord fall back to the network frequency.
     */
    private static String getTrimmedFrequency(AccumulatorGroup accumulatorGp) {
        String frequencyString = null;
        if (accumulatorGp != null) {

            frequencyString = accumulatorGp.getValue("frequency");

            if (frequencyString != null) {
                int mhzIndex = frequencyString.indexOf("MHz");
                if (mhzIndex != -1) {
                    frequencyString = String.format("%s:MHz", frequencyString.substring(0, mhzIndex));
                }
            }
        }

        return frequencyString;
    }

    /**
     * Same rewrite for link speed. Example: "72Mbps" becomes "72:Mbps", a value without "Mbps" is
     * returned unchanged, and a missing group or key gives null.
     */
    private static String getTrimmedLinkSpeed(AccumulatorGroup accumulatorGp) {
        String linkSpeedString = null;
        if (accumulatorGp != null) {
            linkSpeedString = accumulatorGp.getValue("linkSpeed");
            if (linkSpeedString != null) {
                int mbpsIndex = linkSpeedString.indexOf("Mbps");
                if (mbpsIndex != -1) {
                    linkSpeedString = String.format("%s:Mbps", linkSpeedString.substring(0, mbpsIndex));
                }
            }
        }
        return linkSpeedString;
    }

    /**
     * This method creates a list of scan list records using the list of network records
     * and returns the built scan list record.
     *
     * @param networkRecords list of <code>NetworkRecord</code>
     * @return <code>ScanListRecord</code>
     */
    public static ScanListRecord buildScanListRecord(List<NetworkRecord> networkRecords) {
        ScanListRecord scanListRecord;
        ScanListRecord.Builder builder = (ScanListRecord.Builder) RecordBuilderFactory.createBuilder(
                13);
        // Wraps the given list as it is; neither a null nor an empty list is checked here.
        if (builder != null) {
            builder.addNetworkList(networkRecords);
            scanListRecord = builder.build();
        } else {
            Logger.error(TAG, "builder cannot be null");
            scanListRecord = null;
        }
        return scanListRecord;
    }

    /**
     * This method creates the scan record by aggregating records such as geo records,
     * mobile records and network records which are considered for a single scan.
     *
     * @param scanListRecord          <code>ScanListRecord</code> object.
     * @param geoRecord               <code>GeoRecord</code> object.
     * @param mobileRecord            <code>MobileRecord</code> object.
     * @param activityRecognitionRecord A <code>ActivityRecognitionRecord</code> object.
     * @return <code>ScanRecord</code> object.
     */
    public static ScanRecord buildScanRecord(ScanListRecord scanListRecord,
                                             GeoRecord geoRecord, MobileRecord mobileRecord,
                                             ActivityRecognitionRecord activityRecognitionRecord) {
        ScanRecord scanRecord;
        ScanRecord.Builder builder = (ScanRecord.Builder) RecordBuilderFactory.createBuilder(12);
        // The timestamp is the build time, not the time of the scan. The list, geo, mobile and
        // activity records are passed through as given, including nulls.
        if (builder != null) {
            builder.addTimeStamp(System.currentTimeMillis());
            builder.addScanListRecord(scanListRecord);
            builder.addGeoRecord(geoRecord);
            builder.addMobileRecord(mobileRecord);
            builder.addActivityRecognitionRecord(activityRecognitionRecord);
            scanRecord = builder.build();
        } else {
            Logger.error(TAG, "builder cannot be null");
            scanRecord = null;
        }
        return scanRecord;
    }

}
