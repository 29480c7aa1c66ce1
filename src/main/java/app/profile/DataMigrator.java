/*
 * Brings stored app data up to base version 3. handleUpgrade reads the saved base version from
 * ApplicationPrefs, runs each step whose threshold is at or above that version, in order, and then
 * saves 3. deleteInrConfigs is the helper for the version-1 step and logs and swallows its own
 * failures. The single shared instance keeps the Context passed on the first getInstance call.
 */
package app.profile;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;

import app.activation.ProvisionManager;
import app.core.BoolFlags;
import app.network.ConnectionManager;
import app.usage3.WifiNetworkHelper;
import app.util.RecursiveFile;
import com.sollevel.demeter.DemeterManager;
import com.sollevel.jsonlog.connection.ConnectionLog;

public class DataMigrator {
        
    private final Context context;
    private static DataMigrator instance = null;

    private DataMigrator(Context context) {
        this.context = context;
    }
    
    /**
     * Deletes each file named INR*.xml in the directory that holds the omclientconfig bundle
     * config. Only successful deletes are logged. Any exception is logged and swallowed, so the
     * rest of the upgrade still runs.
     */
    private void deleteInrConfigs() {
        
        try {
            
            ConfigManager configMgr = ConfigManager.getInstance(context);
            String omConfigPath = configMgr.makeConfigPath(
                    ConfigManager.ConfigRoot.Bundle, ConfigManager.ConfigKind.OmClientConfig, "omclientconfig");

            // get path from omclientconfig path
            File omConfig = new File(omConfigPath);
            // Only the parent directory is used, and File.getParent does not check that the config
            // file exists.
            String path = omConfig.getParent();
            RecursiveFile configPath = new RecursiveFile(path);
            
            File[] inr = configPath.listFiles(new FileFilter() {                

                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().startsWith("INR") && 
                           pathname.getName().endsWith(".xml");
                }
            });
            
            for (File f : inr) {
                if (f.delete()) {
                    ConnectionLog.info("SMCDataMigration", "deleted", f.getName());
                }
            }
        
        } catch (Exception e) {
            ConnectionLog.error("SMCDataMigration", "Exception:", e.getMessage());
        }
    }

    /**
     * Returns singleton instance of DataMigrator.
     *
     * @param ctx
     *            the Context
     * @return DataMigrator instance
     */
    public static synchronized DataMigrator getInstance(Context ctx) {
        // Synchronized so that two threads can't each create an instance. The Context from the
        // first call is kept in the static field, and later callers' contexts are ignored.
        if (instance == null) {
            instance = new DataMigrator(ctx);
        }
        return instance;
    }
    
    /**
     * Example: a stored base version of 1 skips the DS step, deletes the INR configs, extracts the
     * FHIS2 DB, checks the demeter flag and then saves 3. A stored 3 still runs the demeter check
     * on every call, because 3 <= 3.
     */
    public void handleUpgrade(boolean dbCreated) {
        try {

            ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);
            int sdkBaseVersion = prefs.getSDKBaseVersion();
            ConnectionLog.info("SMCDataMigration",
                    String.format("SDK base version : %s, Current version : %s", sdkBaseVersion,
                            3));

            // Only a version of 0 with activation state 2 reaches this step. It clears the
            // DS-registered flag before calling registerDS.
            if (sdkBaseVersion == 0) {
                if (prefs.getAppActivatedState() == 2) {
                    ConnectionLog.info("SMCDataMigration", "register DS");
                    DsPrefs.getInstance(context).setDsRegistered(false);
                    ConnectionManager.getInstance(context).registerDS();
                }
            }

            
            //Clean up INR configs
            if (sdkBaseVersion <= 1) {
                deleteInrConfigs();
            }
            
            // extract fhis2 db
            if (sdkBaseVersion <= 2) {
                ConnectionLog.info("SMCDataMigration", "Extracting FHIS2DB");
                ProvisionManager.extractFHIS2DB(context, ConfigManager.getInstance(context));
            }
            
            // Clear demeter data if its disabled
            if (sdkBaseVersion <= 3) {
                if (context.getResources().getBoolean(BoolFlags.disable_demeter)) {
                    ConnectionLog.info("SMCDataMigration", "Deleting demeter records");
                    DemeterManager.deleteDemeterRecords(context);
                }
            }

            // Reached only after every step returns. If a step throws, the catch below skips this
            // line, and the steps run again on the next call.
            prefs.setSDKBaseVersion(3);

            if (dbCreated) {
                // Runs on a new thread that is never joined, so this method returns without
                // waiting. The thread starts after the new version has been saved.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        WifiNetworkHelper.getInstance(context).checkDbUpgrade();
                        IpassNetworkCache.getInstance(context).clearCache();
                    }
                }).start();
            }

            ConnectionLog.info("SMCDataMigration", "Exit SDK handleUpgrade ");
        } catch (Exception e) {
            ConnectionLog.error("SMCDataMigration", e.getMessage());
        }
    }

}
