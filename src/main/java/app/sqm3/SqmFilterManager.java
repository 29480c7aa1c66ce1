/*
 * Single shared entry point that applies configured SQM filters to records. Each call reads the
 * filter list from ConfigManager again and picks the first filter whose type equals the record
 * type, ignoring case. That filter then either transforms the record or reports whether recording
 * is disabled.
 */
package app.sqm3;

import android.content.Context;

import app.profile.ConfigManager;
import app.sqm.SqmRecord;
import app.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class SqmFilterManager {
    private static SqmFilterManager _instance = null;
    private Context _context;

    public SqmFilterManager(Context context) {
        this._context = context;
    }

    private ArrayList<SqmRecordFilter> fetchRecords() {
        // Returns null when no filter configuration is loaded; callers then do nothing and report
        // recording as not disabled.
        return ConfigManager.getInstance(this._context).getSQMFilterConfig() != null
                ? ConfigManager.getInstance(this._context).getSQMFilterConfig().getFilterRecords() : null;
    }

    public static SqmFilterManager getInstance(Context parent) {
        // Double-checked locking creates one instance. The context of the first call is kept, and
        // later contexts are ignored.
        if (_instance == null) {
            synchronized (SqmFilterManager.class) {
                if (_instance == null) {
                    _instance = new SqmFilterManager(parent);
                }
            }
        }
        return _instance;
    }

    public void applyFilter(SqmRecord sqmRecord) {
        try {
            ArrayList<SqmRecordFilter> sqmFilters = fetchRecords();
            if (sqmFilters != null) {
                Iterator<SqmRecordFilter> it = sqmFilters.iterator();
                while (it.hasNext()) {
                    SqmRecordFilter filter = it.next();
                    if (filter.getType().equalsIgnoreCase(sqmRecord.getRecType())) {
                        Logger.info("SQMFilters", new Object[]{"record found applying SQMFilters on " + filter.getType()});
                        filter.applyFilter(sqmRecord);
                        // Only the first matching filter runs. Any exception is logged and
                        // swallowed, so a record may be left partly transformed.
                        return;
                    }
                }
            }
        } catch (Exception E) {
            Logger.error("SQMFilters", "Exception in applying sqmFilter:", E.getMessage());
        }
    }

    public boolean isRecordingDisabled(SqmRecord rec) {
        String sqmType = rec.getRecType();
        ArrayList<SqmRecordFilter> sqmFilters = fetchRecords();
        boolean isDisabled = false;
        if (sqmFilters != null) {
            Iterator<SqmRecordFilter> it = sqmFilters.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                SqmRecordFilter filter = it.next();
                if (filter.getType().equalsIgnoreCase(sqmType)) {
                    // Without a matching filter, recording counts as enabled.
                    isDisabled = filter.isRecordingDisabled(rec);
                    break;
                }
            }
        }
        return isDisabled;
    }
}
