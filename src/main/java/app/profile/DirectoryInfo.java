/*
 * Holds the settings read for one network directory: its id, file name, icon, authentication
 * format and auto-connect choices. Values are fixed at construction and exposed only through
 * getters; the class is Serializable, so instances can be written with standard Java
 * serialization.
 */
package app.profile;

import java.io.Serializable;

public class DirectoryInfo implements Serializable {
	private String directoryId;
	private String dirFileName;
	private String icon;
	private boolean usidEnabled;
	private String authFormat;
	private boolean forcedAutoConnect;
	private EngineParser.AutoConnectMode dirAutoConnect;

	/**
	 * Copies each stored argument into its field as given, with no checks, so null strings or a
	 * null auto-connect mode stay null.
	 */
	public DirectoryInfo(String directoryId, String dirFileName, String certFile,
			String mainUrl, String icon, boolean usidEnabled,
			String authFormat, boolean forcedAutoConnect,
			EngineParser.AutoConnectMode dirAutoConnect) {
		super();
		this.directoryId = directoryId;
		this.dirFileName = dirFileName;
		this.icon = icon;
		this.usidEnabled = usidEnabled;
		this.authFormat = authFormat;
		this.forcedAutoConnect = forcedAutoConnect;
		this.dirAutoConnect = dirAutoConnect;
	}

	public String getAuthFormat() {
		return authFormat;
	}

	public EngineParser.AutoConnectMode getDirAutoConnect() {
		return dirAutoConnect;
	}

	public String getDirFileName() {
		return dirFileName;
	}

	public String getDirectoryId() {
		return directoryId;
	}

	public boolean getForcedAutoConnect() {
		return forcedAutoConnect;
	}

	public String getIcon() {
		return icon;
	}

	public boolean isUsidEnabled() {
		return usidEnabled;
	}

}
