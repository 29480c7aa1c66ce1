/*
 * Builds false-positive diagnostic records and prepares the stored ones for sending.
 * createFalsePositiveRecord clears the one shared FalsePositiveRecord and fills it from the given
 * accumulator group, the network service's BSSID list and the global location accumulator. It then
 * hands the record to SqmDataCollector, which adds it to the pending file.
 * sendFalsePositiveRecords renames the pending file to the sending file and reads it into a buffer
 * wrapped in the record's XML header and footer.
 */
package app.sqm;

import android.content.Context;

import app.diagnostic.AccumulatorGroup;
import app.diagnostic.AccumulatorManager;
import app.network2.NetworkService;
import app.profile.ApplicationPrefs;
import app.util.Logger;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * False Positive Helper class. Creates false positive records
 * 
 * 
 */
 
class FalsePositiveHelper
{
	
	/**
	 * The same record object is reused for every call and cleared at the start of each one, so
	 * attributes from an earlier record do not carry over.
	 */
	private FalsePositiveRecord record = new FalsePositiveRecord();
	private Context context;
	private static FalsePositiveHelper instance;
	private static String TAG = "OM.SQMFalsePositiveHelper";
	
	public FalsePositiveHelper(Context context)
	{
		this.context = context;
	}
		
	private void closeReader(FileReader reader) {
		if(reader != null) {
			try {
				reader.close();
			} catch(IOException e) {
				Logger.error(TAG, "IOException: ", e.getMessage());
			}
		}
	}
	
	private void setRecordAttribute(String key, String value) {
		record.setAttribute(key, value);
	}
	
	private void loadBssids(String ssid) {
		if(ssid != null) {
			List<String> listVal = NetworkService.getInstance(this.context).getAssociatedBSSIDs(ssid);
			record.setBSSIDS(listVal);
		}
	}
	
	
	/**
	 * gets an instance of the FalsePositiveHelper class
	 * @param context
	 * @return
	 */
	public static FalsePositiveHelper getInstance(Context context)
	{		
		if (instance == null){			
			return new FalsePositiveHelper(context);			
		}
		return instance;
	}	
	

	
	/**
	 * create a false positive record and write it
	 * 
	 * @param acAmIOnTrace
	 * @param bssid
	 */
	public void createFalsePositiveRecord(AccumulatorGroup acAmIOnTrace, String bssid) {
		
		if (record != null) {
			record.clear();
			
			// The three extAttr values become the plain XML elements of the diag record, while
			// reasonCode goes into the JSON payload.
			setRecordAttribute("extAttr1", ApplicationPrefs.getInstance(this.context).getClientID());
			setRecordAttribute("extAttr2", bssid); 		// tracking ID
			setRecordAttribute("extAttr3", acAmIOnTrace.getValue("locClass")); 
			setRecordAttribute("reasonCode", acAmIOnTrace.getValue("conn_fp_reasoncode"));
		
			// network
			AccumulatorGroup agNetworkInfo = acAmIOnTrace.getAccumulator("NetworkInfo");
			// Stays null when the group has no NetworkInfo, so no BSSID lookup is made.
			String ssid = null;
			if (agNetworkInfo != null){
				ssid =  agNetworkInfo.getValue("ssid");			
				loadBssids(ssid);					
			}
	
			AccumulatorManager acManager = AccumulatorManager.getInstance();
			AccumulatorGroup agLocationInfo = (acManager.getAccumulator("locationInfo"));
		
			// Lat, Lon and Source feed the record's location object, which is added only when Lat
			// or Lon is non-empty.
			if (agLocationInfo != null){
				
				setRecordAttribute("Lon",  agLocationInfo.getValue("longitude")); 
			    setRecordAttribute("Lat",  agLocationInfo.getValue("latitude")); 
			    setRecordAttribute("Source",  agLocationInfo.getValue("locationSource")); 
		  
			}
		
			SqmDataCollector sqmDataCollector = SqmDataCollector.getInstance(this.context);
			// prepare sqm variable
			record.setRecType("diag");		
			sqmDataCollector.writeSQMRecord(record);
		}
	
	}	
	
	/**
	 * Move pending FP records to the sending file and read them into a buffer
	 */
	public void sendFalsePositiveRecords() {

		  File sqmFile = new File(record.getFileName(this.context));
		  File sqmSendFile = new File(record.getSendFileName(this.context));
	
		  // The lock makes the existence checks and the rename one step per helper object.
		  synchronized (this) 
		  {
			  try {
				  // If a sending file is left from an earlier call, it is used as is and the
				  // pending file stays in place. New records keep being added to the pending file
				  // until the next rename.
				  if (sqmSendFile.exists() == false){
					  if (sqmFile.exists() == false){
						  return;
					  }
					  else{
						  sqmFile.renameTo(sqmSendFile);
					  }
				  }
			  }
			  catch (SecurityException e){
				  String logMessage = String.format("sendSQMRecords: rename failed %s", e.getMessage());
				  Logger.error(TAG, logMessage);
				  return;
			  }				
		  }
	
		  long fileSize = sqmSendFile.length();
		  
		  // A sending file of 0 bytes, or of 350001 bytes or more, is deleted and nothing is read.
		  if ((fileSize > 350000L) || (fileSize == 0)) {
			  sqmSendFile.delete();
			  Logger.error(TAG, "SQM file is too large, ignoring sendFalsePositiveRecords() and deleting existing contents");
			  return;
		  }
		  
	
		  // Sized to the file length plus 100 characters to leave room for the header and footer.
		  StringBuffer sendData = new StringBuffer((int)sqmSendFile.length() + 100);
		  sendData.append(record.getXMLHeader()); 
		  FileReader sqmFilerdr = null;
		  try 
		  {
			
			  // read the records to be sent into a buffer
			  sqmFilerdr = new FileReader(sqmSendFile);
			  char[] data = new char[1024];
			  int sqmdataLen;
			  // Reads in chunks of up to 1024 chars until read returns -1 at end of file.
			  while ((sqmdataLen = sqmFilerdr.read(data)) > 0) {
				  sendData.append(data, 0, sqmdataLen);
			  }
			  sendData.append(record.getXMLFooter());			 
		  }
		  catch (Exception e) 
		  {
			  String logMessage = String.format("sendSQMRecords: buffer creation failed %s", e.getMessage());
			  Logger.error(TAG, logMessage);
		  }
		  finally {
			  closeReader(sqmFilerdr);
		  }
		  
	}

	
}
