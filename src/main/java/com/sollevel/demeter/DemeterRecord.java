/*
 * Builds one queued Demeter record as an XML diag entry and tells the record writer where to store
 * it. Callers set the record type and extended attributes. getFormattedRecord then wraps the
 * non-empty extAttr1 to extAttr5 values and the payload in a diag element. The payload and the
 * dbsave flag are static, so the latest constructor call and the latest setTestMode value apply to
 * every instance.
 */
package com.sollevel.demeter;

import android.content.Context;

import app.sqm.BaseRecord;
import app.sqm.SqmRecord;
import app.util.CoreUtil;
import app.util.Logger;

import java.io.File;

class DemeterRecord extends BaseRecord implements SqmRecord {
	private String recType;
	private static String payload;
	private static boolean dbSave;

	public DemeterRecord(String sPayload) {
		payload = sPayload;
	}

	public static void setTestMode(boolean testMode) {
		dbSave = testMode;
	}

	protected void addAttribute(StringBuffer buffer, String attrParam) {
		String attrString = getAttribute(attrParam);
		if (null != attrString && attrString.length() > 0) {
			// Each present attribute becomes its own element followed by a newline, e.g. extAttr1
			// "P1.V2" gives <extAttr1>P1.V2</extAttr1>; null or empty values are left out.
			buffer.append(String.format("<%s>%s</%s>\n", attrParam, attrString, attrParam));
		}
	}
	@Override
	public boolean appendFile() {
		return true;
	}
	
	@Override
	public boolean containsAttribute(String name) {
		return containsKey(name);
	}

	// This routine formats the record's extended attributes and the
	// Demeter payload into an XML diag entry.
	public String formatDemeterRecordFields() {
		StringBuffer sqmSB = new StringBuffer(1024);
		String sqmReturn = null;
		try {
			addAttribute(sqmSB, "extAttr1");
			addAttribute(sqmSB, "extAttr2");
			addAttribute(sqmSB, "extAttr3");
			addAttribute(sqmSB, "extAttr4");
			addAttribute(sqmSB, "extAttr5");
			String pl = "<payload payloadType=\"demeter\" version=\"16\" timestamp=\"" + System.currentTimeMillis() + "\" dbsave=\""
					+ Boolean.toString(dbSave) +"\">" + payload + "</payload>";
			
			String sqmString = "<diag version=\"1\">" + sqmSB + pl + "</diag>";
			Logger.info(DemeterRecord.class.getSimpleName(), sqmString);
			sqmReturn = sqmString;
		} catch (Exception e) {
			// On any failure the error is logged and null is returned instead of a partial entry.
			Logger.error(DemeterRecord.class.getSimpleName(), e.getMessage());
		}
		return sqmReturn;
	}

	@Override
	public String getAtrributeValue(String name) {
		return getAttribute(name);
	}

	@Override
	public String getFileName(Context c) {
		File dir = CoreUtil.getSubDirectory(c, "Demeter", "Queued/Records");
		// For record type "start" at time 5000 this yields demeter_start_5000.xml under the
		// Queued/Records subdirectory of Demeter.
		String name = "demeter_" + recType + "_" + System.currentTimeMillis() + ".xml";
		File file = new File(dir, name);
		if (file.exists()) {
			// Get a new time stamp for the filename.
			name = "demeter_" + recType + "_" + System.currentTimeMillis() + ".xml";
		}
		return file.toString();
	}

	@Override
	public String getFormattedRecord(Context c) {
		return formatDemeterRecordFields();
	}

	@Override
	public String getRecType() {
		return recType;
	}

	@Override
	public String getSQMLogFileName(Context c) {
		// Unlike the queued file name, the log file name has no timestamp, so all records of one
		// type share it.
		File dir = c.getDir("Demeter", 0);
		return (new File(dir, "demeter_" + recType + ".xml")).toString();
	}

	@Override
	public String getSubRecType() {
		return null;
	}

	public void setRecType(String recType) {
		this.recType = recType;
	}
}
