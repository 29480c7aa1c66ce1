/*
 * Callbacks a download task makes for periodic progress and its final result.
 */
package app.speedtest;

interface DownloadListener
{
	public void onDownloadTestComplete(long dataBytes, long timeTaken, boolean status);

	public void onDownloadProgress(long dataBytes, long timeTaken, int progress);
}
