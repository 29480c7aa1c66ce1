/*
 * SAX handler that turns a list of location elements into one map per location and collects the
 * maps in a list until clear replaces it. A location start reads the type and coordinates from its
 * attributes and resets the extended flag and the venue fields. A venue element fills those venue
 * fields from its attributes. Title, subtitle, score, ssid and bssid starts open a text buffer
 * that characters appends to. Each end either stores the buffered text or, for a location, builds
 * the map. Title, subtitle, score and ssid are not reset per location, so they keep their last
 * values.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ContentHandler for parsing retrieved information about a location.  
 *
 */
public class LocationXMLListHandler extends DefaultHandler {
	 // ===========================================================
	 // Fields
	 // ===========================================================
	 // Location stuff
	 private String type;
	 /**
	  * Kept in decimal degrees from the lat attribute and scaled into the GeoPoint when the
	  * location ends.
	  */
	 private double latitude;
	 private double longitude;
	 /**
	  * Set only when the extended attribute parses to 1. A non-numeric value throws
	  * NumberFormatException.
	  */
	 private boolean locExtended;
	 private String locName;
	 private String locTitle;
	 private String locScore;
	 private String locSsid;
	 /**
	  * Null outside text elements, so characters between elements is dropped. The end of title,
	  * subtitle, ssid or score sets it back to null.
	  */
	 private StringBuilder text;
	 private List<HashMap<String, Object>> points = new ArrayList<HashMap<String, Object>>();
	 
	 /**
	  * Venue fields are reset at the start of each <location>, so a location with no <venue> gets
	  * no venue values.
	  */
	 private Integer venue_id = null;
	 private String venue_name = null;
	 private String venue_address = null;
	 private String venue_location = null;
	 private List<String> venue_tags = null;
	 private String venue_rating = null;
	 private String venue_user_rating = null;
	
	 // ===========================================================
	 // Methods for/from SuperClass/Interfaces
	 // ===========================================================
	
	 @Override
	 public void characters(char[] ch, int start, int length) {
	     try {
			if (text != null) {
				 text.append(ch, start, length);
			}
	     } catch (Exception e){
	    	 Hotspot.hotspotLog("HotspotLocation", "Exception in characters() " + e);
	     }
	 }

	 /**
	  * Clears out the data list before a new set of data is read in
	  */
	 public void clear() {
		 // Replaces the list instead of emptying it, so a list that getData returned earlier keeps
		 // its items.
		 points = new ArrayList<HashMap<String, Object>>();
	 }

	 @Override
	 public void endElement(String namespaceURI, String localName, String qName) {
		 String value = localName.trim();
		 
		if (value.equals("subtitle")) {
			 locName = text.toString();
			 text = null;
		 } 
		else if (value.equals("title")) {
			 locTitle = text.toString();
			 text = null;
		 } 
		else if (value.equals("ssid")) {
			 locSsid = CoreUtils.unhexString(text.toString());
			 text = null;
		 } 
		else if (value.equals("score")) {
			 locScore = text.toString();
			 text = null;
		 }
		 else if (value.equals("location")) {
			 HashMap<String, Object> item = new HashMap<String, Object>();
			 
			 // GeoPoint takes integer microdegrees, so 37.4221 becomes 37422100. The cast drops
			 // any digits past the sixth decimal place.
			 GeoPoint point = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
			 OverlayItem oItem = new OverlayItem(point, locTitle, locName);

			 // Map keys are type, lat, long, title, subtitle, score, extended, ssid and
			 // overlayitem, plus the venue keys below when they are set.
			 item.put("type", type);
			 item.put("lat", latitude);
			 item.put("long", longitude);
			 item.put("title", locTitle);
			 item.put("subtitle", locName);
			 item.put("score", locScore);
			 // Stored as the string "true" or "false", not as a Boolean.
			 if(locExtended){
				 item.put("extended", "true");
			 }
			 else{
				 item.put("extended", "false");
			 }
			 item.put("ssid", locSsid);
			 item.put("overlayitem", oItem);
			 
			 // Venue keys appear only when set, so callers must check for them. venue_id is an
			 // Integer and venue_tags a List of strings.
			 if (venue_id != null) item.put("venue_id", venue_id);
			 if (venue_name != null) item.put("venue_name", venue_name);
			 if (venue_address != null) item.put("venue_address", venue_address);
			 if (venue_location != null) item.put("venue_location", venue_location);
			 if (venue_tags != null) item.put("venue_tags", venue_tags);
			 if (venue_rating != null) item.put("venue_rating", venue_rating);
			 if (venue_user_rating != null) item.put("venue_user_rating", venue_user_rating);

			 points.add(item);
		 }		 
	 }
	 
	 /**
	  * Gets all of the data read in from the XML
	  * @return List<HashMap<String,Object>> containing information on each location 
	  */
	 public List<HashMap<String, Object>> getData() {
		// Returns the live list, not a copy. Later parses keep appending to it until clear is
		// called.
		return points;
	 }

	 @Override
	 public void startElement(String namespaceURI, String localName, String qName,
	         Attributes atts) {
		 String value = localName.trim();

		 if (value.equals("location")) {
			 type = atts.getValue("type");
			 // A missing lat or long attribute makes parseDouble throw NullPointerException, and a
			 // malformed one throws NumberFormatException, which ends the parse.
			 latitude = Double.parseDouble(atts.getValue("lat"));
			 longitude = Double.parseDouble(atts.getValue("long"));
			 locExtended = false;
			 venue_id = null;
			 venue_name = null;
			 venue_address = null;
			 venue_location = null;
			 venue_tags = null;
			 venue_rating = null;
			 venue_user_rating = null;
			 
			 String extended = atts.getValue("extended");
			 if(extended != null){
				 if (Integer.parseInt(extended) == 1)
					 locExtended = true;
			 }
		 } 
		 else if (value.equals("subtitle") ||
				  value.equals("title") ||
				  value.equals("score") ||
				  value.equals("ssid") ||
				  value.equals("bssid")) {
			 // bssid opens a buffer like the others, but endElement stores nothing for it.
			 text = new StringBuilder();
		 }
		 
		else if (value.equals("venue")) {
			String vid = atts.getValue("venue_id");
			if (vid != null) {
				// A non-numeric venue_id throws NumberFormatException.
				venue_id = Integer.parseInt(vid);
			}
			venue_name = atts.getValue("venue_name");
			venue_address = atts.getValue("venue_address");
			venue_location = atts.getValue("venue_location");
			String tags = atts.getValue("venue_tags");
			if (tags != null) {
				// Tags are split on commas without trimming, so "cafe, wifi" gives "cafe" and "
				// wifi".
				String[] tagList = tags.split(",");
				venue_tags = new ArrayList<String>();
				for (String s : tagList) {
					venue_tags.add(s);
				}
			}
			venue_rating = atts.getValue("venue_rating");
			venue_user_rating = atts.getValue("venue_user_rating");
		}		 
	 }
}
