/*
 * Loads a profile's configuration files and serves their values to the rest of the app. Two lazily
 * built singletons exist: one reads the live profile directory and one reads the staged update
 * directory; swapInstances later promotes the update and moves its files into place. loadConfig
 * rebuilds the parsers and then reads each file in a fixed order. findConfigFile looks for each
 * file across an ordered list of locations: the profile's Custom subfolder, the profile root, and
 * folders in the app's bundle directory. Most getters pass straight through to a parser, or to
 * ServiceConfigManager for service URLs. A locale event reloads the localized resources, the
 * contact info and the VPN config.
 */
package app.profile;

import android.content.Context;
import android.content.res.Resources;

import com.sollevel.auth.AuthRecordBuilder;
import com.sollevel.auth.fhis.db.Fhis2DbHelper;
import com.sollevel.auth.fhis.db.FhisDbHelper;
import com.sollevel.cnc.config.ServiceConfigManager;
import com.sollevel.events.OMLocaleEvent;

import app.connect.model.AssignmentType;
import app.core.BoolFlags;
import app.core.IntFlags;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.events3.AppEventHandler;
import app.policy.PolicyManager;
import app.policy.SslErrorPolicy;
import app.themis.ThemisUtils;
import app.usage3.WifiNetworkHelper;
import app.util.AppConfig;
import app.util.ConnectConfig;
import app.util.CoreUtil;
import app.util.Logger;
import app.util.RecursiveFile;
import app.util.TextUtil;
import app.util.WebProbeInfo;
import app.util.ZipUtil;
import app.wifi.PasspointEntry;
import app.wifi.WifiNetwork;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Queue;

import org.xmlpull.v1.XmlPullParserException;

import sdk.usage.tracking.ActiveProfileSource;

/**
 * Built only through getInstance or getUpdateInstance. Each instance resolves relative paths
 * against its own profilePath, so the same code serves both the live profile and the staged
 * update.
 */
public class ConfigManager
{
	private static final String TAG = "OM.Config";

	/**
	 * Set lazily by getUpdateInstance from the "Profile_update" app directory. It is static, so
	 * every instance shares it.
	 */
	static File				updateDir;
	/**
	 * Set lazily by the first getInstance call. swapInstances reuses it to point the promoted
	 * instance at the live directory.
	 */
	static File				profileDir;
	/**
	 * instance reads the live profile and updateInstance reads the staged one. uninitialize clears
	 * both.
	 */
	private static ConfigManager instance,updateInstance;
	/**
	 * Assigned only by the first getInstance call. Loading and the lookups below use it, so
	 * getInstance must run before getUpdateInstance or any static helper.
	 */
	private static Context mContext;
	/**
	 * Filled from a string-array resource on the first isBetaCustomer call and then reused.
	 */
	private String betaCustomers[] = null;
	/**
	 * Replaced by loadLocalizeResource every time it runs, including on each locale event.
	 */
	private ResourceParser localizeConfig;
	/**
	 * Holds either the parser read from the Accounts file or a parser configured for auto-assigned
	 * credentials (see setupAccounts).
	 */
	private AccountsConfigParser accounts;
	private FilterParser sqmFilterConfig;
	private ProfilerParser connectionProfilerConfig;
	private SignalThresholdParser signalThresholdConfig;
	private ServerConfigParser serverConfig;
	private EntitlementsParser entitlementConfig;
	private EngineParser directoryConfig;
	/**
	 * loadConfig gives this a new list each time. It is then filled either from the directory
	 * files or from WifiNetworkHelper.
	 */
	private ArrayList<NetworkDirectoryParser> m_DirectoryXmlList;
	private ProfileParser profileConfig;
	private UiConfigParser branding;
	/**
	 * Takes the profile id and company id from loadProfile and the server override from
	 * loadServerConfig. getCompanyID and getProfileID read them back from here.
	 */
	private ProfileBuilder cncConfig;
	/**
	 * Always ends with "/", so makeConfigPath and loadDirectoryXmls can append names directly.
	 */
	private String profilePath;
	private VpnConfig m_VpnConfig;
	private CMPolicyParser policyConfig;
	/**
	 * Static and shared by every instance. getThemisDirectory fills it lazily with placeholder
	 * records for fixed ids.
	 */
	private static HashMap<String, DirectoryInfo> themisDirectories = new HashMap<String, DirectoryInfo>();
	/**
	 * loadConfig does not reset this, so a session disable survives a reload of the same instance.
	 */
	private boolean sessionAutoConnectDisabled;
	/**
	 * loadConfig sets this to false first. It becomes true only when every loading step reaches
	 * its end.
	 */
	private boolean loaded;
	
	private PreAuthConfigParser configStore;
	private SslErrorPolicy secureLoginConfig;
	
	private FeaturesConfig speedTestConfig;
	/**
	 * Memo flag for getFHISDirectory. loadConfig resets it so the lookup runs again against new
	 * directories.
	 */
	private boolean fhisResolved;
	private ActiveProfileSource preferenceProfiles;
	private static final FileNameWithExtension preferenceProfilesTag = new FileNameWithExtension("PreferenceProfiles", "XML");
	private DirectoryInfo fhisDirectory;
	private ContactInfoParser contactInfoConfig;

	
	/**
	 * The order of the array passed to findBundledResource sets which store is tried first.
	 */
	public enum ResourceType
	{
		Res_Raw,
		Res_Xml,
		Assets
	};

	/**
	 * findConfigFile maps each value to a base folder. AppProfile_* values map under the profile's
	 * Custom folder, AppBundle_* values map under the bundle directory, and AppProfile maps to the
	 * profile root.
	 */
	public enum ConfigLocation
	{
		AppProfile_PartnerConfig,
		AppProfile_OmConfig,
		AppProfile_Custom,
		AppProfile, // Root directory
		AppBundle_PartnerConfig,
		AppBundle_OmConfig,
		AppBundle_OmClientConfig
	};
	
	/**
	 * Picks the subfolder that makeConfigPath adds: None adds nothing, and the others add
	 * "omclientconfig", "omconfig" or "partnerconfig".
	 */
	public enum ConfigKind
	{
		None,
		OmClientConfig,
		OmConfig,
		PartnerConfig
	};
	
	/**
	 * The root that makeConfigPath starts from: profilePath/Custom, profilePath itself, or the
	 * app's "bundle" directory.
	 */
	public enum ConfigRoot
	{
		Custom,
		Profile,
		Bundle
	};
	
	/**
	 * Each construction subscribes its own listener, so the live instance and the update instance
	 * both receive locale events.
	 */
	private ConfigManager()
	{
		super();
        EventCenter.getInstance().subscribe(OMLocaleEvent.class, new LocaleListener());
    }

	/**
	 * Reloads only the parts that depend on the locale, on the instance that created it.
	 * loadLocalizeResource needs accounts to be set already.
	 */
	private class LocaleListener extends OMEventReceiver<OMLocaleEvent>
	{
        @Override
        public void onEvent(OMLocaleEvent event)
        {
            Logger.info(TAG, "received local change");
            loadLocalizeResource();
			loadContactInfoForLocale();
			loadVpnConfig();
        }
    }

	/**
	 * Puts three records with the same fields, differing only by id, all with auto-connect
	 * enabled. HashMap.put replaces any earlier entry, so repeated calls from getThemisDirectory
	 * and swapInstances leave exactly these three.
	 */
	private static void addDefaultDirectories()
	{
		String dirID = "-108";
		DirectoryInfo dir = new DirectoryInfo(dirID, "", "", "", "themis_unknown_icon", true, "", false,
				EngineParser.AutoConnectMode.DIR_AC_ENABLED);

		themisDirectories.put(dirID, dir);

		dirID = "-109";
		dir = new DirectoryInfo(dirID, "", "", "", "themis_unknown_icon", true, "", false,
				EngineParser.AutoConnectMode.DIR_AC_ENABLED);

		themisDirectories.put(dirID, dir);


		dirID = "-111";

		dir = new DirectoryInfo(dirID, "", "", "", "themis_unknown_icon", true, "", false,
				EngineParser.AutoConnectMode.DIR_AC_ENABLED);

		themisDirectories.put(dirID, dir);

	}

	/**
	 * Works on the static live instance, not on the caller, so getInstance must have run first.
	 */
	public synchronized static void clearDirectories()
	{
		instance.directoryConfig.clearDirectories();
	}

	/**
	 * Looks in the profile root before Custom, the reverse of most loaders. When neither has the
	 * file, it parses the bundled features.json asset instead. The return inside try still runs
	 * finally, so that stream is closed too. Any failure is logged as the file being missing.
	 */
	private void loadFeatures()
	{

		InputStream features = null;
		try
		{
			File file =findConfigFile(new ConfigLocation[]{ConfigLocation.AppProfile,ConfigLocation.AppProfile_Custom},FeaturesConfig.featuresFile);
			if(file!=null){
				features = new FileInputStream(file);
			}
			else{
				Logger.info(TAG, "File not found in Custom Attachment = "+FeaturesConfig.featuresFile);
				features = mContext.getResources().getAssets().open("features.json", Context.MODE_PRIVATE);
				if((null != features)){
								speedTestConfig.parseFeatures(features);
							}
				return;
			}
			speedTestConfig.parseFeatures(features);
		}
		catch(Exception e)
		{
			Logger.warn(TAG, String.format("%s not found", FeaturesConfig.featuresFile));
		}
		finally
		{
			close(features);
		}

	}


	/**
	 * The Custom folder wins over the profile root. When neither has the file, configStore stays
	 * as the empty parser loadConfig created.
	 */
	private void loadPreAuthConfig(){

		InputStream prelaunchXML = null;

		try{
			File file = findConfigFile(new ConfigLocation[]{ConfigLocation.AppProfile_Custom,ConfigLocation.AppProfile},PreAuthConfigParser.PRE_AUTH_TYPE);
			if (file == null) {
                Logger.info(TAG, new Object[]{"File not found, fileName = ",PreAuthConfigParser.PRE_AUTH_TYPE});
                return;
            } else {
				Logger.info(TAG, new Object[]{"Loading...",PreAuthConfigParser.PRE_AUTH_TYPE});
                prelaunchXML = new FileInputStream(file);
			}
			configStore.readXML(prelaunchXML);
			close(prelaunchXML);
		} catch (Exception e) {
			Logger.error(TAG, "Error while Pre auth XML");
		} finally {
            close(prelaunchXML);
		}
	}
	
	
    /**
     * Reads only the profile root. A missing file returns quietly and leaves the cncConfig ids
     * unset. Parse and I/O exceptions propagate, so in initConfigs they skip every load after this
     * one.
     */
    private void loadProfile() throws IOException, XmlPullParserException
	{
		InputStream profileXML = null;
        try
		{
            File file = findConfigFile(new ConfigLocation[]{ConfigLocation.AppProfile}, ProfileParser.profilePath);

            if (file == null)
			{
                Logger.error(TAG, "File not found, fileName = " + ProfileParser.profilePath);
                return;
            }
            else
			{
                profileXML = new FileInputStream(file);
            }

            profileConfig.readXML(profileXML);
            // Copied into cncConfig because getProfileID and getCompanyID read from there, not
            // from profileConfig.
            cncConfig.setProfileId(profileConfig.getProfileId());
			cncConfig.setCompanyId(profileConfig.getAccountId());
		}
        finally
		{
            close(profileXML);
        }
    }

	/**
	 * Each call starts from a new parser, reads the Custom folder only, and clears the records
	 * when the file is missing or fails to parse.
	 */
	private void loadSqmFilters()
	{
		sqmFilterConfig = new FilterParser();
		InputStream sqmFilters = null;
		try
		{
            File file = findConfigFile(new ConfigLocation[]{ConfigLocation.AppProfile_Custom}, FilterParser.sourceTag);

            if (file == null)
			{
                Logger.info(TAG, new Object[]{"File not found, fileName = " + FilterParser.sourceTag});
                sqmFilterConfig.clearFilterRecord();
                return;
            }
            else
			{
                sqmFilters = new FileInputStream(file);
            }
            sqmFilterConfig.readXML(sqmFilters);
        }
		catch (Exception ex)
		{
            Logger.error(TAG, "failed to load XML SQMFilters " + ex.getMessage());
            sqmFilterConfig.clearFilterRecord();
        }
		finally
		{
            close(sqmFilters);
        }
	}

	/**
	 * The lookup order is Custom, then the profile root, then the bundle's omclientconfig folder,
	 * so profile files override the bundled defaults. A parse failure is logged and the parser
	 * keeps whatever it has read.
	 */
	private void loadSignalThresholds()
	{
		signalThresholdConfig = new SignalThresholdParser();
		InputStream signal = null;
		try
		{
            File file =
                    findConfigFile(new ConfigLocation[]{ConfigLocation.AppProfile_Custom, ConfigLocation.AppProfile,
                            ConfigLocation.AppBundle_OmClientConfig}, SignalThresholdParser.signalSource);
            if (file == null)
			{
                Logger.info(TAG, new Object[]{"File not found, fileName = " + SignalThresholdParser.signalSource});
                return;
            }
            else
			{
                Logger.info(TAG, new Object[]{"Loading from path = " + file.getPath()});
                signal = new FileInputStream(file);
            }
            signalThresholdConfig.readXML(signal);
        }
		catch (Exception ex)
		{
            Logger.error(TAG, "failed to load XML configuration files: " + ex.getMessage());
        }
        finally
		{
            close(signal);
        }
	}

	/**
	 * Reads the profile root only into the parser that loadConfig created. Without the file,
	 * title, logo and splash getters return whatever an unread parser holds.
	 */
	private void loadBranding()
	{
		InputStream brandingXML = null;
		try
		{
			File file =findConfigFile(new ConfigLocation[]{ConfigLocation.AppProfile},UiConfigParser.uiConfigTag);
            if (file == null) {
                Logger.info(TAG, new Object[]{"File not found, fileName = " + UiConfigParser.uiConfigTag});
                return;
            } else {
                brandingXML = new FileInputStream(file);
            }
			branding.readXML(brandingXML);
		}
		catch (Exception ex)
		{
			Logger.warn(TAG, String.format("%s does not exist", UiConfigParser.uiConfigTag));
		}
		finally
		{
			close(brandingXML);
		}
	}

	/**
	 * Parses one help file into the caller's parser. loadHelpContent passes the same parser to
	 * both of its search passes. A null path or null parser is logged and nothing is read.
	 */
	private void loadHelpFile(String fullPath, HelpParser helpXml)
	{
		FileInputStream fileIn = null;
		if (fullPath != null)
		{
			try
			{
				fileIn = new FileInputStream(fullPath);
				if (helpXml != null)
				{
					helpXml.setFileName(fullPath);
					helpXml.readXML(fileIn);
				}
				else
				{
					Logger.error(TAG,helpXml+"file not defined");
				}
			}
			catch (Exception ex)
			{
				Logger.error(TAG, "failed to load: " + fullPath + ex.getMessage());
			}
			finally
			{
				close(fileIn);
			}
		}
		else
		{
			Logger.error(TAG, "file not defined: " + fullPath);
		}
	}

	/**
	 * Always returns a parser, never null. It is empty when the Accounts file is missing, and as
	 * far as read when parsing throws.
	 */
	private AccountsConfigParser loadAccountsConfig()
	{
		AccountsConfigParser accountsXML = new AccountsConfigParser();
		FileInputStream fileIn = null;

		try
		{
            File file =
                    findConfigFile(new ConfigLocation[]{ConfigLocation.AppProfile}, AccountsConfigParser.ACA_PATH_UNUSED);
            if (file == null)
			{
                Logger.error(TAG, "File not found, fileName = " + AccountsConfigParser.ACA_PATH_UNUSED);
				return accountsXML;
            }
            else
			{
                fileIn = new FileInputStream(file);
            }
            accountsXML.readXML(fileIn);
		}
		catch(Exception e)
		{
			Logger.error(TAG, e.getMessage());
		}
		finally
		{
			close(fileIn);
		}

        return accountsXML;
	}

	/**
	 * helper function fill help text
	 * @param helpItemsList
	 * @param helpXmlItems
	 */
	private void fillHelpItems(List<SecurityQuestion> helpItemsList, HelpParser helpXmlItems)
	{
		if(helpXmlItems != null && helpItemsList != null)
		{
			new LinkedList<String>();
			//retrieve questions and answers items
			Queue<String> queAnsQueue = helpXmlItems.getQueAnsQueue();

			try
			{
				while (!queAnsQueue.isEmpty())
				{
					SecurityQuestion question = new SecurityQuestion(queAnsQueue.remove(), queAnsQueue.remove());
					helpItemsList.add(question);
				}

			}
			catch (NoSuchElementException ex)
			{
				Logger.error(TAG, "No such element found in queue : " + ex.getMessage());
			}
		}
		else
		{
			Logger.error(TAG, "Could not find file : " + helpXmlItems);
		}
	}

/**
 * Unzip <packageName>.zip inside the Profile_update folder
 * @param context
 * @param packageName : the name of the zip without the extension
 * @return false if the zip exists but could not be extracted
 */
	private boolean unzipUpdate(Context context, String packageName)
	{
		boolean retval = false;
		String fileName = packageName + ".zip";
		File file = new File(context.getDir("Profile_update", Context.MODE_PRIVATE), fileName);

		if (file.exists())
		{
			Logger.debug(TAG, String.format("%s file found", fileName));

			Logger.debug(TAG, String.format("extracting file %s", fileName));
			if (ZipUtil.extractZipFile(context, "Profile_update", fileName, "Profile_update") == false)
			{
				Logger.info(TAG, String.format("failed to unzip %s", fileName));
			}
			else
			{
				Logger.info(TAG, String.format("successfully unzipped %s", fileName));
				retval = true;
			}
			file.delete();
		}
		else
		{
			Logger.info(TAG, String.format("%s not found", fileName));
			retval = true;
		}
		return retval;
	}


    /**
     * Tries each extension variant of the name in order and returns the first asset that opens. It
     * returns null when resources is null or no variant exists.
     */
    private static InputStream openAssetStream(Resources resources, FileNameWithExtension name) {
        if (resources != null) {
            for (String fn : name.getFileNamesWithVariedExtn()) {
                try {
                    // attempt to find resource
                    return resources.getAssets().open(fn);
                } catch (IOException ex) {
                    // try the next extension
            }
        }
        }
        return null;
    }

	/**
	 * getIdentifier gets a fully qualified "package:type/name" with null type and package, and
	 * returns 0 when nothing matches. The first variant that resolves is opened.
	 */
	private static InputStream openRawResourceStream(Resources resources, String resFmt, FileNameWithExtension name) {

        for (String v : name.getFileNamesWithVariedExtn()) {
            String fn = resFmt + v;
            int resId = resources.getIdentifier(fn, null, null);

            if (resId != 0) {
                // Resource found.
                return resources.openRawResource(resId);
            }
        }

            return null;
    }

    /***
     * Find a bundled resource
     * @param resTypes - Resource type(s) to attempt
     * @param name - Resource base-name
     * @return
     */
    public static InputStream findBundledResource(ResourceType[] resTypes,
                                                  FileNameWithExtension name) {
        // Bundled files are access via 3 locations:
        //     1. By name via asset directory API
        //      2. By identifier via 2 resource directories under raw {xml, raw}
        Resources resources = mContext.getResources();
	    String pkg = mContext.getPackageName();
        InputStream inputStream = null;

        for (ResourceType type : resTypes){
            switch (type) {
                case Assets:
                    inputStream = openAssetStream(resources, name);
                    break;
                case Res_Raw:
                    // The qualified prefix has the form "<package>:raw/" or "<package>:xml/" so
                    // getIdentifier can resolve the name without a default type.
                    inputStream = openRawResourceStream(resources, String.format("%s:raw/", pkg), name);
                    break;
                case Res_Xml:
                    inputStream = openRawResourceStream(resources, String.format("%s:xml/", pkg), name);
                    break;
                default:
                    break;
            }
            // The first store that yields a stream wins. An empty resTypes array returns null. The
            // caller must close the returned stream.
            if (inputStream != null)
                break;
        }
        return inputStream;
	}

	/**
	 * Null-safe, and it logs an IOException from closing instead of throwing, so loaders can call
	 * it from finally blocks.
	 */
	public static void close(InputStream stream)
	{
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (IOException ioex)
			{
				Logger.error(TAG, "IOException: ", ioex.getMessage());
			}
		}
	}

	private WebProbeInfo createDefaultAmIOn()
	{
		String url = AppConfig.getAmIOnUrl();
		return new WebProbeInfo(url, AppConfig.getAmIOnResponse(), ConnectConfig.appName);
	}

	/**
	 * Only the first call uses the context. It stores the context, fixes profileDir, and loads
	 * with the profile directory, unzipping turned off. Because the method is synchronized,
	 * concurrent first callers wait and get the same fully loaded object.
	 */
	public static synchronized ConfigManager getInstance(Context context)
	{
		if (instance == null)
		{
			mContext = context;
			instance = new ConfigManager();

			if (profileDir == null)
			{
				profileDir = context.getDir("Profile", Context.MODE_PRIVATE);
			}

			instance.profilePath = profileDir.toString() + "/";

			instance.loadConfig(true, false);
		}

		return instance;
	}

	/**
	 * Unlike profilePath, this has no trailing separator. It returns null before the first
	 * getInstance.
	 */
	public static String getProfilePath()
	{

		return(profileDir!=null?profileDir.toString():null);
	}

	/**
	 * Builds an instance whose profilePath is the staged update directory, so profile and Custom
	 * lookups read the downloaded files. Bundle lookups still read the app's own bundle. mContext
	 * must already be set by getInstance.
	 */
	public static synchronized ConfigManager getUpdateInstance(Context context)
	{
		if (updateInstance == null)
		{
			updateInstance = new ConfigManager();

			if (updateDir == null)
			{
				updateDir = context.getDir("Profile_update", Context.MODE_PRIVATE);
			}

			updateInstance.profilePath = updateDir.toString() + "/";
			updateInstance.loadConfig(true, false);
			Logger.info(TAG, "PATH: " + updateDir.toString());

		}

		return updateInstance;
	}

	/**
	 * For example, "ContactInformation" with Locale.US becomes "ContactInformation-en-US" with an
	 * "XML" extension. A null locale keeps the bare base name.
	 */
	private FileNameWithExtension buildLocalizedFileName(String baseFileName, Locale locale) {
		String localeFileName = baseFileName;

		if (locale != null) {
			localeFileName += "-" + locale.toString().replace("_", "-");
		}

		return new FileNameWithExtension(localeFileName, "XML");
	}
	
	/**
	 * Runs two passes over one parser. The first pass checks profile help in Custom and then the
	 * profile root. The second checks partner and global help, with a branded build getting a
	 * shorter list. fillHelpItems runs after each pass. Names are localized by device locale, or
	 * forced to "-en-US.xml" on the default-only pass.
	 */
	private List<SecurityQuestion> loadHelpContent(Context context, boolean isDefaultLoadOnly) {

    	File configFile;
		String fileName = null;

		HelpParser helpXmlItems = new HelpParser();
		List<SecurityQuestion> helpItemsList = new ArrayList<SecurityQuestion>();
		boolean fileNotFound = true;
		List<String> possibleNames = new ArrayList<String>();

		// Profile help files first
		possibleNames.add(makeConfigPath(ConfigRoot.Custom, ConfigKind.None, "Help"));
		possibleNames.add(makeConfigPath(ConfigRoot.Profile, ConfigKind.None, "Help"));

    	for (String helpFileName : possibleNames)
		{
			// On the default-only pass, fileNotFound becomes false on every iteration whether or
			// not a file exists, so the recursion below goes at most one level deep.
			if (isDefaultLoadOnly)
			{
				fileName = defaultLocalizedPath(helpFileName);
				fileNotFound = false;
			} else
			{
				fileName = getLocalizedResource(helpFileName);
			}

			if(fileName != null && new File(fileName).exists())
			{
				loadHelpFile(fileName, helpXmlItems);
				fileNotFound = false;
				break;
			}
		}

		fillHelpItems(helpItemsList, helpXmlItems);
		possibleNames.clear();

		// Get last resort: partner and global help files
		possibleNames.add(makeConfigPath(ConfigRoot.Custom, ConfigKind.PartnerConfig, "PartnerHelp"));
		possibleNames.add(makeConfigPath(ConfigRoot.Bundle, ConfigKind.PartnerConfig, "PartnerHelp"));
		// Unbranded builds also search omconfig and omclientconfig help. Branded builds add the
		// omclientconfig global help only when the iscore_brand flag is set.
		if (!CoreUtil.isBranded(context))
		{
			possibleNames.add(makeConfigPath(ConfigRoot.Custom, ConfigKind.OmConfig, "PartnerHelp"));
			possibleNames.add(makeConfigPath(ConfigRoot.Custom, ConfigKind.OmConfig, "GlobalHelp"));
			possibleNames.add(makeConfigPath(ConfigRoot.Bundle, ConfigKind.OmConfig, "GlobalHelp"));
			possibleNames.add(makeConfigPath(ConfigRoot.Bundle, ConfigKind.OmClientConfig, "GlobalHelp"));
		}
		else if (mContext.getResources().getBoolean(BoolFlags.iscore_brand))
		{
			// Default to this previous behavior for core build
			possibleNames.add(makeConfigPath(ConfigRoot.Bundle, ConfigKind.OmClientConfig, "GlobalHelp"));
		}
		for (String helpFileName : possibleNames)
		{
			if (isDefaultLoadOnly)
			{
				fileName = defaultLocalizedPath(helpFileName);
				fileNotFound = false;
			} else
			{
				fileName = getLocalizedResource(helpFileName);
			}
			configFile = new File(fileName);
			if(configFile.exists())
			{
				loadHelpFile(fileName, helpXmlItems);
				fileNotFound = false;
				break;
			}
		}

		// The list built by the recursive default-locale call replaces this call's list, dropping
		// any items from the first pass.
		if (fileNotFound)
		{
			// call this method only once since we are loading default help files
			return loadHelpContent(context, true);
		}
		fillHelpItems(helpItemsList, helpXmlItems);

		return helpItemsList;
	}

    /**
     * Fills the map with its placeholder records on first use. It returns null for any id not in
     * the map.
     */
    private DirectoryInfo getThemisDirectory(String dirId) {

		if (themisDirectories.size() == 0)
		{
			addDefaultDirectories();
		}

		 DirectoryInfo dir = themisDirectories.get(dirId);

		return dir;
	}

	/**
	 * Builds the base update URL from the id, the profile id and version and the test flag
	 */
	private String buildUpdateUrl(String baseUrlParam, String authPresent, String cid, String pid, boolean testProfile) {

        String definiteUrl = baseUrlParam +
			"?id=" + URLEncoder.encode(authPresent) +
			"&profileid=" + URLEncoder.encode(cid) + "." + "V" + pid+
				"&test=" + (testProfile ? "true" : "false");

		return definiteUrl;
    }

	/**
	 * Checks only the "-en-US.xml" variants of the help candidates. helpFileExists uses it as a
	 * fallback after the localized names.
	 */
	private boolean anyHelpFileExists(Context context) {
		List<String> list = new ArrayList<String>();
		list.add(makeConfigPath(ConfigRoot.Custom, ConfigKind.None, "Help"));
		list.add(makeConfigPath(ConfigRoot.Profile, ConfigKind.None, "Help"));
		list.add(makeConfigPath(ConfigRoot.Bundle, ConfigKind.PartnerConfig, "PartnerHelp"));
		if (!CoreUtil.isBranded(mContext)){
			list.add(makeConfigPath(ConfigRoot.Bundle, ConfigKind.OmConfig, "GlobalHelp"));
			list.add(makeConfigPath(ConfigRoot.Bundle, ConfigKind.OmClientConfig, "GlobalHelp"));
		}
		else if (mContext.getResources().getBoolean(BoolFlags.iscore_brand)) {
				// Default to this previous behavior for core build
				list.add(makeConfigPath(ConfigRoot.Bundle, ConfigKind.OmClientConfig, "GlobalHelp"));
		}
		for (String s : list) {
			String fileName = defaultLocalizedPath(s);
			if (new File(fileName).exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rebuilds only the directory config of the live instance from the Engine file.
	 * m_DirectoryXmlList and the other parsers are left as they are. Errors are logged, not
	 * thrown.
	 */
	public static synchronized void loadDirectories()
	{
		try
		{
			instance.directoryConfig = new EngineParser();
			instance.loadDirectoryConfig();
		}
		catch (Exception ex)
		{
			Logger.error(TAG, ex.getMessage());
		}

	}

	/**
	 * For auto-assigned credentials, the current accounts parser is kept and configured from
	 * selected fields of the file. Otherwise the parsed file replaces it. ACA is enabled only for
	 * ACA_MIGRATED credentials, and a prefix or login-name removal applies only when that string
	 * is non-empty.
	 */
	private void setupAccounts()
	{
		AccountsConfigParser authXml = loadAccountsConfig();

		if (UserPref.getInstance(mContext).isAutoAssignedCredentials())
		{
			Logger.info(TAG, "AutoAssigned credentials, skipping reading of accounts xml");

			boolean isfixPrefixAllowed;
			boolean islocalPartRemovalAllowed; 
			boolean acaEnabledForUser = false;

			UserPref userPrefs = UserPref.getInstance(mContext);
			String prefix = authXml.getPrefix();
			isfixPrefixAllowed = !TextUtil.isNullOrEmpty(prefix);
            islocalPartRemovalAllowed = !TextUtil.isNullOrEmpty(userPrefs.getLoginNameToRemove().trim());
            if(UserPref.getInstance(mContext).getCredType() == AssignmentType.ACA_MIGRATED){
				acaEnabledForUser = authXml.getIsAcaEnabled();
            }
            
			boolean allowPreAuthValidation = authXml.getIsPreAuthValidationEnabled();
			String  authFormat = authXml.getAuthFormat();
			accounts.setUpAutoAssignedAccounts(isfixPrefixAllowed, prefix, islocalPartRemovalAllowed, acaEnabledForUser, allowPreAuthValidation, authFormat, authXml.getResourceFilename());
		}
		else
		{
			accounts = authXml;
		}
	}


	/**
	 * cncConfig must be constructed before loadServerConfig, which sets its override. Only
	 * loadProfile and loadDirectoryConfig let exceptions out; the other loaders catch their own. A
	 * failure in either of those two skips every step after it in the try block.
	 */
	private void initConfigs()
	{
		directoryConfig = new EngineParser();
		profileConfig = new ProfileParser();
		accounts = new AccountsConfigParser();
		cncConfig = new ProfileBuilder(mContext);
		loadServerConfig(mContext);
		connectionProfilerConfig =  new ProfilerParser();
		new TestConfig();
		speedTestConfig = new FeaturesConfig();

		try
		{
			loadProfile();
			loadDirectoryConfig();
			setupAccounts();
			loadConnectionProfiler();
			loadPreferenceProfiles();
			loadFeatures();
			loadEntitlement();
		}
		catch (FileNotFoundException ex)
		{
			Logger.error(TAG, "File not found: " + ex.getMessage());
		}
		catch (Exception ex)
		{
			Logger.error(TAG, "failed to load XML configuration files: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the profile root only. A missing file resets the policy parser, and a parse failure is
	 * logged as the file not being in the profile.
	 */
	private void loadPolicyConfig()
	{
		InputStream policies = null;
		try
		{
			File file =findConfigFile(new ConfigLocation[]{ConfigLocation.AppProfile}, CMPolicyParser.tag);
			if(file==null)	{
				Logger.info(TAG, new Object[]{"File not found, fileName = " + CMPolicyParser.tag});
				policyConfig.reset();
				return;
			}
			else	{
				policies = new FileInputStream(file);
			}
			policyConfig.readXML(policies);
		}
		catch(Exception e)
		{
			Logger.warn(TAG, String.format("%s not included in profile", CMPolicyParser.tag));
		}
		finally
		{
			close(policies);
		}
	}

	/**
	 * Uses the same search order as the signal thresholds: Custom, then the profile root, then the
	 * bundle's omclientconfig folder.
	 */
	private void loadConnectionProfiler()
	{
		InputStream connectionProfiler = null;
		try
		{
            File file =
                    findConfigFile(new ConfigLocation[]{ConfigLocation.AppProfile_Custom, ConfigLocation.AppProfile,
                            ConfigLocation.AppBundle_OmClientConfig}, ProfilerParser.profilerTag);
            if (file == null)
			{
                Logger.info(TAG, new Object[]{"File not found, fileName = " + ProfilerParser.profilerTag});
                return;
            }
            else
			{
                Logger.info(TAG, new Object[]{"Loading from path = " + file.getPath()});
                connectionProfiler = new FileInputStream(file);
            }
            connectionProfilerConfig.readXML(connectionProfiler);
        }
        catch (Exception ex)
		{
            Logger.error(TAG, "failed to load connections profiler: ", ex.getMessage());
        }
        finally
		{
            close(connectionProfiler);
        }
	}

	/**
	 * Reads the profile's preference profiles into a new store, which the connection selector
	 * gets through SdkCore; without the file the store stays empty.
	 */
	private void loadPreferenceProfiles()
	{
		ActiveProfileSource profiles = new ActiveProfileSource(mContext);
		InputStream stream = null;
		try
		{
			File file = findConfigFile(new ConfigLocation[]{ConfigLocation.AppProfile_Custom, ConfigLocation.AppProfile},
					preferenceProfilesTag);
			if (file != null)
			{
				stream = new FileInputStream(file);
				new PreferenceProfilesParser(profiles).readXML(stream);
			}
		}
		catch (Exception ex)
		{
			Logger.error(TAG, "failed to load preference profiles: ", ex.getMessage());
		}
		finally
		{
			close(stream);
		}
		// This is assigned after finally on every path, so even a failed or partial parse replaces
		// the previous store.
		preferenceProfiles = profiles;
	}

	public ActiveProfileSource getPreferenceProfiles()
	{
		return preferenceProfiles;
	}

	/**
	 * Availability is marked true only when readXML returns without throwing. The stream opened
	 * here is closed in this method's own finally block.
	 */
	private void loadContactInfoFile(File file, FileInputStream contactInfo)
		throws IOException, XmlPullParserException {
		contactInfo = new FileInputStream(file);
		try
		{
			contactInfoConfig.readXML(contactInfo);
		}
		finally
		{
			close(contactInfo);
		}
		contactInfoConfig.setContactInfoAvailable(true);
	}
	
	/**
	 * Tries three names in turn: the current locale, then en-US, then the name with no locale
	 * suffix. Each try builds a new parser, so the final flag applies to the parser from the last
	 * attempt.
	 */
	private void loadContactInfoForLocale() {
		Logger.info(TAG, new Object[]{"Loading ContactInformation file for current locale"});
		if(tryLoadContactInfo(Locale.getDefault())) {
			Logger.info(TAG, "ContactInformation file successfully loaded for " + Locale.getDefault().toString());
			return;
		}
		
		Logger.info(TAG, new Object[]{"Loading ContactInformation file for default locale"});
		if(tryLoadContactInfo(Locale.US)) {
			Logger.info(TAG, new Object[]{"Default ContactInformation file successfully loaded"});
			return;
		}
		
		Logger.info(TAG, new Object[]{"Loading old ContactInformation file"});
		if(tryLoadContactInfo(null)) {
			Logger.info(TAG, new Object[]{"Old ContactInformation file successfully loaded"});
			return;
		}
		
		Logger.info(TAG, new Object[]{"ContactInformation file not loaded"});
		contactInfoConfig.setContactInfoAvailable(false);
	}
	
	/**
	 * Searches the profile root before Custom here, then the bundle's omclientconfig folder. It
	 * returns false both when no file is found and when loading throws; in the second case
	 * availability is also set to false.
	 */
	private boolean tryLoadContactInfo(Locale loc) {
		FileInputStream contactInfo = null;
		contactInfoConfig = new ContactInfoParser();
		try {
            FileNameWithExtension localizedFileName = buildLocalizedFileName("ContactInformation", loc);
            File file = findConfigFile(new ConfigLocation[]{ConfigLocation.AppProfile, ConfigLocation.AppProfile_Custom, ConfigLocation.AppBundle_OmClientConfig}, localizedFileName);

            if(file != null) {
                Logger.info(TAG, new Object[]{"Loading from path = " + file.getPath()});
                loadContactInfoFile(file, contactInfo);
				return true;
			}
			
		}catch (Exception ex) {
			Logger.error(TAG, "Failed to load ContactInfoConfig " + ex.getMessage());	
			contactInfoConfig.setContactInfoAvailable(false);
			return false;
		} finally {
			close(contactInfo);
		}
		
		return false;
	}
	/**
	 * Makes the current registered update instance the default instance
	 */
	public static synchronized void swapInstances(Context context)
	{
		Logger.info(TAG, new Object[]{"Swapping instances"});

		try
		{
			instance = updateInstance;
			instance.profilePath = profileDir.toString() + "/";

			// replace Profile with Profile_update
			File dstFile = context.getDir("Profile_update", Context.MODE_PRIVATE);
			RecursiveFile sourceFile = new RecursiveFile(context.getDir("Profile", Context.MODE_PRIVATE).toString());
			sourceFile.delete();
			dstFile.renameTo(sourceFile);
			// Cleared so the next getUpdateInstance builds a new instance for the next update.
			updateInstance = null;
			addDefaultDirectories();
			instance.loadServerConfig(context);

		}
		catch (Exception ex)
		{
			Logger.error(TAG, "Exception: " + ex.getMessage());
		}
	}

	/**
	 * Reads the Custom folder only. A missing file resets the policy to its defaults.
	 */
	private void loadSecureLogin()
	{
		FileInputStream ssldata = null;
		try
		{
            File file =
                    findConfigFile(new ConfigLocation[]{ConfigLocation.AppProfile_Custom}, SslErrorPolicy.configKey);
            if (file == null)
			{
                Logger.info(TAG, new Object[]{"File not found, fileName = " + SslErrorPolicy.configKey});
                secureLoginConfig.reset();
                return;
            }
            else
			{
                ssldata = new FileInputStream(file);
            }
            secureLoginConfig.readXML(ssldata);
        }
		catch (Exception ex)
		{
            Logger.warn(TAG, String.format("%s not included in profile", SslErrorPolicy.configKey));
        }
        finally
		{
            close(ssldata);
        }
	}
	/**
	 * Reads the Custom folder only. Without the file the override is cleared. If parsing throws,
	 * setOverrideConfig is skipped and cncConfig keeps its previous override.
	 */
	private void loadServerConfig(Context context)
	{
		InputStream serverConfigXML = null;
		try
		{
            File file = findConfigFile(new ConfigLocation[]{ConfigLocation.AppProfile_Custom},
                    new FileNameWithExtension("ServerConfig", "XML"));
            if (file == null) {
				cncConfig.setOverrideConfig(null);
				return;

			} else {
				serverConfigXML = new FileInputStream(file);
			}
            serverConfig = new ServerConfigParser();
            serverConfig.readXML(serverConfigXML);
			cncConfig.setOverrideConfig(serverConfig);
		}
		catch (Exception e)
		{
			Logger.error(TAG, "Exception: ", e.getMessage());
		}
		finally
		{
			close(serverConfigXML);
		}
	}

	/**
	 * The next getInstance reloads from disk. The static directories, mContext and the placeholder
	 * directory map are kept.
	 */
	public static synchronized void uninitialize()
	{
		instance = null;
		updateInstance = null;
	}

	/**
	 * Helper method to create the default path for a localized file
	 */
	private String defaultLocalizedPath(String resPath)
	{
		String defaultLocale = "-en-US.xml";
		String defaultFileName = "";
		if (!TextUtil.isNullOrEmpty(resPath))
		{
			defaultFileName = resPath + defaultLocale;
		}
		else
		{
			Logger.info(TAG, "loadLocalizeResource: Resource file is Not specified");
		}
		return defaultFileName;
	}

	/**
	 * bUnzip comes from loadConfig's bClearDirectories. With no directories in the Engine file, it
	 * returns true without reading anything.
	 */
	private boolean loadDirectoryList(boolean bUnzip)
	{
		boolean retval = true;
		try
		{
			int count = directoryConfig.getDirectoryList().size();
			if (count != 0)
			{
				retval = loadDirectoryXmls(bUnzip);
			}
		}
		catch (Exception ex)
		{
			Logger.error(TAG, "Exception:", ex.getMessage());
			retval = false;
		}

		return retval;
	}

	/**
	 * Creates DirectoryXmlList; stops and returns false at the first directory that fails
	 */
	private boolean loadDirectoryXmls(boolean bUnzip)
	{
		boolean retval = true;

		try
		{
			FileInputStream fin;
			Logger.info(TAG, "Creating DirectoryXmlList...");
			for (DirectoryInfo dir : directoryConfig.getDirectoryList())
			{
				String directoryFileName = dir.getDirFileName();
				NetworkDirectoryParser dirEntryXml = new NetworkDirectoryParser(directoryFileName);
				String fullpath = this.profilePath + dirEntryXml.getFileName();
				Logger.info(TAG, "Creating List directory id =" + dir.getDirectoryId() + ", filename = " + dirEntryXml.getFileName());


				// Unzipping happens only when bUnzip is set. It always extracts into
				// Profile_update, whatever this instance's profilePath is.
				if((bUnzip) && (unzipUpdate(mContext, directoryFileName) == false))
				{
					Logger.error(TAG, "Invalid directory file : ", directoryFileName);
					retval = false;
					break;
				}
				else
				{
					fin = null;
					try
					{
						// parse
						fin = new FileInputStream(fullpath);
						dirEntryXml.readXML(fin);
						if (dirEntryXml.isValid())
						{
							m_DirectoryXmlList.add(dirEntryXml);
						}
						else
						{
							Logger.error(TAG, "Invalid directory entry : ", dirEntryXml.getFileName());
						}

					}
					catch (FileNotFoundException nfex)
					{
						Logger.error(TAG, "File not found: ", dirEntryXml.getFileName(), nfex.getMessage());
						retval = false;
						break;
					}
					catch (Exception ex)
					{
						Logger.error(TAG, "Exception for file: ", dirEntryXml.getFileName(), ex.getMessage());
						retval = false;
						break;
					}
					finally
					{
						close(fin);
					}
				}
			}
		}
		catch (Exception ex)
		{
			Logger.error(TAG, "Exception: " + ex.getMessage());
			retval = false;
		}
		return retval;
	}

	/**
	 * Reads the Engine file from the profile root only. Exceptions propagate to initConfigs, and a
	 * missing file returns quietly, leaving the directory list as the parser's default.
	 */
	private void loadDirectoryConfig() throws IOException, XmlPullParserException
	{
		InputStream directoryXML = null;

		try{

           	File file =findConfigFile(new ConfigLocation[]{ConfigLocation.AppProfile}, EngineParser.engineTag);
			
			if (file == null) {
				
				Logger.error(TAG, "File not found, fileName = " + EngineParser.engineTag);
				return;

			} else {
				directoryXML = new FileInputStream(file);
			}
			directoryConfig.readXML(directoryXML);
		}
		finally
		{
			close(directoryXML);
		}
	}

	/**
	 * Each call starts from a new parser, so a missing file leaves isEntitlementEnabled false.
	 */
	private void loadEntitlement()
	{
		InputStream entitlement = null;
		entitlementConfig = new EntitlementsParser();
		try
		{
			File file = findConfigFile(new ConfigLocation[]{ConfigLocation.AppProfile}, EntitlementsParser.ENTITLEMENTS_FILE_NAME);

			if (file == null)
			{
				Logger.error(TAG, "File not found, fileName = " + EntitlementsParser.ENTITLEMENTS_FILE_NAME);
				return;
			}
			else
			{
				entitlement = new FileInputStream(file);
			}
			entitlementConfig.readXML(entitlement);
		}
		catch (Exception ex)
		{
			Logger.error(TAG, ex.getMessage());
		}
		finally
		{
			close(entitlement);
		}
	}

	public boolean allowedInSecureLogin(String ssid) {
		return secureLoginConfig.allowedInSecureLogin(ssid);
	}

	/**
	 * Starts from a blank parser, so the auto-assigned setup does not inherit values from the
	 * previous accounts. setupAccounts may replace it with the parsed file.
	 */
	public void createAccounts()
	{
		try {
		    accounts = new AccountsConfigParser();
			setupAccounts();
		} catch (Exception ex) {
			Logger.error(TAG, "createAccounts: exception while creating accounts", ex.getMessage());
		}
	}
	
	public void disableSessionAutoConnect(boolean b) {
		this.sessionAutoConnectDisabled = b;
	}

/**
	 * Find a resource (e.g. Help file (XML)) in the locations; each location is checked for the filename; if not found
	 * checks the next in the list
	 *
	 * @param checkLocations Locations to check in order
	 * @return
	 */

	public File findConfigFile(ConfigLocation[] checkLocations, FileNameWithExtension name) {
		// Builds one base folder per location, in the given order, then asks the name to search
		// each folder ignoring extension case. The first hit wins. For example, AppProfile_Custom
		// with profilePath "/p/" searches "/p/Custom/". An empty locations array returns null.
		File fileHandle = null;
		List<String> paths = new LinkedList<String>();
		String locationPath;
		for (ConfigLocation location : checkLocations) {
			locationPath = "";
			switch (location) {
				case AppBundle_OmClientConfig:
					locationPath = makeConfigPath(ConfigRoot.Bundle, ConfigKind.OmClientConfig, "");
					break;
				case AppBundle_OmConfig:
					locationPath = makeConfigPath(ConfigRoot.Bundle, ConfigKind.OmConfig, "");
					break;
				case AppBundle_PartnerConfig:
					locationPath = makeConfigPath(ConfigRoot.Bundle, ConfigKind.PartnerConfig, "");
					break;
				case AppProfile_PartnerConfig:
					locationPath = makeConfigPath(ConfigRoot.Custom, ConfigKind.PartnerConfig, "");
					break;
				case AppProfile_OmConfig:
					locationPath = makeConfigPath(ConfigRoot.Custom, ConfigKind.OmConfig, "");
					break;
				case AppProfile_Custom:
					locationPath = makeConfigPath(ConfigRoot.Custom, ConfigKind.None, "");
					break;
				case AppProfile:
					locationPath = makeConfigPath(ConfigRoot.Profile, ConfigKind.None, "");
					break;
			}
			paths.add(locationPath);
		}


		for (String basePath : paths) {
			fileHandle = name.searchIgnoringExtnCase(basePath);

			if (fileHandle != null) {
				Logger.info(TAG, new Object[]{"File found: " + name + " at: " + fileHandle.getPath()});
				break;
			}
		}

		return fileHandle;
	}

	/**
	 * Service endpoints like this one come from ServiceConfigManager, not from the parsed profile
	 * files.
	 */
	public String getACAMigrationURL() {
		return ServiceConfigManager.getInstance(mContext).getAcaMigrationUrl();
	}
	public String getAcaReissueURL() {
		return ServiceConfigManager.getInstance(mContext).getAcaCredentialReissueUrl();
	}

	public AccountsConfigParser getAccounts() {
		return accounts;
	}

	public String getActivationConfirmURL() {
		return ServiceConfigManager.getInstance(mContext).getActivationConfirmationUrl();
	}
	public String getAidFeedUrl() {
		return ServiceConfigManager.getInstance(mContext).getAidFeedUrl();
	}

	/**
	 * The result is never empty. When the Engine list is null or empty, one default probe built
	 * from AppConfig is used.
	 */
	public ArrayList<WebProbeInfo> getAmIOnList() {
        ArrayList<WebProbeInfo> amiOnList = directoryConfig.getAmIOnList();

        if (amiOnList == null || amiOnList.size() == 0) {
            if (amiOnList == null) {
                amiOnList = new ArrayList<WebProbeInfo>();
            }
            amiOnList.add(createDefaultAmIOn());
        }

        return amiOnList;
	}

	public String getAmIOnUrl() {
		return AppConfig.getAmIOnUrl();
	}

    public String getAppName() {
        return branding.getTitle();
    }

	/**
	 * A non-empty format on the directory record wins. Otherwise, including when the record is
	 * missing, the Accounts-level format is used.
	 */
	public String getAuthFormat(String dir1Id) {
		String authFormat;
		DirectoryInfo dirInfo = directoryConfig.getDirInfo(dir1Id);
		if (dirInfo!=null && dirInfo.getAuthFormat()!=null && dirInfo.getAuthFormat().length()>0)
			authFormat = dirInfo.getAuthFormat();
		else {
			//if directory record not found, use <AuthFormat> in Accounts.xml
			authFormat = getAccounts().getAuthFormat(); 
		}
		return authFormat;
	}
	public String getAuthorizationUrl() {
	    return ServiceConfigManager.getInstance(mContext).getUserAuthorizationUrl();
	}
	public CMPolicyParser.NetworkPolicy getCMPolicy(String netType) {
		return policyConfig.getPolicy(netType);
	}


	public String getCncAckUrl() {
		return cncConfig.getCncAckUrl();
	}

	public String getCncHelloUrl() {
		return cncConfig.getCncHelloUrl();
	}

	public String getCompanyID()
	{
		return cncConfig.getCompanyID();
	}

	public ProfilerParser getConnectionProfiler(){
		return connectionProfilerConfig;
	}

	public ContactInfoParser getContactInfoConfig(){
		return contactInfoConfig;
	}

	public String getCredentialsCheckURL() {
		return ServiceConfigManager.getInstance(mContext).getAcaCredentialCheckUrl();
	}

	public String getCustomerAuthPrefix()
	{
		return accounts.getPrefix();
	}

    public String getDSRegistrationUrl() {
        return ServiceConfigManager.getInstance(mContext).getDsRegistrationUrl();
    }

    public String getDialerIdUrl() {
		return ServiceConfigManager.getInstance(mContext).getDialerIdUrl();
	}


	public ArrayList<DirectoryInfo> getDirectoryList()
	{
		return directoryConfig.getDirectoryList();
	}

	/**
	 * Ids that ThemisUtils.isThemisAuthDirectoryId accepts are looked up in the static placeholder
	 * map. All other ids, including null or empty ones, go to the Engine directory list.
	 */
	public DirectoryInfo getDirectoryRecord(String dirId) {

		if (!TextUtil.isNullOrEmpty(dirId) &&
				ThemisUtils.isThemisAuthDirectoryId(dirId))
			return getThemisDirectory(dirId);
		else
			return directoryConfig.getDirInfo(dirId);
	}

	public ArrayList<NetworkDirectoryParser> getDirectoryXmlList()
	{
		return m_DirectoryXmlList;
	}

	public String getEmailSendTo() {
		return directoryConfig.getEmailSendTo();
	}

	public String getEmailTextResourceId()
	{
		return directoryConfig.getEmailTextResourceId();
	}
	/**
	 * Matches by checking whether a directory file name contains any string from the
	 * fhis_directories array. The loop does not break, so the last match wins. The result, even
	 * null, is memoized until loadConfig resets the flag.
	 */
	public synchronized DirectoryInfo getFHISDirectory() {
		if (fhisResolved)
			return fhisDirectory;
		fhisDirectory = null;
		String dirs[] = mContext.getResources().getStringArray(IntFlags.fhis_directories);
		for (DirectoryInfo di : directoryConfig.getDirectoryList()) {
			for (String d : dirs) {
				if (di.getDirFileName().contains(d))
					fhisDirectory = di;
			}
		}
		if(fhisDirectory == null)
			Logger.error(TAG, "FHIS directory not present. Will not read FHIS2 DB");

		fhisResolved = true;
		return fhisDirectory;
	}



	public String getHotspotFinderUrl()
	{
		return directoryConfig.getHotspotFinderUrl();
	}

	public String getHotspotHostname()
	{
		return directoryConfig.getHotspotHostname();
	}

	public String getHotspotWebBasedUrl()
	{
		return directoryConfig.getHotspotWebBasedUrl();
	}

	/**
	 * Return ISEEL algorithm
	 */
	public String getISEELAlgorithm()
	{
		return directoryConfig.getISEELAlgorithm();
	}

	/**
	 * Return key version of ISEEL
	 */
	public String getISEELKeyVersion()
	{
		return directoryConfig.getISEELKeyVersion();
	}

	/**
	 * Return public key
	 */
	public String getISEELPublicKey()
	{
		return directoryConfig.getISEELPublicKey();
	}

	/**
	 * Return a String with a URL of ISEEL verification server.
	 */
	public String getISEELVerificationURL()
	{
		return ServiceConfigManager.getInstance(mContext).getIseelVerification();
	}

	public String getKronosDnsHostNameSuffix()
	{
		return ServiceConfigManager.getInstance(mContext).getKronosDns();
	}

	public String getKronosEcdhKeyExchangeUrl()
	{
		return ServiceConfigManager.getInstance(mContext).getKronosKeyExchangesUrl();
	}

	public String getKronosRestAPQueryApi()
	{
		return ServiceConfigManager.getInstance(mContext).getKronosRestApQueryUrl();
	}

	public ResourceParser getLocalize()
	{
		return localizeConfig;
	}


	/**
	 * Tries the full locale first, e.g. "fr_FR" with "/p/Help" gives "/p/Help-fr-FR.xml". If that
	 * file is missing it builds a fallback from the language: English appends "-US" to the raw
	 * locale string, Japanese appends "-JP", Chinese picks "-CN" or "-TW" from Hans/Hant or the
	 * country, and other languages repeat the language upper-cased. The fallback is returned
	 * without checking that it exists.
	 */
	public String getLocalizedResource(String resPath)
	{
		String localizedResource = null, languageCountryString = "",
				languageString = "", countryString = "";

		try
		{
			if (!TextUtil.isNullOrEmpty(resPath))
			{
					String localeString = Locale.getDefault().toString();
					languageCountryString = localeString.replace("_", "-");

					localizedResource = resPath + "-" + languageCountryString+ ".xml";

					File dir = new File(localizedResource);
					if (!dir.exists())
					{
						Logger.info(TAG, new Object[]{localizedResource + " Not present"});
						languageString = Locale.getDefault().getLanguage();
						if (languageString.equalsIgnoreCase("en"))
							languageCountryString = localeString + "-US";
						else if (languageString.equalsIgnoreCase("ja"))
							languageCountryString = localeString + "-JP";
						else if (!languageString.equalsIgnoreCase("zh")) {
							countryString = languageString.toUpperCase(Locale.ENGLISH);
							languageCountryString = languageString + "-" +  countryString;
						}
						else if (localeString.contains("Hans") || localeString.contains("CN"))
							languageCountryString = languageString + "-CN";
						else if (localeString.contains("Hant") || localeString.contains("TW"))
							languageCountryString = languageString + "-TW";
						localizedResource = resPath + "-" + languageCountryString+ ".xml";
					}
					return localizedResource;
			}
			else
			{
				Logger.info(TAG, "loadLocalizeResource: Resource file is Not specified");
			}
		}
		catch (Exception ex)
		{
			Logger.error(TAG, "failed to find device's localdata: " + ex.getMessage());
		}
		return null;
	}

	/**
	 * Return LogService URL: first from ServiceConfigManager, then from
	 * cncConfig
	 */
	public String getLogServiceUrl()
	{
		// The ServiceConfigManager value wins whenever it is non-empty.
		String url = ServiceConfigManager.getInstance(mContext).getLogServiceUrl();
		if (TextUtil.isNullOrEmpty(url)) {
			url = cncConfig.getLogServiceUrl();
		}
		return url;
	}

	/**
	 * Returns "" rather than failing when no branding parser exists.
	 */
	public String getLogoImage()
	{
		if (branding != null)
		{
			return branding.getLogoImage();
		}
		else
		{
			return ("");
		}

	}
	public String getNetworkAlertMessage() {
		return branding.getNetworkAvailableMessage();
	}
	public String getOaaAuthRequestURL() {
		return ServiceConfigManager.getInstance(mContext).getOaaAuthRequestUrl();
	}
	public String getOaaSessionStopURL() {
		return ServiceConfigManager.getInstance(mContext).getOaaSessionStopURL();
	}

	/**
	 * Returns a list of {@link SecurityQuestion} objects from HelpXXX.xml file
	 */
	public List<SecurityQuestion> getParsedHelpContent(Context context)
	{
		return loadHelpContent(context, false);
	}

	public String getPlatform()
	{
		return profileConfig.getPlatform();
	}

	public List<String> getPolicyFilesList()
	{
		return directoryConfig.getPolicyFiles();
	}

	public String getProfileID()
	{
		return cncConfig.getProfileID();
	}

	/**
	 * Return ISEEL support flag defined in XML Profile
	 */
	public boolean getProfileISEELSupported()
	{
		return directoryConfig.getProfileISEELSupported();
	}

	public boolean getProfileUSIDEnabled()
	{
		return directoryConfig.getProfileUSIDEnabled();
	}

	public String getProfileVersion()
	{
		return profileConfig.getVersion();
	}

    /**
     * Defaults to true when there is no accounts parser.
     */
    public boolean getRememberPassword()
    {
        boolean retVal = true;
        AccountsConfigParser acct = getAccounts();
        if(null != acct)
        {
            retVal = acct.allowEditCache();
        }
        return retVal;
    }

	public FilterParser getSQMFilterConfig()
	{
		return sqmFilterConfig;
	}

	public SignalThresholdParser getSignalThresholdConfig()
	{
		return signalThresholdConfig;
	}

	public String getSplashScreen()
	{
		return branding.getSplashScreen();
	}

	public String getSqmClientUrl()
	{
		return ServiceConfigManager.getInstance(mContext).getSqmClientUrl();
	}

	public String getSqmConnectionQualityUrl() {
		return ServiceConfigManager.getInstance(mContext).getSqmConnectionQualityUrl();
	}

 	public String getSqmConnectionUrl()
	{
		return ServiceConfigManager.getInstance(mContext).getSqmConnectionUrl();
	}

	public String getSqmFhisUrl() {
		return ServiceConfigManager.getInstance(mContext).getSqmUrl();
	}

	public String getTitle()
	{
		return branding.getTitle();
	}

	/**
	 * Appends one "&phonebookid=<id>.V<version>" per loaded directory after the base parameters.
	 * Then the policy, auth-record, notifications, pre-auth, FHIS and FHIS2 strings are appended
	 * in that fixed order, exactly as their sources return them. If any step throws, the URL is
	 * still unset and baseUrlparam is returned unchanged.
	 */
	public String getUpdateUrl(String baseUrlparam, String cid, AppEventHandler appEventHandler)
	{
		String definiteUrl = baseUrlparam;
		String pid = null;

		try
		{
			String pidNumAndLocale = "";
			if (null != m_DirectoryXmlList)
			{
				//Build phonebookparams
                for (NetworkDirectoryParser directoryEntryXmlParser : m_DirectoryXmlList)
                {
                    pid = directoryEntryXmlParser.getId();
                    String pver = directoryEntryXmlParser.getVersion();
                    pidNumAndLocale += "&phonebookid=" + pid + "." + "V" + pver;
                }
            }
			else
            {
				Logger.error(TAG, "mDirectoryXmlList is null");
			}

			String policyParam = PolicyManager.getInstance().getPolicyIds();

			String authRecordParam = AuthRecordBuilder.getInstance().getContractId();

			String notificationsVerison = appEventHandler != null ? appEventHandler.getNotificationsVersion() : "";

			String vpnConfigVersion = PreAuthConfigParser.getVersion(mContext, ConfigLocation.AppProfile);

			String fhis2Version = Fhis2DbHelper.getInstance(mContext).getVersion();
			Logger.info(TAG, "FHIS2 DB version = ", fhis2Version);
			String fhisVersion = FhisDbHelper.getInstance(mContext).getVersion();
			Logger.info(TAG, "FHIS DB version = ", fhisVersion);
			definiteUrl = buildUpdateUrl(baseUrlparam, cid, profileConfig.getProfileId(),  profileConfig.getVersion(), profileConfig.isTestProfile());
			definiteUrl += pidNumAndLocale + policyParam + authRecordParam + notificationsVerison + vpnConfigVersion +fhisVersion+fhis2Version;
		}
		catch (Exception ex)
		{
			Logger.error(TAG, "Exception occured in getUpdateUrl " + ex);
		}
		return definiteUrl;
	}

	public VpnConfig getVpnConfig(){

		return m_VpnConfig;

	}

	public String getiPassNetworkIcon()
	{
		return "ipass.png";
	}

	public boolean hasForceAutoConnectDir()
	{
		return directoryConfig.hasForceAutoConnectDirectory();
	}


	/**
	 * Checks each candidate's name localized to the device locale first. If none exists, it falls
	 * back to the en-US check in anyHelpFileExists. For unbranded builds the list also includes
	 * the Custom omconfig global help.
	 */
	public boolean helpFileExists() {
		List<String> list = new ArrayList<String>();
    	list.add(makeConfigPath(ConfigRoot.Custom, ConfigKind.None, "Help"));
		list.add(makeConfigPath(ConfigRoot.Profile, ConfigKind.None, "Help"));
		list.add(makeConfigPath(ConfigRoot.Bundle, ConfigKind.PartnerConfig, "PartnerHelp"));
		if (!CoreUtil.isBranded(mContext)) {
			list.add(makeConfigPath(ConfigRoot.Custom, ConfigKind.OmConfig, "GlobalHelp"));
			list.add(makeConfigPath(ConfigRoot.Bundle, ConfigKind.OmConfig, "GlobalHelp"));
			list.add(makeConfigPath(ConfigRoot.Bundle, ConfigKind.OmClientConfig, "GlobalHelp"));
		} else {
			if (mContext.getResources().getBoolean(BoolFlags.iscore_brand)) {
				// Default to this previous behavior for core build
				list.add(makeConfigPath(ConfigRoot.Bundle, ConfigKind.OmClientConfig, "GlobalHelp"));
			}
		}
		for (String s : list) {
			String fileName = getLocalizedResource(s);
			if (new File(fileName).exists()) {
				return true;
			}
		}
		return anyHelpFileExists(mContext);
	}

	public boolean isACAEnaledInAccounts() {
		return accounts.getIsAcaEnabled();
	}

	public boolean isAllowDefaultEmailText()
	{
		return directoryConfig.isAllowDefaultEmailText();
	}

	/**
	 * A session-level disable makes this return false; otherwise an admin-controlled
	 * setting wins when the toggle is hidden, and also when the user has never stored a
	 * preference.
	 */
	public boolean isAutoConnect()
	{
		UserPref pref = UserPref.getInstance(mContext);
		boolean retval;

        if(isSessionAutoConnectDisabled()){
            return false;
        }

		if (directoryConfig.isAutoConnectAdminCotrolled())
		{
			retval = directoryConfig.isWifiAutoConnectEnabled();
			if (!directoryConfig.showAutoConnectForWiFi())
			{
				// When the admin setting hides the toggle, any stored user choice is removed, so
				// it cannot come back into force if the toggle is shown later.
				pref.removeAutoconnectPref();
				return retval;
			}
			else if (!pref.autoConnectPrefExists())
			{
				return retval;
			}
		}
		retval = pref.isAutoconnect();

		return retval;
	}

	/**
	 * Looks up the record through the live instance from getInstance, not necessarily this one.
	 * Only DIR_AC_ENABLED counts; a missing record gives false.
	 */
	public boolean isAutoConnectEnabledinDir(String dirId)
    {
        DirectoryInfo dirInfo = getInstance(mContext).getDirectoryRecord(dirId);
        if (dirInfo != null)
        {
	        return (dirInfo.getDirAutoConnect()
	                    .equals(EngineParser.AutoConnectMode.DIR_AC_ENABLED));
        }
        else
            return false;

    }

	public boolean isAutoSpeedTestEnabled() {
		return speedTestConfig.isAutoSpeedEnabled();
	}

	/**
	 * The account id must exactly match (case-sensitive) one of the entries in the beta_customer
	 * array. An empty account id is never a beta customer.
	 */
	public boolean isBetaCustomer()
	{
		String cAccountId = this.profileConfig.getAccountId();

		if (betaCustomers == null)
			betaCustomers = mContext.getResources().getStringArray(IntFlags.beta_customer);

        if (!TextUtil.isNullOrEmpty(cAccountId) && betaCustomers != null)
        {
            int sz = betaCustomers.length;
            for (int i = 0; i < sz; ++i)
            {
                String bc = betaCustomers[i];
                if (bc.equals(cAccountId))
                    return true;
            }
        }
        return false;
    }

	/**
	 * Both the Engine credentials-check flag and the Accounts edit-cache permission must be set.
	 */
	public boolean isCheckCredEnabled()
	{
		boolean retval = directoryConfig.getCredentialsCheck();
		boolean addPref = getAccounts().allowEditCache();

		return (retval && addPref);
	}

	/**
	 * Any mode other than DIR_NO_AUTOCONNECT counts as defined, which is broader than
	 * isAutoConnectEnabledinDir. A directory with no record gives false.
	 */
	public boolean isDirAutoConnectDefined(PasspointEntry pe)
    {
        ConfigManager config = getInstance(mContext);

        // Check auto-connect
        DirectoryInfo dirInfo = config.getDirectoryRecord(pe.getDirID());
        if (dirInfo != null)
        {
            Logger.info(TAG, "Directory auto connect type is " + dirInfo.getDirAutoConnect());
            if (!dirInfo.getDirAutoConnect().equals(EngineParser.AutoConnectMode.DIR_NO_AUTOCONNECT))
                return true;
        }
        return false;
    }

	public boolean isDirAutoConnectDefined(WifiNetwork n)
    {
        ConfigManager config = getInstance(mContext);

        // Check auto-connect
        DirectoryInfo dirInfo = config.getDirectoryRecord(n.getDirID());
        if (dirInfo != null)
        {
            Logger.info(TAG, "Directory auto connect type is " + dirInfo.getDirAutoConnect());
            if (!dirInfo.getDirAutoConnect().equals(EngineParser.AutoConnectMode.DIR_NO_AUTOCONNECT))
                return true;
        }

        return false;
    }

	public boolean isDirUsidEnabled(String dirId) {
		DirectoryInfo dirInfo = directoryConfig.getDirInfo(dirId);
        if(dirInfo != null)
        {
            return dirInfo.isUsidEnabled();
        }
		else
            return false;
	}

	/**
	 * True only when the parsed value equals "true" in any letter case. A missing file or missing
	 * value gives false.
	 */
	public boolean isEntitlementEnabled() {
		return (entitlementConfig != null &&
				!TextUtil.isNullOrEmpty(entitlementConfig.getEnabled()) &&
				entitlementConfig.getEnabled().equalsIgnoreCase("true"));
	}

	public boolean isManualQualityTestAllowed() {
		return connectionProfilerConfig.isManualTestEnabled();
	}

	public boolean isRebranded() {
		return branding.hasBrandId();
	}

	public boolean isReplaceProfileEnabled() {
		return profileConfig.isReplaceProfileEnabled();
	}

	public boolean isSessionAutoConnectDisabled() {
		return sessionAutoConnectDisabled;
	}
	public boolean isTestProfile() {
		return profileConfig.isTestProfile();
	}

	public boolean isValid()
	{
		return loaded;
	}

	/**
	 * Accepts "Android" in any letter case. A missing profile parser or empty platform is logged
	 * and rejected.
	 */
	public boolean isValidPlatform()
	{
		String pmPlatform = (profileConfig != null) ? profileConfig.getPlatform() : null;

		if (TextUtil.isNullOrEmpty(pmPlatform) == false && pmPlatform.equalsIgnoreCase("Android"))
		{
			return true;
		}
		else
		{
			Logger.error(TAG, pmPlatform + " profile request is invalid");
			return false;
		}

	}

	/**
	 * Parsers that initConfigs does not create are rebuilt here first, so nothing from a previous
	 * load remains. The load order matters: initConfigs sets accounts before the localized
	 * resource uses it. If a directory file fails, the method returns early and skips the
	 * pre-auth, auth-record and VPN steps, leaving loaded false.
	 */
	public void loadConfig(boolean useUpdateLocation, boolean bClearDirectories)
	{
		Logger.debug(TAG, "loadConfig: " + Arrays.toString(Thread.currentThread().getStackTrace()));

		loaded = false;
        fhisDirectory = null;
        fhisResolved = false;
		branding = new UiConfigParser();
		policyConfig = new CMPolicyParser(mContext);
		m_DirectoryXmlList = new ArrayList<NetworkDirectoryParser>();
		configStore = new PreAuthConfigParser();
		secureLoginConfig = new SslErrorPolicy();

		try
		{
			initConfigs();
			loadLocalizeResource();
			loadSignalThresholds();
			loadContactInfoForLocale();
			loadSqmFilters();
			loadPolicyConfig();
			loadBranding();
			loadSecureLogin();

			if (useUpdateLocation)
			{
				// read the directory XMLs from the profile; stop when one fails
				if (!loadDirectoryList(bClearDirectories))
				{
					return;
				}
			}
			else
			{
				// Without the update location, the directory list is copied from WifiNetworkHelper
				// instead of being parsed from profile files.
				m_DirectoryXmlList.addAll(WifiNetworkHelper.getInstance(mContext).getDirectoryXmlList());
			}
			loadPreAuthConfig();
			AuthRecordBuilder.init(profilePath);
			loadVpnConfig();
			loaded = true;
		}
		catch (Exception ex)
		{
			Logger.error(TAG, "failed to load XML configuration files: " + ex.getMessage());
			ex.printStackTrace();
		}

	}

	/**
	 * For example, resource "Res" with locale ja_JP tries "Res-ja-JP". If that is missing it tries
	 * "Res-ja_JP-JP", and if that is also missing it uses "Res-en-US". If no en-US file exists
	 * either, the null File makes FileInputStream throw; the exception is logged and
	 * localizeConfig stays empty. Without a resource filename in the accounts file, nothing is
	 * loaded.
	 */
	public void loadLocalizeResource()
	{
		InputStream localdata = null;
		String languageCountryString = "";

		localizeConfig = new ResourceParser();

		//load the localized values over the default
		try
		{
			String fileName = "", countryString = "", languageString = "";
			FileNameWithExtension nameAndExtn;

			if (!TextUtil.isNullOrEmpty(accounts.getResourceFilename()))
			{
                String localeString = Locale.getDefault().toString();
                languageCountryString = localeString.replace("_", "-");

                String languageCountryFileName = accounts.getResourceFilename() + "-" + languageCountryString;
				nameAndExtn = new FileNameWithExtension(languageCountryFileName, "XML");
			    File file = nameAndExtn.searchIgnoringExtnCase(profilePath);

				if (file == null)
				{
					Logger.info(TAG,new Object[]{nameAndExtn + " Not present"});
					languageString = Locale.getDefault().getLanguage();
					if (languageString.equalsIgnoreCase("en"))
                    {
						languageCountryString = localeString + "-US";
                    }
					else if (languageString.equalsIgnoreCase("ja"))
						languageCountryString = localeString + "-JP";
					else
					{
                        countryString = languageString.toUpperCase(Locale.ENGLISH);
                        languageCountryString = languageString + "-" + countryString;
					}
                    languageCountryFileName = accounts.getResourceFilename() + "-" + languageCountryString;
				}
                fileName = languageCountryFileName;

            }
			else
			{
				Logger.info(TAG, "loadLocalizeResource: Resource file is Not specified");
				return;
			}

			Logger.info(TAG, nameAndExtn);

			if (new FileNameWithExtension(fileName, "XML").searchIgnoringExtnCase(profilePath) == null)
            {
				fileName = accounts.getResourceFilename() + "-en-US";
            }

			FileNameWithExtension fileNameVariants = new FileNameWithExtension(fileName, "XML");
			File file = fileNameVariants.searchIgnoringExtnCase(profilePath);
			localdata = new FileInputStream(file);
			localizeConfig.readXML(localdata);
		}
		catch (Exception ex)
		{
			Logger.error(TAG, "failed to load XML configuration files: " + ex.getMessage());
		}
		finally
		{
			close(localdata);
		}
	}

	/**
	 * Rebuilds only the profile parser, cncConfig and its server override. Directories, accounts
	 * and the other configs are left untouched.
	 */
	public void loadProfileFile()
	{
		profileConfig = new ProfileParser();
		cncConfig = new ProfileBuilder(mContext);
		loadServerConfig(mContext);
		try
		{
			loadProfile();
		}
		catch (FileNotFoundException fex)
		{
			Logger.error(TAG, "File not found: " + fex.getMessage());
		}
		catch (Exception ex)
		{
			Logger.error(TAG, "failed to load XML configuration files: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Builds a new VpnConfig every call, giving it this instance so it reads the configuration
	 * loaded here.
	 */
	public void loadVpnConfig()
	{
		Logger.info(TAG, "loadVpnConfig");
		m_VpnConfig = new VpnConfig(mContext, this);
	}

	/**
	 * A Profile root returns profilePath plus the filename and ignores configKind. For the other
	 * roots the kind's subfolder is inserted. For example, with profilePath "/p/", (Custom,
	 * OmConfig, "GlobalHelp") gives "/p/Custom/omconfig/GlobalHelp". An empty filename gives the
	 * folder path with a trailing separator.
	 */
	public String makeConfigPath(ConfigRoot direction, ConfigKind configKind, String filename) {
		String path = "";
		String modePath = "";
		switch (direction) {
			case Profile:
				return profilePath + filename;
			case Custom:
				modePath = profilePath + "Custom" + File.separatorChar;
				break;
			case Bundle:
				modePath = mContext.getDir("bundle", Context.MODE_PRIVATE).getPath() + File.separatorChar;
				break;
		}

		switch (configKind){
			case None:
				path = modePath + filename;
				break;
			case OmClientConfig:
				path = modePath + "omclientconfig" + File.separatorChar + filename;
				break;
			case OmConfig:
				path = modePath + "omconfig" + File.separatorChar + filename;
				break;
			case PartnerConfig:
				path = modePath + "partnerconfig" + File.separatorChar + filename;
				break;
		}

		return path;
	}

	public void setProfileISEELSupported(boolean enable)
	{
		directoryConfig.setProfileISEELSupported(enable);

	}

	/**
	 * The build resource flag and the Engine setting must both allow the auto-connect control.
	 */
	public boolean showAutoConnect()
	{
		return (mContext.getResources().getBoolean(BoolFlags.show_auto_connect_control) &&
				directoryConfig.showAutoConnectForWiFi());
	}

	@Override
	public String toString()
	{
		// Before a complete load it returns only this marker. Otherwise it prints a fixed
		// selection of values, some fetched live from ServiceConfigManager.
		if (!loaded)
		{
			 return("### Config (not valid)\n");
		}

		StringBuilder sb = new StringBuilder(1500);
		sb.append("### Config");
		sb.append("\ngetCompanyID=");
		sb.append( TextUtil.isNullOrEmpty(getCompanyID()) ? "" : getCompanyID().toString());
		sb.append("\ngetAmIOnList=");
		sb.append(getAmIOnList().toString());
		sb.append("\ngetAppName=");
		sb.append(getAppName());
		sb.append("\ngetCustomerAuthPrefix=");
		sb.append(getCustomerAuthPrefix());
		sb.append("\ngetDialerIdUrl=");
		sb.append(getDialerIdUrl());
		sb.append("\ngetDSRegistrationUrl=");
		sb.append(getDSRegistrationUrl());
		sb.append("\ngetHotspotFinderUrl=");
		sb.append(getHotspotFinderUrl());
		sb.append("\ngetiPassNetworkIcon=");
		sb.append(getiPassNetworkIcon());
		sb.append("\ngetSplashScreen=");
		sb.append(getSplashScreen());
		sb.append("\ngetSqmClientUrl=");
		sb.append(getSqmClientUrl());
		sb.append("\ngetSqmConnectionUrl=");
		sb.append(getSqmConnectionUrl());
		sb.append("\ngetTitle=");
		sb.append(getTitle());
		sb.append("\nisTestProfie=");
		sb.append(isTestProfile() ? "true" : "false");
		sb.append("\nisValid=");
		sb.append(!isValid() ? "false" : "true");
		sb.append("\n");

		return(sb.toString());
	}

}
