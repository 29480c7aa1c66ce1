/*
 * SAX handler that collects credential entries from a response document into a list of
 * string-keyed maps. startElement opens a map for each credential element and a fresh text buffer
 * for each field element, and characters appends text to that buffer. endElement stores the buffer
 * under the field's key and, at the end of a credential, decides whether to keep the map. An rsp
 * element whose status lacks "ok" stops all further handling and leaves getData returning null.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class CredentialXMLHandler extends DefaultHandler {
    
    private ArrayList<Map<String, Object>> credentials = new ArrayList<Map<String, Object>>();
    private StringBuilder text = null;
    private HashMap<String, Object> cred = null;
    private boolean mError = false;
    /**
     * A provider id excluded from the results, alongside any ids in mAutoAddCredentials.
     */
    private int mEwfnCPID;
    private Set<Integer> mAutoAddCredentials;

    public CredentialXMLHandler(int mEwfnCPID, Set<Integer> mAutoAddCredentials) {
        this.mEwfnCPID = mEwfnCPID;
        this.mAutoAddCredentials = mAutoAddCredentials;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Text that arrives before any field element is dropped, because the buffer is still null.
        if (!mError) {
            try {
                if (text != null)
                    text.append(ch, start, length);
            } catch (Exception e) {
                Hotspot.hotspotLog("HotspotCredential", "Exception in characters() " + e);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (!mError) {
            String name = localName.trim();
            if (name.equals("name")) {
                cred.put("name", text.toString());
            } else if (name.equals("description")) {
                cred.put("description", text.toString());
            } else if (name.equals("help")) {
                cred.put("help", text.toString());
            } else if (name.equals("username_label")) {
                cred.put("usernameLabel", text.toString());
            } else if (name.equals("label")) {
                cred.put("tncLabel", text.toString());
            } else if (name.equals("url")) {
                cred.put("tncUrl", text.toString());
            } else if (name.equals("credential")) {
                // A credential is kept only if it has a prov_id that neither equals mEwfnCPID nor
                // is in the auto-add set; with mEwfnCPID 5 and the set {7}, ids 5 and 7 are
                // dropped and 9 is kept, and a null set excludes only 5.
                Integer cpID = (Integer)cred.get("provId");
                if (cpID != null) {
                    if (cpID.intValue() != mEwfnCPID &&
                        ((mAutoAddCredentials == null) ||
                          !mAutoAddCredentials.contains(cpID))) {
                        credentials.add(cred);
                    }
                }
            }
        }
    }

    public ArrayList<Map<String, Object>> getData() {
        return credentials;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (!mError) {
            String name = localName.trim();
            if (name.equals("rsp")) {
                String status = attributes.getValue("status");
                if (!status.contains("ok")) {
                    // Once mError is set, every callback returns at once, so no later credential
                    // is recorded.
                    mError = true;
                    credentials = null;
                }
            } else if (name.equals("credential")) {
                cred = new HashMap<String, Object>();
                cred.put("type", attributes.getValue("type"));
                String prov_id = attributes.getValue("prov_id");
                if (prov_id != null) {
                    // prov_id and auth_type are parsed as integers, and a non-numeric value throws
                    // NumberFormatException out of the handler.
                    cred.put("provId", new Integer(prov_id));
                }
                String auth_type = attributes.getValue("auth_type");
                if (auth_type != null) {
                    cred.put("authType", new Integer(auth_type));
                }
            } else if (name.equals("name") || name.equals("description") || name.equals("help")) {
                // Each field start replaces the buffer, so text from one field does not carry into
                // the next.
                text = new StringBuilder();
            } else if (name.equals("username_label") || name.equals("label") || name.equals("url")) {
                text = new StringBuilder();
            }
        }
    }
}
