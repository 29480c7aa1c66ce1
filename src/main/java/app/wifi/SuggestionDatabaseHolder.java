/*
 * Lazily creates one shared Room database, WifiSuggestionDatabase stored in the file
 * wifisuggestion.db, on the first getInstance call and hands it out through getDB. Later calls
 * ignore their Context argument and return the same holder and database.
 */
package app.wifi;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.sollevel.conn.wlan.data.WifiSuggestionDatabase;

class SuggestionDatabaseHolder {
    private static SuggestionDatabaseHolder instance;
    private WifiSuggestionDatabase db;

    private SuggestionDatabaseHolder(Context context) {
        initDatabase(context);
    }

    private void initDatabase(Context context) {
        RoomDatabase.Builder<WifiSuggestionDatabase> databaseBuilder = Room.databaseBuilder(context, WifiSuggestionDatabase.class, "wifisuggestion.db");
        // Lets queries on this database run on the main thread instead of being rejected by Room.
        databaseBuilder.allowMainThreadQueries();
        this.db = databaseBuilder.build();
    }

    public static SuggestionDatabaseHolder getInstance(Context context) {
        if (instance == null) {
            instance = new SuggestionDatabaseHolder(context);
        }
        return instance;
    }

    public WifiSuggestionDatabase getDB() {
        return db;
    }
}
