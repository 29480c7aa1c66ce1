/*
 * Carries the bytes of one app process along with its date, app name, package name and process id;
 * the copy constructor copies every field. getKey uses only the package name, so two processes of
 * one package, or records from different dates, share a key.
 */
package app.usage;

/**
 * Bytes of one app process; keyed by its package (process) name.
 */
public class ProcessDataUsage extends DataUsage {
	private final String date;
	private final String appName;
	private final String packageName;
	private final int pid;

	public ProcessDataUsage(String date, String appName, String packageName, int pid, long bytesTx, long bytesRx) {
		super(bytesTx, bytesRx);
		this.date = date;
		this.appName = appName;
		this.packageName = packageName;
		this.pid = pid;
	}

	public ProcessDataUsage(ProcessDataUsage other) {
		this(other.date, other.appName, other.packageName, other.pid, other.bytesTx, other.bytesRx);
	}

	public String getKey() {
		return packageName;
	}

	public String getDate() {
		return date;
	}

	public String getAppName() {
		return appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public int getPid() {
		return pid;
	}

	@Override
	public String toString() {
		return String.format("%s %s pid=%d %s", appName, packageName, pid, super.toString());
	}
}
