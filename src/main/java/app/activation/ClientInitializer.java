/*
 * Starts the client's background services once a provisioning succeeds, and carries out device
 * suspend, resume and deactivate jobs received as CnC events. The constructor registers for
 * provision events and subscribes DeviceJobListener. Each successful provision event calls
 * activate. On its first run only, activate creates the record, history, migration, policy and
 * related managers. When the activated state is 2, it starts the SQM receivers, entitlements and
 * client record sending on every run. Suspend and resume jobs switch the SQM receiver off and on
 * through onSuspendState and onResumeState.
 */
package app.activation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.autoconnect.selector.ConnectionManager;
import app.connect.model.TaskStatus;
import app.events.OMEventReceiver;
import app.events.ProvisionEventReceiver;
import app.events2.EventCenter;
import app.events3.AppEventHandler;
import app.policy.PolicyManager;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.profile.IpassNetworkCache;
import app.sqm.ClientRecordHelper;
import app.sqm.SqmRecordHelper;
import app.sqm2.SqmConnectionHelper;
import app.usage3.RecentConnectionHelper;
import app.util.ActivityDetectionUtil;
import app.util.CoreUtil;
import app.util.DeviceEventLog;
import app.util.Logger;
import app.util.TextUtil;

import com.sollevel.aca.AcaController;
import com.sollevel.aca.AcaMigrationManager;
import com.sollevel.aid.AidRecordManager;
import com.sollevel.cnc.JobReporter;
import com.sollevel.cnc.job.CncJob;
import com.sollevel.demeter.DemeterManager;
import com.sollevel.entitlements.EntitlementStore;
import com.sollevel.events.OMAcaSuspendedEvent;
import com.sollevel.events.OMCncJobEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.jsonlog.JsonLogManager;

public class ClientInitializer extends ProvisionCallbackBase {
	private Context context;
	private static ClientInitializer instance;
	private ClientRecordHelper recordSender;
	private PolicyManager deviceManager;
	private String logTag = "OM.ClientInitializer";
	private AppEventHandler listener;

	/**
	 * eventBus2 is declared further down, but field initializers run before the constructor body,
	 * so it is already set here.
	 */
	private ClientInitializer(Context context, AppEventHandler omListener)
	{
		this.context = context;
		eventBus2.register(this);

		listener = omListener;

		deviceManager = PolicyManager.getInstance();
		deviceManager.setContext(context);

		new JsonLogManager(this.context);
		EventCenter.getInstance().subscribe(OMCncJobEvent.class, new DeviceJobListener());
	}

	/**
	 * Carries out the CnC jobs that suspend, resume or deactivate the device, and reports them.
	 */
	private class DeviceJobListener extends OMEventReceiver<OMCncJobEvent>
	{
		@Override
		public void onEvent(OMCncJobEvent event)
		{
			// Only job_available events are handled. A command other than the three below returns
			// without any report.
			if (event == null || event.getType() != OMCncJobEvent.CncJobEventType.job_available)
			{
				return;
			}
			CncJob job = event.getJob();
			ApplicationPrefs prefs = ApplicationPrefs.getInstance(context);
			switch (job.getCommand())
			{
				// The pre-suspension state is saved only when not yet suspended, so a repeated
				// suspend job cannot overwrite it with the suspended state.
				case "device-suspend":
					JobReporter.sendJobReport(job.getJobId(), TaskStatus.IN_PROGRESS, false, "");
					if (!prefs.isSuspended())
					{
						prefs.savePreSuspensionState();
						prefs.setActivatedState(ApplicationPrefs.STATE_ACTIVATED_SUSPENDED);
					}
					EventCenter.getInstance().broadcast(new OMAcaSuspendedEvent());
					ConnectionManager.getInstance(context).onSuspendState();
					onSuspendState();
					break;
				// Restores only when suspended, but restarts the receiver either way.
				case "device-resume":
					JobReporter.sendJobReport(job.getJobId(), TaskStatus.IN_PROGRESS, false, "");
					if (prefs.isSuspended())
					{
						prefs.restorePreSuspensionState();
					}
					ConnectionManager.getInstance(context).onResumeState();
					onResumeState();
					break;
				// Both reports go out first, and deactivation is posted to the main looper, so it
				// runs after this handler returns. The return skips the shared completion report
				// below.
				case "device-deactivate":
					JobReporter.sendJobReport(job.getJobId(), TaskStatus.IN_PROGRESS, false, "");
					JobReporter.sendJobReport(job.getJobId(), TaskStatus.COMPLETED, true, "");
					// deactivating deletes the profile, and with it the CnC ack URL: it follows the report
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							ProvisionManager.getInstance(context).deactivate(true, true, null);
						}
					});
					return;
				default:
					return;
			}
			Logger.info(logTag, "job done: ", job.getCommand());
			JobReporter.sendJobReport(job.getJobId(), TaskStatus.COMPLETED, true, "");
		}
	}

	/**
	 * Set at the end of the first activate run, so the one-time setup does not repeat on later
	 * successful provisions.
	 */
	boolean initialized = false;
	private ProvisionEventReceiver eventBus2 = new ProvisionEventReceiver();

	private void activate()
	{
		boolean sendSQM = ApplicationPrefs.getInstance(context).getAppActivatedState() == 2;
		if (!initialized)
		{
			Logger.info(logTag, "activate");
			if (recordSender == null)
			{
				recordSender = new ClientRecordHelper(context);
			}

			// initialize the record helper
			SqmRecordHelper.getInstance(context);
			// initialize history records
			RecentConnectionHelper.getInstance(context);

			AcaMigrationManager.getInstance(context).registerCallback(listener);
			AcaController.getInstance(context);
			AidRecordManager aidRecordManager = AidRecordManager.getInstance(context);
			if (aidRecordManager != null)
			{
				aidRecordManager.initialize();
			}

			IpassNetworkCache.getInstance(context).initialize();

			PolicyManager.getInstance().initialize(context, listener);
			
			DemeterManager demeterManager = DemeterManager.getInstance(context);
			if(demeterManager != null)
			{
				demeterManager.initialize(false);
			}
			
			initialized = true;
		}
		Logger.info(logTag, String.format("sendSQM=%s", sendSQM));
		Logger.info(logTag, "SDK version:", CoreUtil.getSDKVersion());

		if (sendSQM)
		{
			// With a pre-suspension state of 2 the activity detector is skipped, but the other SQM
			// services still start.
			if (ApplicationPrefs.getInstance(context).getPreSuspensionState() != 2)
			{
				// launch activity detector
				ActivityDetectionUtil.init(context);
			}

			// starts the record helper's receiver
			SqmRecordHelper.getInstance(context).initReceiver();

			// starts the connection helper
			SqmConnectionHelper.getInstance(context).initialize();
			
			if(ConfigManager.getInstance(context).isEntitlementEnabled())
			{
				EntitlementStore.getInstance(context).initialize();
			}
			

			if (recordSender != null)
			{
				recordSender.sendClientRecord();
			}
		}
	}

	/**
	 * Never creates the instance, so it throws until the two-argument form has run.
	 */
	public static ClientInitializer getInstance() throws Exception {
		if (instance == null)
		{
			throw new Exception("ClientInitializer is not initialized");
		}
		return instance;
	}

	/**
	 * Once the instance exists, the context and listener of later calls are ignored.
	 */
	public static ClientInitializer getInstance(Context context, AppEventHandler omListener)
	{
		if (instance == null)
		{
			instance = new ClientInitializer(context, omListener);
		}
		return instance;
	}

	@Override
	public void onProvisionCallback(OMProvisionEvent pce)
	{
		// Activates only for PROVISION_COMPLETED with SUCCESS, and logs the profile to the device
		// event log only for provisions that are not start-up ones.
		if (isProvisionSuccessful(pce.getOperationState(), pce.getResult()))
		{
			if (!pce.isStartUp())
			{
				String profileId = TextUtil.null2Empty(ConfigManager.getInstance(context).getProfileID());
				String profileVersion = TextUtil.null2Empty(ConfigManager.getInstance(context).getProfileVersion());
				DeviceEventLog.log(logTag, "Provision Completed. ProfileId :  ", profileId, " Profile Version : ", profileVersion);
			}
			activate();
		}
		super.onProvisionCallback(pce);
	}

	public void onResumeState()
	{
		SqmRecordHelper.getInstance(context).initReceiver();
	}

	public void onSuspendState()
	{
		SqmRecordHelper.getInstance(context).uninitReceiver();
	}
}
