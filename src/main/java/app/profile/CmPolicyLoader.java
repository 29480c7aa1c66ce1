/*
 * Reads a log-upload policy XML file through a LogUploadPolicyParser and returns the integer error
 * codes that the parser collects. Call initialize first: it clears the held list and parses the
 * file, and any failure is logged rather than thrown. getCommonErrors then points the held list at
 * the parser's own list, so after that call the clear in initialize empties the parser's list as
 * well.
 */
package app.profile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.util.Logger;

public class CmPolicyLoader {

	private String tagName = CmPolicyLoader.class.getName();
	public static final FileNameWithExtension cmPolicyTag = new FileNameWithExtension("GlobalCMPolicy", "XML");
	private List<Integer> commonErrors = new ArrayList<Integer>();
	LogUploadPolicyParser logUploadPolicyParser;

	public CmPolicyLoader() {
		commonErrors = new ArrayList<Integer>();
		logUploadPolicyParser = new LogUploadPolicyParser();
	}

	private void closeQuietly(FileInputStream fileStream) {
		// Close the file
		try {
			if (fileStream != null) {
				fileStream.close();
			}
		} catch (IOException e) {
			Logger.error(tagName, "IOException:", e.getMessage());
		}
	}

	private void readPolicyFile(File toolFileName) {
		if (null == toolFileName)
			return;

		// A missing file is skipped without logging, which leaves the parser's list as it was.
		if (toolFileName.exists()) {
			// Read xml file
			FileInputStream file = null;
			try {
				file = new FileInputStream(toolFileName);
				logUploadPolicyParser.readXML(file);
			} catch (Exception exception) {
				Logger.error(tagName, "Exception:", exception.getMessage());
			} finally {
				closeQuietly(file);
			}
		}
	}

	public List<Integer> getCommonErrors() {
		// Take over the error list collected by the policy parser
		commonErrors = logUploadPolicyParser.getTempErrorsList();
		return commonErrors;
	}

	public void initialize(File toolFileName) {
		commonErrors.clear();
		readPolicyFile(toolFileName);
	}
	
}
