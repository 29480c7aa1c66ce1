/*
 * Holds the timeouts, upload size and download resource for one test run.
 */
package app.profile;

public class TestParams {

	private String downloadResource;
	private int uploadSize;
	private long downloadTimeout;
	private long uploadTimeout;

	/**
	 * With this constructor uploadSize stays 0, and downloadResource stays null until
	 * setDownloadResource is called.
	 */
	public TestParams(ProfilerParser.TestType test, long downloadTimeout, long uploadTimeout) {
		this.downloadTimeout = downloadTimeout;
		this.uploadTimeout = uploadTimeout;

	}

	/**
	 * Stores the two timeouts and the upload size; downloadResource is set afterwards through its
	 * setter.
	 */
	public TestParams(ProfilerParser.TestType test, long downloadTimeout, long uploadTimeout,
			int number, int uploadSize) {
		this.downloadTimeout = downloadTimeout;
		this.uploadTimeout = uploadTimeout;
		this.uploadSize = uploadSize;

	}

	/**
	 * @return the downloadResource
	 */
	public String getDownloadResource() {
		return downloadResource;
	}

	/**
	 * @return the downloadTimeout
	 */
	public long getDownloadTimeout() {
		return downloadTimeout;
	}

	/**
	 * @return the uploadSize
	 */
	public int getUploadSize() {
		return uploadSize;
	}

	/**
	 * @return the uploadTimeout
	 */
	public long getUploadTimeout() {
		return uploadTimeout;
	}

	/**
	 * @param downloadResource
	 *            the downloadResource to set
	 */
	public void setDownloadResource(String downloadResource) {
		this.downloadResource = downloadResource;
	}

}
