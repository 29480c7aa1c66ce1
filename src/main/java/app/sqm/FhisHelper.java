/*
 * Builds FHIS diagnostic records from a captive-portal accumulator tree and uploads the stored
 * record files. createFhisRecord clears the shared FhisRecord under a lock, copies client,
 * profile, network and FHIS login values into it, and passes it to SqmDataCollector to write. A
 * static file-name list kept by FhisRecord holds the record files; the constructor adds matching
 * files already in the SQM directory. sendFhisRecords reads each listed file and posts it to the
 * configured FHIS URL, using the file's list index as the request id. The upload callback uses
 * that id to find the file again and deletes it after an HTTP 200 reply.
 */
package app.sqm;

import android.content.Context;

import com.fendaTro.OpenMobile.R;
import app.diagnostic.AccumulatorGroup;
import app.diagnostic.AccumulatorNode;
import app.diagnostic.LeafAccumulator;
import app.http.HttpCallback;
import app.http.HttpInterface;
import app.http.HttpRequest;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.util.Logger;
import app.util.TextUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * FHIS Helper class. Creates FHIS records and uploads them to the SQM url
 * 
 * 
 */

class FhisHelper {

	/**
	 * Shared by every createFhisRecord call; it is cleared first each time.
	 */
	private FhisRecord record = new FhisRecord();
	private Context context;
	private static FhisHelper instance;
	private static String TAG = "OM.SQMFhisHelper";
	/**
	 * One HTTP client serves all uploads, and the callback reads its status code and response
	 * body.
	 */
	FhisUploadCallback uploader = new FhisUploadCallback("ExampleSQM");

	public FhisHelper(Context context) {

		this.context = context;
		// Scanning on construction adds to the static list any record files already on disk.
		this.loadExistingFiles();
	}

	private void closeReader(FileReader reader) {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				Logger.error(TAG, "IOException: ", e.getMessage());
			}
		}
	}

	private void loadExistingFiles() {
		File fd = new File(context.getDir("SQM", Context.MODE_PRIVATE), "/");
		File[] fdlist = fd.listFiles();

		if (fdlist == null || fdlist.length == 0) {
			return;
		}

		for (int i = 0; i < fdlist.length; i++) {
			String filePath = fdlist[i].toString();
			// Keeps names containing "-sqm_fhis.xml" but not the ".txt" copies, since
			// SqmDataCollector writes its text log to a name with ".txt" appended. For example,
			// "a-sqm_fhis.xml" is added and "a-sqm_fhis.xml.txt" is skipped; names already listed
			// are not added twice.
			if (!FhisRecord.fileListContains(filePath)
					&& filePath.contains("-sqm_fhis.xml")
					&& !filePath.contains("-sqm_fhis.xml.txt")) {
				FhisRecord.addFile(filePath);
			}
		}

	}

	private String buildProfileVersion() {
		// For example, profile id 42 with version 7 gives "42.V7".
		return (ConfigManager.getInstance(context).getProfileID() + ".V" + ConfigManager
				.getInstance(context).getProfileVersion());
	}

	private void setRecordAttribute(String key, String value) {
		record.setAttribute(key, value);
	}

	/**
	 * gets an instance of the FhisHelper class
	 * 
	 * @param context
	 * @return
	 */
	public static FhisHelper getInstance(Context context) {
		if (instance == null) {
			return new FhisHelper(context);
		}
		return instance;
	}

	/**
	 * create a FHIS record and write it
	 * 
	 * @param acCAPTIVIRegistory
	 * @param bssid
	 */
	public void createFhisRecord(AccumulatorGroup acCAPTIVIRegistory,
			String bssid) {
		// The lock keeps the clear, fill and write of the shared record together for this helper
		// object.
		synchronized (this)
		{
			

			if (record != null) {
				record.clear();

				// With a null group, the cleared record is still written, with only its record
				// type set.
				if (acCAPTIVIRegistory != null) {
					setRecordAttribute("extAttr1", ApplicationPrefs
							.getInstance(this.context).getClientID());
					setRecordAttribute("extAttr2", bssid); // tracking ID
					setRecordAttribute("extAttr4", buildProfileVersion());

					// network
					AccumulatorGroup agNetworkInfo = acCAPTIVIRegistory
							.getAccumulator("NetworkInfo");
					if (agNetworkInfo != null) {
						String ssid = agNetworkInfo.getValue("ssid");
						// Debug builds stop with an AssertionError on an empty SSID so logs can be
						// gathered; production builds record the empty value.
						if (isDebugBuild(context)
								&& TextUtil.isNullOrEmpty(ssid)) {
							throw new AssertionError(
									"Assertion:FHIS:SSID is Empty .Stopping the app to collect logs!");

						}

						setRecordAttribute("ssid", ssid);
						// This BSSID may be replaced below by the one from FhisLoginInfo.
						setRecordAttribute("bssid",
								agNetworkInfo
										.getValue("accessPointMacAddress"));
					}

					// Error code 22009 is stored whenever any level of the path AmIOnTrace,
					// Authentication, FHIS, FhisLoginInfo is missing. Only the presence of
					// AmIOnTrace is checked; Authentication is looked up on the top group.
					String fhis_errcode;
					if (acCAPTIVIRegistory.getAccumulator("AmIOnTrace") == null) {
						fhis_errcode = Integer.toString(22009); // default code for no data
						setRecordAttribute("extAttr3", fhis_errcode);
					} else {
						AccumulatorGroup agAuth = acCAPTIVIRegistory
								.getAccumulator("Authentication");
						if (agAuth == null) {
							fhis_errcode = Integer.toString(22009); // default code for no data
							setRecordAttribute("extAttr3", fhis_errcode);
						} else {
							AccumulatorGroup agFHIS = agAuth
									.getAccumulator("FHIS");
							if (agFHIS == null) {
								fhis_errcode = Integer.toString(22009); // default code for no data
								setRecordAttribute("extAttr3", fhis_errcode);
							} else {
								AccumulatorGroup agFhisLoginInfo = agFHIS
										.getAccumulator("FhisLoginInfo");
								if (agFhisLoginInfo == null) {
									fhis_errcode = Integer.toString(22009); // default code for no data
									setRecordAttribute("extAttr3", fhis_errcode);
								} else

								{
									setRecordAttribute("extAttr3",
											agFhisLoginInfo
													.getValue("sqmFhisErrorCode"));
									setRecordAttribute(
											"captivePageSource",
											agFhisLoginInfo
													.getValue("captivePageSource")); // captive
																						// page
																						// source
									setRecordAttribute(
											"probeURL",
											agFhisLoginInfo.getValue("probeURL"));
									setRecordAttribute("bssid",
											agFhisLoginInfo.getValue("bssid"));
									setRecordAttribute(
											"regexMatch",
											agFhisLoginInfo
													.getValue("regexMatch"));
									setRecordAttribute("regex",
											agFhisLoginInfo.getValue("regex"));
									setRecordAttribute(
											"fhisconfig",
											agFhisLoginInfo
													.getValue("fhisconfig"));
									AccumulatorGroup agFhisActionsQueue = agFhisLoginInfo
											.getAccumulator("fhisActionsQueue");
									// Needs a fhisActionsQueue group under FhisLoginInfo, and each
									// of its nodes must be a LeafAccumulator or the cast throws.
									List<AccumulatorNode> agFhisActionsList = agFhisActionsQueue
											.getList();
									// For example, actions "probe" and "login" give "{ probe
									// login}"; an empty queue gives "{}".
									StringBuilder sb = new StringBuilder();
									sb.append("{");
									for (int i = 0; i < agFhisActionsList.size(); ++i) {
										LeafAccumulator agActionItem = (LeafAccumulator) agFhisActionsList
												.get(i);
										String actionname = agActionItem.getValue();
										sb.append(" ");
										sb.append(actionname);
									}
									sb.append("}");
									setRecordAttribute("fhisActionsQueue",
											sb.toString());
								}
							}
						}
					}
				}
			}

			SqmDataCollector sqmDataCollector = SqmDataCollector
					.getInstance(this.context);
			// prepare sqm variable
			record.setRecType("diag");
			sqmDataCollector.writeSQMRecord(record);
		}

	}

	/**
	 * The build counts as debug when the production_build resource is false; a null context counts
	 * as not debug.
	 */
	public boolean isDebugBuild(Context context) {
		if (context == null) {
			return false;
		}
		return (!context.getResources().getBoolean(R.bool.production_build));
	}

	/**
	 * Send FHIS records to the SQM url
	 */
	public void sendFhisRecords() {

		// Indexes in this list are used as request ids, so the upload callback depends on the list
		// order.
		List<String> fileList = FhisRecord.getFileNameList(); // contains sending
																// file names
		if (fileList == null || fileList.isEmpty()) {
			return;
		}

		for (int index = 0; index < fileList.size(); index++) {
			String fileName = fileList.get(index);

			File sqmFile = new File(fileName);
			if (sqmFile.exists() == false) {
				// drop the name of a file that no longer exists
				try {
					// Removing inside the loop moves later names down one place, so the index is
					// stepped back to visit the next name at this position.
					if (fileList.remove(fileName)) {
						index--;
					}
				} catch (Exception e) {
					Logger.info(TAG, new Object[] { e.getMessage() });
				}
				continue;
			}

			// Sized to the file length plus 100 characters.
			StringBuffer sqmData = new StringBuffer((int) sqmFile.length()
					+ 100);

			FileReader sqmFilerdr = null;
			try {

				// read the records to be sent into a buffer
				sqmFilerdr = new FileReader(sqmFile);
				char[] data = new char[1024];
				int sqmdataLen;
				while ((sqmdataLen = sqmFilerdr.read(data)) > 0) {
					sqmData.append(data, 0, sqmdataLen);
				}

				// send the SQM data
				String fhis_sqm_url = ConfigManager.getInstance(this.context)
						.getSqmFhisUrl();
				// With no URL configured, the file is read but not sent, and it stays listed for a
				// later call.
				if (!TextUtil.isNullOrEmpty(fhis_sqm_url)) {
					Logger.debug(TAG,
							new Object[] { "Sending Fhis record" });
					uploader.getHttpClient().setContentType("text/xml");
					// Request method 1 is passed with the list index as the request id, which the
					// callback uses to find the file.
					uploader.sendHttpRequest(fhis_sqm_url, 1,
							sqmData.toString(), index);
				}
			} catch (Exception e) {
				String logMessage = String.format(
						"sendSQMRecords: fhis sqm buffer creation failed %s",
						e.getMessage());
				Logger.error(TAG, logMessage);
			} finally {
				closeReader(sqmFilerdr);
			}
		} // for loop
	}

	private class FhisUploadCallback implements HttpCallback {
		HttpInterface httpClient = null;

		public FhisUploadCallback(String userAgent) {
			this.httpClient = new HttpInterface(this, userAgent);
		}

		public HttpInterface getHttpClient() {
			return this.httpClient;
		}

		@Override
		public void httpInterfaceCallback(HttpRequest data) {
			// Only status 200 leads to deletion; any other status is logged and the file stays on
			// disk for the next send.
			if (this.httpClient.getStatusCode() == 200) {
				try {
					int i = data.getRequestId();
					String fileName = "";
					List<String> fileList = FhisRecord.getFileNameList();
					// A request id past the end of the list leaves the name empty. That file does
					// not exist, so only the "does not exist" message is logged.
					if (i < fileList.size())
						fileName = fileList.get(i);
					File sqmFile = new File(fileName);

					if (sqmFile.exists()) {
						// When the delete fails, the file stays on disk and in the list, so it is
						// sent again on the next call.
						if (sqmFile.delete() == false) {
							String logMessage = String.format(
									"Unable to delete fhis sqm diag file : %s",
									sqmFile);
							Logger.error(TAG, logMessage);
						} else {
							fileList.remove(sqmFile);
							Logger.info(
									TAG,
									new Object[] { "Successfully sent  fhis SQM connection records, sent file",
											sqmFile });
						}
					} else
						Logger.info(TAG, new Object[] {
								"sqm file %s does not exists ", sqmFile });
				}
				// catch security exception to avoid application crash.
				catch (SecurityException e) {
					String logMessage = String.format("SecurityException %s",
							e.getMessage());
					Logger.error(TAG, logMessage);
				} catch (Exception e) {
					Logger.error(TAG, e.getMessage());
				}
			} else {
				// Logs the status and, when present, the response body.
				String logMessage = String.format(
						"Failed to upload SQM fhis record: HTTP status=%d",
						this.httpClient.getStatusCode());
				Logger.error(TAG, logMessage);
				if (this.httpClient.getResponseData() != null)
					Logger.error(TAG, this.httpClient.getResponseData());
			}

		}

		public void sendHttpRequest(String url, int requestMethod,
				String data, int requestId) {

			// Delegates to the shared client, which reports back through httpInterfaceCallback.
			this.httpClient.sendHttpRequest(url, requestMethod, data, requestId);

		}

	}

}
