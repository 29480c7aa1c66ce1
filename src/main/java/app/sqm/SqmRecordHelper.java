/*
 * Turns connection-progress and auth-check events into background tasks that create or upload SQM
 * records. initReceiver subscribes ConnectionProgressReceiver and AuthCheckedReceiver to
 * EventCenter. For WiFi networks, failure states create FHIS and false-positive records, CONNECTED
 * starts FHIS creation plus uploads of each record kind, and LOGIN_SUCCESS/DISCONNECTED maintain
 * loggedIn, which gates the GIS auth-check record. Each task runs on its own new NamedThread, so
 * event handlers return without waiting for file or network work.
 */
package app.sqm;

import android.content.Context;

import app.connect.model.AuthMethod;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.connect.model.NetworkType;
import app.diagnostic.AccumulatorGroup;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.profile.ConfigManager;
import app.profile.UserPref;
import app.util.Logger;
import app.util.NamedThread;
import app.wifi.WifiNetwork;

import com.sollevel.aca.OMAcaMigrationRecordingEvent;
import com.sollevel.events.OMAuthCheckedEvent;
import com.sollevel.events.OMConnectionAnalyticsEvent;
import com.sollevel.events.OMConnectionProgressEvent;

/**
 * This class helps create the SQM records
 */
public class SqmRecordHelper {
	/**
	 * Created lazily without synchronization; the first context passed is kept.
	 */
	private static SqmRecordHelper instance = null;
	private static String TAG = "OM.SQMHelper";
	private Context context;
	/**
	 * Prevents subscribing a second progress receiver when initReceiver is called again.
	 */
	private boolean receiverRegistered = false;
	private ConnectionProgressReceiver progressReceiver;
	private AuthCheckedReceiver authCheckReceiver;
	/**
	 * Set on LOGIN_SUCCESS, cleared on DISCONNECTED, and read on CONNECTED to decide on a new
	 * auth-check record.
	 */
	private boolean loggedIn;
	/**
	 * Static so each registration replaces the previous listener, whatever instance or caller made
	 * it.
	 */
	private static AcaMigrationRecordingReceiver acaMigrationListener;

	private class ConnectionProgressReceiver extends
			OMEventReceiver<OMConnectionProgressEvent> {

		/**
		 * Acts only on WIFI events; the network is cast to WifiNetwork only after that check.
		 */
		private void handleProgress(OMConnectionProgressEvent event) {

			ConnectionState status = event.getStatus();
			NetworkType networkType = event.getNetworkType();
			Enum<?> connectMode = event.getConnectionMode();
			AccumulatorGroup accumulatorGroup = event.getAccumulator();

			if (networkType.equals(NetworkType.WIFI)) {
				WifiNetwork wifiNetwork = (WifiNetwork)event.getNetwork();

				switch (status) {

				case ASSOCIATION_FAILED:
				case LOGIN_FAILED:
				case IP_CONFIG_FAILED:
				case CERTIFICATE_EXPIRED:
				case AMION_FAILED:
					
					/** No SQM record is created for user probe connections.
					 */
					if(wifiNetwork.isUserProbeEnabled()) {
						Logger.info(TAG, "UserProbe connection found not creating SQM record");
						break;
					}
					
					// OS-triggered connections get records only for LOGIN_FAILED; for example,
					// ASSOCIATION_FAILED with OS_CONN creates nothing.
					if (connectMode == ConnectTrigger.OS_CONN
							&& status != ConnectionState.LOGIN_FAILED) {
						Logger.info(
								TAG,
								"Not creating SQM Records for "
										+ status.toString()
										+ " since connection mode is "
										+ connectMode.toString());
					}

					else {

						// FHIS records are made only for non-exclusive FHIS networks, and the
						// analytics event is broadcast before the record task starts.
						if (wifiNetwork.getAccessType().equals(
								AuthMethod.FHIS)) {							
							if(!wifiNetwork.isExclusive()) {
							// broadcast FHIS related analytics data
							OMConnectionAnalyticsEvent fhisAnalytics = new OMConnectionAnalyticsEvent(
									OMConnectionAnalyticsEvent.ConnectionAnalyticsType.FHIS, accumulatorGroup);
							EventCenter.getInstance().broadcast(fhisAnalytics);
							FhisCreateTask fhisCreate = new FhisCreateTask(
									RecordAction.CREATE, accumulatorGroup,
									event.getCurrentSessionId());
							fhisCreate.start();
							}
						}

						// The flag is cleared once the task is started, so a later failure on the
						// same network does not create another false-positive record.
						if (wifiNetwork.getSendFalsePositiveRecord()) {
							FalsePositiveTask fpCreate = new FalsePositiveTask(
									RecordAction.CREATE, accumulatorGroup,
									event.getCurrentSessionId());
							fpCreate.start();
							wifiNetwork.setSendFalsePositiveRecord(false);
						}
					}

					break;

				case DISCONNECTED:
					loggedIn = false;
					break;

				case CONNECTED:
					// A status code of 14407 skips FHIS record creation, but the uploads below
					// still run.
					if (wifiNetwork.getAccessType().equals(AuthMethod.FHIS) && event.getStatusCode() != 14407) {
						if(!wifiNetwork.isExclusive()) {
						// broadcast FHIS related analytics data
						OMConnectionAnalyticsEvent fhisAnalytics = new OMConnectionAnalyticsEvent(
								OMConnectionAnalyticsEvent.ConnectionAnalyticsType.FHIS, accumulatorGroup);
						EventCenter.getInstance().broadcast(fhisAnalytics);
						FhisCreateTask fhisCreate = new FhisCreateTask(
								RecordAction.CREATE, accumulatorGroup,
								event.getCurrentSessionId());
						fhisCreate.start();
						}
					}
					
					// Task for sending the FHIS records
					FhisCreateTask fhisSend = new FhisCreateTask(
							RecordAction.UPLOAD, accumulatorGroup,
							event.getCurrentSessionId());
					// These uploads run on every WiFi CONNECTED event, whatever the access type.
					fhisSend.start();
					
					AcaMigrationRecordCreator acaMigrationCreateAndSend = 
							new AcaMigrationRecordCreator(RecordAction.UPLOAD, context);
					acaMigrationCreateAndSend.start();
					
					FalsePositiveTask fpSend = new FalsePositiveTask(
							RecordAction.UPLOAD, accumulatorGroup,
							event.getCurrentSessionId());
					fpSend.start();

					// Auth-check work happens only when check-cred is enabled and dynamic password
					// auth is unavailable. A new record is created only for GIS after
					// LOGIN_SUCCESS, and only while the stored result is not already
					// "AUTHENTICATED". Storing the result before starting the task stops later
					// CONNECTED events from creating duplicates.
					if (ConfigManager.getInstance(context)
							.isCheckCredEnabled()) {
						if (!UserPref.getInstance(context)
								.canDoDynamicPasswordAuth()) {

							if (wifiNetwork.getAccessType().equals(
									AuthMethod.GIS)
									&& loggedIn) {
								if (!UserPref.getInstance(context)
										.getAuthCheckResult()
										.equals("AUTHENTICATED")) {
									UserPref.getInstance(context)
											.setAuthCheckResult("AUTHENTICATED");
									AuthCheckTask authCheckCreate = new AuthCheckTask(
											RecordAction.CREATE, context);
									authCheckCreate.start();
								}
							}

							// Upload Authcheck records
							AuthCheckTask authCheckCreate = new AuthCheckTask(
									RecordAction.UPLOAD, context);
							authCheckCreate.start();

						}
					}
					
					// send pending iSEEL diag records
					IseelSendTask cap = new IseelSendTask(RecordAction.UPLOAD);
					cap.start();

					break;
				case LOGIN_SUCCESS:
					loggedIn = true;
					break;

				}

			}

		}

		/**
		 * Any exception from handling is logged and not rethrown.
		 */
		@Override
		public void onEvent(OMConnectionProgressEvent event) {
			try {
				handleProgress(event);
			} catch (Exception e) {
				Logger.error(TAG, e);
			}

		}
	}

	/**
	 * this inner class handles the OMAuthCheckedEvent and start AuthCheckTask
	 * to create record.
	 * 
	 */

	private class AuthCheckedReceiver extends
			OMEventReceiver<OMAuthCheckedEvent> {
		@Override
		public void onEvent(OMAuthCheckedEvent event) {

			// Every auth-checked event starts a creation task; the event's contents are not read.
			AuthCheckTask authCheckCreate = new AuthCheckTask(
					RecordAction.CREATE, context);
			authCheckCreate.start();

		}
	}

	/**
	 * this inner class creates or uploads Fhis records in a background thread
	 * 
	 */
	private class FhisCreateTask extends NamedThread {
		final RecordAction action;
		final AccumulatorGroup accumulator;
		final String sessionId;

		public FhisCreateTask(RecordAction action,
				AccumulatorGroup accumulatorGroup, String sessionId) {
			super("OM.FhisRecordCreator");
			this.action = action;
			this.accumulator = accumulatorGroup;
			this.sessionId = sessionId;
		}

		/**
		 * Only CREATE and UPLOAD do anything.
		 */
		private void dispatchRecordAction() {
			if (action == RecordAction.CREATE) {
				FhisHelper.getInstance(context).createFhisRecord(accumulator,
						sessionId);
			}

			else if (action == RecordAction.UPLOAD) {
				FhisHelper.getInstance(context).sendFhisRecords();
			}
		}

		@Override
		public void run() {
			try {
				dispatchRecordAction();
			} catch (Exception e) {
				Logger.error(TAG, e);
			}

		}

	}

	/**
	 * this inner class creates or uploads false positive records in a
	 * background thread
	 * 
	 */
	private class FalsePositiveTask extends NamedThread {
		final RecordAction action;
		final AccumulatorGroup accumulator;
		final String sessionId;

		public FalsePositiveTask(RecordAction action,
				AccumulatorGroup accumulatorGroup, String sessionId) {
			super("OM.FPRecordCreator");
			this.action = action;
			this.accumulator = accumulatorGroup;
			this.sessionId = sessionId;
		}

		private void dispatchRecordAction() {
			if (action == RecordAction.CREATE) {
				FalsePositiveHelper.getInstance(context)
						.createFalsePositiveRecord(accumulator, sessionId);
			}
			else if (action == RecordAction.UPLOAD) {
				FalsePositiveHelper.getInstance(context).sendFalsePositiveRecords();
			}
		}

		@Override
		public void run() {
			try {
				dispatchRecordAction();
			} catch (Exception e) {
				Logger.error(TAG, e);
			}

		}

	}

	/**
	 * this inner class creates or uploads auth check records in a background
	 * thread
	 * 
	 */
	private class AuthCheckTask extends NamedThread {

		final RecordAction action;
		/**
		 * Shadows the outer helper's context with the one passed to the constructor.
		 */
		final Context context;

		public AuthCheckTask(RecordAction action, Context context) {
			super("OM.AuthCheckRecordCreator");
			this.action = action;
			this.context = context;
		}

		@Override
		public void run() {
			if (action == RecordAction.CREATE) {
				AuthCheckHelper.getInstance(context).createAuthCheckRecord();
			}

			else if (action == RecordAction.UPLOAD) {
				AuthCheckHelper.getInstance(context).sendAuthCheckRecord();
			}

		}
	}

	// uploads pending iSEEL diag records in a background thread
	private class IseelSendTask extends NamedThread {
		final RecordAction action;

		public IseelSendTask(RecordAction action) {
			super("OM.ISEELDiagRecordSender");
			this.action = action;
		}

		@Override
		public void run() {
			// Only UPLOAD does anything; there is no iSEEL create path here.
			if (action == RecordAction.UPLOAD) {
				IseelDiagHelper.getInstance(context).sendDiagRecords();
			}
		}
	}

	public enum TaskOutcome {
		CANCEL, SUCCESS, FAILURE, STOP
	}

	enum RecordAction {
		CREATE, UPLOAD
	}

	/*
	 * Private constructor for Singleton pattern
	 */
	private SqmRecordHelper(Context context) {
		this.context = context;

	}

	/**
	 * Singleton object
	 */
	public static SqmRecordHelper getInstance(Context context) {
		// Later calls return the first instance and ignore their context argument.
		if (instance == null)
			instance = new SqmRecordHelper(context);

		return instance;
	}

	/*
	 * Register the ACA migration listener. Need to unsubscribe it if it was
	 * previously subscribed
	 */
	public static void registerAcaMigrationListener(Context context) {
		// Unsubscribing first leaves exactly one ACA migration listener subscribed.
		if (acaMigrationListener != null) {
			EventCenter.getInstance().unsubscribe(acaMigrationListener);
		}
		acaMigrationListener = new AcaMigrationRecordingReceiver(context);
		EventCenter.getInstance().subscribe(
				OMAcaMigrationRecordingEvent.class, acaMigrationListener);
	}
	
	/**
	 * Runs on every initReceiver call and replaces any existing auth-check receiver, while the
	 * progress receiver is guarded by receiverRegistered instead.
	 */
	void registerAuthCheckReceiver() {

		if (authCheckReceiver != null) {
			EventCenter.getInstance().unsubscribe(authCheckReceiver);
		}
		authCheckReceiver = new AuthCheckedReceiver();
		EventCenter.getInstance().subscribe(OMAuthCheckedEvent.class,
				authCheckReceiver);

	}

	/**
	 * This method registers the receivers to handle OMAuthCheckedEvent and
	 * OMConnectionProgressEvent
	 */
	public void initReceiver() {
		registerAuthCheckReceiver();
		if (!receiverRegistered) {
			progressReceiver = new ConnectionProgressReceiver();
			EventCenter.getInstance().subscribe(
					OMConnectionProgressEvent.class, progressReceiver);
			receiverRegistered = true;

		} else {

			Logger.error(TAG, "Receiver is already registered");
		}
	}

	/**
	 * This method unregisters the receiver
	 */
	public void uninitReceiver() {

		// Only the progress receiver is unsubscribed here; the auth-check receiver stays
		// subscribed.
		if (receiverRegistered) {
			EventCenter.getInstance().unsubscribe(progressReceiver);
			progressReceiver = null;
			receiverRegistered = false;
		}

	}

}
