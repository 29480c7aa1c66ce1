/*
 * Runs one latency probe in the background against the host part of the URL and turns PingTester's
 * text into a TestResult marked as measured or not. Output matching "<n>ms" is also sent to the
 * listener as progress, and onPostExecute reports the summary whenever a result exists.
 */
package app.speedtest;

import app.util.Logger;
import app.util.NumberParser;

import java.io.IOException;
import java.net.URL;

/**
 * Measures the latency to one speed-test server with PingTester (a TCP connect to its host). The
 * result is PingTester's single "<n>ms" line, which SpeedTest parses.
 */
class LatencyTask extends BaseSpeedTask<URL, Integer, TestResult>
{
	private static String logTag = "OM.LatencyAsyncTask";

	private NetworkListener listener;

	public LatencyTask(NetworkListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TestResult doInBackground(URL... params)
	{
		URL url = params[0];
		// Starts empty so that a failed probe gives an output that fails the pattern and a result
		// with status false.
		String output = "";
		try {
			output = new PingTester().getLatency(url.getHost());
		} catch (IOException | InterruptedException e) {
			Logger.info(logTag, "latency test failed: ", e.getMessage());
		}
		// A cancelled task returns null, which onPostExecute then skips, so the listener gets no
		// summary.
		if (isCancelled())
			return null;
		// Only a whole output such as "23ms" counts; "23.5ms" or any extra text gives false.
		boolean measured = output.matches("\\d+ms");
		if (measured && listener != null)
			listener.onLatencyProgress(NumberParser.getFloat(output.replace("ms", "")));
		TestResult result = new TestResult(output, measured);
		result.setServer(url);
		return result;
	}

	@Override
	protected void onPostExecute(TestResult result)
	{
		super.onPostExecute(result);
		if (listener != null && result != null) {
			Logger.info(logTag, "latency ", result.getServer().toString(), ": ", result.getPingOutput());
			listener.onLatencyTestComplete(result.getServer(), result.getPingOutput(), result.getStatus());
		}
	}
}
