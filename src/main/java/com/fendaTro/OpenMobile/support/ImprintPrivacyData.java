/*
 * Fetches the imprint or data privacy text by document type. It looks in the Partner notification
 * resources first, then in the second notification source under the same key. The getters and the
 * presence checks all share this one lookup, so each call repeats the resource fetch. A document
 * missing from both sources comes back as an empty string, never null.
 */
package com.fendaTro.OpenMobile.support;

import app.util.Logger;
import app.util.TextUtil;

import com.fendaTro.OpenMobile.Ui.notifications.NotificationSource;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationsManager;

public class ImprintPrivacyData {

	private static String getResourceValueKey(int typeofdoc) {         
		String fileName="WFM.DataPrivacy";
		// Any type other than WIFI_IMPRINT, unknown values included, maps to the data privacy key.
		if(typeofdoc==WIFI_IMPRINT)
			fileName="WFM.Imprint";
		return fileName;
	}
		
	private static String getDocument(int typeofdoc){
		String documentitem=null;
		
		String resourceKey = getResourceValueKey(typeofdoc);
	    documentitem = NotificationsManager.getInstance().getResourceValue(
				NotificationSource.Partner, resourceKey);
	    if (TextUtil.isNullOrEmpty(documentitem)) {
	    	Logger.verbose("OM.ImprintPrivacyDataUtil","file not found in Partner " +resourceKey);
			documentitem = NotificationsManager.getInstance().getResourceValue(
					NotificationSource.iPass, resourceKey);
			if (TextUtil.isNullOrEmpty(documentitem)) {
				Logger.verbose("OM.ImprintPrivacyDataUtil","file not found in omclientconfig : " +resourceKey);
			    // An empty string rather than null lets callers test presence with a plain
			    // emptiness check.
			    return "";
			}
		}
		return documentitem;
	}
	public static final int WIFI_IMPRINT= 1;
	public static final int WIFI_DATA_PRIVACY= 2;
	
	public static String getDataPrivacyFile() {
		return getDocument( WIFI_DATA_PRIVACY); 
	}
	public static String getImprintFile() {
		return getDocument(WIFI_IMPRINT); 
		
	}
	
	
	public static boolean isDataPrivacyFilePresent() {
		String documentitem = getDocument(WIFI_DATA_PRIVACY);
		if (TextUtil.isNullOrEmpty(documentitem)) {
			return false;
		}
		return true;
	}

	public static boolean isImprintFilePresent() {
		String documentitem = getDocument(WIFI_IMPRINT);
		if (TextUtil.isNullOrEmpty(documentitem)) {
			return false;
		}
		return true;
	}

	

}
