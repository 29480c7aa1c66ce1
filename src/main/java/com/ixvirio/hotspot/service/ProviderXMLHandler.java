/*
 * Builds a list of provider maps from a SAX response. An rsp element whose status lacks "ok" sets
 * mError and nulls the list, so every later event is ignored and getData returns null. Each
 * provider start creates a new map with type, provId, authType and hasCredential. Each captured
 * child element gets a new text buffer, and its end stores that text under a key in the current
 * map. A provider is added to the list at its end tag only when it has no credential.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ProviderXMLHandler extends DefaultHandler {
	private ArrayList<Map<String, Object>> providers;
	private StringBuilder text = null;
	private Map<String, Object> prov = null;
	private boolean mError = false;
	
	public ProviderXMLHandler() {
		super();
		providers = new ArrayList<Map<String, Object>>();
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
	  if(mError) { return; }
      try {
        if (text != null) {
          text.append(ch, start, length);
        }
      }
	  catch (Exception e)
	  {
		  Hotspot.hotspotLog("HotspotProvider","Exception in characters() " + e);
	  }
    }
	@Override
	public void endElement(String uri, String localName, String qName) {
		if(mError) { return; }
		String tag = localName.trim();
		if (tag.equals("name")) {
			// These child ends need a provider start and a captured-text start before them, since
			// prov and text must be non-null. Tags map to differently named keys: username_label
			// to usernameLabel, label to tncLabel, url to tncUrl.
			prov.put("name", text.toString());
		} else if (tag.equals("description")) {
			prov.put("description", text.toString());
		} else if (tag.equals("help")) {
			prov.put("help", text.toString());
		} else if (tag.equals("username_label")) {
			prov.put("usernameLabel", text.toString());
		} else if (tag.equals("label")) {
			prov.put("tncLabel", text.toString());
		} else if (tag.equals("url")) {
			prov.put("tncUrl", text.toString());
		} else if (tag.equals("provider")) {
			// hasCredential is put on every provider start, so unboxing finds a value for a map
			// built there.
			Boolean hasCredentials = (Boolean)prov.get("hasCredential");
			if (!hasCredentials.booleanValue()) {
				providers.add(prov);
			}
		}
	}
	
	public ArrayList<Map<String, Object>> getData() {
		return providers;
	}
	
  @Override 
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    if(mError) { return; }
	String tag = localName.trim();
	if (tag.equals("rsp")) {
		String status = attributes.getValue("status");
		// The rsp element must carry a status attribute, since contains is called on it directly.
		if (!status.contains("ok")) {
			mError = true;
			providers = null;
		}
	} else if (tag.equals("provider")) {
		prov = new HashMap<String, Object>();
		prov.put("type", attributes.getValue("type"));
		String val = attributes.getValue("id");
		if (val != null) {
			// new Integer throws NumberFormatException for a non-numeric id or auth_type; it is
			// not caught here and goes to the parser.
			prov.put("provId", new Integer(val));
		}
		val = attributes.getValue("auth_type");
		if (val != null) {
			prov.put("authType", new Integer(val));
		}
		val = attributes.getValue("has_credential");
		// Any value containing "true" counts as having a credential; an absent attribute counts as
		// false.
		if (val != null && val.contains("true")) {
			prov.put("hasCredential", new Boolean(true));
		} else {
			prov.put("hasCredential", new Boolean(false));
		}
	} else if (tag.equals("name") ||
				tag.equals("description") ||
				tag.equals("help") ||
				tag.equals("username_label") ||
				tag.equals("label") ||
				tag.equals("url")) {
		// A new buffer per captured element keeps text from an earlier element out of this one.
		text = new java.lang.StringBuilder();
	}
  }
	
}
