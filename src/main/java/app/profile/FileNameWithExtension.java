/*
 * Pairs a base name with an extension and looks for the file in a directory using the lowercase
 * and then the uppercase form of the extension, keeping the base name's case.
 */
package app.profile;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class FileNameWithExtension {

	final String name;
	final String extension;

	public FileNameWithExtension(String fileName, String extension) {
		super();
		this.name = fileName;
		this.extension = extension;
	}

	public static String combine(String fileName, String extension) {
		return fileName + "." + extension;
	}

	/**
	 * Name "Entitlements" with extension "XML" gives ["Entitlements.xml", "Entitlements.XML"],
	 * lowercase first.
	 */
	public List<String> getFileNamesWithVariedExtn() {
		final List<String> fileNames = new LinkedList<String>();
		fileNames.add(combine(name, extension.toLowerCase(Locale.US)));
		fileNames.add(combine(name, extension.toUpperCase(Locale.US)));
		return fileNames;
	}

	public String getFullFilename() {
		return combine(name, extension);
	}

	/**
	 * Returns the first candidate that exists, so lowercase wins when both exist. A mixed-case
	 * extension such as ".Xml" is never tried, and null is returned when neither candidate exists.
	 */
	public File searchIgnoringExtnCase(final String dirName) {
		for (String fileNameWithCase : getFileNamesWithVariedExtn()) {
			final File file = new File(dirName, fileNameWithCase);
			if (file.exists()) {
				return file;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return getFullFilename();
	}

}
