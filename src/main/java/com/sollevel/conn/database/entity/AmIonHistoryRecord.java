/*
 * An immutable value object for one login history row. The constructor sets every field once, and
 * the getters only read them back.
 */
package com.sollevel.conn.database.entity;

/**
 * One row of the amionHistory table: where (client and Themis location hashes) a login to an SSID
 * with an auth method ended with which error code, and until when (ttl, epoch millis) it counts.
 */
public class AmIonHistoryRecord {

    private final String ssid;

    private final String authMethod;

    private final long timestamp;

    private final long ttl;

    private final int errorCode;

    private final String clocHash;

    private final String klocHash;

    public AmIonHistoryRecord(String ssid, String authMethod, long timestamp, long ttl, int errorCode,
                              String clocHash, String klocHash) {
        this.ssid = ssid;
        this.authMethod = authMethod;
        this.timestamp = timestamp;
        this.ttl = ttl;
        this.errorCode = errorCode;
        this.clocHash = clocHash;
        this.klocHash = klocHash;
    }

    public String getSsid() {
        return ssid;
    }

    public String getAuthMethod() {
        return authMethod;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getTtl() {
        return ttl;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getClocHash() {
        return clocHash;
    }

    public String getKlocHash() {
        return klocHash;
    }

    @Override
    public String toString() {
        // Used for logging. Null strings print as "null", and the two hashes appear under the
        // shorter keys cloc and kloc.
        return String.format("[ssid=%s authMethod=%s timestamp=%d ttl=%d errorCode=%d cloc=%s kloc=%s]",
                ssid, authMethod, timestamp, ttl, errorCode, clocHash, klocHash);
    }
}
