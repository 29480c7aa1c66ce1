package com.sollevel.demeter;

import android.content.Context;

import app.http.HttpCallback;
import app.http.HttpInterface;
import app.http.HttpRequest;
import app.profile.ConfigManager;
import app.util.CoreUtil;
import app.util.Logger;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * DemeterUploader uploads SQM records from the storage directory
 * to the SQM connection quality server when an upload is triggered from
 * a call to uploadRecords. The class uses an Http 
 * client to connect to the server to transmit the records.
 */
class DemeterUploader {
    /**
     * Volatile so cancelUpload from another thread stops the loop between files.
     */
    private volatile boolean uploading;
    private Context context;
    /**
     * Shared with UploadRequest, which deletes this file when the server returns 200.
     */
    private File currentFile = null;    
    DemeterUploader(Context context){
    	this.context = context;
    }
    
	// Close the file reader for the current record
	private void closeReader(FileReader reader) {
		try {
			if (reader != null)
				reader.close();
		} catch (IOException e) {
			Logger.error("SMC.DemeterUploader","IOException: ",
					e.getMessage());
		}
	}
    
	// Receives an array of file names from a directory, deletes the oldest
	// ones beyond the quota and returns how many remain.
	// This method is used to handle file quotas. 
	private int deleteOldest(String[] list, String path, int quota){
		int length = list.length;
		if(length > quota){
			// Sorting by name gives oldest first only if names order by age, as the timestamp in
			// record file names does.
			Arrays.sort(list);
			// Delete rest of the oldest files from this list
			String[] deleteList = Arrays.copyOfRange(list, 0, length - quota);
			if(deleteList.length > 0){
				for(int i = 0; i < deleteList.length; i++){
					File toDelete = new File(path + File.separator + deleteList[i]);
					toDelete.delete();
					length--;
				}
			}
		}
		return length;
	}

	// trimDirectory is used to handle file quotas in the directory passed in.
	private void trimDirectory(File fileDirectory){
		try {
			if (null == fileDirectory || !fileDirectory.exists()||!fileDirectory.isDirectory()) 
				return;
			String[] allFileNamesList = fileDirectory.list();
			// Nothing is trimmed until the directory holds more than 50 entries.
			if(allFileNamesList == null || allFileNamesList.length <= 50)
				return;
			ArrayList<String> regularSQMList = new ArrayList<String> ();
			ArrayList<String> masterSQMList = new ArrayList<String> ();
			for(String filename : allFileNamesList){
				if(filename.contains(DemeterManager.MASTER_RECORD_MARKER))
					masterSQMList.add(filename);
				else
					regularSQMList.add(filename);
			}
			String [] regularSQMs = regularSQMList.toArray(new String[regularSQMList.size()]);
			String [] masterSQMs = masterSQMList.toArray(new String[masterSQMList.size()]);
			// Regular files keep at most 25; master files get 50 minus the regular files left, so
			// the total stays at 50.
			int remaining = deleteOldest(regularSQMs, fileDirectory.getPath(), 25); // Reused for the calculation of master SQM quota
			// Master files get the quota left over by the regular files
			deleteOldest(masterSQMs, fileDirectory.getPath(), 50 - remaining);
		} catch (Exception e) {
			Logger.error("SMC.DemeterUploader", e.getMessage());
		}
	}	
	// Attempts to send the record file to the
	// SQM server.
	private boolean sendRecordFile(File sqmFile) {
		boolean sendResult = false;
		try {
			if (!sqmFile.exists()) {
				return sendResult;
			}
		} catch (SecurityException e) {
			Logger.error("SMC.DemeterUploader",e.getMessage());
			return sendResult;
		}
		// Sized for the file content plus the wrapper tags to avoid regrowing.
		StringBuffer reqBufSBuf = new StringBuffer((int) sqmFile.length()+100);
		reqBufSBuf.append("<sqmList>");
		try {
			// build the string buffer with the record file's content
			FileReader sqmFR = new FileReader(sqmFile);
			try {
				// Read the SQM xml file and add it to the buffer.
				char[] cbuf = new char[1024];
				int len;
				while ((len = sqmFR.read(cbuf)) > 0)
					reqBufSBuf.append(cbuf, 0, len);
			}
			finally {
				// The closing tag is appended even if reading fails partway, but the exception
				// then skips the send.
				reqBufSBuf = reqBufSBuf.append("</sqmList>");
				closeReader(sqmFR);
			}
			String sqmQualityReporter = ConfigManager.getInstance(this.context).getSqmConnectionQualityUrl();
			UploadRequest request = new UploadRequest("iPassSQM");
			request.getHttpClient().setContentType("text/xml");
			request.setPrintStackTrace(false);
			// Sent with the worker-thread flag set, so the response is processed and the file
			// deleted inside this call.
			request.sendHttpRequest(sqmQualityReporter, 1, reqBufSBuf.toString(), true, 20);
		} 
		catch (Exception e) {
			Logger.error("SMC.DemeterUploader", String.format(
					"sendSQMRecords: buffer creation failed %s", e.getMessage()));
		}
		// Always false; success shows only by the file being deleted.
		return sendResult;
	}	
	private void sortByModified(File[] files){
		try {			
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					// Orders oldest modification time first, returning 0 on equal times.
					return f1.lastModified() <= f2.lastModified() ? f1.lastModified() < f2.lastModified() ? -1 : 0 : 1;
				}
			});
		} catch (Exception e) {
			Logger.error("SMC.DemeterUploader", e.getMessage());
		}		
	}
	void cancelUpload(){
		this.uploading = false;
	}
	/**
	 * Records are sent oldest first; a failed send leaves the file for a later upload.
	 */
	void uploadRecords(String sqmDir, String sqmSubDir){
        /*
         * Upload and delete each record file in the directory,
         * oldest first.
         */
		try {		
			uploading = true;
			File fileDirectory = CoreUtil.getSubDirectory(context, sqmDir, sqmSubDir);
			// Delete the oldest files beyond the directory quota
			trimDirectory(fileDirectory);
			if (fileDirectory == null || !fileDirectory.exists()) {
				return;
			}
			File[]files = fileDirectory.listFiles();
			if(files == null || files.length <= 0 )
				return;
			sortByModified(files);
			// Cleared so a response cannot delete a file from an earlier run.
			currentFile = null;
			for (File fileName : files) {
				if (!uploading) {
					Logger.info("SMC.DemeterUploader", "Cancelling upload");
					return;
				}
				if(fileName.isDirectory()){
					continue;
				}
				currentFile = fileName;
				sendRecordFile(currentFile);				 
			}
		} catch (Exception e) {
			Logger.error("SMC.DemeterUploader", e.getMessage());			
		} 
	}
	
	// HTTP upload request callback interface
	private class UploadRequest implements HttpCallback{
		HttpInterface httpClient = null;
		
		public UploadRequest(String tag){
			httpClient = new HttpInterface(this, tag);
		}
		
		public HttpInterface getHttpClient() {
			return httpClient;
		}

		@Override
		public void httpInterfaceCallback(HttpRequest response) {
			
		}
		
		public void processResponse() {
			// Process the response based on HTTP status code. If HTTP status
			// code is 200 then delete the uploaded record, otherwise handle error.
			if (httpClient.getStatusCode() == HttpURLConnection.HTTP_OK) {
				try {
					if(currentFile != null){
						Logger.debug("SMC.DemeterUploader", "Successfully sent demeter " +
								" record ", currentFile.getName());
						if (!currentFile.delete())
							Logger.error("SMC.DemeterUploader",	String.format("Unable to delete %s",currentFile.getName()));
					}		
				}
				catch (SecurityException se) {
					Logger.error("SMC.DemeterUploader",	String.format("SecurityException %s", se.getMessage()));
				}
				Logger.info("SMC.DemeterUploader", "Successfully sent demeter records");
			} 
			else {
				Logger.error(
						"SMC.DemeterUploader",
						String.format(
						"Failed to upload demeter record: HTTP status=%d",
						httpClient.getStatusCode()));
				if(httpClient.getResponseData() != null)
				Logger.error("SMC.DemeterUploader",	httpClient.getResponseData());
			}
		}
		public void sendHttpRequest(String urlString, int method, String data, boolean runInWorkerThread,
				int timeoutInSeconds){			
			// The 20 second timeout is fixed here, whatever timeoutInSeconds is passed.
			if(httpClient.sendHttpRequest(urlString, method, data, runInWorkerThread, 20))
				Logger.info("SMC.DemeterUploader", "sendHttpRequest return value=", true);			
			if(runInWorkerThread){
				processResponse();
			}
		}

		public void setPrintStackTrace(boolean printStackTrace){
			httpClient.printStackTrace(printStackTrace);
		}
	}
}
