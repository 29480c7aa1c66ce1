/*
 * Keeps the Wi-Fi network records of a profile's directory XML files in one SQLite database and
 * answers lookups by SSID, EAP security mode, broadcast flag and Passpoint fields. One shared
 * instance owns the open helper, the lazily compiled insert statements, a cache of compiled
 * wildcard patterns and a cached directory priority. Loading clears the tables, writes one
 * directory_data row per directory, then hands this instance to a DirectoryParser for each XML
 * file, and rows come back in through insert. A schema version bump makes onUpgrade drop and
 * recreate every table and flag a reload, which checkDbUpgrade then runs inside one transaction.
 * select merges a synthetic FHIS2 record, wildcard-table matches and exact-SSID rows, drops
 * duplicates and sorts by priority.
 */
package app.usage3;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.connect.model.AuthMethod;
import app.passpoint.nai.CredentialNaiIdentity;
import app.passpoint.nai.CredentialSource;
import app.passpoint.nai.RawNaiIdentity;
import app.passpoint.nai.RealmXmlCodec;
import app.profile.ConfigManager;
import app.profile.DirectoryInfo;
import app.profile.DirectoryParser;
import app.profile.NetworkDirectoryParser;
import app.profile.UserPref;
import app.profile.WifiNetworkRecord;
import app.profile.WifiNetworkRecordList;
import app.util.Logger;
import app.util.TextUtil;
import app.wifi.PasspointEntry;
import app.wifi.WifiNetwork;

import com.sollevel.auth.fhis.db.Fhis2DbHelper;
import com.sollevel.auth.fhis2.FHISConfig;
import com.sollevel.conn.util.NetworkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiNetworkHelper {
    private static final String LOGTAG = "OM.WifiNetworkHelper";
    /**
     * Legacy database file names. The constructor renames one of them to the current name, and
     * handleDeactivation deletes one of them.
     */
    private static final String WIFI_A_DB_NAME = "wifi_a.db";
    private static final String WIFI_B_DB_NAME = "wifi_b.db";
    private static final String WIFI_DB_NAME = "wifi_database.db";
    /**
     * Any change to this number makes DatabaseHelper.onUpgrade drop all three tables, so every
     * stored record is lost until the directories are parsed again.
     */
    private static final int WIFI_DB_VERSION = 10;
    private static final String WIFI_NETWORK_TABLE_NAME = "wifi_network";
    private static final String WIFI_NETWORK_WILDCARD_TABLE_NAME = "wifi_network_wildcard";
    private static final String DIRECTORY_TABLE_NAME = "directory_data";
    /**
     * Created once by getInstance. DirectoryParser instances are handed this static reference, not
     * a parameter.
     */
    private static WifiNetworkHelper instance = null;
    /**
     * Static but assigned from the constructor and from parseDirectories, so the last context
     * passed to either is the one every later query uses.
     */
    private static Context appContext = null;
    private DatabaseHelper dbHelper;
    /**
     * The order of these names fixes the cursor indices that addNetworksFromCursor, addEapNetworks
     * and addPasspointNetworks read: 0 ssid, 3 auth_method, 4 security_mode, 6 priority, 7 dir_id,
     * 20 broadcast, 23 outer_tunnel_credtype, 24 account, 25 fqdn, 26 nairealmlist, 27 rcoilist.
     * Reordering it shifts every one of those reads. SQLite matches column names without regard to
     * case, so "servernameList" finds servernamelist.
     */
    private String[] networkColumns;
    /**
     * Each statement is compiled on first use against the writable database and reused afterwards.
     * Every insert rebinds all placeholders, so no value carries over from an earlier row.
     */
    private SQLiteStatement insertDirectoryStatement;
    private SQLiteStatement insertNetworkStatement;
    private SQLiteStatement insertWildcardStatement;
    /**
     * Filled by queryNetworksForSsid on the first lookup that finds it empty. Only delete()
     * empties it again.
     */
    private List<WildcardEntry> wildcardEntries;
    /**
     * -1 means not yet looked up. It holds a single value for whichever directory
     * getPriorityForDirectory was first asked about. delete and clearDirectoryData reset it.
     */
    private int cachedPriority;

    /**
     * onUpgrade sets UPGRADE_REQD. upgradeIfNeeded acts only in that state, moves to
     * UPGRADE_IN_PROGRESS before reloading and reaches UPGRADE_COMPLETE only when no exception is
     * thrown. Being static, the value lasts for the whole process.
     */
    private static WifiNetworkHelper.UpgradeState upgradeState = WifiNetworkHelper.UpgradeState.NO_UPGRADE;

    /**
     * Pairs a non-broadcast SSID with its stored security_mode text, as returned by
     * getNonBroadcastNetworks. As a non-static inner class, it can only be built through a helper
     * instance.
     */
    public class NetworkSummary {
        private String ssid;
        private String security;

        NetworkSummary(String ssid, String security) {
            this.ssid = ssid;
            this.security = security;
        }

        public String getSSID() {
            return ssid;
        }

        public String getSecurity() {
            return security;
        }
    }

    /**
     * Tracks the schema reload that follows onUpgrade. Nothing moves the state back to NO_UPGRADE.
     */
    private enum UpgradeState {
        NO_UPGRADE, UPGRADE_REQD, UPGRADE_IN_PROGRESS, UPGRADE_COMPLETE;
    }

    /**
     * Pairs a wildcard-table row id with the regex stored in its wildcardpattern column, so
     * queryNetworksForSsid can test an SSID without going back to the database.
     */
    private class WildcardEntry {
        int id;
        String regex;
        Pattern pattern;

        WildcardEntry(int id, String regex) {
            this.id = id;
            this.regex = regex;
            this.pattern = null;
            // If the regex does not compile, the error is logged and pattern stays null, so
            // matches() returns false for every SSID instead of throwing.
            this.compilePattern();
        }

        private void compilePattern() {
            try {
                this.pattern = Pattern.compile(regex);
            } catch (Exception e) {
                Logger.error(LOGTAG, e.getMessage());
            }
        }

        public int getID() {
            return this.id;
        }

        /**
         * Uses Matcher.matches(), so the whole SSID must match, not just a part of it. For
         * example, "(Guest.*)|(Cafe_[0-9]+)" matches "Cafe_12" but not "MyCafe_12". A null
         * pattern, or any exception while matching, yields false.
         */
        public boolean matches(String ssid) {
            boolean ismatch = false;
            try {
                if (pattern == null)
                    return ismatch;
                Matcher regexMatcher = pattern.matcher(ssid);
                if (regexMatcher.matches()) {
                    ismatch = true;
                    Logger.info(LOGTAG, String.format("found wildcard match for regEx  %s : %s", this.regex, ssid));
                }
            } catch (Exception e) {
                Logger.error(LOGTAG, e.getMessage());
            }
            return ismatch;
        }

    }

    /**
     * Creates the schema and, on any version change, rebuilds it empty. The data itself is
     * reloaded later by upgradeIfNeeded.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version) {
            super(context, name, factory, version);
        }
        /**
         * Creates wifi_network, wifi_network_wildcard and directory_data, each in its own try
         * block, so a failure on one table is logged and does not stop the others from being
         * created.
         */
        public void onCreate(final SQLiteDatabase db) {
            Logger.info(LOGTAG, "onCreate");
            try {
                Logger.info(LOGTAG, "(id integer primary key autoincrement,  priority integer,  ssid text,  prefix text,  suffix text,  auth_method text,  security_mode text,  security_key text,  dir_id text,  protocol text," +
                        "  outer_identity text,  inner_identity text,  ca_certificate text,  validate_server_cert text," +
                        "  use_gateway_returned_url,  post_connect_url,  inpr text, supportedprefixlist text, " +
                        "supportedsuffixlist text, commonrateselector text, iseelenabled text, broadcast\ttext, " +
                        "servernamelist text, trustedcalist  text, outer_tunnel_credtype text, account text, fqdn, nairealmlist text, rcoilist text");
                // The table's column order differs from networkColumns and from the insert column
                // lists. That is harmless because every read and insert names its columns.
                // use_gateway_returned_url, post_connect_url and fqdn have no declared type, which
                // SQLite accepts.
                db.execSQL("create table " + WIFI_NETWORK_TABLE_NAME + " (id integer primary key autoincrement,  priority integer,  ssid text,  prefix text,  suffix text,  auth_method text,  security_mode text,  security_key text,  dir_id text,  protocol text," +
                        "  outer_identity text,  inner_identity text,  ca_certificate text,  validate_server_cert text," +
                        "  use_gateway_returned_url,  post_connect_url,  inpr text, supportedprefixlist text, " +
                        "supportedsuffixlist text, commonrateselector text, iseelenabled text, broadcast\ttext, " +
                        "servernamelist text, trustedcalist  text, outer_tunnel_credtype text, account text, fqdn, nairealmlist text, rcoilist text" + ")");
            } catch (SQLiteException e) {
                Logger.error(LOGTAG, e.getMessage());
            }

            try {
                // Same columns as wifi_network plus wildcardpattern, which holds the patterns
                // joined by joinWildcardPatterns.
                db.execSQL("create table " + WIFI_NETWORK_WILDCARD_TABLE_NAME + "(id integer primary key autoincrement,  priority integer,  ssid text,  prefix text,  suffix text," +
                        "  auth_method text,  security_mode text,  security_key text,  dir_id text,  protocol text," +
                        "  outer_identity text,  inner_identity text,  ca_certificate text,  validate_server_cert text," +
                        "  use_gateway_returned_url,  post_connect_url,  inpr text, supportedprefixlist text, " +
                        "supportedsuffixlist text, commonrateselector text, iseelenabled text, broadcast\ttext, " +
                        "servernamelist text, trustedcalist  text, outer_tunnel_credtype text, account text, fqdn, nairealmlist text, rcoilist text" +
                        " , wildcardpattern text )");
            } catch (SQLiteException e) {
                Logger.error(LOGTAG, e.getMessage());
            }

            try {
                // One row per configured directory file. prepareDirectoryDb fills it and
                // getDirectoryXmlList reads it.
                db.execSQL("create table " + DIRECTORY_TABLE_NAME + "(id integer primary key autoincrement,  dir_id text,  filename text,  version text,  version_delimiter text,  geo_region text) ");
            } catch (SQLiteException e) {
                Logger.error(LOGTAG, e.getMessage());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.info(LOGTAG, String.format("onUpgrade from %d to %d", oldVersion, newVersion));
            try {
                db.execSQL("drop table " + WIFI_NETWORK_TABLE_NAME);
            } catch (SQLiteException e) {
                Logger.error(LOGTAG, e.getMessage());
            }

            try {
                db.execSQL("drop table " + WIFI_NETWORK_WILDCARD_TABLE_NAME);
            } catch (SQLiteException e) {
                Logger.error(LOGTAG, e.getMessage());
            }

            try {
                db.execSQL("drop table " + DIRECTORY_TABLE_NAME);
            } catch (SQLiteException e) {
                Logger.error(LOGTAG, e.getMessage());
            }

            // Recreating the schema here leaves all tables empty, so records must be reparsed
            // before lookups return anything.
            onCreate(db);
            // Only flags the reload. The actual reload happens when checkDbUpgrade calls
            // upgradeIfNeeded.
            upgradeState = UpgradeState.UPGRADE_REQD;
        }
    }

    /**
     * Reloads directory rows and network records after onUpgrade has emptied the tables. It does
     * nothing unless the state is UPGRADE_REQD.
     */
    private void upgradeIfNeeded(DatabaseHelper dbHelper) {
        Logger.info(LOGTAG, String.format("Upgrade status : %s", upgradeState));

        if (upgradeState == UpgradeState.UPGRADE_REQD) {
            // Closes the temporary helper that checkDbUpgrade opened. The reload below runs on
            // this.dbHelper.
            dbHelper.close();
            Logger.info(LOGTAG, "Starting DB Upgrade check");
            ConfigManager cm;
            // Set before any work so that a later call does not start a second reload. If an
            // exception is thrown below, the state stays here and no reload is tried again in this
            // process.
            upgradeState = UpgradeState.UPGRADE_IN_PROGRESS;

            // Wraps the directory_data rewrite and all network inserts in one transaction, so
            // endTransaction either keeps everything or rolls it all back.
            beginTransaction();
            try {

                cm = ConfigManager.getInstance(appContext);
                boolean result = prepareDirectoryDb(cm);
                Logger.info(LOGTAG, "Prepare directory db operation : ", result);
                result = parseDirectories(appContext);
                Logger.info(LOGTAG, "Load wifi records operation : ", result);
                Logger.info(LOGTAG, "DB Upgrade complete");
                // The boolean results above are only logged. A false from either step still
                // reaches this point, marks the upgrade complete and commits whatever was
                // inserted.
                upgradeState = UpgradeState.UPGRADE_COMPLETE;
                setTransactionSuccessful();

            } catch (Exception e) {
                Logger.error(LOGTAG, e.getMessage());
            } finally {

                // Always runs. It commits if setTransactionSuccessful was reached and otherwise
                // rolls back every insert made since beginTransaction.
                endTransaction();
            }
        }
    }

    /**
     * Moves an older database file to the current name in the same directory, then deletes both
     * legacy names. It only does this when the chosen legacy file exists.
     */
    private void cleanupLegacyDatabases(Context context, String oldDatabaseName) {
        File legacyDatabase = context.getDatabasePath(oldDatabaseName);
        if (legacyDatabase.exists()) {
            Logger.info(LOGTAG, "Old databases exist. Performing cleanup!");
            // renameTo returns false rather than throwing, for example when wifi_database.db
            // already exists. The outcome is only logged.
            boolean rename = legacyDatabase.renameTo(new File(legacyDatabase.getParent(),
                    WIFI_DB_NAME));
            Logger.info(LOGTAG, String.format("Rename operation: %s to %s - %s",
                    oldDatabaseName, WIFI_DB_NAME, toStatusText(rename)));

            // After a successful rename, the file under the old name is gone, so deleting that
            // name reports failed. Only the other legacy file is actually removed.
            boolean deleteA = context.deleteDatabase(WifiNetworkHelper.WIFI_A_DB_NAME);
            boolean deleteB = context.deleteDatabase(WifiNetworkHelper.WIFI_B_DB_NAME);
            Logger.info(LOGTAG, String.format("Delete operation: %s - %s, %s - %s"
                    , WifiNetworkHelper.WIFI_A_DB_NAME, toStatusText(deleteA),
                    WifiNetworkHelper.WIFI_B_DB_NAME, toStatusText(deleteB)));
        }
        logDbFileState(context);
    }

    private String toStatusText(boolean value) {
        return (value) ? "success" : "failed";
    }


    /**
     * The steps run in order: field setup, choosing the legacy file from the user preference,
     * legacy cleanup, and only then creating the open helper. The rename therefore happens before
     * the current database is first opened.
     */
    private WifiNetworkHelper(Context appContext) {
        this.dbHelper = null;

        this.networkColumns = new String[]{"ssid", "prefix", "suffix", "auth_method", "security_mode", "security_key", "priority", "dir_id", "protocol", "inner_identity", "outer_identity", "ca_certificate", "validate_server_cert", "use_gateway_returned_url", "post_connect_url", "inpr", "supportedprefixlist", "supportedsuffixlist", "commonrateselector", "iseelenabled", "broadcast", "servernameList", "trustedcalist", "outer_tunnel_credtype", "account", "fqdn", "nairealmlist", "rcoilist"};
        this.insertDirectoryStatement = null;
        this.insertNetworkStatement = null;
        this.insertWildcardStatement = null;
        this.wildcardEntries = null;
        this.cachedPriority = -1;

        // Writes the static field through the instance, so the context given to the first
        // getInstance call becomes the shared one.
        this.appContext = appContext;
        String oldDBFileName;

        // Picks the legacy file for the active choice: wifi_a.db when isUsingWifiA is true,
        // otherwise wifi_b.db. handleDeactivation makes the opposite choice.
        if (UserPref.getInstance(appContext).isUsingWifiA())
            oldDBFileName = WIFI_A_DB_NAME;
        else
            oldDBFileName = WIFI_B_DB_NAME;

        cleanupLegacyDatabases(appContext, oldDBFileName);

        // SQLiteOpenHelper does not open the file here. onCreate or onUpgrade runs on the first
        // getReadableDatabase or getWritableDatabase call.
        this.dbHelper = new DatabaseHelper(appContext, WIFI_DB_NAME, null, WIFI_DB_VERSION);

        wildcardEntries = new ArrayList();
    }

    /**
     * Null-safe close. An IOException is logged and swallowed, so callers can use it in a finally
     * block.
     */
    private static void closeStream(final InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (final IOException e) {
                Logger.error(LOGTAG,"IOException: ", e.getMessage());
            }
        }
    }


    /**
     * Empties directory_data only. The network tables are cleared by delete().
     */
    private void clearDirectoryData() {
        try {
            // Resets the cached priority together with the directory rows, so the next FHIS2
            // record looks its priority up again.
            this.cachedPriority = -1;
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("delete from directory_data");
        } catch (Exception e) {
            Logger.error(LOGTAG, e.getMessage());
        }
    }


    /**
     * Returns a cursor over the wildcard-table rows whose pattern fully matches the SSID, ordered
     * by priority then id, with the same columns as networkColumns. It returns null when nothing
     * matches or on error. The caller must close any cursor it receives.
     */
    private Cursor queryNetworksForSsid(String ssid) {
        Cursor result = null;
        try {
            ArrayList<Integer> ids = new ArrayList();
            // The cache is cleared only by delete(), so wildcard rows inserted after the first
            // load without a delete() are not seen by this lookup.
            if (wildcardEntries.size() > 0) {
                for (WildcardEntry wc : wildcardEntries) {
                    if (wc.matches(ssid))
                        ids.add(wc.getID());
                }
            } else {
                try {
                    // This branch runs only while the cache is empty. It reads every stored
                    // pattern once, fills the cache and tests the SSID in the same pass. If no row
                    // has a usable pattern, the cache stays empty and each later call queries the
                    // table again.
                    String[] columns = {
                            "id",
                            "wildcardpattern"};
                    SQLiteDatabase db = this.dbHelper.getReadableDatabase();
                    result = db.query(true, WIFI_NETWORK_WILDCARD_TABLE_NAME, columns, null, null, null, null, "priority", null);
                    if (result != null) {
                        while (result.moveToNext()) {
                            int id = result.getInt(0);
                            String pattern = result.getString(1);
                            // Rows whose wildcard list was empty or null are stored with an empty
                            // pattern by joinWildcardPatterns and insertWildcardNetwork. Such rows
                            // are skipped and never cached.
                            if (TextUtil.isNullOrEmpty(pattern))
                                continue;
                            WildcardEntry wc = new WildcardEntry(id, pattern);
                            wildcardEntries.add(wc);
                            if (wc.matches(ssid))
                                ids.add(id);
                        }
                    }
                    if (result != null)
                        result.close();
                    // Cleared so that, when no id matched, the method returns null instead of the
                    // closed pattern cursor.
                    result = null;
                } catch (SQLException ex) {
                    Logger.error(LOGTAG, ex.getMessage());
                }
            }
            // Fetches the matched rows again with full column data, so that addNetworksFromCursor
            // can read them at the same indices as exact-SSID rows.
            if (ids.size() > 0) {
                String where = buildIdFilter(ids);
                SQLiteDatabase db = this.dbHelper.getReadableDatabase();
                result = db.query(true, WIFI_NETWORK_WILDCARD_TABLE_NAME, this.networkColumns, where, null, null, null, "priority,id", null);
            }
        } catch (Exception ex) {
            Logger.error(LOGTAG, ex.getMessage());
        }
        return result;
    }

    /**
     * Returns the priority of a wifi_network row with this dir_id, or 1000 when there is none.
     * After the first call, the cached value is returned for any dirId until delete or
     * clearDirectoryData resets it.
     */
    private int getPriorityForDirectory(String dirId) {
        if (this.cachedPriority != -1) return this.cachedPriority;
        // Stored before the query, so an exception or an empty result leaves 1000 in the cache.
        this.cachedPriority = 1000;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            // The query has no ORDER BY, so when several rows share the dir_id, the priority comes
            // from whichever row SQLite returns first.
            cursor = db.rawQuery("select priority from " + WIFI_NETWORK_TABLE_NAME + " where dir_id = ? limit 1", new String[]{dirId});
            if (cursor.moveToFirst()) this.cachedPriority = cursor.getInt(0);
        } catch (Exception ex) {
            Logger.error(LOGTAG, ex.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return this.cachedPriority;
    }


    /**
     * Synchronized lazy creation. Only the context passed on the first call is used to build the
     * instance.
     */
    public static synchronized WifiNetworkHelper getInstance(Context context) {
        if (instance == null)
            instance = new WifiNetworkHelper(context);
        return instance;
    }

    /**
     * Wraps each pattern in a group and joins the groups with "|". For example, ["Guest.*",
     * "Cafe_[0-9]+"] becomes "(Guest.*)|(Cafe_[0-9]+)". A null or empty list gives an empty
     * string, which queryNetworksForSsid skips.
     */
    private String joinWildcardPatterns(List<String> patterns) {
        StringBuilder b = new StringBuilder();
        if (patterns != null) {
            for (String p : patterns) {
                if (b.length() != 0) b.append("|");
                b.append("(");
                b.append(p);
                b.append(")");
            }
        }
        return b.toString();
    }

    /**
     * Builds a WHERE clause from numeric ids. [7] gives "id= 7" and [3, 5, 9] gives "id in ( 3, 5,
     * 9)". An empty list would give only ")", so the only caller checks for at least one id first.
     * Locale.US keeps the digits ASCII.
     */
    private String buildIdFilter(ArrayList<Integer> idList) {
        StringBuilder b = new StringBuilder();
        Iterator<Integer> iterator;
        if (idList.size() == 1) {
            b.append(String.format(Locale.US, "id= %d", idList.get(0)));
        } else {
            for (iterator = idList.iterator(); iterator.hasNext(); ) {
                int id = iterator.next().intValue();
                b.append((b.length() == 0) ? String.format(Locale.US, "id in ( %d", Integer.valueOf(id)) : String.format(Locale.US, ", %d", Integer.valueOf(id)));
            }
            b.append(")");
        }
        return b.toString();
    }

    /**
     * Writes one row to wifi_network and returns true once executeInsert runs. Only an
     * SQLiteException is caught and turned into false. Any other runtime exception reaches the
     * caller.
     */
    private boolean insertNetwork(int priority, String ssid, String prefix, String suffix,
                                  String authMethod, String securityMode, String securityKey,
                                  String dir_id, String protocol, String innerIdentity,
                                  String outerIdentity, String outer_tunnel_credtype, String caCert,
                                  String validate_server_cert,
                                  String Use_gateway_returned_url, String post_connect_url,
                                  String inpr, String supportedPrefixList, String supportedSuffixList,
                                  String commonRateSelector, String iseelEnabled, String broadcast,
                                  String serverNameList, String trustedCaList,
                                  String account, String fqdn, String naiRealmList, String rcoiList) {
        boolean opSuccessful = false;
        try {
            // Compiled once per helper instance. The placeholder order follows the column list in
            // this string, not the table's column order or this method's parameter order.
            if (this.insertNetworkStatement == null) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                this.insertNetworkStatement = db.compileStatement("insert into " + WIFI_NETWORK_TABLE_NAME +
                        " (priority, ssid, prefix, suffix, auth_method, security_mode, security_key, dir_id, " +
                        "protocol, inner_identity, outer_identity, ca_certificate, validate_server_cert, " +
                        "Use_gateway_returned_url, post_connect_url,inpr,supportedprefixlist, " +
                        "supportedsuffixlist, commonrateselector,iseelenabled, broadcast, servernameList, " +
                        "trustedcalist, outer_tunnel_credtype, account, fqdn, nairealmlist, rcoilist" +
                        ") values (?,?,?,?, ?,?,?,?, ?,?,?,?, ?,?,?,?, ?,?,?,?, ?,?,?,?,?,?,?,?)");
            }
            insertNetworkStatement.bindLong(1, priority);
            // Android's bindString rejects null, so every text value goes through nullToEmpty.
            // Absent values are therefore stored as "", never as NULL, which is what the fqdn!=''
            // filter in getPasspointEntries relies on.
            insertNetworkStatement.bindString(2, nullToEmpty(ssid));
            insertNetworkStatement.bindString(3, nullToEmpty(prefix));
            insertNetworkStatement.bindString(4, nullToEmpty(suffix));
            insertNetworkStatement.bindString(5, nullToEmpty(authMethod));
            insertNetworkStatement.bindString(6, nullToEmpty(securityMode));
            insertNetworkStatement.bindString(7, nullToEmpty(securityKey));
            insertNetworkStatement.bindString(8, nullToEmpty(dir_id));
            insertNetworkStatement.bindString(9, nullToEmpty(protocol));
            insertNetworkStatement.bindString(10, nullToEmpty(innerIdentity));
            insertNetworkStatement.bindString(11, nullToEmpty(outerIdentity));
            insertNetworkStatement.bindString(12, nullToEmpty(caCert));
            insertNetworkStatement.bindString(13, nullToEmpty(validate_server_cert));
            insertNetworkStatement.bindString(14, nullToEmpty(Use_gateway_returned_url));
            insertNetworkStatement.bindString(15, nullToEmpty(post_connect_url));
            insertNetworkStatement.bindString(16, nullToEmpty(inpr));
            insertNetworkStatement.bindString(17, nullToEmpty(supportedPrefixList));
            insertNetworkStatement.bindString(18, nullToEmpty(supportedSuffixList));
            insertNetworkStatement.bindString(19, nullToEmpty(commonRateSelector));
            insertNetworkStatement.bindString(20, nullToEmpty(iseelEnabled));
            insertNetworkStatement.bindString(21, nullToEmpty(broadcast));
            insertNetworkStatement.bindString(22, nullToEmpty(serverNameList));
            insertNetworkStatement.bindString(23, nullToEmpty(trustedCaList));
            insertNetworkStatement.bindString(24, nullToEmpty(outer_tunnel_credtype));
            insertNetworkStatement.bindString(25, nullToEmpty(account));
            insertNetworkStatement.bindString(26, nullToEmpty(fqdn));
            insertNetworkStatement.bindString(27, nullToEmpty(naiRealmList));
            insertNetworkStatement.bindString(28, nullToEmpty(rcoiList));
            // The row id that executeInsert returns is not used. Success means only that no
            // SQLiteException was thrown.
            insertNetworkStatement.executeInsert();
            opSuccessful = true;
        } catch (SQLiteException sqe) {
            Logger.error(LOGTAG, sqe.getMessage());
        }
        return opSuccessful;
    }


    /**
     * Writes one directory_data row with the directory's id, file name, version, delimiter and geo
     * region. Nulls are stored as "". Errors are logged and not reported to the caller.
     */
    private void insertDirectoryRecord(NetworkDirectoryParser dir) {
        try {
            if (this.insertDirectoryStatement == null) {
                SQLiteDatabase db = this.dbHelper.getWritableDatabase();
                this.insertDirectoryStatement = db.compileStatement("insert into " + DIRECTORY_TABLE_NAME + " (dir_id, filename, version , version_delimiter, geo_region) " + " values (?,?,?,?, ?)");
            }
            insertDirectoryStatement.bindString(1, nullToEmpty(dir.getId()));
            insertDirectoryStatement.bindString(2, nullToEmpty(dir.getFileName()));
            insertDirectoryStatement.bindString(3, nullToEmpty(dir.getVersion()));
            insertDirectoryStatement.bindString(4, nullToEmpty(dir.getDelimiter()));
            insertDirectoryStatement.bindString(5, nullToEmpty(dir.getGeoRegion()));
            insertDirectoryStatement.executeInsert();
        } catch (SQLiteException sqe) {
            Logger.error(LOGTAG, sqe.getMessage());
        }
    }

    /**
     * Same as insertNetwork but targets the wildcard table and adds the joined pattern as a 29th
     * value.
     */
    private boolean insertWildcardNetwork(int priority, String ssid, String prefix, String suffix,
                                          String authMethod, String securityMode, String securityKey,
                                          String dir_id, String protocol, String innerIdentity,
                                          String outerIdentity, String outer_tunnel_credtype, String caCert,
                                          String validate_server_cert,
                                          String Use_gateway_returned_url, String post_connect_url,
                                          String inpr, String supportedPrefixList, String supportedSuffixList,
                                          String commonRateSelector, String iseelEnabled,
                                          List<String> wildcardPatterns, String broadcast,
                                          String serverNameList, String trustedCaList,
                                          String account, String fqdn, String naiRealmList, String rcoiList) {
        boolean opSuccessful = false;
        try {
            // joinWildcardPatterns never returns null, so this value is bound without nullToEmpty.
            String pattern = joinWildcardPatterns(wildcardPatterns);
            if (this.insertWildcardStatement == null) {
                SQLiteDatabase db = this.dbHelper.getWritableDatabase();
                this.insertWildcardStatement = db.compileStatement("insert into " + WIFI_NETWORK_WILDCARD_TABLE_NAME +
                        "(priority, ssid, prefix, suffix, auth_method, security_mode, security_key," +
                        " dir_id, protocol, inner_identity, outer_identity,ca_certificate," +
                        " validate_server_cert, Use_gateway_returned_url, post_connect_url," +
                        "inpr,supportedprefixlist, supportedsuffixlist, commonrateselector, iseelenabled ," +
                        "wildcardpattern, broadcast, servernamelist, trustedcalist, outer_tunnel_credtype, " +
                        "account, fqdn, nairealmlist, rcoilist " +
                        ") values (?,?,?,?, ?,?,?,?, ?,?,?,?, ?,?,?,?, ?,?,?,?,?, ?,?,?,?,?,?,?,?)");
            }
            insertWildcardStatement.bindLong(1, priority);
            insertWildcardStatement.bindString(2, nullToEmpty(ssid));
            insertWildcardStatement.bindString(3, nullToEmpty(prefix));
            insertWildcardStatement.bindString(4, nullToEmpty(suffix));
            insertWildcardStatement.bindString(5, nullToEmpty(authMethod));
            insertWildcardStatement.bindString(6, nullToEmpty(securityMode));
            insertWildcardStatement.bindString(7, nullToEmpty(securityKey));
            insertWildcardStatement.bindString(8, nullToEmpty(dir_id));
            insertWildcardStatement.bindString(9, nullToEmpty(protocol));
            insertWildcardStatement.bindString(10, nullToEmpty(innerIdentity));
            insertWildcardStatement.bindString(11, nullToEmpty(outerIdentity));
            insertWildcardStatement.bindString(12, nullToEmpty(caCert));
            insertWildcardStatement.bindString(13, nullToEmpty(validate_server_cert));
            insertWildcardStatement.bindString(14, nullToEmpty(Use_gateway_returned_url));
            insertWildcardStatement.bindString(15, nullToEmpty(post_connect_url));
            insertWildcardStatement.bindString(16, nullToEmpty(inpr));
            insertWildcardStatement.bindString(17, nullToEmpty(supportedPrefixList));
            insertWildcardStatement.bindString(18, nullToEmpty(supportedSuffixList));
            insertWildcardStatement.bindString(19, nullToEmpty(commonRateSelector));
            insertWildcardStatement.bindString(20, nullToEmpty(iseelEnabled));
            // wildcardpattern sits between iseelenabled and broadcast in this statement's column
            // list, so every later value is bound one position higher than in insertNetwork.
            insertWildcardStatement.bindString(21, pattern);
            insertWildcardStatement.bindString(22, nullToEmpty(broadcast));
            insertWildcardStatement.bindString(23, nullToEmpty(serverNameList));
            insertWildcardStatement.bindString(24, nullToEmpty(trustedCaList));
            insertWildcardStatement.bindString(25, nullToEmpty(outer_tunnel_credtype));
            insertWildcardStatement.bindString(26, nullToEmpty(account));
            insertWildcardStatement.bindString(27, nullToEmpty(fqdn));
            insertWildcardStatement.bindString(28, nullToEmpty(naiRealmList));
            insertWildcardStatement.bindString(29, nullToEmpty(rcoiList));
            insertWildcardStatement.executeInsert();
            opSuccessful = true;
        } catch (SQLiteException sqe) {
            Logger.error(LOGTAG, sqe.getMessage());
        }
        return opSuccessful;
    }


    /**
     * Reloads network records from the files in the private "Profile_update" directory, using the
     * update configuration. It returns false on an invalid config or on the first file that fails.
     */
    private boolean parseUpdateDirectories() {
        InputStream xmlStream = null;
        String path = "";
        try {
            ConfigManager cfgMgr = ConfigManager.getUpdateInstance(appContext);
            if (!cfgMgr.isValid()) {
                Logger.error(LOGTAG, "NO VALID PROFILE/CONFIG FOUND");
                return false;
            }
            Logger.info(LOGTAG, "Deleting wifi network data");
            // Empties both network tables before parsing. If a later file fails, the method
            // returns early and the rows from the files already parsed stay in place.
            delete();
            Logger.info(LOGTAG, "Parsing directories");
            final DirectoryParser dirParser = new DirectoryParser(WifiNetworkHelper.instance);
            List<NetworkDirectoryParser> dirList = cfgMgr.getDirectoryXmlList();
            for (NetworkDirectoryParser dirParserRec : dirList) {
                try {
                    // Load the XML file in the DirectoryParser
                    path = appContext.getDir("Profile_update", Context.MODE_PRIVATE) + "/" + dirParserRec.getFileName();
                    xmlStream = new FileInputStream(path);
                    dirParser.setDirectoryID(dirParserRec.getId());
                    // Only this update path gives the parser a certificate location, the "Custom"
                    // subdirectory of "Profile_update".
                    dirParser.setCertificatePath(appContext.getDir("Profile_update", Context.MODE_PRIVATE).toString()+"/Custom");
                    dirParser.readXML(xmlStream);
                    Logger.info(LOGTAG, "loadWifiRecords(): ", String.format("directory %s loaded", path));
                } catch (final IOException e) {
                    Logger.error(LOGTAG, "loadWifiRecords(): ", String.format("XML file not found %s %s", path, e.getMessage()));
                    // Stops at the first unreadable file, so later directories in the list are not
                    // loaded.
                    return false;
                } catch (final Exception e) {
                    Logger.error(LOGTAG, "loadWifiRecords(): ", String.format("error processing directory XML %s %s", path, e.getMessage()));
                    return false;
                } finally {
                    closeStream(xmlStream);
                }
            }
            return true;
        } catch (Exception e) {
            Logger.error(LOGTAG, "loadWifiRecords: ", String.format("error processing directory XML %s %s", path, e.getMessage()));
            return false;
        }
    }

    /**
     * Loads network records from the files in the private "Profile" directory, using the current
     * configuration. Unlike parseUpdateDirectories, it does not clear the tables first. Its
     * caller, upgradeIfNeeded, runs it on tables that onUpgrade has just recreated.
     */
    private boolean parseDirectories(Context context) {
        // Overwrites the shared static context for every later query.
        appContext = context;
        InputStream xmlStream = null;
        String path = "";
        try {
            ConfigManager cfgMgr = ConfigManager.getInstance(context);
            if (!cfgMgr.isValid()) {
                Logger.error(LOGTAG, "NO VALID PROFILE/CONFIG FOUND");
                return false;
            }
            // All files share one parser, which is given the current directory id before each file
            // is read, so rows are tagged with the directory they came from.
            final DirectoryParser dirParser = new DirectoryParser(WifiNetworkHelper.instance);
            List<NetworkDirectoryParser> dirList = cfgMgr.getDirectoryXmlList();
            for (NetworkDirectoryParser dirParserRec : dirList) {
                try {
                    // Load the XML file in the DirectoryParser
                    path = appContext.getDir("Profile", Context.MODE_PRIVATE) + "/" + dirParserRec.getFileName();
                    xmlStream = new FileInputStream(path);
                    dirParser.setDirectoryID(dirParserRec.getId());
                    dirParser.readXML(xmlStream);
                } catch (final FileNotFoundException e) {
                    Logger.error(LOGTAG, "loadWifiRecords(context): ", String.format("XML file not found %s %s", path, e.getMessage()));
                    // A missing file ends the load with false. Records inserted from earlier files
                    // remain in the open transaction, which upgradeIfNeeded still commits.
                    return false;
                } catch (final Exception e) {
                    Logger.error(LOGTAG, "loadWifiRecords(context): ", String.format("error reading directory XML %s %s", path, e.getMessage()));
                    return false;
                } finally {
                    closeStream(xmlStream);
                }
            }
            return true;
        } catch (Exception e) {
            Logger.error(LOGTAG, "loadWifiRecords(context): ", String.format("error reading directory XML %s %s", path, e.getMessage()));
            return false;
        }
    }

    /**
     * Maps null to "" because SQLiteStatement.bindString rejects null.
     */
    private String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Rewrites directory_data from the given configuration: it clears the old rows, then inserts
     * one row per directory. With an invalid config, it returns false and leaves the old rows
     * untouched.
     */
    private boolean prepareDirectoryDb(ConfigManager cm) {

        boolean opSuccessful = false;
        try {
            if (!cm.isValid()) {
                Logger.error(LOGTAG, "NO VALID PROFILE/CONFIG FOUND");
                return opSuccessful;
            }

            Logger.info(LOGTAG, "Clearing old directory data");
            // Also resets the cached priority, so the next FHIS2 record looks up its directory's
            // priority again.
            clearDirectoryData();

            Logger.info(LOGTAG, "Inserting new directory data");
            List<NetworkDirectoryParser> dirList = cm.getDirectoryXmlList();
            for (NetworkDirectoryParser dirParserRec : dirList) {
                insertDirectoryRecord(dirParserRec);
            }
            opSuccessful = true;
        } catch (Exception e) {
            Logger.error(LOGTAG, "prepareDirectoryDB : ", e.getMessage());
        }
        return opSuccessful;
    }

    /**
     * Turns cursor rows into records for the scanned SSID and adds them to records. A row is kept
     * only when its security mode shares a bit with the requested security, its directory is known
     * to ConfigManager, and its identity key has not been seen before.
     */
    private void addNetworksFromCursor(Cursor cursor, WifiNetworkRecordList records, String ssid,
                                       String security, HashSet<String> seenNetworkIdentifiers) {
        if (cursor == null) {
            return;
        }
        int securityBitMap = 0;
        try {
            // security is the decimal text of a bit mask. If it does not parse, the mask stays 0
            // and the test below drops every row.
            securityBitMap = Integer.valueOf(security);
        } catch (NumberFormatException e) {
            Logger.error(LOGTAG, String.format("Invalid security value %s for %s", security, ssid));
        }

        try {
            while (cursor.moveToNext()) {
                // Bitwise match on security_mode, read as an integer. For example, requested
                // "2048" against a row holding "2048" gives 2048 & 2048 = 2048, so the row is
                // kept. A row holding "1" gives 0 and is skipped.
                if ((cursor.getInt(4) & securityBitMap) != 0) {
                    WifiNetworkRecord record = new WifiNetworkRecord();
                    // Uses the scanned SSID, not the stored one, so a record built from a wildcard
                    // row carries the real network name rather than the pattern row's ssid value.
                    record.setSsid(ssid);
                    record.setPrefix(cursor.getString(1));
                    record.setSuffix(cursor.getString(2));
                    String authMethod = cursor.getString(3);
                    record.setAuthMethod(NetworkUtil.convertToAuthMethodStr(authMethod));
                    record.setAccessProcedure(authMethod);
                    record.setSecurityMode(cursor.getString(4));
                    record.setSecurityKey(cursor.getString(5));
                    record.setPriority(cursor.getInt(6));
                    record.setDirectoryId(cursor.getString(7));
                    record.setSource(WifiNetworkRecord.ProfileSource.DIRECTORY);

                    String protocol = cursor.getString(8);
                    String innerIdentity = cursor.getString(9);
                    String outerIdentity = cursor.getString(10);
                    String serverNameList = cursor.getString(21);
                    String trustedCaList = cursor.getString(22);
                    String caCert = cursor.getString(11);
                    String validateServerCert = cursor.getString(12);
                    String provisionPassword = cursor.getString(23);
                    String account = cursor.getString(24);

                    CredentialSource passwordProvisionSrc = null;
                    // Only the two names of CredentialSource are recognized, compared without
                    // regard to case. Any other value, or null, leaves the source null.
                    if (provisionPassword != null) {
                        if (provisionPassword.compareToIgnoreCase(CredentialSource.DEFINED_SOURCE.toString()) == 0) {
                            passwordProvisionSrc = CredentialSource.DEFINED_SOURCE;
                        } else if (provisionPassword.compareToIgnoreCase(CredentialSource.USER_SPECIFIED.toString()) == 0)
                            passwordProvisionSrc = CredentialSource.USER_SPECIFIED;
                    }

                    boolean isValidateServerCert = false;
                    // Only the text "true", in any case, enables server certificate validation.
                    // null or any other value leaves it off.
                    if (validateServerCert != null) {
                        isValidateServerCert = validateServerCert.compareToIgnoreCase("true") == 0;
                    }

                    WifiNetworkRecord.EapConfig eap = new WifiNetworkRecord.EapConfig( account,
                            protocol,
                            authMethod,
                            new RawNaiIdentity(innerIdentity),
                            new CredentialNaiIdentity(passwordProvisionSrc, outerIdentity),
                            serverNameList,
                            trustedCaList,
                            caCert,
                            isValidateServerCert
                    );
                    record.setEapConfig(eap);
                    record.setGatewayReturnedURLFlag(cursor.getString(13));
                    record.setLocalContentURL(cursor.getString(14));
                    record.setSupportedPrefixList(cursor.getString(16));
                    record.setSupportedSuffixList(cursor.getString(17));
                    record.setCommonRateSelector(cursor.getString(18));
                    record.setISEELEnabled(ConfigManager.getInstance(appContext), cursor.getString(19));
                    record.setPasswordMode(UserPref.getInstance(appContext));
                    record.setBroadcast(cursor.getString(20));
                    // A PRP1 record logs in with the page configs that the profile's FHIS2
                    // database holds for the SSID, each usable as the wildcard config.
                    if (NetworkUtil.getAccessType(authMethod) == AuthMethod.PRP1) {
                        for (FHISConfig config : Fhis2DbHelper.getInstance(appContext).createConfigBySSID(ssid)) {
                            record.addPRPAuthConfig(new WifiNetworkRecord.PrpAuthConfig(config.json, "ssid", ssid, true));
                        }
                    }
                    // The duplicate key combines the record's auth info, the directory's auth
                    // format, its USID flag and the sorted prefix and suffix lists. For example,
                    // two rows that differ only in priority produce the same key, so only the
                    // first one is kept.
                    String integrityCheck = record.getAuthInfo();
                    String authFormat = ConfigManager.getInstance(appContext).getAuthFormat(record.getDirectoryId());
                    DirectoryInfo di = ConfigManager.getInstance(appContext).getDirectoryRecord(record.getDirectoryId());
                    // Rows whose directory id is unknown to ConfigManager are dropped entirely,
                    // not just left out of the duplicate check.
                    if (di != null) {
                        integrityCheck = integrityCheck + authFormat
                                + di.isUsidEnabled()
                                + record.getSortedPrefixListStrRepresentation()
                                + record.getSortedSuffixListStrRepresentation();
                        // The first record with a given key wins. select runs the wildcard cursor
                        // before the exact-SSID cursor, so a wildcard record shadows an identical
                        // exact one.
                        if (!seenNetworkIdentifiers.contains(integrityCheck)) {
                            Logger.info(LOGTAG, ssid, " ", integrityCheck, "and", String.format(" >> %s", record.toString()));
                            records.add(record);
                            seenNetworkIdentifiers.add(integrityCheck);
                        }
                    }
                }
            }
        } catch (Exception sqe) {
            Logger.error(LOGTAG, sqe.getMessage());
        }
    }

    /**
     * Opens a transaction on the shared writable database. Failures are only logged, so the caller
     * carries on without a transaction. Every call needs a matching endTransaction.
     */
    public void beginTransaction() {
        Logger.info(LOGTAG, "Starting transaction");
        try {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            db.beginTransaction();
        } catch (IllegalStateException | SQLException ise) {
            Logger.error(LOGTAG, ise.getMessage());
        }
    }

    /**
     * Opens the database through a fresh helper, so that SQLiteOpenHelper runs onCreate or
     * onUpgrade when the file's version differs, then performs any reload that onUpgrade flagged.
     * Synchronized on the instance.
     */
    public synchronized void checkDbUpgrade() {
        try {
            // This separate helper instance is closed by upgradeIfNeeded before the reload runs on
            // this.dbHelper.
            DatabaseHelper dbHelper = new DatabaseHelper(appContext, WIFI_DB_NAME, null, WIFI_DB_VERSION);

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            //simply to trigger version mismatch and onUpgrade

            Cursor cursor = db.query(WIFI_NETWORK_TABLE_NAME, new String[]{"count(*)"}, null, null, null, null, null);
            cursor.close();

            // Runs even when no upgrade happened. In that case it only logs the current state.
            upgradeIfNeeded(dbHelper);

        } catch (SQLiteException sqe) {
            Logger.error(LOGTAG, sqe.getMessage());
        }
    }

    /**
     * Empties both network tables, the wildcard pattern cache and the cached priority.
     * directory_data is left as it is. An error partway through is only logged, which can leave
     * one table cleared and the other not.
     */
    public void delete() {
        try {
            this.cachedPriority = -1;
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            db.execSQL("delete from " + WIFI_NETWORK_TABLE_NAME);
            db = this.dbHelper.getWritableDatabase();
            db.execSQL("delete from " + WIFI_NETWORK_WILDCARD_TABLE_NAME);
            // Must stay in step with the table delete. Otherwise queryNetworksForSsid would keep
            // matching patterns whose rows are gone.
            this.wildcardEntries.clear();
        } catch (Exception e) {
            Logger.error(LOGTAG, e.getMessage());
        }
    }


    /**
     * Ends the current transaction. Android commits it only if setTransactionSuccessful was called
     * after beginTransaction and otherwise rolls it back. A call with no open transaction throws
     * IllegalStateException, which is logged here.
     */
    public void endTransaction() {
        Logger.info(LOGTAG, "Ending transaction");
        try {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            db.endTransaction();
        } catch (IllegalStateException | SQLException ise) {
            Logger.error(LOGTAG, ise.getMessage());
        }
    }


    /**
     * Rebuilds NetworkDirectoryParser objects from directory_data. It returns an empty list when
     * the table is empty or the query fails.
     */
    public List<NetworkDirectoryParser> getDirectoryXmlList() {
        List<NetworkDirectoryParser> list = new ArrayList();
        try {
            String[] columns = {
                    "dir_id",
                    "filename",
                    "version",
                    "version_delimiter",
                    "geo_region"};
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            // distinct=true collapses rows whose five columns are all identical, so a directory
            // inserted twice comes back once.
            Cursor c = db.query(true, DIRECTORY_TABLE_NAME, columns, null, null, null, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    NetworkDirectoryParser record = new NetworkDirectoryParser(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4));
                    list.add(record);
                }
                c.close();
            }
            Logger.info(LOGTAG, "Total directory record count : ", list.size());
        } catch (SQLException sqe) {
            Logger.error(LOGTAG, "getDirectoryXmlList: ", sqe.getMessage());
        }
        return list;
    }


    /**
     * Maps each SSID to a WifiNetwork built from wifi_network rows with security mode 2048. It
     * returns null when the configuration lists no directories and an empty map when no rows
     * match, so callers must handle both.
     */
    public HashMap<String, WifiNetwork> getEAPNetworks() {
        HashMap<String, WifiNetwork> wn = new HashMap();
        ConfigManager cm = ConfigManager.getInstance(appContext);
        if (cm.getDirectoryList().size() == 0) {
            Logger.info(LOGTAG, "Directory list is empty!!");
            return null;
        }
        // sqlEscapeString adds the quotes, producing the text comparison security_mode= '2048'.
        // This is an exact text match, not the bit test that select uses.
        String where = String.format("security_mode= %s", new Object[]{DatabaseUtils.sqlEscapeString("2048")});

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.query(true, WIFI_NETWORK_TABLE_NAME, this.networkColumns, where, null, null, null, "priority", null);
        if (cursor != null) {
            addEapNetworks(cursor, wn);
            cursor.close();
        }
        return wn;
    }


    /**
     * Returns the dir_id that has the most wifi_network rows whose auth_method contains method, or
     * "" when method is empty or nothing matches.
     */
    public String getMaxCountDirId(String method) {
        String dirId = "";
        if (TextUtil.isNullOrEmpty(method))
            return dirId;
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // LIKE with % on both sides matches method anywhere in auth_method, ignoring ASCII
            // case. Any % or _ inside method also acts as a wildcard. Ties in the count are broken
            // by whatever order SQLite returns.
            cursor = db.rawQuery("select dir_id from " + WIFI_NETWORK_TABLE_NAME +
                    " where auth_method like ? group by dir_id order by count(dir_id) desc limit 1", new String[]{"%" + method + "%"});

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    dirId = cursor.getString(0);
                }
            }
        } catch (Exception sqe) {
            Logger.error(LOGTAG, sqe.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return dirId;
    }


    /**
     * Lists SSID and security pairs for wifi_network rows stored with broadcast "false", in
     * priority order. It returns null when the configuration lists no directories.
     */
    public List<WifiNetworkHelper.NetworkSummary> getNonBroadcastNetworks() {
        List<WifiNetworkHelper.NetworkSummary> list = new ArrayList();
        ConfigManager cm = ConfigManager.getInstance(appContext);
        if (cm.getDirectoryList().size() == 0) {
            Logger.info(LOGTAG, "Directory list is empty!!");
            return null;
        }
        // An exact text match on the escaped literal 'false'. Values such as "False" or "0" are
        // not selected.
        String where = String.format("broadcast= %s", new Object[]{DatabaseUtils.sqlEscapeString("false")});
        Cursor cursor = null;
        try {
            String[] columns = {
                    "ssid",
                    "security_mode"};
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            cursor = db.query(true, WIFI_NETWORK_TABLE_NAME, columns, where, null, null, null, "priority", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String ssidStr = cursor.getString(0);
                    String security = cursor.getString(1);
                    // Rows with an empty SSID cannot be joined, so they are left out.
                    if (ssidStr == null || ssidStr.length() <= 0) continue;
                    WifiNetworkHelper.NetworkSummary network = new WifiNetworkHelper.NetworkSummary(ssidStr, security);
                    list.add(network);
                }
            }
        } catch (SQLiteException e) {
            Logger.error(LOGTAG, "SQLiteException:", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }


    /**
     * Builds Passpoint entries from wifi_network rows that have an fqdn. It returns null when the
     * configuration lists no directories.
     */
    public List<PasspointEntry> getPasspointEntries() {
        List<PasspointEntry> ppEntries = new ArrayList();
        ConfigManager cm = ConfigManager.getInstance(appContext);
        if (cm.getDirectoryList().size() == 0) {
            Logger.info(LOGTAG, "Directory list is empty!!");
            return null;
        }
        // Missing values are stored as "" by the insert path, so this filter selects only rows
        // that were given an fqdn.
        String where = "fqdn!=''";

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor cursor = db.query(true, WIFI_NETWORK_TABLE_NAME, this.networkColumns, where, null, null, null, "priority", null);
        if (cursor != null) {
            addPasspointNetworks(cursor, ppEntries);
            cursor.close();
        }
        return ppEntries;
    }


    /**
     * Counts wifi_network rows only. Wildcard rows are not included. An SQLiteException gives 0.
     */
    public int getRecordCount() {
        int count = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            cursor = db.query(WIFI_NETWORK_TABLE_NAME, new String[]{"count(*)"}, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
                cursor.close();
            }
        } catch (SQLiteException sqe) {
            Logger.error(LOGTAG, sqe.getMessage());
        }
        return count;
    }


    /**
     * Clears both network tables, the wildcard cache and directory_data, then deletes one legacy
     * database file. getInstance returns this same object, since the instance already exists.
     */
    public void handleDeactivation() {
        getInstance(appContext).delete();
        getInstance(appContext).clearDirectoryData();

        String oldDBFileName;
        // The opposite of the constructor's choice: with wifi A in use, wifi_b.db is deleted, and
        // otherwise wifi_a.db.
        if (UserPref.getInstance(appContext).isUsingWifiA())
            oldDBFileName = WIFI_B_DB_NAME;
        else
            oldDBFileName = WIFI_A_DB_NAME;
        appContext.deleteDatabase(oldDBFileName);
    }


    /**
     * The write entry for each parsed network. The wildcard flag selects the table, and the
     * pattern list is stored only for wildcard rows. It returns false only when the insert hit an
     * SQLiteException.
     */
    public boolean insert(int priority, String ssid, String prefix, String suffix,
                                        String authMethod, String securityMode, String securityKey,
                                        String dir_id, String protocol, String innerIdentity,
                                        String outerIdentity, String outer_tunnel_credtype, String caCert,
                                        String validate_server_cert,
                                        String Use_gateway_returned_url, String post_connect_url,
                                        String inpr, String supportedPrefixList, String supportedSuffixList,
                                        String commonRateSelector, String iseelEnabled, boolean wildcard,
                                        List<String> wildcardPatterns, String broadcast,
                                        String serverNameList, String trustedCaList,
                                        String account, String fqdn, String naiRealmList, String rcoilist) {
        boolean status;
        // In the non-wildcard branch, wildcardPatterns is ignored.
        if (wildcard)
            status = insertWildcardNetwork(priority, ssid, prefix, suffix, authMethod,
                    securityMode, securityKey, dir_id, protocol, innerIdentity,
                    outerIdentity, outer_tunnel_credtype, caCert, validate_server_cert,
                    Use_gateway_returned_url, post_connect_url, inpr, supportedPrefixList,
                    supportedSuffixList, commonRateSelector, iseelEnabled, wildcardPatterns,
                    broadcast, serverNameList, trustedCaList,
                    account, fqdn, naiRealmList, rcoilist);
        else
            status = insertNetwork(priority, ssid, prefix, suffix, authMethod, securityMode,
                    securityKey, dir_id, protocol, innerIdentity,
                    outerIdentity, outer_tunnel_credtype, caCert, validate_server_cert,
                    Use_gateway_returned_url, post_connect_url, inpr, supportedPrefixList,
                    supportedSuffixList, commonRateSelector, iseelEnabled, broadcast,
                    serverNameList, trustedCaList,
                    account, fqdn, naiRealmList, rcoilist);
        return status;
    }


    /**
     * Reloads from the update profile: it rewrites directory_data, then clears and reparses the
     * network tables.
     */
    public boolean loadRecords() {
        ConfigManager cm = ConfigManager.getUpdateInstance(appContext);

        // && skips parsing when the directory step fails, for example on an invalid configuration.
        // No transaction is opened here, so each insert commits on its own unless the caller has
        // begun a transaction.
        return prepareDirectoryDb(cm) && parseUpdateDirectories();
    }

    /**
     * Logs whether wifi_database.db exists in the app's database directory. It never throws.
     */
    public void logDbFileState(Context context) {
        try {
            boolean exist = context.getDatabasePath(WifiNetworkHelper.WIFI_DB_NAME).exists();
            Logger.info(LOGTAG, "WiFi DB Existence: " + "wifi_database.db" + " = ", exist);
        } catch (Exception ex) {
            Logger.error(LOGTAG, ex.getMessage());
        }
    }

    /**
     * Converts each cursor row, read at networkColumns indices, into a WifiNetwork keyed by SSID.
     * Rows are taken in priority order and put() replaces any earlier entry, so for a repeated
     * SSID the row with the largest priority value is kept.
     */
    void addEapNetworks(Cursor cursor, HashMap<String, WifiNetwork> wn) {
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    WifiNetworkRecord record = new WifiNetworkRecord();
                    record.setSsid(cursor.getString(0));
                    record.setPrefix(cursor.getString(1));
                    record.setSuffix(cursor.getString(2));
                    String authMethod = cursor.getString(3);
                    record.setAuthMethod(NetworkUtil.convertToAuthMethodStr(authMethod));
                    record.setAccessProcedure(authMethod);
                    record.setSecurityMode(cursor.getString(4));
                    record.setSecurityKey(cursor.getString(5));
                    record.setPriority(cursor.getInt(6));
                    record.setDirectoryId(cursor.getString(7));

                    record.setSource(WifiNetworkRecord.ProfileSource.DIRECTORY);

                    String protocol = cursor.getString(8);
                    String innerIdentity = cursor.getString(9);
                    String outerIdentity = cursor.getString(10);
                    String serverNameList = cursor.getString(21);
                    String trustedCaList = cursor.getString(22);
                    String caCert = cursor.getString(11);
                    String validateServerCert = cursor.getString(12);
                    String provisionPassword = cursor.getString(23);
                    String account = cursor.getString(24);

                    CredentialSource passwordProvisionSrc = null;
                    if (provisionPassword != null) {
                        if (provisionPassword.compareToIgnoreCase(CredentialSource.DEFINED_SOURCE.toString()) == 0) {
                            passwordProvisionSrc = CredentialSource.DEFINED_SOURCE;
                        } else if (provisionPassword.compareToIgnoreCase(CredentialSource.USER_SPECIFIED.toString()) == 0) {
                            passwordProvisionSrc = CredentialSource.USER_SPECIFIED;
                        }
                    }

                    boolean isValidateServerCert = false;
                    if (validateServerCert != null) {
                        isValidateServerCert = validateServerCert.compareToIgnoreCase("true") == 0;
                    }

                    WifiNetworkRecord.EapConfig eap = new WifiNetworkRecord.EapConfig(  account,
                            protocol,
                            authMethod,
                            new RawNaiIdentity(innerIdentity),
                            new CredentialNaiIdentity(passwordProvisionSrc, outerIdentity),
                            serverNameList,
                            trustedCaList,
                            caCert,
                            isValidateServerCert);
                    record.setEapConfig(eap);

                    record.setGatewayReturnedURLFlag(cursor.getString(13));
                    record.setLocalContentURL(cursor.getString(14));

                    record.setSupportedPrefixList(cursor.getString(16));
                    record.setSupportedSuffixList(cursor.getString(17));

                    record.setCommonRateSelector(cursor.getString(18));
                    record.setISEELEnabled(ConfigManager.getInstance(appContext), cursor.getString(19));
                    record.setPasswordMode(UserPref.getInstance(appContext));
                    record.setBroadcast(cursor.getString(20));
                    // A row stored with an empty SSID cannot be keyed, so it is only logged.
                    if (!record.getSsid().isEmpty()) {
                        final WifiNetwork eapNetwork = new WifiNetwork(record.getSsid(), record.getBroadcast(), record.getSecurityMode(), record);
                        wn.put(eapNetwork.ssid, eapNetwork);
                    } else {
                        Logger.info(LOGTAG, "Not creating eap network as SSID is empty");
                    }
                }
            } catch (SQLException sqe) {
                Logger.error(LOGTAG, sqe.getMessage());
            }
        }
    }

    /**
     * Collects every record usable for an SSID and security mask. It may add a synthetic FHIS2
     * record first, then adds wildcard matches, then exact-SSID rows, and sorts the result by
     * ascending priority. It returns null when the configuration lists no directories and an empty
     * list when nothing matched.
     */
    public WifiNetworkRecordList select(String ssid, String security) {
        ConfigManager cm = ConfigManager.getInstance(appContext);
        if (cm.getDirectoryList().size() == 0) {
            Logger.info(LOGTAG, "Directory list is empty!!");
            return null;
        }

        // identifiers of records already added, used to skip duplicates
        HashSet<String> seenNetworkIdentifiers = new HashSet();
        WifiNetworkRecordList result = new WifiNetworkRecordList();
        Cursor cursor = null;

        try {
            // sqlEscapeString quotes the SSID and doubles any embedded quote, so "Cafe's" becomes
            // ssid= 'Cafe''s'. The same string is reused in the log messages below.
            String where = String.format("ssid= %s", DatabaseUtils.sqlEscapeString(ssid));
            Logger.debug(LOGTAG, "Fetching Record for :" + ssid);
            DirectoryInfo fhis2DirInfo = ConfigManager.getInstance(appContext).getFHISDirectory();
            // A synthetic record is added only when a FHIS directory is configured and the FHIS2
            // database has at least one config for this SSID. It bypasses both the security filter
            // and the duplicate check.
            if (fhis2DirInfo != null) {
                Fhis2DbHelper fhisDB = Fhis2DbHelper.getInstance(appContext);
                // createConfigBySSID is called only to test for an empty result.
                // addNetworksFromCursor calls it again for PRP1 rows.
                if (fhisDB.createConfigBySSID(ssid).size() > 0) {
                    Logger.info(LOGTAG, String.format("%s is present in FHIS2 DB", ssid));
                    String dir_id = fhis2DirInfo.getDirectoryId();
                    // Its priority comes from getPriorityForDirectory. That gives the priority of
                    // some wifi_network row of the FHIS directory, or 1000, and then stays cached.
                    WifiNetworkRecord fhisRecord = new WifiNetworkRecord(ssid, "",
                            "", NetworkUtil.getAuthMethodStr(AuthMethod.FHIS2), "", security, "",
                            WifiNetworkRecord.ProfileSource.DIRECTORY,
                            getPriorityForDirectory(dir_id),
                            dir_id, "0", NetworkUtil.getAuthMethodStr(AuthMethod.FHIS2));
                    fhisRecord.setPasswordMode(UserPref.getInstance(appContext));
                    WifiNetworkRecord.Fhis2AuthConfig fhis2Config =
                            new WifiNetworkRecord.Fhis2AuthConfig();
                    fhis2Config.setUseWildcard(true);
                    fhisRecord.setFHIS2AuthConfig(fhis2Config);
                    result.add(fhisRecord);
                }
            }
            // Wildcard matches are added before exact-SSID rows, so they win the duplicate check
            // in addNetworksFromCursor.
            cursor = queryNetworksForSsid(ssid);
            if (cursor != null) {
                addNetworksFromCursor(cursor, result, ssid, security, seenNetworkIdentifiers);
                cursor.close();
            }

            try {
                // Same names and order as networkColumns, so addNetworksFromCursor reads the same
                // indices for these rows as for wildcard rows.
                String[] columns = {
                        "ssid",
                        "prefix",
                        "suffix",
                        "auth_method",
                        "security_mode",
                        "security_key",
                        "priority",
                        "dir_id",
                        "protocol",
                        "inner_identity",
                        "outer_identity",
                        "ca_certificate",
                        "validate_server_cert",
                        "use_gateway_returned_url",
                        "post_connect_url",
                        "inpr",
                        "supportedprefixlist",
                        "supportedsuffixlist",
                        "commonrateselector",
                        "iseelenabled",
                        "broadcast",
                        "servernameList",
                        "trustedcalist",
                        "outer_tunnel_credtype",
                        "account",
                        "fqdn",
                        "nairealmlist",
                        "rcoilist"
                };
                SQLiteDatabase db = this.dbHelper.getReadableDatabase();
                cursor = db.query(true, WIFI_NETWORK_TABLE_NAME, columns, where, null, null, null, "priority", null);
                if (cursor != null) {
                    addNetworksFromCursor(cursor, result, ssid, security, seenNetworkIdentifiers);
                    cursor.close();
                }

                // Returns the empty list without sorting.
                if (result.size() == 0) {
                    Logger.info(LOGTAG, "Selection: " + where + " returned no records.");
                    return result;
                }

                // Ascending priority, so lower numbers come first. Collections.sort is stable, so
                // records with equal priority keep their insertion order: FHIS2 first, then
                // wildcard, then exact.
                Collections.sort(result, new Comparator<WifiNetworkRecord>() {
                    public int compare(WifiNetworkRecord wr1, WifiNetworkRecord wr2) {
                        return wr1.getPriority() - wr2.getPriority();
                    }

                });
                Logger.info(LOGTAG, "Selection: " + where + " returned " + result.size() + " records");
            } catch (SQLiteException sqe) {
                Logger.error(LOGTAG, sqe.getMessage());
            }
        } catch (SQLiteException sqe) {
            Logger.error(LOGTAG, sqe.getMessage());
        }

        return result;
    }


    /**
     * Marks the current transaction so that endTransaction commits it. With no open transaction,
     * or when it is already marked, Android throws IllegalStateException, which is logged here.
     */
    public void setTransactionSuccessful() {
        Logger.info(LOGTAG, "Transaction successful!");
        try {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            db.setTransactionSuccessful();
        } catch (IllegalStateException ise) {
            Logger.error(LOGTAG, ise.getMessage());
        }
    }

    /**
     * Builds one PasspointEntry per cursor row, in cursor order. Unlike the other converters, it
     * sets no security key, leaves the CA certificate null and applies no security or duplicate
     * filtering.
     */
    void addPasspointNetworks(Cursor cursor, List<PasspointEntry> ppEntries) {
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                WifiNetworkRecord record = new WifiNetworkRecord();
                record.setSsid(cursor.getString(0));
                record.setPrefix(cursor.getString(1));
                record.setSuffix(cursor.getString(2));
                String authMethod = cursor.getString(3);
                record.setAuthMethod(NetworkUtil.convertToAuthMethodStr(authMethod));
                record.setAccessProcedure(authMethod);
                record.setSecurityMode(cursor.getString(4));
                record.setPriority(cursor.getInt(6));
                record.setDirectoryId(cursor.getString(7));

                record.setSource(WifiNetworkRecord.ProfileSource.DIRECTORY);

                String protocol = cursor.getString(8);
                String innerIdentity = cursor.getString(9);
                String outerIdentity = cursor.getString(10);
                String serverNameList = cursor.getString(21);
                String trustedCaList = cursor.getString(22);
                String validateServerCert = cursor.getString(12);
                String provisionPassword = cursor.getString(23);
                String account = cursor.getString(24);
                // The value stored in the fqdn column becomes PasspointEntry's first argument.
                String friendlyName = cursor.getString(25); /* fqdn */
                String hessid = cursor.getString(26);  /* naiRealmList*/
                String rcoiList = cursor.getString(27);

                CredentialSource passwordProvisionSrc = null;
                if (provisionPassword != null) {
                    if (provisionPassword.compareToIgnoreCase(CredentialSource.DEFINED_SOURCE.toString()) == 0) {
                        passwordProvisionSrc = CredentialSource.DEFINED_SOURCE;
                    } else if (provisionPassword.compareToIgnoreCase(CredentialSource.USER_SPECIFIED.toString()) == 0)
                        passwordProvisionSrc = CredentialSource.USER_SPECIFIED;
                }

                boolean isValidateServerCert = false;
                if (validateServerCert != null) {
                    isValidateServerCert = validateServerCert.compareToIgnoreCase("true") == 0;
                }
                // The CA certificate argument is null here even though the row has a
                // ca_certificate column, because that column, at index 11, is never read in this
                // method.
                WifiNetworkRecord.EapConfig eap = new WifiNetworkRecord.EapConfig( account,
                        protocol,
                        authMethod,
                        new RawNaiIdentity(innerIdentity),
                        new CredentialNaiIdentity(passwordProvisionSrc, outerIdentity),
                        serverNameList,
                        trustedCaList,
                        null,
                        isValidateServerCert);
                record.setEapConfig(eap);
                record.setSupportedPrefixList(cursor.getString(16));
                record.setSupportedSuffixList(cursor.getString(17));

                record.setCommonRateSelector(cursor.getString(18));
                record.setISEELEnabled(ConfigManager.getInstance(appContext),cursor.getString(19));
                record.setPasswordMode(UserPref.getInstance(appContext));
                record.setBroadcast(cursor.getString(20));
                // Parses the stored realm list text and RCOI list text into string lists.
                RealmXmlCodec rxc = new RealmXmlCodec();
                List<String> realms = rxc.getNAIRealmList(hessid);
                List<String> rcois = rxc.getRCOIList(rcoiList);
                PasspointEntry pe = new PasspointEntry( friendlyName,
                        record.getSecurityMode(), record, realms, rcois);
                ppEntries.add(pe);
            }
        } catch (SQLException sqe) {
            Logger.error(LOGTAG, sqe.getMessage());
        }
    }
}
