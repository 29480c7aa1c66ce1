package app.sqm;

import android.content.Context;

import app.util.Logger;
import app.util.TextUtil;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents false positive SQM record.
 * Connection-specific.
 * 
 */
class FalsePositiveRecord  extends BaseRecord implements SqmRecord {
	
	private String recType;
	private String subRecType;
	private List<String> bssids;
	private static String TAG = "OM.SQMFalsePositiveRecord";	
	
	@Override
	public String getRecType() {
		
		return recType;
	}

	public void setRecType(String recType) {
		this.recType = recType;
	}


	@Override
	public String getSubRecType() {
			
			return subRecType;
		}
	
	/**
	 * get file name including path
	 * 	<br> <br>
	 * <b>implements:</b> 
	 * 	SqmRecord.getFileName
	 */
	@Override
	public String getFileName(Context context) {
			
		File sqmFalsePositiveDirectory = context.getDir("SQM", Context.MODE_PRIVATE);
		return new File(sqmFalsePositiveDirectory, "sqm_false_positive.xml").toString();
			
		}
	
	/**
	 * get file name of the false positive file being sent
	 * 
	 * @param context
	 * @return
	 */
	public String getSendFileName(Context context) {
		
		File sqmFalsePositiveDirectory = context.getDir("SQM", Context.MODE_PRIVATE);
		return new File(sqmFalsePositiveDirectory, "sending_sqm_false_positive.xml").toString();
			
	}


	/**
	 * append sqm record to existing file
	 */
	@Override
	public boolean appendFile() {
		
		// False positive records are added to the pending file instead of replacing it.
		return true;
	}

	

	/**
	 * return false positive data from FalsePositiveRecord record's
	 * 	fields. formatted in xml
	 * 	<br> <br>
	 * <b> @precondition:</b> attributes must be set via SetAttribute first
	 * <b>implements:</b> 
	 * 	SqmRecord.getFormattedRecord
	 */
	@Override
	public String getFormattedRecord(Context context){
		
		String formattedRecord = "";
		
		formattedRecord = formatFPRecordFields();
		
		
		return formattedRecord;
	}
	
	private JSONArray buildBssidArray() {
		
		JSONArray bssidArray = null;
		
		// A null or empty list gives null, so no BSSIDs key is added at all.
		if(bssids != null && bssids.size() > 0) {
			bssidArray = new JSONArray();
			for(String bssid: bssids) {
				bssidArray.put(bssid);
			}
		}
		
		return bssidArray;
		
	}
	
	private JSONObject buildLocationObject() {
		
		JSONObject obj = new JSONObject();
		
		try {
			obj.put("Lat", getAttribute("Lat"));
			obj.put("Lon", getAttribute("Lon"));
			obj.put("Source", getAttribute("Source"));
		} catch (JSONException e) {
			Logger.error(TAG, e.getMessage());			
		}
		
		return obj;
	}
	
	private JSONObject buildFprObject() {
		
		JSONObject fpr = new JSONObject();
		
		try {
			
			// reason code
			fpr.put("reasonCode", getAttribute("reasonCode"));
			
			// bssids
			JSONArray bssidArray = buildBssidArray();
			if(bssidArray != null) {
				fpr.put("BSSIDs", bssidArray);
			}
			
			// location
			String lat = getAttribute("Lat");
			String lon = getAttribute("Lon");
			// The location object is added when either latitude or longitude is present; the other
			// may then be missing from it.
			if(!TextUtil.isNullOrEmpty(lat) || !TextUtil.isNullOrEmpty(lon)) {
				fpr.put("Loc", buildLocationObject());
			}
			
			
		} catch (JSONException e) {
			Logger.error(TAG, e.getMessage());
		}
	
		return fpr;
	}
	
	private String buildJsonPayload() {
		
		JSONObject json = new JSONObject();
		
		try {
			json.put("fpr", buildFprObject());
		} catch (JSONException e) {
			Logger.error(TAG, e.getMessage());
		}
		
		return json.toString();
	}
    
	/**
	 * construct payload string in xml of the false positive record
	 * 
	 * @return payload string in xml
	 */
	String buildPayload() {
		
		// The timestamp is the time of formatting, not the time the values were gathered. Example:
		// <payload payloadType="fpr" version="2" timestamp="..."> {"fpr":{...}} </payload>.
		String payload = String.format("<payload payloadType=\"%s\" version=\"%d\" timestamp=\"%d\"> %s </payload>",
										"fpr",
										2,
										System.currentTimeMillis(),
										buildJsonPayload()); 
		return payload;
	}
	
	/**
	 * construct data used in false positive record
	 * 	in xml format
	 * <br> <br>
	 */
	public String formatFPRecordFields() {
		
		StringBuffer buf = new StringBuffer(1024);

		addAttribute(buf, "extAttr1");  // client id
		addAttribute(buf, "extAttr2");  // tracking id
		addAttribute(buf, "extAttr3");  // location class			
		
		// The element lines come first, with the JSON payload after them inside the diag element.
		return String.format("<diag>%s</diag>", buf + buildPayload());
	}
	
	protected void addAttribute(StringBuffer data,String name)
	{
		String value = super.getAttribute(name);
		if (value != null && value.length() > 0)
		{
			data.append(String.format("<%s>%s</%s>\n", name, value,name));
		}
	}

	/**
	 * gets value of an attribute by key
	 * @param key
	 * @return
	 */
	@Override
	public String getAtrributeValue(String key)
	{
		return get(key);
	}
	
	@Override
	public boolean containsAttribute(String key)
	{
		return containsKey(key);
	}

	public String getXMLHeader(){
		
		return "<sqmList>";
	}
	
	public String getXMLFooter(){
		
		return "</sqmList>";
	}

	@Override
	public String getSQMLogFileName(Context context) {
		return getFileName(context);
	}	
	
	public void setBSSIDS(List<String> data) {
		bssids = data;
	}
	
}
