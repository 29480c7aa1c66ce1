/*
 * Runs one timed HTTP GET download on a background thread and reports its byte count and elapsed
 * nanoseconds to a listener. doInBackground calls downloadFile, which reads the response in
 * 4096-byte chunks, sends progress at most about once a second, and stops early once the time
 * limit passes or the task is cancelled. A static counter shared by every instance tracks how many
 * downloads are running. It is raised in onPreExecute and lowered when a download ends, and its
 * value decides how much overall progress to report and when 100 is sent. onPostExecute hands the
 * final TestResult, or zeros when it is null, to the listener.
 */
package app.speedtest;

import app.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class DownloadTask extends BaseSpeedTask<URL, Integer, TestResult>
{
	private static String logTag2 = "OM.DownloadAsyncTask";
	/**
	 * Shared by all DownloadTask instances, so the count covers every running download and not
	 * only this one.
	 */
	private static final AtomicInteger activeCount = new AtomicInteger();

	private DownloadListener listener;
	/**
	 * Whole seconds, compared with elapsed time truncated to seconds.
	 */
	private final long timeLimit;

	public DownloadTask(DownloadListener listener, long timeLimit)
	{
		this.listener = listener;
		this.timeLimit = timeLimit;
	}

	private void closeInput(BufferedInputStream input)
	{
		if (input != null)
			try {
				input.close();
			} catch (Exception e) {
				Logger.error(logTag2, "Exception:", e.getMessage());
			}
	}

	private void closeOutput(ByteArrayOutputStream output)
	{
		if (output != null)
			try {
				output.close();
			} catch (Exception e) {
				Logger.error(logTag2, "Exception:", e.getMessage());
			}
	}

	/*
	 * Downloads the file and returns the total data read and the time taken (in
	 * nanos)
	 */
	private TestResult downloadFile(URL url)
	{
		HttpURLConnection httpconnection = null;
		BufferedInputStream input = null;
		int lengthOfFile = 0;
		ByteArrayOutputStream output = null;

		int bytesRead = 0;
		long dataBytes = 0;

		long timeTaken = 0;
		boolean result = false;

		Logger.info(logTag2, "downloadFile: ", url.toString());

		try {
			httpconnection = (HttpURLConnection) url.openConnection();
			httpconnection.setRequestMethod("GET");
			httpconnection.setConnectTimeout(5000);
			httpconnection.setReadTimeout(4000);
			httpconnection.connect();

			input = new BufferedInputStream(httpconnection.getInputStream());
			lengthOfFile = httpconnection.getContentLength();

			byte data[] = new byte[4096];
			long startTime = System.nanoTime();
			long sampleTimer = startTime;
			boolean updateUi = false;
			// A read result of 0 or -1 ends the loop; both count as normal completion.
			while ((bytesRead = input.read(data)) > 0) {
				// restart the sampling interval after progress was reported
				if (updateUi)
					sampleTimer = System.nanoTime();

				output = new ByteArrayOutputStream();
				output.write(data, 0, bytesRead);
				dataBytes += bytesRead;
				long currentTime = System.nanoTime();
				timeTaken = currentTime - startTime;

				// Divides by the content length; an unknown or zero length gives a percent of 0.
				int donePercent = lengthOfFile > 0 ? (int) ((100 * dataBytes) / lengthOfFile) : 0;

				// toSeconds truncates, so with a limit of 10 the download stops once 11 full
				// seconds have passed. getAndDecrement returns the count before decrementing. For
				// example, with 3 running tasks and this one at 40 percent, the reported progress
				// is 40 + 60 / 3 = 60.
				if (TimeUnit.NANOSECONDS.toSeconds(timeTaken) > timeLimit) {
					Logger.info(logTag2, "download timeout");
					result = true;
					final int activeDownloads = activeCount.getAndDecrement();
					reportProgress(dataBytes, timeTaken, getDeltaProgress(activeDownloads, donePercent));
					closeInput(input);
					closeOutput(output);
					return (new TestResult(dataBytes, timeTaken, result));
				}
				updateUi = false;
				// sampleTimer only restarts on the chunk after a report, so progress goes out at
				// most about once per second.
				if (TimeUnit.NANOSECONDS.toSeconds(currentTime - sampleTimer) >= 1) {
					updateUi = true;

					reportProgress(dataBytes, timeTaken, donePercent);
				}

				closeOutput(output);

				if (isCancelled()) {
					Logger.info(logTag2, "cancelled download");
					// Cancelling resets the shared counter for every task, not only this one, and
					// returns a null result.
					activeCount.set(0);
					closeInput(input);
					return null;
				}
			}
			timeTaken = System.nanoTime() - startTime;
			closeInput(input);
			result = true;
		} catch (IOException e) {
			// A network error or running out of memory still counts as success when some bytes had
			// already arrived.
			result = (dataBytes != 0);
			Logger.error(logTag2, String.format("IOException", e.getMessage()));
		} catch (OutOfMemoryError e) {
			result = (dataBytes != 0);
			Logger.error(logTag2, String.format("OutOfMemoryError", e.getMessage()));
		} finally {
			if (httpconnection != null)
				httpconnection.disconnect();
		}
		// Only the task whose decrement finds the counter at 1, meaning it was the last one
		// running, reports 100 percent. The timeout path returns before this check.
		if (activeCount.getAndDecrement() == 1)
			reportProgress(dataBytes, timeTaken, 100);

		return (new TestResult(dataBytes, timeTaken, result));
	}

	private void reportProgress(long dataBytes, long timeTaken, int progress)
	{
		if (listener != null)
			listener.onDownloadProgress(dataBytes, timeTaken, progress);
	}

	@Override
	protected TestResult doInBackground(URL... params)
	{
		return downloadFile(params[0]);
	}

	@Override
	protected void onPostExecute(TestResult result)
	{
		super.onPostExecute(result);

		if (listener != null) {
			long dataBytes = 0;
			long timeTaken = 0;
			boolean status = false;
			// A null result, as returned on cancel, is reported as zero bytes, zero time and
			// false.
			if (result != null) {
				dataBytes = result.getDataBytes();
				timeTaken = result.getTimeTaken();
				status = result.getStatus();
			}

			Logger.info(logTag2, "download data: ", Long.toString(dataBytes), "timeTaken: ",
					Long.toString(timeTaken), "result: ", Boolean.toString(status));
			listener.onDownloadTestComplete(dataBytes, timeTaken, status);
		}
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		// Runs on the UI thread before doInBackground starts, so the counter already includes this
		// task when it begins downloading.
		activeCount.getAndIncrement();
	}
}
