package app.speedtest;

import app.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Measures the round trip to one speed-test server: a few HTTP requests to its URL, timed from
 * the request to the response code. The result is written like the summary of ping ("N packets
 * transmitted, M received, L% packet loss, time Tms" and "rtt min/avg/max/mdev = ... ms"), which
 * SpeedTest parses.
 */
class LatencyTask extends BaseSpeedTask<URL, Integer, TestResult>
{
	private static String logTag = "OM.LatencyAsyncTask";
	private static final int PROBES = 4;
	private static final int TIMEOUT_MS = 2000;

	private NetworkListener listener;

	public LatencyTask(NetworkListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Round trip of one request in milliseconds, or -1 when it failed.
	 */
	private float probe(URL url)
	{
		HttpURLConnection connection = null;
		long start = System.nanoTime();
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setUseCaches(false);
			connection.getResponseCode();
			return (System.nanoTime() - start) / 1000000f;
		} catch (IOException e) {
			Logger.info(logTag, "latency probe failed: ", e.getMessage());
			return -1;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected TestResult doInBackground(URL... params)
	{
		URL url = params[0];
		int received = 0;
		float min = Float.MAX_VALUE, max = 0, sum = 0, sumSquares = 0;
		long start = System.nanoTime();
		for (int i = 0; i < PROBES && !isCancelled(); i++) {
			float rtt = probe(url);
			if (rtt < 0)
				continue;
			received++;
			min = Math.min(min, rtt);
			max = Math.max(max, rtt);
			sum += rtt;
			sumSquares += rtt * rtt;
			if (listener != null)
				listener.onLatencyProgress(rtt);
		}
		if (isCancelled())
			return null;

		long totalMs = (System.nanoTime() - start) / 1000000L;
		String output;
		if (received > 0) {
			float avg = sum / received;
			float mdev = (float) Math.sqrt(Math.max(0, sumSquares / received - avg * avg));
			output = String.format(Locale.US,
					"%d packets transmitted, %d received, %d%% packet loss, time %dms\n"
							+ "rtt min/avg/max/mdev = %.3f/%.3f/%.3f/%.3f ms",
					PROBES, received, (PROBES - received) * 100 / PROBES, totalMs, min, avg, max, mdev);
		} else {
			output = "";
		}
		TestResult result = new TestResult(output, received > 0);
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
