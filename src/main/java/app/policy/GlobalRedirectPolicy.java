/*
 * Holds per-SSID auto-redirect rules parsed from the GlobalCMPolicy XML in the app profile. The
 * AutoRedirectParser listener appends one RedirectRule per reported network entry into a map keyed
 * by SSID. initialize clears that map and reparses, and getAutoRedirectConfig hands back the list
 * for one SSID.
 */
package app.policy;

import android.content.Context;

import app.profile.AutoRedirectParser;
import app.profile.ConfigManager;
import app.profile.FileNameWithExtension;
import app.profile.RedirectRule;
import app.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GlobalRedirectPolicy {
    /**
     * Redirect kinds a rule can name; the parser reports one with each network entry.
     */
    public enum RedirectType {
        NONE,
        AM_I_ON
    }

    private static final FileNameWithExtension configKey = new FileNameWithExtension("GlobalCMPolicy", "XML");
    private String tag = GlobalRedirectPolicy.class.getName();
    private HashMap<String, List<RedirectRule>> autoRedirectMap = new HashMap<>();
    public AutoRedirectParser parser = new AutoRedirectParser(new AutoRedirectParser.AutoRedirectListener() {

        @Override
        public void addAutoRedirectNetwork(String ssid, RedirectType redirectType, boolean isEnabled) {
            // The first rule for an SSID creates its list, and later ones, including repeats of
            // the same type, are appended in file order; PolicyManager.isAutoRedirectEnabled
            // honours the first rule of a given type.
            if (autoRedirectMap.get(ssid) == null) {
                ArrayList<RedirectRule> rules = new ArrayList<>();
                rules.add(new RedirectRule(redirectType, isEnabled));
                autoRedirectMap.put(ssid, rules);
                return;
            }
            autoRedirectMap.get(ssid).add(new RedirectRule(redirectType, isEnabled));
        }
    });

    private void closeStream(FileInputStream fileInputStream) {
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException e) {
                Logger.error(tag, "IOException:", e.getMessage());
            }
        }
    }

    private void loadConfig(Context context) {
        File configFile = ConfigManager.getInstance(context).findConfigFile(new ConfigManager.ConfigLocation[]{ConfigManager.ConfigLocation.AppProfile}, configKey);
        // Without a config file the map stays empty after initialize.
        if (configFile != null && configFile.exists()) {
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(configFile);
                parser.readXML(fileInputStream);
            } catch (Exception e) {
                // Parse errors are only logged; rules appended before the error remain.
                Logger.error(tag, "Exception:", e.getMessage());
            } finally {
                closeStream(fileInputStream);
            }
        }
    }

    /**
     * Returns null for an SSID with no rules; the list returned is the map's own, so changing it
     * alters the stored rules.
     */
    public List<RedirectRule> getAutoRedirectConfig(String ssid) {
        return this.autoRedirectMap.get(ssid);
    }

    public void initialize(Context context) {
        this.autoRedirectMap.clear();
        loadConfig(context);
    }
}
