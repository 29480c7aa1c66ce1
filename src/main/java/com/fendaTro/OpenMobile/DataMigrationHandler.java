/*
 * Works out how stored app data must be brought up to client base version 14, and whether
 * provisioning can be reported complete at once or must wait for a later provisioning event.
 * handleDataMigration infers the stored base version and an effective activation state. It then
 * picks the fresh-install, downgrade, upgrade or already-migrated handler, and afterwards stores
 * 14 as the base version. Each handler returns whether a PROVISION_COMPLETED success intent is
 * sent right away; paths that start an asynchronous bundle load return false. After init registers
 * it, onProvisionCallback completes the version bookkeeping on a successful provisioning event and
 * then unregisters itself.
 */
package com.fendaTro.OpenMobile;

import android.content.Context;

import com.fendaTro.OpenMobile.Ui.notifications.ResponseStores;
import com.fendaTro.OpenMobile.database.HotspotUtils2;
import com.fendaTro.OpenMobile.net.vpn.OpenVpnApiImpl;
import com.fendaTro.OpenMobile.support.NotificationSettings;
import com.sollevel.aca.AcaMigrationManager;
import com.sollevel.events.OMProvisionEvent;

import app.activation.ProfileUtil;
import app.activation.ProvisionManager;
import app.blacklist.BlacklistDatabase;
import app.connect.model.AssignmentType;
import app.events.ProvisionEventReceiver;
import app.profile.AcaPreferences;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.profile.UserPref;
import app.profile.IpassNetworkCache;
import app.sqm2.SqmConnectionHelper;
import app.usage3.WifiNetworkHelper;
import app.util.DeviceEventLog;
import app.util.Logger;
import app.util.NamedThread;
import app.util.RegionConfig;

import de.blinkt.openvpn.core.ProfileManager;

import vpn.profile.model.ProfileOpenVpn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DataMigrationHandler implements ProvisionEventReceiver.ProvisionCallback
{

	private static final String TAG = "OM.DataMigration";
	/**
	 * Lazily created singleton; it keeps the Context passed on the first getInstance call.
	 */
	private static DataMigrationHandler instance;
	private Context context;
	/**
	 * Assigned only in init; onProvisionCallback unregisters through it, so init must have run
	 * before any provision callback arrives.
	 */
	private ProvisionEventReceiver provisionRegistrar;
	/**
	 * Set when an upgrade resets terms acceptance (base version 9 or below, or 14 or below when
	 * the gca resource matches the tested string); read through needToShowTnC and changed through
	 * setToShowTnc.
	 */
	private boolean showTnc = false;

	/**
	 * Wipes both the application and the user preference stores; only upgradeFromNoActivation
	 * calls this.
	 */
	private void clearPreferences()
	{
		Logger.info(TAG, "cleanPreferences");
		//Clear and Reset preferences
		ApplicationPrefs.getInstance(context).clearPrefs();
		UserPref.getInstance(context).clearPrefs();
	}
	
	/*
	 * This method ensures the profile can be correctly read from the package.
	 */
	private boolean copyProfileToInternalStorage() {
		Logger.info(TAG, "copying profile to internal storage");
		
		// Reloads the configuration and reports whether the result is valid;
		// upgradeFromActivatedComplete uses this to decide whether an install at base version 1 or
		// below becomes ACTIVATED_COMPLETE.
		ConfigManager.getInstance(context).loadConfig(true, false);
		
		boolean retcode = ConfigManager.getInstance(context).isValid();
		
		Logger.info(TAG, "copyProfileToInternalStorage: " + retcode);
		
		return retcode;
	}
	
	
	/**
	 * Removes the two fixed offline hotspot databases and, for every RegionConfig.Region, the
	 * database file and the zip file that RegionConfig maps that region's name to.
	 */
	private static void deleteOfflineHotspotDatabases(Context context) {

		final String databaseDir = context.getApplicationInfo().dataDir + "/databases/";
		Logger.info(TAG, "deleteAllOfflineHotspotDatabaseFiles()");
		deleteDatabaseFile(databaseDir + "hotspots_a.db");
		deleteDatabaseFile(databaseDir + "hotspots_b.db");
		for (int i=0; i<RegionConfig.Region.values().length; ++i) {
			String regionName = RegionConfig.Region.values()[i].name();
			deleteDatabaseFile(databaseDir + RegionConfig.offlineDbNames.get(regionName));
			deleteDatabaseFile(databaseDir + RegionConfig.offlineDbZipNames.get(regionName));
		}
	}
	
	/**
	 * Deletes tblName_<region>.sqlite for six fixed region suffixes, e.g. tblName blk_list and
	 * region EU_1 gives databases/blk_list_EU_1.sqlite; absent files are skipped and each delete
	 * result is only logged.
	 */
	private void deleteListDatabases(String tblName) {

		// delete the per-region list databases
		List<String> regList = new ArrayList<String>();
		regList.add("AF_1");
		regList.add("AM_1");
		regList.add("AME_1");
		regList.add("AO_1");
		regList.add("EU_1");
		regList.add("UNKNOWN");

		final String databaseDir = context.getFilesDir().getParentFile().getPath() + "/databases/";

		for (String reg : regList)
		{
			String dbName = tblName + "_" + reg + ".sqlite";
			String dbPath = databaseDir + dbName;
			File db = new File(dbPath);
			if(db.exists())
				Logger.info(TAG, dbPath, "is deleted?", db.delete());
		}
	}
	
	/**
	 * Deletes a database file and its SQLite -journal sibling; the journal is only checked when
	 * the main file exists, and any exception is logged, not thrown, so callers go on to the next
	 * file.
	 */
	private static void deleteDatabaseFile(String dbPath) {
		File db = new File(dbPath);
		
		try {
			if (db.exists()) {
				File db_journal = new File(db.getPath() + "-journal");
				db.delete();
				if(db_journal.exists())
					db_journal.delete();
			}
		} catch (Exception e) {
			Logger.error(TAG, String.format("delete file failed: %s", e.getMessage()) );
		}
		
	}
	
	private void deleteFalseNetworksDatabases() {
		// Context.deleteDatabase removes the named database and its SQLite side files from the
		// app's database folder, returning false when it is absent.
		context.deleteDatabase("false_networks_a.db");
		context.deleteDatabase("false_networks_b.db");
	}

	/**
	 * Synchronized so concurrent first calls cannot build two instances; later calls ignore their
	 * context and return the instance built with the first one.
	 */
	public static synchronized DataMigrationHandler getInstance(Context context)
	{
		if (instance == null)
			instance = new DataMigrationHandler(context);
		return instance;
	}

	private DataMigrationHandler(Context context)
	{
		this.context = context;
	}

	/**
	 * Clears the per-region blacklist and whitelist files, the false-network databases and the
	 * offline hotspot databases; handleUpgrade runs this for base versions 7 and below.
	 */
	private void cleanLegacyDatabases() {
		Logger.info(TAG, "cleaning whitelist/blacklist/false positive databases");
		deleteListDatabases("blk_list");
		deleteListDatabases("wht_list");
		deleteFalseNetworksDatabases();
		deleteOfflineHotspotDatabases(context);
	}
	
	/**
	 * Returns the stored activation state, except that STATE_NOT_ACTIVATED is promoted to
	 * STATE_ACTIVATED_COMPLETE when the client-activated flag is set or the wifi network database
	 * holds records. For example, NOT_ACTIVATED with 3 wifi records yields ACTIVATED_COMPLETE. The
	 * blacklist count is only logged, and nothing here writes the state back.
	 */
	private int resolveActivatedState()
	{
		ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);
		int activated = prefs.getAppActivatedState();
		if (activated == ApplicationPrefs.STATE_NOT_ACTIVATED)
		{
			doNothing();
			if (prefs.isClientActivated())
			{
				Logger.info(TAG, "isClientActivated()=true");
				activated = ApplicationPrefs.STATE_ACTIVATED_COMPLETE;
			}
			else
			{
				int recCnt = WifiNetworkHelper.getInstance(context).getRecordCount();
				Logger.info(TAG, String.format("recCnt=%d", recCnt));
				if (recCnt > 0)
				{
					Logger.info(TAG, "non-empty db, setting to ACTIVATED_COMPLETE");
					activated = ApplicationPrefs.STATE_ACTIVATED_COMPLETE;
				}
				recCnt = BlacklistDatabase.getInstance(context).getMLRecordCount();
				Logger.info(TAG, String.format("Blacklist Networks - recCnt=%d", recCnt));
				if (recCnt > 0)
				{
					Logger.info(TAG, "Blacklist networks are available");
				}
				else{
						Logger.warn(TAG, "Unable to load blacklist networks");
					}
			}
		}
		return activated;
	}
	
	/**
	 * A stored 0 means no base version was ever written, so one is inferred. A non-zero app data
	 * version code gives 2; otherwise an ACA deactivation gives the version saved in ACA
	 * preferences; otherwise legacy wifi databases give 1. If none of these apply it stays 0,
	 * which handleDataMigration treats as a fresh install.
	 */
	private int resolveClientBaseVersion(ApplicationPrefs prefs) {
		int baseVersion = prefs.getClientBaseVersion();
		if  (baseVersion == 0) {
			if (prefs.getAppDataVersionCode() != 0)
				baseVersion = 2;
			else if (AcaPreferences.getAcaDeactivated(context))
				baseVersion = AcaPreferences.getClienBaseVersion(context);
			else if (hasLegacyWifiDatabases(context))
				baseVersion = 1;
		}
		return baseVersion;
	}

	/**
	 * Used at base version 14 when ACA preferences show a deactivation. A profile bundle without
	 * auto-assigned credentials starts an asynchronous load and returns false. Otherwise an
	 * activated install has its wifi and blacklist databases checked for upgrade and returns true,
	 * and a non-activated one returns false.
	 */
	private boolean handleAcaMigration(int tmpApplicationActivatedState, boolean isProfileBundle)
	{
		Logger.info(TAG, "handleAcaMigration");
		boolean retcode = true;
		if (isProfileBundle && !isAutoAssignedCreds())
		{
			loadFromBundleAsync();
			retcode = false;
		}
		else
		{
			if (tmpApplicationActivatedState != ApplicationPrefs.STATE_NOT_ACTIVATED)
			{
				// upgrade requires to check and perform DB update
				WifiNetworkHelper.getInstance(context).checkDbUpgrade();
				BlacklistDatabase.checkDbUpgrade(context);
			}
			else
			{
				retcode = false;
			}
		}
		return retcode;
	}
	
	/**
	 * Makes the same decision as handleAcaMigration, for base version 14 without an ACA
	 * deactivation, and also records the call in the device event log.
	 */
	private boolean handleAlreadyMigrated(int tmpApplicationActivatedState, boolean isProfileBundle)
	{
		Logger.info(TAG, "handleAlreadyMigrated");
		DeviceEventLog.log(TAG, "handleAlreadyMigrated");
		boolean retcode = true;

		if (isProfileBundle && !isAutoAssignedCreds())
		{
			loadFromBundleAsync();
			retcode = false;
		}
		else
		{
			if (tmpApplicationActivatedState != ApplicationPrefs.STATE_NOT_ACTIVATED)
			{
				// upgrade requires to check and perform DB update
				WifiNetworkHelper.getInstance(context).checkDbUpgrade();
				BlacklistDatabase.checkDbUpgrade(context);
			}
			else
			{
				retcode = false;
			}
		}
		return retcode;
	}

	/**
	 * @return not prompt
	 */
	private boolean handleDowngrade(boolean isProfileBundle)
	{
		// A stored base version above 14 is treated exactly like a fresh install, so it never asks
		// for an immediate PROVISION_COMPLETED.
		Logger.info(TAG, "handleDowngrade");
		return handleFreshInstall(isProfileBundle);
	}

	/**
	 * Stores the current app version code, then starts an asynchronous bundle load or loads the
	 * configuration directly; it always returns false, so no completion intent is sent here.
	 */
	private boolean handleFreshInstall(boolean isProfileBundle)
	{
		Logger.info(TAG, "handleFreshInstall");
		DeviceEventLog.log(TAG, "handleFreshInstall");

		ApplicationPrefs.getInstance(context).storeCurrentAppVersionCode();

		if (isProfileBundle)
		{
			loadFromBundleAsync();
		}
		else
		{
			ConfigManager.getInstance(context).loadConfig(false, false);
		}
		return false;
	}

	/**
	 * Steps are cumulative: each block runs for every base version at or below its threshold. A
	 * base version of 5 skips the two lowest blocks but runs the record migration and the blocks
	 * for 7, 9, 11 and 14, while 1 runs them all. It then dispatches on the resolved activation
	 * state; an unrecognised state returns true.
	 */
	private boolean handleUpgrade(int baseVersion, int tmpApplicationActivatedState,  boolean isProfileBundle, boolean isDefaultBundle)
	{
		UserPref cs = UserPref.getInstance(context);

		if (baseVersion <= 3)
		{
			Logger.info(TAG, "Migrating usage limit from older client version (2.8 and below)");
			float mdsUsage = cs.getMdsUsageLimit();
			// Reads the usage limit and writes it straight back, so it is stored again through the
			// current setter.
			cs.setMdsUsageLimit(mdsUsage);
		}

		if (baseVersion <= 4)
		{
			// remove all previous blacklist rows
			BlacklistDatabase blkDb = BlacklistDatabase.getInstance(context);
			blkDb.removeBlackListEntries();

		}
		// Runs on every upgrade, whatever the base version.
		SqmConnectionHelper.getInstance(context).migrateRecords();

		if (baseVersion <= 7) {
			//Delete all hotspot databases on update
			HotspotUtils2.deleteAllOfflineDatabases();

			//Remove any stale whitelist/blacklist/falsepositives
			cleanLegacyDatabases();

		}

		if (baseVersion <= 9)
		{
			// resets product tnc acceptance
			ApplicationPrefs.getInstance(context).clearFirstLaunchFlag();
			ResponseStores.getResponseStore("AgreementsStore").deleteStoredResponse();
			showTnc = true;
		}

		if (baseVersion <= 11)
		{
			/**
			 * Migrate notification settings from previous "consolidated" notification option
			 * to "4-category" notification option.
			 */
			NotificationSettings ns = NotificationSettings.getInstance(context);
			boolean gennoti = ns.isAllNotificationsEnabled();
			boolean impnoti = ns.isImportantNotificationsEnabled();
			// Action-required and in-flight become enabled if either old option was on; general
			// and supported-network follow the old general option. For example, general off and
			// important on gives general off, action-required on, in-flight on and
			// supported-network off.
			boolean actnoti = ( gennoti || impnoti );

			ns.setGeneralNotificationsEnableState( gennoti );
			ns.setActionRequiredNotificationsEnableState( actnoti );
			ns.setSpecialInflightNotificationsEnableState( actnoti );
			ns.setSupportedNetworkConnectionNotificationsEnableState( gennoti );
		}

		// handleUpgrade is only reached for base versions below 14, so the version test always
		// holds here and the gca string resource alone decides.
		if (baseVersion <= 14
				&& "ipass".equalsIgnoreCase(context.getString(R.string.gca))) {
			// reset tnc acceptance
			ApplicationPrefs.getInstance(context).clearFirstLaunchFlag();
			ResponseStores.getResponseStore("AgreementsStore").deleteStoredResponse(); //prevent an old tnc res from acceptance
			showTnc = true;
		}

		Logger.info(TAG, "handleUpgrade: getAppActivatedState="+ApplicationPrefs.getAppActivatedStateString(tmpApplicationActivatedState));
		DeviceEventLog.log(TAG, "handleUpgrade: getAppActivatedState=" + ApplicationPrefs.getAppActivatedStateString(tmpApplicationActivatedState));

		if (tmpApplicationActivatedState == ApplicationPrefs.STATE_NOT_ACTIVATED)
		{
			return upgradeFromNoActivation(isProfileBundle);
		}
		else if (tmpApplicationActivatedState == ApplicationPrefs.STATE_ACTIVATED_COMPLETE)
		{
			return upgradeFromActivatedComplete(baseVersion, isProfileBundle);
		}
		else if (tmpApplicationActivatedState == ApplicationPrefs.STATE_ACTIVATED_DEFAULT)
		{
			return upgradeFromActivatedDefault(baseVersion, isProfileBundle, isDefaultBundle);
		}
		else
		{
			return true;
		}
	}
	
	private boolean isAcaMigrationInProgress() {
		// The stored UI-state integer is used as an AcaUiState ordinal, so it must be a valid
		// index into the enum.
		AcaMigrationManager.AcaUiState state = AcaMigrationManager.AcaUiState.values()[AcaPreferences.getAcaUIState(context)];

		if (state == AcaMigrationManager.AcaUiState.EMAIL_VERIFIED || state == AcaMigrationManager.AcaUiState.EMAIL_VERIFICATION_START || state == AcaMigrationManager.AcaUiState.ENTER_ACTIVATION_CODE)
			return true;
		return false;
	}

	private boolean isAutoAssignedCreds() {
		// Auto-assigned credentials make the handlers skip the bundle load and continue with the
		// stored data.
		if (UserPref.getInstance(context).getCredType() == AssignmentType.AUTO_ASSIGNED)
		{
			Logger.info(TAG, "AUTO_ASSIGNED creds,"
					+ "client has favorite profile, "
					+ "not calling loadFromBundle");
			return true;
		}
		return false;
	}

	/**
	 * Finding wifi_a.db or wifi_b.db classifies the install as legacy, which
	 * resolveClientBaseVersion maps to base version 1; a null context returns false.
	 */
	private static boolean hasLegacyWifiDatabases(Context con)
	{
		if (con == null)
		{
			Logger.error(TAG, "No valid context");
			return false;
		}

		// wifi db files exist? --> legacy installation
		String dbPath_a = "/data/data/" + con.getPackageName() + "/databases/wifi_a.db";
		String dbPath_b = "/data/data/" + con.getPackageName() + "/databases/wifi_b.db";

		File fWifi_a = new File(dbPath_a);
		File fWifi_b = new File(dbPath_b);

		Logger.info(TAG, String.format("existance: wifi_a.db=%s wifi_b.db=%s", fWifi_a.exists(),fWifi_b.exists()));

		// declare as existing if one of the WiFi db file is there
		return fWifi_a.exists() || fWifi_b.exists();
	}

	private void loadFromBundleAsync()
	{
		// Returns at once: the bundle load runs on its own named thread and is skipped while an
		// ACA migration is in progress. Every caller returns false right after this, so no
		// PROVISION_COMPLETED is sent for these paths.
		if (isAcaMigrationInProgress())
		{
			Logger.info(TAG, "aca migration is in progress, not calling loadFromBundle");
			return;
		}
		Runnable loadBundle = new Runnable()
		{
			@Override
			public void run()
			{
				ProvisionManager.getInstance(context).loadFromBundle();
			}
		};
		new NamedThread(loadBundle, "OM.DataMigration.loadFromBundle").start();
	}

	// intentionally empty
	private void doNothing() {}


	/*
	 * Up-grade scenario: no previous activation
	 */
	private boolean upgradeFromNoActivation(boolean isProfileBundle)
	{
		// Resets both preference stores and writes the current version code only after the clear.
		// It then loads from the bundle or the config and returns false, like a fresh install.
		Logger.info(TAG, "upgradeFromNoActivation");
		// delete everything
		clearPreferences();

		ApplicationPrefs.getInstance(context).storeCurrentAppVersionCode();

		if (isProfileBundle)
		{
			loadFromBundleAsync();
		}
		else
		{
			ConfigManager.getInstance(context).loadConfig(false, false);
		}
		return false;
	}

	private boolean upgradeFromActivatedComplete(int baseVersion, boolean isProfileBundle)
	{
		// Version-specific cleanups run before the bundle check, so they still happen when a
		// bundle load takes over and false is returned.
		Logger.info(TAG, "upgradeFromActivatedComplete");
		UserPref cs = UserPref.getInstance(context);

		if (baseVersion <= 3)
		{
			// Migrations secure-password migration happens here
			Logger.info(TAG, "Migrating password from older client version (2.8 and below)");
			// The old-format password is read before the credential data is cleared, then stored
			// again through setPassword.
			String passwd = cs.getPasswordOld();
			cs.clearUserCredData();
			cs.setPassword(passwd);
		}

		if (baseVersion <= 5)
		{
			//migrate the old exclude networks config to new format
			ApplicationPrefs.getInstance(context).migrateExcludeNetworksList();
		}
		
		// At base version 6 or below on a GCA flavor, an existing VPN profile with this fixed name
		// is removed; if none is found nothing changes.
		if (baseVersion <= 6 && OpenVpnApiImpl.isGCAProductFlavor(context))
		{
			ProfileOpenVpn profile = ProfileManager.getInstance(context).getProfileByName("ipass_ovpn_profile");
			if (profile != null)
			{
				Logger.info(TAG, "removing existing vpn profile");
				ProfileManager.getInstance(context).removeProfile(context, profile);
			}
		}

		if (isProfileBundle && !isAutoAssignedCreds())
		{
			loadFromBundleAsync();
			return false;
		}

		//app should load stored profile file every time activated
		ConfigManager.getInstance(context).loadConfig(true,false);

		WifiNetworkHelper.getInstance(context).checkDbUpgrade();
		IpassNetworkCache.getInstance(context).clearCache();

		BlacklistDatabase.checkDbUpgrade(context);

		// Installs at base version 1 or below are marked ACTIVATED_COMPLETE and updated only if
		// the reloaded profile is valid; the method returns true either way.
		if  (baseVersion <= 1)
		{
			if (copyProfileToInternalStorage())
			{
				ApplicationPrefs.getInstance(context).setActivatedState(ApplicationPrefs.STATE_ACTIVATED_COMPLETE);
				// get the updates to existing legacy users as soon as the app is updated
				ProvisionManager.getInstance(context).doUpdate();
			}
		}
		return true;
	}

	private boolean upgradeFromActivatedDefault(int baseVersion, boolean isProfileBundle, boolean isDefaultBundle)
	{
		Logger.info(TAG, "upgradeFromActivatedDefault");
		// Either kind of bundle starts an asynchronous load and returns false; without one, the
		// config is loaded and the databases are checked, returning true so completion is reported
		// at once.
		if (isProfileBundle || isDefaultBundle)
		{
			loadFromBundleAsync();
			return false;
		}
		else
		{
			ConfigManager.getInstance(context).loadConfig(false,false);
			WifiNetworkHelper.getInstance(context).checkDbUpgrade();
			BlacklistDatabase.checkDbUpgrade(context);
			return true;
		}
	}
	
	/**
	 * Registers for provisioning events; it must run before any onProvisionCallback, which
	 * unregisters through the registrar.
	 */
	public void init()
	{
		provisionRegistrar = new ProvisionEventReceiver();
		provisionRegistrar.register(this);
	}
	
	/**
	 * A non-empty profile counts as either a profile bundle or a default bundle, never both,
	 * depending on the stored default-bundle flag. Base version 14 means already migrated, 0 a
	 * fresh install, above 14 a downgrade and below 14 an upgrade. Afterwards 14 is stored
	 * whichever handler ran.
	 */
	void handleDataMigration(boolean cloaked)
	{
		ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);

		int bver = resolveClientBaseVersion(prefs);
		boolean hasProfile = ProfileUtil.isNonEmptyProfilePresent(context);
		boolean isProfileBundle = hasProfile && !prefs.isDefaultBundle();
		boolean isDefaultBundle = hasProfile && prefs.isDefaultBundle();
		boolean promptEndpt = false;

		int tmpApplicationActivatedState = resolveActivatedState();

		Logger.info(TAG, String.format("handleDataMigration: isProfileBundle=%s isDefaultBundle=%s clientBaseVersion=%d",
				isProfileBundle, isDefaultBundle, bver));
		DeviceEventLog.log(TAG, String.format("handleDataMigration: isProfileBundle=%s isDefaultBundle=%s clientBaseVersion=%d",
				isProfileBundle, isDefaultBundle, bver));

		if (bver == 14)
		{
			if (AcaPreferences.getAcaDeactivated(context))
			{
				// These two handlers get the raw stored activation state, while handleUpgrade gets
				// the resolved one.
				promptEndpt = handleAcaMigration(prefs.getAppActivatedState(), isProfileBundle);
			}
			else
			{
				promptEndpt = handleAlreadyMigrated(prefs.getAppActivatedState(), isProfileBundle);
			}
		}
		else if (bver == 0)
		{
			promptEndpt = handleFreshInstall(isProfileBundle);
		}
		else if (bver > 14)
		{
			promptEndpt = handleDowngrade(isProfileBundle);
		}
		else if (bver < 14)
		{
			promptEndpt = handleUpgrade(bver, tmpApplicationActivatedState, isProfileBundle, isDefaultBundle);
		}

		if (bver != 14)
		{
			prefs.setClientBaseVersion(14);
		}

		// Only when the handler asked for it: sends PROVISION_COMPLETED SUCCESS with the cloaked
		// flag and persists the resolved state. For example, a NOT_ACTIVATED install with wifi
		// records is saved as ACTIVATED_COMPLETE.
		if (promptEndpt)
		{
			Logger.info(TAG, "sending PROVISION_COMPLETED");
			ProvisionManager.getInstance(context).sendProvisionIntent(
					ProvisionManager.ProvisionState.PROVISION_COMPLETED, ProvisionManager.ProvisionResult.SUCCESS, cloaked);
			prefs.setActivatedState(tmpApplicationActivatedState);
		}
	}
	
	/* This function tells whether a general Terms and conditions needs to be shown to the user
	 */
	public boolean needToShowTnC() {
		return showTnc;

	}
	
	@Override
	public void onProvisionCallback(OMProvisionEvent event) {
		ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);
		
		if (event != null)
		{
			ProvisionManager.ProvisionState state = event.getOperationState();
			ProvisionManager.ProvisionResult result = event.getResult();
			if ((state == ProvisionManager.ProvisionState.PROVISION_COMPLETED) && (result == ProvisionManager.ProvisionResult.SUCCESS))
			{
				if (resolveClientBaseVersion(prefs) != 14
						|| AcaPreferences.getAcaDeactivated(context))
				{
					prefs.setClientBaseVersion(14);
					Logger.info(TAG, "set version:", 14);
				}
				if (AcaPreferences.getAcaDeactivated(context))
					AcaPreferences.setAcaDeactivationStateAndVersion(context, false, 0);
			}
		}

		if (resolveClientBaseVersion(prefs) == 14)
		{	
			//Unregister
			Logger.debug(TAG, "unregister provision receiver");
			provisionRegistrar.unregister();
		}	
	}

	public void setToShowTnc(boolean toShowTnc)
	{
		this.showTnc = toShowTnc;
	}
}
