package app.util;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import app.activation.ProfileUtil;
import app.events3.AppEventHandler;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;

public class ConfigMigrator {

    /**
     * Copies only the names that list() returns; if the source cannot be listed, nothing is
     * copied.
     */
    private static void copyAllFiles(RecursiveFile src, RecursiveFile dest) {
        String[] srcFiles = src.list();
        if (srcFiles != null) {
            List<String> files = Arrays.asList(srcFiles);
            copyFileList(src, dest, files);
        }
    }
    
    private static void copyFileList(RecursiveFile src, RecursiveFile dest, List<String> files) {
        if (!dest.exists()) {
            dest.mkdirs();
        }

		Logger.i("OM.OMConfigMigrator", "Copying files to " + dest.getPath());
        for(String file : files) {
        	try {
        		RecursiveFile desFile = new RecursiveFile(dest.getPath() + File.separator + file);
        		// A file that fails to copy is skipped, and the "Copied" line is still logged for
        		// it.
        		desFile.copyFile(new File(src, file));
        	} catch (Exception e){
        		e.printStackTrace();
        	}

			Logger.d("OM.OMConfigMigrator", "Copied "+file);
        }
    }
    
    /**
     * Copy only the partner files from source to destination configuration directories.
     * @param src - source configuration directory
     * @param dest - destination configuration directory
     * @param eventHandler - In case if there is a reference to a new file format from legacy file, callback to
     *           to client to get notified of the partner files.  
     * @return true if partner files were found in the source, otherwise false.
     */
    private static boolean copyPartnerFiles(RecursiveFile src, RecursiveFile dest, AppEventHandler eventHandler) {
        List<String> partnerFiles = findPartnerFiles(src, eventHandler);
        boolean result = false;
                
        if (partnerFiles.size() > 0) {
            copyFileList(src, dest, partnerFiles);
            result = true;
        }

        Logger.i("OM.OMConfigMigrator", "copyOnlyPartnerFiles from:" , src , " to " , dest , " .Count=" ,partnerFiles.size() , " .Result=" , result);

        return result;
    }
    
    private static boolean copyIfExists(RecursiveFile src, RecursiveFile dest) {
        boolean result = false;
        if (src.exists()) {
            copyAllFiles(src, dest);
            result = true;
        }
        return result;
    }
    
    private static void deleteFiles(File... files) {
        for(File file: files) {
            RecursiveFile recFile = new RecursiveFile(file.getPath());
            if (recFile.exists())
                recFile.delete();
        }
    }
    
    private static String[] listFilesWithPrefix(File basedir, final String prefix){
        return basedir.list( new FilenameFilter(){
            public boolean accept(File dir, String filename) {
                return filename.startsWith(prefix);
            }
        });
    }
    
    /**
     * Collects the files whose names start with "Partner", plus any dependent files the handler
     * reports. Duplicates are not removed.
     */
    private static List<String> findPartnerFiles(File omConfigDir, AppEventHandler eventHandler) {
        String partnerPrefix = "Partner";
        String[] partnerFiles = listFilesWithPrefix(omConfigDir, partnerPrefix);
        List<String> partnerFileList = new LinkedList<String>();
        List<String> updatedPartnerFiles;
        
        if (partnerFiles != null) {
            partnerFileList = new LinkedList<String>(Arrays.asList(partnerFiles));
            if (eventHandler != null) {
                updatedPartnerFiles = eventHandler.getDependentPartnerFiles(omConfigDir.getPath(), partnerFileList);
                partnerFileList.addAll(updatedPartnerFiles);    
            }
            
        }
        return partnerFileList;
    }
    
    private static boolean hasOnlyDummyFile(File dir) {
        String[] dummyFile = dir.list();
        boolean dummyOnly = false;
        
        // This is true only when the directory holds exactly "dummy.txt". A directory that cannot
        // be listed gives null and throws here.
        if (dummyFile.length <= 1) {
            if (dummyFile.length == 1) {
                dummyOnly = dummyFile[0].equals("dummy.txt");    
            }
        }
        return dummyOnly;
    }
    
    private static boolean shouldUseBundledFiles(Context context, File srcOmConfigDir) {
        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(context);
        
        boolean isResetSource = ProfileUtil.isNonEmptyProfilePresent(context);
        boolean activated = isResetSource && !appPrefs.isDefaultBundle();
        
        // The pre-2.1.0 bundle is used only when the app is not activated and the new omconfig
        // holds only the dummy file.
        return !activated && hasOnlyDummyFile(srcOmConfigDir); 
    }
        
    private static void migrateBundleFiles(Context context, ConfigManager configManager, RecursiveFile omConfigFilesDir, 
            RecursiveFile pre210Dir){
        boolean usePre210Bundle = shouldUseBundledFiles(context, omConfigFilesDir);
        RecursiveFile bundleOmConfig = new RecursiveFile(
                configManager.makeConfigPath(ConfigManager.ConfigRoot.Bundle, ConfigManager.ConfigKind.OmConfig, ""));
        
        if (usePre210Bundle) {
            if (copyIfExists( pre210Dir, bundleOmConfig ) ) 
            	Logger.i("OM.OMConfigMigrator", "Copied all pre 210 bundled files.");
            else
            	Logger.i("OM.OMConfigMigrator", "Previous versions files have been left untouched.");
        }
        else {
            deleteFiles(bundleOmConfig);
            copyAllFiles(omConfigFilesDir, bundleOmConfig);
            Logger.i("OM.OMConfigMigrator", "Copied latest files to AppBundle_Omconfig.");
        }
    }
    
    private static void migratePartnerConfigs(Context context, ConfigManager configManager, 
            RecursiveFile omConfigFilesDir,
            RecursiveFile partnerConfigFilesDir, RecursiveFile pre210Dir, AppEventHandler eventHandler)  {
        RecursiveFile bundlePartnerConfig = new RecursiveFile(
                configManager.makeConfigPath(ConfigManager.ConfigRoot.Bundle, ConfigManager.ConfigKind.PartnerConfig, ""));

        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(context);
        boolean isResetSource = ProfileUtil.isNonEmptyProfilePresent(context);
        boolean activated = isResetSource && !appPrefs.isDefaultBundle();
        
        // Once activated, the bundled partner config is always replaced; if the new partner folder
        // holds only the dummy file, the partner files come from omconfig.
        if (activated) {
            deleteFiles(bundlePartnerConfig);
            if (hasOnlyDummyFile(partnerConfigFilesDir)) {
                copyPartnerFiles(omConfigFilesDir, bundlePartnerConfig, eventHandler);
            }
            else {
                copyAllFiles(partnerConfigFilesDir, bundlePartnerConfig);
                Logger.i("OM.OMConfigMigrator", "Copied Latest files to AppBundle_Partnerconfig.");
            }
        }
        else {
            if (hasOnlyDummyFile(partnerConfigFilesDir)) {
                if(hasOnlyDummyFile(omConfigFilesDir)) { // New Bundle has dummy partner folder and no partner files in omconfig
                    // Not activated, and neither source holds real files: the partner files from
                    // the previous install's omconfig are kept.
                    if(true == copyPartnerFiles(pre210Dir, bundlePartnerConfig, eventHandler)) {
                        Logger.i("OM.OMConfigMigrator", "Retaining partner configurations of previous client version." +
                                                     "Partner files are copied from app_omConfig to partnerConfig" );
                    }
                    else {
                        Logger.i("OM.OMConfigMigrator", "Retaining partner configurations of previous client version."+
                                                     "Partner files left AS IS");
                    }
                }
                else { // New bundle has dummy file in partner folder and new partner files in omconfig 
                    deleteFiles(bundlePartnerConfig);
                    if(true == copyPartnerFiles(omConfigFilesDir, bundlePartnerConfig, eventHandler)) {
                        Logger.i("OM.OMConfigMigrator", "Copied new partner configurations from omconfig. Partner files are copied from omconfig to partnerConfig");
                    }
                }
            }
            else { // New bundle does not have the dummy file in partner folder. Hence, use it.
                deleteFiles(bundlePartnerConfig);
                copyAllFiles(partnerConfigFilesDir, bundlePartnerConfig);
                Logger.i("OM.OMConfigMigrator", "Copied latest files to AppBundle_Partnerconfig.");
            }
        }
    }
    
    /**
     * Migrate the previous release files to the new locations
     * @param context - app context
     * @param configManager - config manager
     * @param omConfigFilesDir - source configuration directory from the new OM release
     * @param partnerConfigFilesDir - source partner configuration directory from the new OM release
     * @param eventHandler - In case if there is a reference to a new file format from legacy file, callback to
     *          client to get notified of the partner files.
     * @return - always true
     */
    public static boolean migrateFiles(Context context, ConfigManager configManager, 
            RecursiveFile omConfigFilesDir,
            RecursiveFile partnerConfigFilesDir, AppEventHandler eventHandler) {
        boolean retValue = true;
        
        try {
            RecursiveFile pre210Dir = new RecursiveFile(context.getDir("omconfig", Context.MODE_PRIVATE).getPath());
            
            Logger.i("OM.OMConfigMigrator", "app_omConfigDir=" ,pre210Dir, ", tempOmConfigFilesDir=" ,omConfigFilesDir,
                " ,tempPartnerConfigFilesDir=" ,partnerConfigFilesDir);

            // always migrate bundle files
            migrateBundleFiles(context, configManager, omConfigFilesDir, pre210Dir);
            
            // migrate bundle files
            migrateBundleFiles(context, configManager, omConfigFilesDir, pre210Dir);
            
            // migrate partner files
            migratePartnerConfigs(context, configManager, omConfigFilesDir, partnerConfigFilesDir, pre210Dir, eventHandler);
            
            // delete legacy files
            deleteFiles(omConfigFilesDir, partnerConfigFilesDir, pre210Dir);
        } catch(Exception e) {
        	Logger.e("OM.OMConfigMigrator", "Exception occurred while migrating files" + e.getMessage());
        }

        // Failures are only logged, so this method always returns true.
        return retValue;
    }

    
    /**
     * Migrate the files that have been updated since a previous release.
     * For example, if a new config file is referenced by an existing file,
     * then perform the copy as needed.
     * @param configManager - config manager
     * @param configRoot - root of configuration path
     * @param eventHandler - In case if there is a reference to a new file format from legacy file, callback to
     *          client to get notified of the partner files.
     * @return - false if no partner files where found, true otherwise
     */
    private static boolean migratePartnerFilesFor(ConfigManager configManager, ConfigManager.ConfigRoot configRoot, AppEventHandler eventHandler) {
        final RecursiveFile sourceDirectory = new RecursiveFile(
                configManager.makeConfigPath(configRoot, ConfigManager.ConfigKind.OmConfig, ""));
        final List<String> partnerFiles = findPartnerFiles(sourceDirectory, eventHandler);
        boolean hasPartnerFiles = partnerFiles.size() > 0;

        if (hasPartnerFiles) {
            String destConfigPath = configManager.makeConfigPath(configRoot, ConfigManager.ConfigKind.PartnerConfig, "");
            final RecursiveFile destinationDirectory = new RecursiveFile(destConfigPath);
            copyFileList(sourceDirectory, destinationDirectory, partnerFiles);
            Logger.i("OM.OMConfigMigrator", "Migrated partner files to " + destConfigPath);
        }

        return hasPartnerFiles;
    }

    /**
     * Public method that will migrate the partner files to where we expect them to be.
     * @param configManager - config manager
     * @param configRoot - root of configuration path
     * @param eventHandler - In case if there is a reference to a new file format from legacy file, callback to
     *          client to get notified of the partner files.
     * @return - false if no partner files where found, true otherwise
     */
    public static boolean migratePartnerFiles(ConfigManager configManager, ConfigManager.ConfigRoot configRoot, AppEventHandler eventHandler) {
        // Copies the partner files in this root's omconfig into its partnerConfig directory;
        // existing files there are not deleted first.
        return migratePartnerFilesFor(configManager, configRoot, eventHandler);
    }
}
