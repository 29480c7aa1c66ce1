/*
 * Parses profile-update XML into a list of HotspotProfile operations: add (op 1), delete (op 2)
 * and delete-all (op 3). A profile element records the count, total and id attributes and empties
 * the list, so only operations after the latest profile element remain. Each add, delete or
 * deleteall element first resets the shared profile fields, then fills them from its attributes,
 * then appends one operation. A parse error inside startElement is logged and only that element is
 * dropped, so parsing goes on with the next element.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that parses hotspot profile updates.
 * 
 */
public class ProfileXMLHandler extends DefaultHandler {
  
  private static final String TAG = "HotspotProfileXMLHandler";
  private ArrayList<HotspotProfile> profiles;
  private StringBuilder text = null;
  
  private String profileSsid = null;
  private String profileWepKey = null;
  private String profilePsk = null;
  private int profilePriority = 0;
  private int profileCpid = 0;
  private int profileWildcard = 0;
  
  private int mProfileCount = 0;
  private int mProfileTotal = 0;
  private String mProfileUpdateId = null;
  private boolean mError = false;
  
  
  public ProfileXMLHandler() {
    profiles = new ArrayList<HotspotProfile>();
  }
  
  /**
   * Builds the profile from the fields startElement has just filled, so it must run after those
   * fields are set for the current element.
   */
  private void doAdd() {
    HotspotProfile profile = new HotspotProfile(profileSsid, profileWepKey, profilePsk, profilePriority, profileCpid, profileWildcard == 1);
    profile.op = 1;
    profiles.add(profile);
  }
  
  private void doDelete() {
    HotspotProfile profile = new HotspotProfile(profileSsid, profileWepKey, profilePsk, profilePriority, profileCpid, profileWildcard == 1);
    profile.op = 2;
    profiles.add(profile);
  }
  
  /**
   * No attributes are read for delete-all; the profile comes from the no-argument constructor and
   * only its op is set.
   */
  private void doDeleteAll() {
    HotspotProfile profile = new HotspotProfile();
    profile.op = 3;
    profiles.add(profile);
  }
  
  private void resetCurrentProfile() {
    profileSsid= null;
    profileWepKey = null;
    profilePsk = null;
    profilePriority = 0;
    profileCpid = 0;
    profileWildcard = 0;
  }
  
  @Override
  public void characters(char[] ch, int start, int length) {
    try {
      if (text != null) {
        text.append(ch, start, length);
      }
    }
    catch (Exception e) {
      Hotspot.hotspotLog(TAG,"Exception in characters() " + e);
    }
  }//end characters()
  
  /**
   * Assigns a new list rather than emptying the old one, so a list a caller got earlier from
   * getData keeps its contents.
   */
  public void clear() {
    profiles = new ArrayList<HotspotProfile>();
  }//end clear()
  
  @Override
  public void endElement(String uri, String localName, String qName) {
    try {
      // closing tags need no handling
      String tag = localName.trim();
      tag.equals("profile");
    } catch (Exception e) {
      Hotspot.hotspotLog(TAG,"endElement " + e);
    }
    
  }

  public ArrayList<HotspotProfile> getData() {
    return profiles;
  }

  public int getmProfileCount() {
    return mProfileCount;
  }

  public int getmProfileTotal() {
    return mProfileTotal;
  }

  public String getmProfileUpdateId() {
    return mProfileUpdateId;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    if (mError) { return; }
    String tag = localName.trim();
    try {
      if (tag.equals("profile")) {
        // If count or total is missing or not numeric, parseInt throws and the catch below logs
        // it, so clear() is skipped and earlier operations stay in the list.
        mProfileCount = Integer.parseInt(attributes.getValue("count"));
        mProfileTotal = Integer.parseInt(attributes.getValue("total"));
        mProfileUpdateId = attributes.getValue("id");
        clear();
        Hotspot.hotspotLog(TAG,"Have profile element!!!, " + mProfileCount + " " + mProfileTotal + " " + mProfileUpdateId);
        
      } else if (tag.equals("deleteall")) {
        // Resetting first keeps values from a previous add, such as its psk or priority, out of
        // this operation.
        resetCurrentProfile();
        Hotspot.hotspotLog(TAG, "deleteall");
        doDeleteAll();
      } else if (tag.equals("add")) {
        resetCurrentProfile();
        // Priority and cpid are required here: a missing or non-numeric value throws before doAdd,
        // and the whole add is dropped.
        profilePriority = Integer.parseInt(attributes.getValue("priority"));
        profileCpid = Integer.parseInt(attributes.getValue("cpid"));
        profileSsid = attributes.getValue("ssid");
        profileWepKey = attributes.getValue("wep");
        profilePsk = attributes.getValue("psk");
        // A wildcard attribute with any value, or an ssid holding '%' such as "Cafe%", sets the
        // flag. With no wildcard attribute and no ssid, contains throws and the add is dropped.
        if (attributes.getValue("wildcard") != null || profileSsid.contains("%")) {
          profileWildcard = 1;
        } else {
          profileWildcard = 0;
        }
        doAdd();
      } else if ( tag.equals("delete")) {
        resetCurrentProfile();
        // For a delete, cpid is optional and stays 0 when absent; wep, psk and priority keep their
        // reset values.
        String cpid = attributes.getValue("cpid");
        if (cpid != null) {
          profileCpid = Integer.parseInt(cpid);
        }
        profileSsid = attributes.getValue("ssid");

        doDelete();
      }
    } catch (Exception e) {
      Hotspot.hotspotLog(TAG,"startElement " + e);
    }
  } 
}
