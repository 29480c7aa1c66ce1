/*
 * Room database type whose only table access is the Wi-Fi suggestion DAO.
 */
package com.sollevel.conn.wlan.data;

import androidx.room.RoomDatabase;

public abstract class WifiSuggestionDatabase extends RoomDatabase {
    public abstract WifiSuggestionDao getWifiSuggestionDao();
}
