/*
 * Maps a numeric record type to a fresh, empty builder of the matching record class. Code that
 * only knows the type number fills the record through the JsonRecord.Builder it gets back and then
 * calls build. Each call makes a new builder, so no state is shared between callers.
 */
package com.sollevel.demeter.record;

/**
 * Hands out a new builder for a record type number; an unknown number gives null.
 */
public class RecordBuilderFactory {

    /**
     * Callers must check for null, because numbers without a case fall to the default, such as 14
     * or 28 to 31. For example, createBuilder(7) gives a NetworkRecord.Builder, createBuilder(27)
     * a MobileRecord.Builder and createBuilder(14) null.
     */
    public static JsonRecord.Builder createBuilder(int type) {
        switch (type) {
            case 1:
                return new DeviceRecord.Builder();
            case 2:
                return new ActiveRecord.Builder();
            case 3:
                return new AmIOnRecord.Builder();
            case 4:
                return new AmIOnTraceRecord.Builder();
            case 5:
                return new AssociationRecord.Builder();
            case 6:
                return new DhcpRecord.Builder();
            case 7:
                return new NetworkRecord.Builder();
            case 8:
                return new PageSourceRecord.Builder();
            case 9:
                return new AuthRecord.Builder();
            case 10:
                return new AuthAttemptRecord.Builder();
            case 11:
                return new ActiveStartRecord.Builder();
            case 12:
                return new ScanRecord.Builder();
            case 13:
                return new ScanListRecord.Builder();
            case 15:
                return new GsmIdentityRecord.Builder();
            case 16:
                return new GsmSignalRecord.Builder();
            case 17:
                return new CdmaIdentityRecord.Builder();
            case 18:
                return new CdmaSignalRecord.Builder();
            case 19:
                return new LteIdentityRecord.Builder();
            case 20:
                return new LteSignalRecord.Builder();
            case 21:
                return new WcdmaIdentityRecord.Builder();
            case 22:
                return new WcdmaSignalRecord.Builder();
            case 23:
                return new GsmRecord.Builder();
            case 24:
                return new LteRecord.Builder();
            case 25:
                return new WcdmaRecord.Builder();
            case 26:
                return new CdmaRecord.Builder();
            case 27:
                return new MobileRecord.Builder();
            // The numbers jump from 27 to 32 here; 32, 33 and 34 give the cell, Wi-Fi session and
            // tunnel builders.
            case 32:
                return new CellRecord.Builder();
            case 33:
                return new WifiSessionRecord.Builder();
            case 34:
                return new TunnelRecord.Builder();
            default:
                return null;
        }
    }
}
