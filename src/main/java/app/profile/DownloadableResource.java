/*
 * Describes one downloadable file by name, compression flag and URL, and fetches it into a private
 * app directory through HttpUtil.
 */
package app.profile;

import android.content.Context;

import java.io.File;

import app.http2.HttpUtil;
import app.util.Logger;

public class DownloadableResource {

	private String name;
	private boolean compressed;
	private String filename;
	private String url;

	public DownloadableResource(String name, boolean compressed,
			String urlWithPath) {
		this.name = name;
		this.compressed = compressed;
		// The filename is the text after the last slash, or the whole string when there is no
		// slash. Example: "a/b c.zip" gives filename "b c.zip", and since only the url has its
		// spaces encoded, url becomes "a/b%20c.zip".
		int lastSlash = urlWithPath.lastIndexOf('/');
		if (lastSlash >= 0) {
			filename = urlWithPath.substring(lastSlash + 1);
		} else {
			filename = urlWithPath;
		}

		url = urlWithPath.replace(" ", "%20");
	}

	/**
	 * Downloads a file represented by this class into internal storage folder
	 * @param context
	 * @return
	 */
	public boolean downloadToInternalMemory(Context context, String subDir) {
		// create directory if it does not exist
		File path = context.getDir(subDir, Context.MODE_PRIVATE);
		path = new File(path, "");
		// Context.getDir creates the directory when it is missing, so this branch is taken only if
		// that creation failed.
		if (!path.exists()) {
			Logger.error("OM.ResourceXml", "Failed to create directory");
			return false;
		}

		String pathString = path.getAbsolutePath() + "/" + filename;
		// HttpUtil's result is returned unchanged; the log lines are the only other effect.
		boolean res = HttpUtil.downloadFile(url, pathString);
		if (res) {
			Logger.info("OM.ResourceXml", "Downloaded " + pathString);
		} else {
			Logger.error("OM.ResourceXml", "FAILED TO DOWNLOAD " + pathString);
		}
		return res;
	}

	public String getFilename() {
		return filename;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public boolean isCompressed() {
		return compressed;
	}

}
