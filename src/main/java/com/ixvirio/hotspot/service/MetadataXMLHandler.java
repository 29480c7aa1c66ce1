/*
 * SAX handler that reads one metadata response into a HistoryMetadata record. The status attribute
 * of the rsp element decides the outcome. Without "ok" in it, mError is set and every later
 * callback does nothing. Otherwise a fresh record is created. A meta-data element fills the name,
 * location and ratings from its attributes, and the text of a tags element is gathered by
 * characters and split on commas when it ends. getDataMap copies only the fields that were set
 * into a map.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ContentHandler for parsing retrieved XML from a metadata request
 *
 */
public class MetadataXMLHandler extends DefaultHandler {
	 // ===========================================================
	 // Fields
	 // ===========================================================
	private boolean mError;
	/**
	 * Created only when an rsp element reports ok, so it stays null until then.
	 */
	private HistoryMetadata metadata = null;
	private StringBuilder text = null;
	  
	// ===========================================================
	// Constructors
	// ===========================================================
	public MetadataXMLHandler() {
		mError = false;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (!mError) {
			try {
				if (text != null) {
					text.append(ch, start, length);
				}
			} catch (Exception e){
				Hotspot.hotspotLog("HotspotMetadata", "Exception in characters() " + e);
			}
		}
	}
  
	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		if (!mError) {
			String value = localName.trim();
			if (value.equals("tags")) {
				// An empty tags element leaves tags null rather than an empty list.
				if (text != null && text.toString().length()>0) {
			 		// Spaces around commas are kept, so "a, b" yields "a" and " b".
			 		String[] words = text.toString().split(",");
			 		metadata.tags = new ArrayList<String>();
					for (int i=0; i<words.length;i++){
						metadata.tags.add(words[i]);
					}
				}
		 	}
		}
	}
	
	/**
	 * Gets all of the data read in from the XML 
	 * @return HistoryMetadata with all of the metadata parsed from the XML
	 */
	public HistoryMetadata getData() {
		return metadata;
	}
	
	/**
	 * Gets all of the data read in from the XML
	 * @return HashMap<String, Object> with all of the metadata parsed from the XML
	 */
	public HashMap<String, Object> getDataMap() {
		// Throws NullPointerException if no ok rsp was parsed, because metadata is then null.
		HashMap<String, Object> metadataMap = new HashMap<String, Object>();

		if (metadata.location != null) metadataMap.put("location", metadata.location);
		if (metadata.name != null) metadataMap.put("name", metadata.name);
		// -1.0 marks an unset rating, so a rating of exactly -1.0 is also left out of the map.
		if (metadata.rating != -1.0) metadataMap.put("rating", new Double(metadata.rating));
		if (metadata.userRating != -1.0) metadataMap.put("user_rating", new Double(metadata.userRating));
		if (metadata.tags != null) metadataMap.put("tags", metadata.tags);

		return metadataMap;
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName,
	                         Attributes atts) {
		if (!mError) {
	  	 	String value = localName.trim();
	  	 	if (value.equals("rsp")) {
	  	 		String status = atts.getValue("status");
	  	 		// A missing status attribute makes contains throw NullPointerException.
	  	 		if (!status.contains("ok")) {
	  	 			mError = true;
	  	 		} else {
	  	 			metadata = new HistoryMetadata();
	  	 		}
	  	 	} else if (value.equals("meta-data")) {
	  	 		// Needs an earlier ok rsp; without one, metadata is null and this line throws.
	  	 		metadata.name = atts.getValue("name");
	  	 		// The attribute is looked up as "Location" with a capital L, and the lookup
	  	 		// matches names exactly.
	  	 		metadata.location = atts.getValue("Location");
	  	 		String rating = atts.getValue("rating");
	  	 		if (rating != null && rating.length() > 0) {
	  	 			metadata.rating = Double.parseDouble(rating);
	  	 		}
	  	 		rating = atts.getValue("rating");
	  	 		if (rating != null && rating.length() > 0) {
	  	 			metadata.rating = Double.parseDouble(rating);
	  	 		}
	  	 		rating = atts.getValue("user_rating");
	  	 		if (rating != null && rating.length() > 0) {
	  	 			metadata.userRating = Double.parseDouble(rating);
	  	 		}
	  	 	} else if (value.equals("tags")) {
	  	 		text = new StringBuilder();
	  	 	}
		}
	}
	  
	/**
	 * Class representing metadata for a hotspot. 
	 */
	static class HistoryMetadata {
	 	String location;
	 	String name;
	 	/**
	 	 * -1.0 stands for a rating that the response did not supply, and getDataMap skips such
	 	 * values.
	 	 */
	 	double rating = -1.0;
	 	double userRating = -1.0;
	 	ArrayList<String> tags;
	   
	 	@Override
	 	public String toString() {
	 		return "location=" + name + " rating=" + rating + " tags=" + tags;
	 	}		  
	}
}
