/*
 * Keeps at most one pending stop record string in the private shared preferences file "sqm_prefs"
 * under the key "stop_record". A save overwrites the previous value, a read returns null when
 * nothing is stored, and a clear removes the key. Writes use commit(), which finishes before the
 * method returns.
 */
package app.sqm2;

import android.content.Context;
import android.content.SharedPreferences;

class StopRecordStore {

    static void clearStopRecord(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "sqm_prefs", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("stop_record");
            editor.commit();
        }
    }

    static String getStopRecord(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "sqm_prefs", Context.MODE_PRIVATE);
        if (prefs != null)
            return prefs.getString("stop_record", null);
        return null;
    }

    static void saveStopRecord(String record, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "sqm_prefs", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("stop_record", record);
            editor.commit();
        }
    }

}
