/*
 * Turns a record type and payload into a DemeterRecord tagged with the profile and client
 * identity, and hands it to the shared SQM data collector for writing. The constructor sets the
 * static dbsave flag on DemeterRecord, so it affects every record formatted afterward, not just
 * those made here. Both overloads fill extAttr1 and extAttr2 the same way. The longer one also
 * adds the ssid, a suspended marker and the vnspType value.
 */
package com.sollevel.demeter;

import android.content.Context;

import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.sqm.SqmDataCollector;
import app.sqm.SqmResult;
import app.util.Logger;
import app.util.TextUtil;

/**
 * DemeterRecorder routines are used to setup, and create a DemeterRecord object 
 * for specific records.
 */
class DemeterRecorder {
	
	private static String logTag = "OM."
			+ DemeterRecorder.class.getSimpleName();
	private Context context;

	DemeterRecorder(boolean dbSave, Context ct) {
		DemeterRecord.setTestMode(dbSave);
		this.context = ct;
	}
	
	// Method to create a DemeterRecord object, specify the record type,
	// add any required attributes, and write the record to storage.
	public void createRecordFile(Context ct, String recType, String payload) {
		// Locking on this instance serialises record creation, which matters because DemeterRecord
		// keeps its payload in a static field that each new record overwrites.
		synchronized (this) {
			Logger.debug(logTag, "createRecordFile for", recType, "type");
			DemeterRecord sqm = new DemeterRecord(payload);
			ConfigManager m = ConfigManager.getInstance(ct);
			String profileID = m.getProfileID();
			String profileVersion = m.getProfileVersion();
			StringBuilder profileIDVersion = null;
			// extAttr1 is built as ID.Vversion: ID " AB " with version "4" gives "AB.V4", a
			// missing version gives "AB.V0", and a missing ID gives "", which the record then
			// omits.
			if(!TextUtil.isNullOrEmpty(profileID)){
				profileIDVersion = new  StringBuilder(profileID.trim());
				profileIDVersion.append(".V");
				if(TextUtil.isNullOrEmpty(profileVersion)){
					profileIDVersion.append("0");
				}else{
					profileIDVersion.append(profileVersion.trim());
				}				
			}	
			String profileIDVersionStr = (profileIDVersion == null)?"" : profileIDVersion.toString();
			// The client ID comes from the context given to the constructor, not from the ct
			// argument.
			String clientID = ApplicationPrefs.getInstance(this.context).getClientID();		
			sqm.setRecType(recType);
			sqm.setAttribute("extAttr1", profileIDVersionStr);
			sqm.setAttribute("extAttr2", clientID);
			SqmResult result = SqmDataCollector.getInstance(ct).writeSQMRecord(sqm);
			Logger.debug(logTag, "WriteSQMRecord returned:" + result);
		}
	}
	
	public void createRecordFile(Context ct, String recType, String payload, String ssid, String vnspType) {
		synchronized (this) {
			Logger.debug(logTag, "createRecordFile for", recType, "type");
			DemeterRecord sqm = new DemeterRecord(payload);
			ConfigManager m = ConfigManager.getInstance(ct);			
			String profileID = m.getProfileID();
			String profileVersion = m.getProfileVersion();
			StringBuilder profileIDVersion = null;
			if(!TextUtil.isNullOrEmpty(profileID)){
				profileIDVersion = new  StringBuilder(profileID.trim());
				profileIDVersion.append(".V");
				if(TextUtil.isNullOrEmpty(profileVersion)){
					profileIDVersion.append("0");
				}else{
					profileIDVersion.append(profileVersion.trim());
				}				
			}	
			String profileIDVersionStr = (profileIDVersion == null)?"" : profileIDVersion.toString();
			ApplicationPrefs prefs = ApplicationPrefs.getInstance(ct);
			String clientID = ApplicationPrefs.getInstance(this.context).getClientID();		
			sqm.setRecType(recType);
			sqm.setAttribute("extAttr1", profileIDVersionStr);
			sqm.setAttribute("extAttr2", clientID);
			sqm.setAttribute("extAttr3", ssid);
			// activated state 3 marks a suspended app
			if(prefs.getAppActivatedState() == 3){
				sqm.setAttribute("extAttr4", "suspended");
			}
			sqm.setAttribute("extAttr5", vnspType);
			SqmResult result = SqmDataCollector.getInstance(ct).writeSQMRecord(sqm);
			Logger.debug(logTag, "WriteSQMRecord returned:" + result);
		}
	}
}
