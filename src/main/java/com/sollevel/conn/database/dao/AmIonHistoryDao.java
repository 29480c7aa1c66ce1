/*
 * Declares the operations on login history records: inserting, pruning by expiry time or by error
 * code, counting, and reading the history for one SSID and auth method.
 */
package com.sollevel.conn.database.dao;

import com.sollevel.conn.database.entity.AmIonHistoryRecord;

import java.util.List;

/**
 * Data access for the amionHistory table (implemented by AmIonHistoryDaoImpl).
 */
public interface AmIonHistoryDao {

    void insertHistory(AmIonHistoryRecord record);

    void deleteExpiredEntries(long farPastTimeInMilli);

    void deleteLowPrioErrorCodes(int errorCode);

    int getAllCount();

    List<AmIonHistoryRecord> getLoginHistory(String ssid, String authMethod);
}
