/*
 * Builds an FHIS SQM record as XML text. Attributes are kept in the inherited table; selected ones
 * are read back XML-escaped, put into a JSON object, compressed with ZipUtil and Base64-encoded
 * into a version 3 "fhis" payload. formatFhisRecordFields places the non-empty extAttr1..extAttr4
 * elements before that payload inside an sqmList/diag envelope. getFileName derives a per-record
 * path in the app's private "SQM" directory and adds it to a static list that every instance
 * shares.
 */
package app.sqm;

import android.content.Context;
import android.util.Base64;

import app.util.Logger;
import app.util.TextUtil;
import app.util.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * SQM record for FHIS connections. The FHIS attributes are put into a JSON
 * object, compressed and Base64 encoded into the "fhis" payload (version 3).
 */

@SuppressWarnings("serial")
class FhisRecord extends BaseRecord implements SqmRecord {
	/**
	 * Static and shared by every FhisRecord; addFile and getFileName add to it without duplicates,
	 * and getFileNameList hands out this same list object.
	 */
	public static List<String> fileNameList = new ArrayList<String>();
	private static String TAG = "OM.SQMFhisRecord";

	/**
	 * Adds nothing for a null name or a name already present, so each path appears at most once.
	 */
	public static void addFile(String fileName) {
		if (fileNameList != null && fileName != null)
			if (!(fileNameList.contains(fileName)))
				fileNameList.add(fileName);
	}

	@Override
	public boolean appendFile() {
		return false;
	}

	/**
	 * Only keys with a non-empty escaped value become JSON members. NO_WRAP keeps the Base64 text
	 * on one line inside the payload element.
	 */
	private String buildEncodedRecord() {
		JSONObject obj = new JSONObject();
		putAttributeIfPresent(obj, "probeURL");
		putAttributeIfPresent(obj, "captivePageSource");
		putAttributeIfPresent(obj, "ssid");
		putAttributeIfPresent(obj, "bssid");
		putAttributeIfPresent(obj, "regexMatch");
		putAttributeIfPresent(obj, "regex");
		putAttributeIfPresent(obj, "fhisconfig");
		putAttributeIfPresent(obj, "fhisActionsQueue");
		return Base64.encodeToString(ZipUtil.compress(obj.toString()),
				Base64.NO_WRAP);
	}

	/**
	 * A missing key reads as "" and is skipped. A JSONException is logged and only that key is
	 * dropped, so the rest of the record is still built.
	 */
	private void putAttributeIfPresent(JSONObject obj, String key) {
		try {
			if (!TextUtil.isNullOrEmpty(getAttribute(key)))
				obj.put(key, getAttribute(key));
		} catch (JSONException e) {
			Logger.error(TAG,e.getMessage());
		}
	}

	public static boolean fileListContains(String file) {
		return fileNameList.contains(file);
	}

	public static List<String> getFileNameList() {
		return fileNameList;
	}

	/**
	 * Writes an element only for a non-empty value; for example, extAttr2 = "abc" gives
	 * "<extAttr2>abc</extAttr2>" and a newline.
	 */
	protected void addAttribute(StringBuffer sb, String name) {
		String val = getAttribute(name);
		if (val != null && val.length() > 0)
			sb.append(String.format("<%s>%s</%s>\n", name, val, name));
	}

	/**
	 * Each call rebuilds the encoded data from the current attributes and stamps the time in whole
	 * seconds.
	 */
	String buildPayload() {
		return String
				.format("<payload payloadType=\"%s\" version=\"%d\" timestamp=\"%d\"> %s </payload>",
						"fhis", 3, getCurrentUnixTime(), buildEncodedRecord());
	}

	@Override
	public boolean containsAttribute(String name) {
		return this.containsKey(name);
	}

	/**
	 * Result shape: "<sqmList><diag>" + ext elements + payload + "</diag></sqmList>"; the payload
	 * is appended to the same buffer.
	 */
	public String formatFhisRecordFields() {
		StringBuffer sb = new StringBuffer(1024);
		addAttribute(sb, "extAttr1");
		addAttribute(sb, "extAttr2");
		addAttribute(sb, "extAttr3");
		addAttribute(sb, "extAttr4");

		return String.format("<sqmList><diag>%s</diag></sqmList>",
				sb.append(buildPayload()));
	}

	@Override
	public String getAtrributeValue(String attrName) {
		return this.get(attrName);
	}

	/**
	 * Integer division drops the milliseconds; for example, 12345 ms gives 12.
	 */
	public long getCurrentUnixTime() {
		return ((System.currentTimeMillis()) / 1000l);
	}

	/**
	 * Example: ssid "a/b", extAttr2 "c" at second 42 gives "a_b-c-42-sqm_fhis.xml". Two calls in
	 * the same second with the same values give the same path, which the list keeps only once.
	 */
	@Override
	public String getFileName(Context context) {
		
		// build the file name from the ssid, the extAttr2 value and the
		// current unix time
		long uTime = getCurrentUnixTime();
		String sqmFile = toFileNamePart(getAttribute("ssid")) + "-"
				+ toFileNamePart(getAttribute("extAttr2"))
				+ "-" + uTime + "-" + "sqm_fhis.xml";

		// The index equals the current size, so a new path goes at the end of the list.
		int index = fileNameList.size();

		File fullPath = new File(context.getDir("SQM", Context.MODE_PRIVATE),
				sqmFile);

		if (fileNameList != null)
			if (!(fileNameList.contains(fullPath.toString())))
				fileNameList.add(index, fullPath.toString()); 
		
		return fullPath.toString();

	}

	/**
	 * Turns '/', '\\', the platform separator and NUL into '_', so a value cannot add directory
	 * levels; null becomes "".
	 */
	private static String toFileNamePart(String value) {
		if (value == null)
			return "";
		return value.replace('/', '_').replace('\\', '_')
				.replace(File.separatorChar, '_').replace('\0', '_');
	}

	@Override
	public String getFormattedRecord(Context context) {
		return formatFhisRecordFields();
	}

	/**
	 * FHIS records carry no record type; setRecType ignores its argument.
	 */
	@Override
	public String getRecType() {
		return null;
	}

	@Override
	public String getSQMLogFileName(Context context) {
		return getFileName(context);
	}

	@Override
	public String getSubRecType() {
		return null;
	}

	/**
	 * Same rules as the inherited setAttribute: a null or empty name is rejected and a null value
	 * is stored as "".
	 */
	@Override
	public SetAttributeResult setAttribute(String name, String value) {
		if (name == null || name.length() == 0)
			return SetAttributeResult.ERR_FAIL_INVALID_INPUT_PARAMS;

		if (value == null)
			value = ""; // null values are stored as empty strings
		super.put(name, value);
		return SetAttributeResult.ERR_SUCCESS;
	}

	public void setRecType(String recType) {
		// FHIS records keep no record type
	}

}
