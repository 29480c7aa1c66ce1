package app.profile;

import android.content.Context;

import app.profile.ConfigManager.ConfigLocation;
import app.util.Logger;
import app.util.TextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Class to represent VPN configuration
 */
public class VpnConfig {

    private boolean featureEnabled;
    private int defaultConnectLevel;
    private boolean connectLevelModifiable;   // true - user can change connect level, false - connect level is enforced
    private List<OperatorEntry> gatewayList = new ArrayList<OperatorEntry>();
    private OperatorEntry defaultGateway;

    private ConfigManager configFinder;
    private Context context;

    /**
     * Callbacks fire while each XML file is parsed, so the fields below hold the merged result of
     * every file loaded so far.
     */
    private HotspotProtectionParser configLoader = new HotspotProtectionParser(new HotspotProtectionParser.HotspotListener() {

        @Override
        public void addGateway(OperatorEntry gateway) {
            if(gateway != null) {
                gatewayList.add(gateway);

                // If several gateways are marked default, the last one parsed wins.
                if(gateway.isDefault()) {
                    defaultGateway = gateway;
                    Logger.info("OM.VpnConfig", "Default gateway is:", gateway.getHostName());
                }

                ResourceSetting resource = gateway.getDisplayConfig();
                if(resource != null) {
                    String resFile = resource.getResourceFileName();
                    String resKey = resource.getResourceId();
                    // Yields an empty path when no localized file is found; opening it then
                    // throws, the error is logged, and display text stays unset.
                    String resPath = resolveConfigPath(resFile, resKey);

                    FileInputStream resStream = null;
                    ResourceParser resLoader = new ResourceParser();
                    try {
                        resStream = new FileInputStream(resPath);
                        resLoader.readXML(resStream);
                    }
                    catch(Exception e)
                    {
                        Logger.error("OM.VpnConfig", "Exception:", e.getMessage());
                    }

                    // A non-null stream means the file opened, even if parsing failed, so the text
                    // may come from a partial read.
                    if(resStream != null) {
                        // resource file was opened, set display text
                        String displayText = resLoader.getResourceValue(resKey);
                        gateway.setDisplayText(displayText);
                        try {
                            resStream.close();
                        } catch (IOException e) {
                            Logger.error("OM.VpnConfig", "IOException:", e.getMessage());
                        }
                    }
                } else {
                    Logger.error("OM.VpnConfig", "resource cannot be null!");
                }

            } else {
                Logger.error("OM.VpnConfig", "gateway cannot be null!");
            }
        }

        @Override
        public void onDefaultConnectLevel(int level, boolean canChange) {
            defaultConnectLevel = level;
            connectLevelModifiable = canChange;
        }

        @Override
        public void onHotspotProtection(boolean enable) {
            featureEnabled = enable;
        }

        @Override
        public void onOverrideGatewayList(boolean override) {
            Logger.info("OM.VpnConfig", "override=", override);
            // Lets a later file replace the gateways from an earlier one instead of appending to
            // them. The default gateway is cleared along with them.
            if(override) {
                gatewayList.clear();
                defaultGateway = null;
            }
        }
    });

    public VpnConfig(Context context, ConfigManager configFinder)
    {
        this.configFinder = configFinder;
        this.context = context;
        // VPN config files are looked up in the AppProfile and AppBundle folders.
        loadConfigFile(new ConfigLocation[]{ConfigLocation.AppProfile, ConfigLocation.AppBundle_OmClientConfig}, "GlobalHotspotProtection");
        // Order matters: the global file loads first, and this file may add to or override its
        // gateway list.
        loadConfigFile(new ConfigLocation[]{ConfigLocation.AppProfile, ConfigLocation.AppProfile_Custom}, "HotspotProtection");
        validatePersistedHost();
    }

    private String resolveConfigPath(String fileName, String resKey)
    {
        if(fileName != null && resKey != null) {
            Locale loc = Locale.getDefault();
            ConfigLocation[] priority = {ConfigLocation.AppProfile, ConfigLocation.AppProfile_Custom, ConfigLocation.AppBundle_OmClientConfig};
            // Locale ja_JP with base "title" looks for "title-ja-JP.XML".
            FileNameWithExtension resFile = new FileNameWithExtension(buildLocalizedName(loc, fileName), "XML");
            File file = configFinder.findConfigFile(priority, resFile);
            if(file != null){
                Logger.info("OM.VpnConfig", file.toString(), "found");
                return file.toString();
            }
        }
        return "";
    }

    /**
     * This method is used to create localized file name.
     * For example, if fileName is "title_of_hotspot",
     * The return value will be "title_of_hotspot-ja-JP" for "ja"
     * The return value will be "title_of_hotspot-en-US" for "en"
     * The return value will be "title_of_hotspot-es-ES" for "es"
     * @param curLocal - The current system locale retrieved.
     * @param fileName - The file name without locale.
     * @return the localized file name.
     */
    private String buildLocalizedName(Locale curLocal, String fileName) {
        String localizedFileName = null;
        // The locale string only has its underscores turned into hyphens; for example, de_DE
        // becomes "de-DE".
        String localeTag = curLocal.toString().replace("_", "-");
        String lang = Locale.getDefault().getLanguage();
        // English and Spanish always map to US and ES regions whatever the device country; other
        // languages keep the full locale string.
        if(lang.equals("en")) {
            localeTag = lang + "-US";
        } else if(lang.equals("es")) {
            localeTag = lang + "-ES";
        }

        localizedFileName = fileName + "-" + localeTag;

        return localizedFileName;
    }

    /**
     * Loads one config file and merges it into the fields above.
     */
    private void loadConfigFile(ConfigLocation[] priority, String name)
    {
        FileNameWithExtension configFile = new FileNameWithExtension(name, "XML");
        File file = configFinder.findConfigFile(priority, configFile);
        if(file != null && file.exists()) {

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                configLoader.readXML(fis);
            } catch (Exception e) {
                Logger.error("OM.VpnConfig", "Exception:", e.getMessage());
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Logger.error("OM.VpnConfig", "IOException:", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * After all files are loaded, the saved VPN host is kept only if it is still in the gateway
     * list; otherwise it is reset to the default gateway's host, or to empty.
     */
    private void validatePersistedHost()
    {
        UserPref userPref = UserPref.getInstance(context);
        String persistedSetting = userPref.getVpnHostName();

        boolean isServerInList = false;
        if(!TextUtil.isNullOrEmpty(persistedSetting)) {
            for (OperatorEntry entry : gatewayList) {
                String hostName = entry.getHostName();
                // A gateway with a null host name here would throw NullPointerException.
                if (hostName.equals(persistedSetting)) {
                    isServerInList = true;
                    break;
                }
            }
        }

        if(!isServerInList) {
            userPref.setVpnHostName(defaultGateway != null?defaultGateway.getHostName():"");
        }
    }

    public boolean allowConnectLevelModify()
    {
        return connectLevelModifiable;
    }

    /**
     * Returns empty only when there is no default gateway and the list is empty or its first host
     * name is empty.
     */
    public String getDefaultHostName()
    {
        String defaultHost = (defaultGateway != null) ? defaultGateway.getHostName() : "";

        //if default gateway not found, use the first in the list
        if(TextUtil.isNullOrEmpty(defaultHost)) {
            if( gatewayList.size() > 0) {
                OperatorEntry entry = gatewayList.get(0);
                if(entry != null) {
                    defaultHost = entry.getHostName();
                }
            }
        }

        return defaultHost;
    }

    public List<OperatorEntry> getGatewayList()
    {
        // Returns the live list, so callers' changes alter this configuration.
        return gatewayList;
    }

    public boolean isFeatureEnabled()
    {
        return featureEnabled;
    }
}
