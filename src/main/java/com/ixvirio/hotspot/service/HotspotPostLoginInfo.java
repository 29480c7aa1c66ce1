/*
 * Holds the last post-login message, title and URL in memory and saves and reloads them through
 * HotspotService shared-value helpers. setAll changes only the in-memory fields. setPostLoginInfo
 * also saves the values through one chained editor. restorePostLoginInfo reads them back, passing
 * null as the default for each key.
 */
package com.ixvirio.hotspot.service;

import android.content.SharedPreferences;

public class HotspotPostLoginInfo {
    
    private String mLastPostLoginMessage = null;
    private String mLastPostLoginTitle = null;
    private String mLastPostLoginURL = null;
    
    private static final String LAST_POSTLOGIN_MESSAGE = "last-postlogin-msg";
    private static final String LAST_POSTLOGIN_TITLE = "last-postlogin-title";
    private static final String LAST_POSTLOGIN_URL = "last-postlogin-url";
    
    public String getMessage(){
        return mLastPostLoginMessage;
    }
    
    public String getTitle(){
        return mLastPostLoginTitle;
    }
    
    public String getURL(){
        return mLastPostLoginURL;
    }
    
    public void restorePostLoginInfo() {
        // Relies on HotspotService.getInstance() returning a live instance; each read passes null
        // as the default for an absent key.
        this.setMessage(HotspotService.getInstance().getShared(LAST_POSTLOGIN_MESSAGE, (String) null));
        this.setTitle(HotspotService.getInstance().getShared(LAST_POSTLOGIN_TITLE, (String) null));
        this.setURL(HotspotService.getInstance().getShared(LAST_POSTLOGIN_URL, (String) null));
    }
    
    /**
     * Updates memory only; nothing is saved, so restorePostLoginInfo would bring back the earlier
     * stored values.
     */
    public void setAll(String message, String title, String url){
        this.setMessage(message);
        this.setTitle(title);
        this.setURL(url);
    }
    
    public void setMessage(String message) {
        mLastPostLoginMessage = message;
    }
    
    public void setPostLoginInfo(String message, String title, String url){
        this.setMessage(message);
        this.setTitle(title);
        this.setURL(url);
        
        SharedPreferences.Editor edit = null;
        // The editor returned by each saveString call is passed to the next, starting from null;
        // only the final call passes true.
        edit = HotspotService.getInstance().saveString(LAST_POSTLOGIN_MESSAGE, message, edit, false);
        edit = HotspotService.getInstance().saveString(LAST_POSTLOGIN_MESSAGE, message, edit, false);
        edit = HotspotService.getInstance().saveString(LAST_POSTLOGIN_TITLE, title, edit, false);
        HotspotService.getInstance().saveString(LAST_POSTLOGIN_URL, url, edit, true);
    }
    
    public void setTitle(String title) {
        mLastPostLoginTitle = title;
    }
    
    public void setURL(String url) {
        mLastPostLoginURL = url;
    }
}
