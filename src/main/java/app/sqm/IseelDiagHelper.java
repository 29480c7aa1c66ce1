/*
 * Writes iSEEL diag records and uploads them. createRecord fills one IseelDiagRecord, held for the
 * helper's lifetime, with extAttr1..extAttr4 and the nai, then passes it to SqmDataCollector.
 * sendDiagRecords renames the record file to the "sending" file, wraps its contents in the
 * record's sqmList header and footer, and posts it to the configured connection quality URL.
 * DiagUploader's callback deletes the sending file only after HTTP 200, so a failed upload leaves
 * it in place to be sent by the next call. Because the record object is reused, each createRecord
 * overwrites the previous attribute values.
 */
package app.sqm;

import android.content.Context;

import app.http.HttpCallback;
import app.http.HttpInterface;
import app.http.HttpRequest;
import app.network.ConnectionManager;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.util.Logger;
import app.util.TextUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * IseelDiagHelper writes iSEEL diag records and uploads them to the SQM
 * connection quality URL. The payload has the form:
 * <payload payloadType="iseelcheck" version="1" timestamp="xxx">
 * {"iseelRequestDetails":{"nai":"..."}}
 * </payload>
 */

public class IseelDiagHelper {
	private static String TAG = "OM.SQMIseelDiagHelper";
	/**
	 * Set by getInstance, which is synchronized; the first caller's context is the one kept.
	 */
	private static IseelDiagHelper instance = null;
	/**
	 * This one instance serves every createRecord call and supplies the file names used by
	 * sendDiagRecords and the upload callback.
	 */
	private IseelDiagRecord record = new IseelDiagRecord();

	private Context context = null;

	public IseelDiagHelper(Context context) {
		this.context = context;
	}

	/**
	 * A close failure is only logged, so cleanup never throws out of sendDiagRecords.
	 */
	private void closeQuietly(FileReader f) {
		if (f != null) {
			try {
				f.close();
			} catch (IOException ioe) {
				Logger.error(TAG, "IOException: ", ioe.getMessage());
			}
		}
	}

	public static synchronized IseelDiagHelper getInstance(Context context) {
		if (instance == null)
			instance = new IseelDiagHelper(context);
		return instance;
	}
	
	/**
	 * extAttr1 is "<profileID>.V<profileVersion>" with both parts trimmed; for example, "P1 " and
	 * "2" give "P1.V2". Any exception, such as a null profile ID reaching trim(), is logged and no
	 * record is written.
	 */
	public void createRecord(String ret_code, String nai) {
		try {
			ConfigManager cfgMgr = ConfigManager.getInstance(context);
			String clientId = ApplicationPrefs.getInstance(context).getClientID();
			String sessionId = ConnectionManager.getInstance(context).getCurrentSessionId();
			String attr1 =
					String.format("%s.V%s",
							cfgMgr.getProfileID().trim(),
							cfgMgr.getProfileVersion().trim());
			String attr2 = clientId;
			String attr3 = sessionId;
			String attr4 = ret_code;
			String recType = "diag";
			
			record.setAttribute("extAttr1", attr1);
			record.setAttribute("extAttr2", attr2);
			record.setAttribute("extAttr3", attr3);
			record.setAttribute("extAttr4", attr4);
			record.setNai(nai);
			record.setRecType(recType);
			
			SqmDataCollector.getInstance(context).writeSQMRecord(record);
			
		} catch (Exception e) {
			Logger.error(TAG, "exception while creating iSeel diag record");
			Logger.error(TAG,e);
		}	
	}

	/**
	 * Sends at most one file per call. A sending file left by an earlier failed upload goes first,
	 * and the current record file waits for a later call.
	 */
	public void sendDiagRecords() {
		File iseelDiagFile = new File(record.getFileName(context));

		File iseelDiagSendingFile = new File(record.getSendFileName(context));
		// Doing the exists checks and the rename under the helper's lock keeps two concurrent
		// callers from both moving the record file.
		synchronized (this) {
			try {
				if (!iseelDiagSendingFile.exists()) {
					if (!iseelDiagFile.exists())
						return;
					iseelDiagFile.renameTo(iseelDiagSendingFile);
				}
			} catch (SecurityException e) {
				String errStr = String.format(
						"ISEEL sendDiagRecord: rename failed %s",
						e.getMessage());
				Logger.error(TAG, errStr);
				return;
			}
		}

		// A file larger than 350000 bytes or empty is deleted without being sent.
		long fileSize = iseelDiagSendingFile.length();
		if (fileSize > 350000 || fileSize == 0) {
			iseelDiagSendingFile.delete();
			Logger.error(
					TAG,
					"SQM ISEEL diag file is too large, "
							+ "ignoring iseel sendDiagRecord() and deleting existing contents");
			return;
		}

		// The extra 100 characters leave room for the sqmList header and footer around the file
		// contents.
		StringBuffer recordData = new StringBuffer(
				(int) iseelDiagSendingFile.length() + 100);
		recordData.append(record.getXMLHeader());
		FileReader fin = null;
		try {
			fin = new FileReader(iseelDiagSendingFile);
			char[] charBuffer = new char[1024];
			int readChar;
			// Reads in chunks of 1024 characters until read returns no more characters.
			while ((readChar = fin.read(charBuffer)) > 0) {
				recordData.append(charBuffer, 0, readChar);
			}
			recordData.append(record.getXMLFooter());
			String uploadUrl = ConfigManager.getInstance(context)
					.getSqmConnectionQualityUrl();
			// With no URL configured nothing is sent, and the sending file stays for a later call.
			if (!TextUtil.isNullOrEmpty(uploadUrl)) {
				Logger.debug(TAG, "Sending iSEEL response diagnostic records");
				DiagUploader diagSender = new DiagUploader("iPassSQM");
				diagSender.getHttpClient().setContentType("text/xml");
				diagSender.sendHttpRequest(uploadUrl,
						1, recordData.toString());
			}
		} catch (Exception e) {
			// If reading or sending fails, the error is logged and the sending file is kept, so it
			// is retried first next time.
			String errStr = String.format(
					"sendSQMRecords: buffer creation failed %s",
					e.getMessage());
			Logger.error(TAG, errStr);
			return;
		} finally {
			closeQuietly(fin);
		}
	}
	
	// uploads the diag records and deletes the sent file on success
	private class DiagUploader implements HttpCallback {

		/**
		 * Created with this uploader as its callback, so the response comes back to
		 * httpInterfaceCallback.
		 */
		HttpInterface httpClient = null;

		public DiagUploader(String accName) {
			httpClient = new HttpInterface(this, accName);
		}

		public HttpInterface getHttpClient() {
			return httpClient;
		}

		@Override
		public void httpInterfaceCallback(HttpRequest response) {
			// Only status 200 removes the sending file, which lets the next sendDiagRecords rename
			// a fresh record file; any other status keeps it for resending.
			if (httpClient.getStatusCode() == 200) {
				try {
					// delete file
					File iseelDiagFile = new File(
							record.getSendFileName(context));
					if(!iseelDiagFile.delete())
					{
						String errStr = String.format("Unable to delete %s",
								record.getSendFileName(context));
						Logger.error(TAG, errStr);
					}
						
					
				} catch (SecurityException e) {
					String errStr = String.format("SecurityException %s",
							e.getMessage());
					Logger.error(TAG, errStr);
				}
				// Logged after a 200 even when the delete above failed.
				Logger.info(TAG, "Successfully sent iSEEL diag records");
			} else {
				String error = String.format(
						"Failed to upload SQM iSEEL diag records: HTTP status=%d",
						httpClient.getStatusCode());
				Logger.error(TAG, error);

				// Response body can contain information on the cause of the
				// error.
				if (httpClient.getResponseData() != null)
					Logger.error(TAG, httpClient.getResponseData());
			}

		}
	
		/**
		 * Passes the URL, method code and XML body straight to the HTTP client.
		 */
		public void sendHttpRequest(String url, int requestMethod,
				String recordData) {
			httpClient.sendHttpRequest(url, requestMethod, recordData);
		}

	}

}
