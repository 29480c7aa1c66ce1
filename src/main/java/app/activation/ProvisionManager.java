/*
 * Installs the client's configuration profile from three sources: the zips bundled in res/raw, an
 * activation request by profile id and PIN (given directly or through web-wizard data), and checks
 * against the update server. A single busy flag, taken with acquire and dropped with release, lets
 * only one of these run at a time; a caller that finds it taken gets STATUS_BUSY. Downloaded
 * resources are assembled in Profile_update, validated through the update ConfigManager, and only
 * then swapped in along with the blacklist, policies and certificates. Each finished operation
 * broadcasts PROVISION_COMPLETED, which also sets lastProvisionStatus for later polling.
 * deactivate reverses an activation without taking the busy flag.
 */
package app.activation;

import android.content.Context;
import android.content.Intent;

import app.blacklist.BlacklistDatabase;
import app.cert.CertificateManager;
import app.connect.model.ActivationMethod;
import app.core.ConfigFileIds;
import app.events2.EventCenter;
import app.events3.AppEventHandler;
import app.policy.PolicyManager;
import app.profile.ActivationResponseParser;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.profile.DownloadableResource;
import app.profile.EntitlementsParser;
import app.profile.IpassNetworkCache;
import app.profile.UpdateResponseParser;
import app.profile.UserPref;
import app.usage3.WifiNetworkHelper;
import app.util.Logger;
import app.util.NamedThread;
import app.util.RecursiveFile;
import app.util.TextUtil;
import app.util.ZipUtil;

import com.fendaTro.OpenMobile.eventactions.EventActionsManager;
import com.sollevel.auth.fhis.db.Fhis2DbHelper;
import com.sollevel.cnc.config.ServiceConfigManager;
import com.sollevel.entitlements.EntitlementStore;
import com.sollevel.events.OMActivationEvent;
import com.sollevel.events.OMProvisionEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Singleton through which activation, the bundled profile and profile updates go. Each operation
 * runs on its own thread, one at a time, and ends with an OMProvisionEvent PROVISION_COMPLETED.
 */
public class ProvisionManager
{
	private static final String TAG = "OM.ProvisionManager";

	/** Directory the new profile is assembled in before it replaces "Profile". */
	private static final String UPDATE_DIR = "Profile_update";

	/** Name of the FHIS2 database inside a profile and in the databases folder. */
	private static final String FHIS2_DB = "fhis21.sqlite";

	public enum ProvisionState
	{
		NONE, DOWNLOADED_RESOURCES, CERTIFICATE_INSTALL_PENDING, PROVISION_COMPLETED
	}

	public enum ProvisionResult
	{
		NONE, SUCCESS, FAILED, SERVER_ERROR, NO_INTERNET_CONNECTION, INVALID_PROFILEID, INVALID_PROFILE_MODE,
		INVALID_PIN, ACTIVATION_ERROR, INTERNAL_ERROR, PROFILE_UP_TO_DATE, INCOMPATIBLE_USERNAME,
		INCOMPATIBLE_PASSWORD, INCOMPATIBLE_DOMAIN, INCOMPATIBLE_PREFIX
	}

	public enum ProvisionStatus
	{
		STATUS_NONE, STATUS_PROVISION_IN_PROGRESS, STATUS_CONFIGURATION_IN_PROGRESS, STATUS_UPDATE_IN_PROGRESS,
		UPDATE_IS_AVAILABLE, STATUS_BUSY, STATUS_NOT_POSSIBLE, STATUS_PROVISION_SUCCESSFUL, STATUS_PROVISION_FAILED,
		STATUS_INVALID_PROFILE, STATUS_INVALID_PIN, STATUS_INVALID_PROFILE_MODE, STATUS_SERVER_ERROR,
		STATUS_ACTIVATION_ERROR, STATUS_INTERNAL_ERROR
	}

	/** State of the bundled profile's extraction, as the splash screen shows it. */
	public enum BundleState
	{
		NONE, PROCESSING, COMPLETED, FAILED
	}

	/**
	 * Created lazily under the class lock in getInstance; the context of the first call decides
	 * which context the singleton keeps for its whole life.
	 */
	private static ProvisionManager instance;
	private final Context context;
	/**
	 * Volatile because worker threads write it and callers on other threads read it without the
	 * lock. acquire sets it to the in-progress status, a completion event sets the final status,
	 * and deactivate resets it.
	 */
	private volatile ProvisionStatus lastProvisionStatus = ProvisionStatus.STATUS_NONE;
	/**
	 * Volatile for the same reason as lastProvisionStatus. Only loadFromBundle moves it to
	 * PROCESSING, COMPLETED or FAILED, and deactivate returns it to NONE.
	 */
	private volatile BundleState bundleState = BundleState.NONE;
	/**
	 * Read and written only inside the synchronized acquire and release, so the test and the set
	 * cannot interleave between threads.
	 */
	private boolean busy;

	private ProvisionManager(Context context)
	{
		this.context = context;
	}

	public static synchronized ProvisionManager getInstance(Context context)
	{
		if (instance == null)
		{
			Context appContext = context.getApplicationContext();
			// Keeps the application context rather than the caller's own, falling back to the
			// given context only when getApplicationContext returns null; context arguments on
			// later calls are ignored.
			instance = new ProvisionManager(appContext != null ? appContext : context);
		}
		return instance;
	}

	public ProvisionStatus getLastProvisionStatus()
	{
		return lastProvisionStatus;
	}

	public BundleState getBundleState()
	{
		return bundleState;
	}

	/**
	 * Test-and-set under the instance lock. On refusal lastProvisionStatus is left untouched, so
	 * it still shows the running operation. Every successful acquire must be paired with release
	 * on every path, failures included, or all later operations are refused as busy.
	 */
	private synchronized boolean acquire(ProvisionStatus status)
	{
		if (busy)
		{
			return false;
		}
		busy = true;
		lastProvisionStatus = status;
		return true;
	}

	private synchronized void release()
	{
		busy = false;
	}

	private AppEventHandler getAppEventHandler()
	{
		// Non-null only when the kept application context itself implements AppEventHandler;
		// otherwise the notification and deactivation callbacks are skipped.
		return (context instanceof AppEventHandler) ? (AppEventHandler) context : null;
	}

	// ------------------------------------------------------------------------------------------
	// events

	public void sendProvisionIntent(ProvisionState state, ProvisionResult result)
	{
		sendProvisionIntent(state, result, false);
	}

	/**
	 * Broadcasts the provisioning state; startUp marks the completion reported at the app's start
	 * rather than by a new activation.
	 */
	public void sendProvisionIntent(ProvisionState state, ProvisionResult result, boolean startUp)
	{
		// Only completion changes the stored status. The intermediate DOWNLOADED_RESOURCES and
		// CERTIFICATE_INSTALL_PENDING events leave the in-progress status in place.
		if (state == ProvisionState.PROVISION_COMPLETED)
		{
			lastProvisionStatus = toStatus(result);
		}
		Logger.info(TAG, "provision event: state=", state, " result=", result, " startUp=", startUp);
		EventCenter.getInstance().broadcast(new OMProvisionEvent(state, result, false, startUp));
	}

	/**
	 * PROFILE_UP_TO_DATE counts as success, just like SUCCESS. FAILED, NONE and the INCOMPATIBLE_*
	 * results have no case of their own and fall to STATUS_PROVISION_FAILED.
	 */
	private static ProvisionStatus toStatus(ProvisionResult result)
	{
		switch (result)
		{
		case SUCCESS:
		case PROFILE_UP_TO_DATE:
			return ProvisionStatus.STATUS_PROVISION_SUCCESSFUL;
		case INVALID_PIN:
			return ProvisionStatus.STATUS_INVALID_PIN;
		case INVALID_PROFILEID:
			return ProvisionStatus.STATUS_INVALID_PROFILE;
		case INVALID_PROFILE_MODE:
			return ProvisionStatus.STATUS_INVALID_PROFILE_MODE;
		case SERVER_ERROR:
			return ProvisionStatus.STATUS_SERVER_ERROR;
		case NO_INTERNET_CONNECTION:
			return ProvisionStatus.STATUS_NOT_POSSIBLE;
		case ACTIVATION_ERROR:
			return ProvisionStatus.STATUS_ACTIVATION_ERROR;
		case INTERNAL_ERROR:
			return ProvisionStatus.STATUS_INTERNAL_ERROR;
		default:
			return ProvisionStatus.STATUS_PROVISION_FAILED;
		}
	}

	private void complete(ProvisionResult result, ActivationMethod method, boolean bundle)
	{
		// The activation event goes out only when a method is given, and its success flag is true
		// only for SUCCESS; updates call sendProvisionIntent directly, so they never raise it.
		if (method != null)
		{
			EventCenter.getInstance().broadcast(new OMActivationEvent(method, result == ProvisionResult.SUCCESS, bundle));
		}
		sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, result, false);
	}

	// ------------------------------------------------------------------------------------------
	// bundled profile

	/**
	 * Unpacks the profile and configuration files shipped in res/raw and activates the client
	 * with them: ACTIVATED_DEFAULT for the default bundle, ACTIVATED_COMPLETE for a branded one.
	 * Runs on the caller's thread.
	 */
	public void loadFromBundle()
	{
		// When another operation holds the flag, this returns without any event and without
		// changing bundleState.
		if (!acquire(ProvisionStatus.STATUS_CONFIGURATION_IN_PROGRESS))
		{
			Logger.info(TAG, "loadFromBundle: provisioning busy");
			return;
		}
		bundleState = BundleState.PROCESSING;
		// Starts as a failure, so both an exception and an invalid configuration end as
		// INTERNAL_ERROR unless the valid branch is reached.
		ProvisionResult result = ProvisionResult.INTERNAL_ERROR;
		try
		{
			ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);
			File profileDir = context.getDir("Profile", Context.MODE_PRIVATE);
			// The whole Profile folder is wiped before extraction, so files from an earlier
			// profile cannot mix with the bundled one.
			new RecursiveFile(profileDir.getPath()).delete();
			ZipUtil.extractZipResource(context, ConfigFileIds.open_mobile_profile, new File(profileDir, "profile.zip").getPath());

			File bundleDir = context.getDir("bundle", Context.MODE_PRIVATE);
			ZipUtil.extractZipResource(context, ConfigFileIds.omconfig, new File(bundleDir, "omconfig/omconfig.zip").getPath());
			ZipUtil.extractZipResource(context, ConfigFileIds.omclientconfig,
					new File(bundleDir, "omclientconfig/omclientconfig.zip").getPath());
			ZipUtil.extractZipResource(context, ConfigFileIds.partnerconfig,
					new File(bundleDir, "partnerconfig/partnerconfig.zip").getPath());

			ConfigManager configManager = ConfigManager.getInstance(context);
			configManager.loadConfig(true, false);
			if (configManager.isValid())
			{
				BlacklistDatabase.loadBlacklistNetworkRecords(context, true);
				// Records the version code whose bundle was unpacked; deactivate clears it back to
				// an empty string.
				prefs.setLastBundleExtracted(String.valueOf(prefs.getVersionCode()));
				// Per the method's doc, 1 marks a default-bundle activation and 2 a branded one; 2
				// is also what a server activation sets.
				prefs.setActivatedState(prefs.isDefaultBundle() ? 1 : 2);
				registerCertificates();
				bundleState = BundleState.COMPLETED;
				result = ProvisionResult.SUCCESS;
			}
			else
			{
				Logger.error(TAG, "loadFromBundle: bundled profile is not valid");
			}
		}
		catch (Exception e)
		{
			Logger.error(TAG, "loadFromBundle failed: ", e.getMessage());
		}
		// Covers both the invalid-configuration branch and the exception path.
		if (result != ProvisionResult.SUCCESS)
		{
			bundleState = BundleState.FAILED;
		}
		// The flag is dropped before the completion event is sent, so a listener reacting to that
		// event can start a new operation at once instead of being told it is busy.
		release();
		complete(result, ActivationMethod.DEFAULT_ACTIVATE, true);
	}

	/**
	 * Copies the FHIS2 database that a profile carries into the databases folder; the profile's
	 * copy may be zipped.
	 */
	public static boolean extractFHIS2DB(Context context, ConfigManager configManager)
	{
		// The expected location is fhis21.sqlite in the root of the Profile configuration folder.
		File source = new File(configManager.makeConfigPath(ConfigManager.ConfigRoot.Profile, ConfigManager.ConfigKind.None, FHIS2_DB));
		File zipped = new File(source.getPath() + ".zip");
		// The zip is unpacked only when the plain file is missing, and into the same folder, so
		// the plain file can appear at source. If the archive does not yield it, the next check
		// returns false.
		if (!source.exists() && zipped.exists())
		{
			ZipUtil.unzip(zipped.getPath(), zipped.getParent());
		}
		if (!source.exists())
		{
			Logger.info(TAG, "no FHIS2 database in profile");
			return false;
		}
		// The copy is serialized with any other code that holds Fhis2DbHelper.lock.
		synchronized (Fhis2DbHelper.lock)
		{
			try
			{
				File target = context.getDatabasePath(FHIS2_DB);
				// The databases folder may not exist yet on a fresh install, so it is created
				// first.
				target.getParentFile().mkdirs();
				new RecursiveFile(target.getPath()).copyFile(source);
				Logger.info(TAG, "FHIS2 database extracted");
				return true;
			}
			catch (IOException e)
			{
				Logger.error(TAG, "FHIS2 database extraction failed: ", e.getMessage());
				return false;
			}
		}
	}

	/**
	 * Queues the certificates (.cer, .crt) of the current profile for installation and reports
	 * when some wait for the user.
	 */
	private void registerCertificates()
	{
		new CertificateManager(context).registerCertDirForInstall(context.getDir("Profile", Context.MODE_PRIVATE));
		// When certificates still wait for the user, CERTIFICATE_INSTALL_PENDING is broadcast
		// before the operation's own completion event.
		if (CertificateManager.needToInstallCerts())
		{
			sendProvisionIntent(ProvisionState.CERTIFICATE_INSTALL_PENDING, ProvisionResult.NONE);
		}
	}

	// ------------------------------------------------------------------------------------------
	// activation with profile id and PIN

	/**
	 * Starts activation with a profile id and PIN against the activation URL. The request runs on
	 * its own thread; its end is reported through OMProvisionEvent.
	 *
	 * @param config overrides applied to the downloaded profile, or null
	 * @param urlDriven true when the request came from an activation link
	 */
	public ProvisionStatus doProvision(final String profileId, final String pin, final String email, final boolean isTest,
			final ProvisionConfiguration config, final boolean urlDriven, final ActivationMethod method)
	{
		// The URL is built before acquire, so a missing activation URL returns STATUS_NOT_POSSIBLE
		// without touching the busy flag or lastProvisionStatus.
		final String url = buildActivationUrl(profileId, pin, email, isTest);
		if (url == null)
		{
			return ProvisionStatus.STATUS_NOT_POSSIBLE;
		}
		if (!acquire(ProvisionStatus.STATUS_PROVISION_IN_PROGRESS))
		{
			return ProvisionStatus.STATUS_BUSY;
		}
		Logger.info(TAG, "doProvision: profileId=", profileId, " urlDriven=", urlDriven, " method=", method);

		new NamedThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs on the worker thread in a fixed order: provision, then release, then
				// complete.
				ProvisionResult result = provision(url, profileId, config);
				release();
				complete(result, method, false);
			}
		}, "OM.ProvisionManager.doProvision").start();

		// This value is returned before the request finishes; the real outcome arrives only
		// through the completion event.
		return ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;
	}

	/** The activation request for a profile id and PIN, or null without an activation URL. */
	private String buildActivationUrl(String profileId, String pin, String email, boolean isTest)
	{
		String baseUrl = ServiceConfigManager.getInstance(context).getActivationLoginUrl();
		if (TextUtil.isNullOrEmpty(baseUrl))
		{
			Logger.error(TAG, "no activation url");
			return null;
		}
		try
		{
			// Only the parameters are encoded, not baseUrl. For example, profileId "a b", pin
			// "12&3", a null email and isTest false yield
			// base?profileid=a+b&pin=12%263&email=&test=false&targetplatform=Android.
			return String.format("%s?profileid=%s&pin=%s&email=%s&test=%s&targetplatform=Android", baseUrl,
					URLEncoder.encode(TextUtil.null2Empty(profileId), "UTF-8"), URLEncoder.encode(TextUtil.null2Empty(pin), "UTF-8"),
					URLEncoder.encode(TextUtil.null2Empty(email), "UTF-8"), isTest ? "true" : "false");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			// UTF-8 is a charset every Java platform must support, so this branch does not occur
			// in practice; it maps to null, which callers report as STATUS_NOT_POSSIBLE.
			return null;
		}
	}

	private ProvisionResult provision(String url, String profileId, ProvisionConfiguration config)
	{
		String body;
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and reading are each limited to 60000 ms; a timeout raises an
			// IOException, which is handled below.
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);
			int code = connection.getResponseCode();
			Logger.info(TAG, "activation response code ", code);
			// Only 200 goes on to read the body. For example, 404 gives INVALID_PROFILEID, which
			// toStatus turns into STATUS_INVALID_PROFILE, and any code with no case of its own,
			// such as 500, gives SERVER_ERROR.
			switch (code)
			{
			case 200:
				break;
			case 401:
			case 403:
				return ProvisionResult.INVALID_PIN;
			case 404:
				return ProvisionResult.INVALID_PROFILEID;
			case 409:
				return ProvisionResult.INVALID_PROFILE_MODE;
			default:
				return ProvisionResult.SERVER_ERROR;
			}
			InputStream in = connection.getInputStream();
			try
			{
				body = app.http2.HttpUtil.convertStreamToString(in);
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			Logger.error(TAG, "activation request failed: ", e.getMessage());
			return ProvisionResult.NO_INTERNET_CONNECTION;
		}

		// Here the parser gets the fetched body and a null URL; startUpdate passes the URL and a
		// null body instead.
		UpdateResponseParser response = new UpdateResponseParser(null, body);
		if (!response.isValid() || !response.hasProfile())
		{
			Logger.error(TAG, "activation response has no profile");
			return ProvisionResult.SERVER_ERROR;
		}
		// With false, activation never layers resources onto a copy of the current profile.
		ProvisionResult result = installResources(response, false);
		if (result != ProvisionResult.SUCCESS)
		{
			return result;
		}
		// Overrides are applied after the swap, to the now-current ConfigManager. If they fail,
		// that result is returned but the new profile stays installed.
		if (config != null && config.hasOverrides())
		{
			result = config.applyTo(ConfigManager.getInstance(context), UserPref.getInstance(context));
			if (result != ProvisionResult.SUCCESS)
			{
				return result;
			}
		}
		// The profile id and activated state are recorded only once download, swap and overrides
		// have all succeeded.
		UserPref.getInstance(context).setProfileID(profileId);
		ApplicationPrefs.getInstance(context).setActivatedState(2);
		return ProvisionResult.SUCCESS;
	}

	/**
	 * Downloads the response's resources into Profile_update (on top of a copy of the current
	 * profile unless the response brings a whole new one), validates them there and swaps them in
	 * as the current profile, network directory, blacklist and policies.
	 */
	private ProvisionResult installResources(UpdateResponseParser response, boolean keepCurrentProfile)
	{
		try
		{
			// the current instance knows the "Profile" folder that the update replaces
			ConfigManager.getInstance(context);
			File updateDir = context.getDir(UPDATE_DIR, Context.MODE_PRIVATE);
			RecursiveFile update = new RecursiveFile(updateDir.getPath());
			// Deleting and recreating the folder clears whatever an earlier, aborted update left
			// behind.
			update.delete();
			update.mkdirs();
			// An update that carries no profile of its own layers its resources on top of a copy
			// of the current profile. Activation passes false, so it always starts from an empty
			// folder.
			if (keepCurrentProfile && !response.hasProfile())
			{
				update.copyDir(context.getDir("Profile", Context.MODE_PRIVATE));
			}

			for (DownloadableResource resource : response.getResourceList())
			{
				// The first failed download aborts with SERVER_ERROR. The current profile is
				// untouched, because nothing has been swapped yet.
				if (!resource.downloadToInternalMemory(context, UPDATE_DIR))
				{
					return ProvisionResult.SERVER_ERROR;
				}
				if (resource.isCompressed())
				{
					// Compressed resources are unpacked in place and the archive is then deleted,
					// so only their contents remain in Profile_update.
					if (!ZipUtil.extractZipFile(context, UPDATE_DIR, resource.getFilename(), UPDATE_DIR))
					{
						return ProvisionResult.INTERNAL_ERROR;
					}
					new File(updateDir, resource.getFilename()).delete();
				}
			}
			// Sent before validation, so this event does not mean the profile will be accepted.
			sendProvisionIntent(ProvisionState.DOWNLOADED_RESOURCES, ProvisionResult.NONE);

			ConfigManager updateConfig = ConfigManager.getUpdateInstance(context);
			updateConfig.loadConfig(true, false);
			// Both validity and platform are checked before anything is swapped; if the download
			// is rejected, the current profile stays in use and Profile_update keeps the rejected
			// files.
			if (!updateConfig.isValid() || !updateConfig.isValidPlatform())
			{
				Logger.error(TAG, "downloaded profile is not valid");
				return ProvisionResult.FAILED;
			}
			// The new blacklist and Wi-Fi records are loaded before the swaps. FHIS2 extraction,
			// policy and event-action reinit, notifications and certificate registration all come
			// after them.
			BlacklistDatabase.loadBlacklistNetworkRecords(context);
			WifiNetworkHelper.getInstance(context).loadRecords();
			ConfigManager.swapInstances(context);
			IpassNetworkCache.getInstance(context).clearCache();
			BlacklistDatabase.swapInstances(context);
			extractFHIS2DB(context, ConfigManager.getInstance(context));
			PolicyManager.getInstance().reinit();
			if (getAppEventHandler() != null) getAppEventHandler().handleNotifications();
			EventActionsManager.getInstance().reinit();
			registerCertificates();
			return ProvisionResult.SUCCESS;
		}
		catch (Exception e)
		{
			Logger.error(TAG, "installing resources failed: ", e.getMessage());
			return ProvisionResult.INTERNAL_ERROR;
		}
	}

	// ------------------------------------------------------------------------------------------
	// web-wizard activation

	/**
	 * Activates with the data the activation web page hands over (ActivationData XML): the first
	 * stream is read for the credentials and the profile id and PIN, the second for the
	 * entitlements. The profile itself is then downloaded as with doProvision.
	 */
	public ProvisionStatus loadActivationData(InputStream activationData, InputStream entitlementData, final String token)
	{
		final ActivationResponseParser activation = new ActivationResponseParser();
		final EntitlementsParser entitlements = new EntitlementsParser();
		try
		{
			// Both streams are parsed before the busy flag is taken. Because no completion event
			// follows a parse failure, the status is set here directly.
			activation.readXML(activationData);
			entitlements.readXML(entitlementData);
		}
		catch (Exception e)
		{
			Logger.error(TAG, "invalid activation data: ", e.getMessage());
			lastProvisionStatus = ProvisionStatus.STATUS_INTERNAL_ERROR;
			return ProvisionStatus.STATUS_INTERNAL_ERROR;
		}
		// The activation data supplies the profile id and PIN; no email is sent, and the request
		// is never marked as a test.
		final String url = buildActivationUrl(activation.getProfileId(), activation.getPin(), null, false);
		if (url == null)
		{
			return ProvisionStatus.STATUS_NOT_POSSIBLE;
		}
		if (!acquire(ProvisionStatus.STATUS_PROVISION_IN_PROGRESS))
		{
			return ProvisionStatus.STATUS_BUSY;
		}

		new NamedThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A null configuration means no overrides are applied to the downloaded profile.
				ProvisionResult result = provision(url, activation.getProfileId(), null);
				if (result == ProvisionResult.SUCCESS)
				{
					// The activation data, the entitlements and the token are stored only after
					// the profile was installed successfully; a failed activation leaves the
					// earlier ones in place.
					new ActivationDataWriter(context).save(activation);
					EntitlementStore.getInstance(context).storeEntitlementData(entitlements.getEntitlements());
					ApplicationPrefs.getInstance(context).setLastSuccessfulActivationToken(token);
				}
				release();
				complete(result, ActivationMethod.WEB_WIZARD, false);
			}
		}, "OM.ProvisionManager.loadActivationData").start();

		return ProvisionStatus.STATUS_PROVISION_IN_PROGRESS;
	}

	// ------------------------------------------------------------------------------------------
	// updates

	/** Checks the update server for a newer profile and installs it, on its own thread. */
	public ProvisionStatus doUpdate()
	{
		return startUpdate();
	}

	/** An update the user asked for: the same check, started at once. */
	public ProvisionStatus doUpdateImmediate()
	{
		return startUpdate();
	}

	private ProvisionStatus startUpdate()
	{
		// State 0 is the not-activated state that deactivate sets, so an update needs a prior
		// activation of either kind.
		if (ApplicationPrefs.getInstance(context).getAppActivatedState() == 0)
		{
			Logger.info(TAG, "update: client not activated");
			return ProvisionStatus.STATUS_NOT_POSSIBLE;
		}
		String baseUrl = ServiceConfigManager.getInstance(context).getActivationUpdateUrl();
		if (TextUtil.isNullOrEmpty(baseUrl))
		{
			Logger.error(TAG, "no update url");
			return ProvisionStatus.STATUS_NOT_POSSIBLE;
		}
		if (!acquire(ProvisionStatus.STATUS_UPDATE_IN_PROGRESS))
		{
			return ProvisionStatus.STATUS_BUSY;
		}
		// The URL is built after acquire, from the current ConfigManager, the client id and the
		// event handler, which may be null.
		final String url = ConfigManager.getInstance(context).getUpdateUrl(baseUrl,
				ApplicationPrefs.getInstance(context).getClientID(), getAppEventHandler());

		new NamedThread(new Runnable()
		{
			@Override
			public void run()
			{
				ProvisionResult result;
				// Here the parser gets only the URL; activation hands it a body instead.
				UpdateResponseParser response = new UpdateResponseParser(url, null);
				if (!response.isValid())
				{
					result = ProvisionResult.SERVER_ERROR;
				}
				else if (response.getResourceList().isEmpty())
				{
					Logger.info(TAG, "profile is up to date");
					result = ProvisionResult.PROFILE_UP_TO_DATE;
				}
				else
				{
					// true lets an update without a full profile keep the current profile's files
					// beneath its resources.
					result = installResources(response, true);
				}
				release();
				// Updates send only the provision completion and no activation event.
				sendProvisionIntent(ProvisionState.PROVISION_COMPLETED, result, false);
			}
		}, "OM.ProvisionManager.doUpdate").start();

		return ProvisionStatus.STATUS_UPDATE_IN_PROGRESS;
	}

	// ------------------------------------------------------------------------------------------
	// deactivation

	/**
	 * Returns the client to the not-activated state: the profile and its network directory are
	 * removed and the activation state reset.
	 *
	 * @param notify tell the app's event handler that the client was deactivated
	 * @param clearCredentials also clear the stored user data
	 * @param nextIntent screen to open afterwards, or null
	 */
	public void deactivate(boolean notify, boolean clearCredentials, Intent nextIntent)
	{
		Logger.info(TAG, "deactivate");
		ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);
		// Runs on the caller's thread without acquire, so it neither waits for nor blocks a
		// running operation.
		prefs.setActivatedState(0);
		prefs.setLastBundleExtracted("");
		if (clearCredentials)
		{
			// Only the stored profile id is cleared here; the activated state and the profile
			// folder are reset whether or not credentials are cleared.
			UserPref.getInstance(context).setProfileID("");
		}
		new RecursiveFile(context.getDir("Profile", Context.MODE_PRIVATE).getPath()).delete();
		WifiNetworkHelper.getInstance(context).handleDeactivation();
		IpassNetworkCache.getInstance(context).clearCache();
		// ConfigManager is uninitialized after the profile folder is deleted, so nothing is
		// reloaded from a half-removed folder.
		ConfigManager.uninitialize();
		// Both states are reset silently; no provision event is broadcast for a deactivation.
		lastProvisionStatus = ProvisionStatus.STATUS_NONE;
		bundleState = BundleState.NONE;

		AppEventHandler handler = getAppEventHandler();
		if (notify && handler != null)
		{
			handler.handleProvisionDeactivated();
		}
		if (nextIntent != null)
		{
			// The kept context is the application context, not an Activity, and Android requires
			// FLAG_ACTIVITY_NEW_TASK to start an activity from such a context.
			nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(nextIntent);
		}
	}
}
