/*
 * Two callbacks that a latency task reports to; a listener may be absent, since LatencyTask checks
 * for null before calling it.
 */
package app.speedtest;

import java.net.URL;

/**
 * Callbacks from a latency task: each round trip as it is measured, then the summary for the
 * server.
 */
interface NetworkListener
{
	public void onLatencyTestComplete(URL server, String pingOutput, boolean status);

	public void onLatencyProgress(float latencyMs);
}
