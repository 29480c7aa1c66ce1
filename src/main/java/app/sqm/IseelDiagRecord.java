/*
 * Holds one iSEEL diag record: the extAttr values live in the inherited table, while nai and the
 * record type are plain fields. formatRecordFields emits the non-empty extAttr elements, then a
 * version 1 "iseelcheck" payload whose JSON is {"iseelRequestDetails":{"nai":...}}, all inside a
 * diag element that names its schema. Records use the fixed file iseel_diag.xml in the private
 * "SQM" directory. During upload that file is renamed to sending_iseel_diag.xml, and
 * getXMLHeader/getXMLFooter supply the sqmList wrapper placed around the file's contents.
 */
package app.sqm;

import android.content.Context;

import app.util.Logger;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * iSEEL diag record. The record is written as a <diag> element holding the
 * extAttr1..extAttr4 elements followed by an "iseelcheck" payload.
 */

class IseelDiagRecord extends BaseRecord implements SqmRecord {
	
	private String  recType;
	private String  subRecType;
	/**
	 * Set by setNai and read only when the payload is built; unlike the extAttr values it is not
	 * XML-escaped.
	 */
	private String nai;

	/**
	 * The timestamp here is in milliseconds. If building the JSON throws, the payload element is
	 * emitted with an empty body.
	 */
	String buildIseelPayload()
	{
		String payloadString = "";
		try {
			JSONObject iseelRequestDetailsSubObj = new JSONObject();
			iseelRequestDetailsSubObj.put("nai", nai);
			JSONObject iseelRequestDetailsObj = new JSONObject();
			iseelRequestDetailsObj.put("iseelRequestDetails",
					iseelRequestDetailsSubObj);
			payloadString = iseelRequestDetailsObj.toString();
		} catch (JSONException e) {
			Logger.error("OM.SQMIseelDiagRecord", e.getMessage());
		}
		payloadString = String
				.format("<payload payloadType=\"%s\" version=\"%d\" timestamp=\"%d\">%s</payload>",
						"iseelcheck", 1, System.currentTimeMillis(),
						payloadString);
		return payloadString;
	}

	/**
	 * Skips empty values, since getAttribute returns "" for missing keys.
	 */
	protected void addAttribute(StringBuffer sb, String name) {
		String val = getAttribute(name);
		if (val != null && val.length() > 0) 
			sb.append(String.format("<%s>%s</%s>\n", name, val, name));
	}

	@Override
	public boolean appendFile() {
		return true;
	}

	@Override
	public boolean containsAttribute(String name) {
		return this.containsKey(name);
	}

	/**
	 * The ext elements come before the payload inside one diag element, with newlines around the
	 * content.
	 */
	public String formatRecordFields() {
		StringBuffer sb = new StringBuffer(1024);
		addAttribute(sb, "extAttr1");
		addAttribute(sb, "extAttr2");
		addAttribute(sb, "extAttr3");
		addAttribute(sb, "extAttr4");
		return String
				.format("<diag %s>\n%s\n</diag>", "xsi:noNamespaceSchemaLocation=\"diag.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"", sb.append(buildIseelPayload()).toString()
						.toString());
	}

	@Override
	public String getAtrributeValue(String attrName) {
		return this.get(attrName);
	}

	/**
	 * Fixed name, so every record shares one file in the private SQM directory.
	 */
	@Override
	public String getFileName(Context context) {
		String sqmFile = "iseel_diag.xml";
		File fullPath = new File(context.getDir("SQM", Context.MODE_PRIVATE),
				sqmFile);
		return fullPath.toString();
	}

	@Override
	public String getFormattedRecord(Context context) {
		return formatRecordFields();
	}

	@Override
	public String getRecType() {
		return recType;
	}

	@Override
	public String getSQMLogFileName(Context context) {
		return getFileName(context);
	}

	/**
	 * Uses the same directory as getFileName, so renaming between the two names stays within one
	 * folder.
	 */
	public String getSendFileName(Context context) {
		String sendSQMFile = "sending_iseel_diag.xml"; // the record file is
															// renamed to this
															// name while it
															// is being sent
		File fullPath = new File(context.getDir("SQM", Context.MODE_PRIVATE),
				sendSQMFile);
		return fullPath.toString();
	}

	@Override
	public String getSubRecType() {
		return subRecType;
	}

	public String getXMLFooter() {
		return "</sqmList>";
	}

	public String getXMLHeader() {
		return "<sqmList>";
	}

	void setNai(String nai) {
		this.nai = nai;
	}


	public void setRecType(String recType) {
		this.recType = recType;
	}	

}
