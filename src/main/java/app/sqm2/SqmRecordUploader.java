/*
 * Uploads queued SQM connection record files from the feature directory "SQM" and subdirectory
 * "Queued/SQMConnection", returned by CoreUtil.getSubDirectory. startUpload launches an AsyncTask
 * unless one is already running. The task sorts the files oldest first, reads each plain file
 * whole and sends it as text/xml to the configured SQM URL as a blocking request. After each send,
 * HttpUploader.handleResponse deletes the file on HTTP 200 through the lastFile field, which the
 * task sets just before uploading that file. cancelUpload cancels a running task, and the loop
 * checks for cancellation between files.
 */
package app.sqm2;

import android.content.Context;
import android.os.AsyncTask;

import app.http.HttpCallback;
import app.http.HttpInterface;
import app.http.HttpRequest;
import app.profile.ConfigManager;
import app.util.CoreUtil;
import app.util.Logger;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

class SqmRecordUploader {

	private Context context = null;

    private UploadTask uploadTask = null;

    /**
     * Written by the background loop before each upload and read by handleResponse. Because
     * requests block, it always names the file that was just sent.
     */
    private File lastFile = null;


	SqmRecordUploader(Context context)
	{
		this.context = context;
	}

    private void closeQuietly(FileReader in)
    {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                Logger.error("SMC.SQMUploader", "IOException: ", e.getMessage());
            }
        }
    }

	/**
	 * Stops before reading if exists() throws SecurityException or the file is gone. Any read or
	 * send exception is logged here rather than passed to the loop, so the next file is still
	 * tried.
	 */
	private boolean uploadFile(File file) {

        boolean result = false;
        boolean fileExists = false;
        FileReader fin = null;

		try {
            fileExists = file.exists();
        } catch (SecurityException e) {
            Logger.error("SMC.SQMUploader", e.getMessage());
            return result;
        }

        if (!fileExists) {
            return result;
        }

        // Pre-sizes the buffer to the file length plus 100 characters to avoid regrowth for
        // typical files.
        StringBuilder builder = new StringBuilder(100 + (int)file.length());

        try {
            fin = new FileReader(file);

            int maxBytes = 1024;
            char[] buf = new char[maxBytes];
            int readBytes;

            // read returns at least one character or -1 at end of file, so the loop ends exactly
            // at end of file. FileReader decodes with the platform default charset.
            while ((readBytes = fin.read(buf)) > 0) {
                builder.append(buf, 0, readBytes);
            }

            closeQuietly(fin);

            String sqmURL = ConfigManager.getInstance(context).getSqmConnectionUrl();
            HttpUploader uploader = new HttpUploader("ExampleSQM");
            uploader.getHttpClient().setContentType("text/xml");
            uploader.setPrintStackTrace(false);
            // The final true makes the send blocking, so the response is handled and the file
            // possibly deleted before the loop moves on to the next file.
            uploader.sendHttpRequest(sqmURL, 1, builder.toString(), true);
        } catch (Exception e) {
            Logger.error("SMC.SQMUploader", String.format("sendSQMRecords: buffer creation failed %s", e.getMessage()));
        }

		return result;
	}


	private class HttpUploader implements HttpCallback
	{
		HttpInterface httpClient = null;

		public HttpUploader(String tag)
		{
			httpClient = new HttpInterface(this, tag);
		}

		@Override
		public void httpInterfaceCallback(HttpRequest response)
        {
            // not used
		}

        /**
         * Only status 200 counts as success. Any other status, for example 204, keeps the file for
         * a later run and logs the status and any response body.
         */
        void handleResponse() {
            int status = httpClient.getStatusCode();

            if (status == 200) {
                try {
                    if ((lastFile != null) && (!lastFile.delete())) {
                        Logger.error("SMC.SQMUploader", String.format("Unable to delete %s", lastFile.getName()));
                    }
                } catch (SecurityException e) {
                    Logger.error("SMC.SQMUploader", String.format("SecurityException %s", e.getMessage()));
                }
            } else {
                Logger.error("SMC.SQMUploader", String.format("Failed to upload SQM connection record: HTTP status=%d",
                    status));

                String data = httpClient.getResponseData();

                if (data != null) {
                    Logger.error("SMC.SQMUploader", data);
                }
            }
        }

		public HttpInterface getHttpClient() { return httpClient; }

        public void sendHttpRequest(String url, int method, String data, boolean blocking)
        {
            httpClient.sendHttpRequest(url, method, data, blocking, 20);
            // Non-blocking sends skip response handling entirely, so deletion only happens on the
            // blocking path used by uploadFile.
            if (blocking) handleResponse();
        }

        public void setPrintStackTrace(boolean bTrace)
        {
            httpClient.printStackTrace(bTrace);
        }
	}

	/**
	 * Sorts ascending by modification time, oldest first. It compares with > and < instead of
	 * subtracting, which avoids narrowing a long difference to int. On an exception the array
	 * keeps whatever order it has.
	 */
	private void sortByModifiedTime(File[] files)
	{
		try 
		{
			Arrays.sort(files, new Comparator<File>()
			{
                @Override
				public int compare(File file1, File file2)
				{
					if (file1.lastModified() > file2.lastModified())
					{
						return 1;
					}
					else if (file1.lastModified() < file2.lastModified())
					{
						return -1;
					}
					else
					{
						return 0;
					}
				}
			});
		}
		catch (Exception e)
		{
			Logger.error("SMC.SQMUploader", e.getMessage());
		}
	}

	/**
	 * Cancels only a RUNNING task; cancel(true) may interrupt the thread, and the loop also stops
	 * at its next isCancelled check.
	 */
	void cancelUpload()
	{
		if (uploadTask != null && uploadTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			uploadTask.cancel(true);
		}
	}

	/**
	 * A new task is created whenever none exists or the previous one is not RUNNING, because an
	 * AsyncTask instance can be executed only once.
	 */
	void startUpload()
	{
		if (uploadTask == null || uploadTask.getStatus() != AsyncTask.Status.RUNNING)
		{
			Logger.info("SMC.SQMUploader", "Starting SQM connection record upload");
			uploadTask = new UploadTask(context);

			String params[] = {"SQM", "Queued/SQMConnection"};
			uploadTask.execute(params);
		}
	}


	private class UploadTask extends AsyncTask<String, Void, Void>
	{
		private Context context = null;

		UploadTask(Context context)
		{
			this.context = context;
		}

        @Override
		protected Void doInBackground(String... params)
		{
			// Any parameter count other than two makes the task do nothing.
			if (params.length == 2)
			{
                String feature = params[0];
                String subFeature = params[1];

				try
				{
                    File sqmDir = CoreUtil.getSubDirectory(context, feature, subFeature);

					if (sqmDir != null && sqmDir.exists())
					{
						File[] files = sqmDir.listFiles();

						// Sort files by modification time; this will ensure that the oldest records are uploaded first.
						if (files != null && files.length > 0)
						{
							sortByModifiedTime(files);
                        } else {
                            // An empty or unlistable directory ends the task without logging
                            // completion.
                            return null;
                        }

                        lastFile = null;

						for (File file : files)
						{
							if (isCancelled())
							{
								Logger.info("SMC.SQMUploader", "Stopping SQM connection record upload");
								break;
							}

							// Subdirectories are skipped; only plain files are uploaded.
							if (!file.isDirectory())
							{
								lastFile = file;
								uploadFile(file);
							}
						}

						if (!isCancelled())
						{
							Logger.info("SMC.SQMUploader", "SQM connection record upload complete");
						}
					}
				}
				catch (Exception e)
				{
					Logger.error("SMC.SQMUploader", e.getMessage());
				}
			}

			return null;
		}

    }

}
