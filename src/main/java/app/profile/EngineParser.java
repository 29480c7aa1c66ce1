/*
 * Reads the engine profile XML through the base-class pull loop, which calls processXml once per
 * event, and caches the results in fields for the getters to return afterwards. Start tags supply
 * attributes such as probe URLs, USID, auto-connect, policy file names, the email resource and
 * ISEEL support. End tags supply element text such as directory fields, URLs, the email recipient
 * and ISEEL key data. Values for the current Directory element are collected while its children
 * are parsed, turned into one DirectoryInfo at the Directory end tag, then reset for the next.
 * Every method that touches the directory list is synchronized on the instance.
 */
package app.profile;

import app.util.WebProbeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * EngineParser can parse these two kinds of Profile XML data:
 * - Core Engine configuration
 * - Enabled policy file list
 *
 */
public class EngineParser extends XmlParserBase 
{
	// tag = Engine
	// extension = .xml
	public static final FileNameWithExtension engineTag = new FileNameWithExtension("Engine", "XML");

	// enum values
	public enum AutoConnectMode 
	{
		/**
		 * dirEnabledAC chooses among these three values: DIR_NO_AUTOCONNECT when no
		 * AutoConnectEligible element was seen, otherwise enabled or disabled depending on its
		 * text.
		 */
		DIR_AC_ENABLED,
		DIR_AC_DISABLED,
		DIR_NO_AUTOCONNECT			
	}

	/*
	 * paths to search for in the XML
	 */
	private final String[] dialerIdServerUrlPath = { "Engine", "iPassServerInterface", "DialerIdServer", "URL" };
	/**
	 * The text of this element becomes the file name of the current DirectoryInfo.
	 */
	private final String[] networkDirectoryPath = { "Engine", "NetworkDirectory", "Directory", "DirectoryFileName" };
	/**
	 * Each UrlEntry start tag appends one WebProbeInfo to amIOnList, in document order.
	 */
	private final String[] amIOnPath = {"Engine", "Connectivity", "AmIOn", "UrlList", "UrlEntry"};
	
	// Both hotspot finder paths write the same value, so whichever is found last wins.
	private final String[] platformHotspotFinderPath = { "Engine", "Platforms", "Android", "HotspotFinderURL" };
    private final String[] hotspotFinderPath = { "Engine", "HotspotFinderURL" };
	private final String[] directoryIdPath = { "Engine", "NetworkDirectory", "Directory", "DirectoryID"  };
	private final String[] mediaPath = { "Engine", "NetworkDirectory", "Directory", "Media"  };
	private final String[] accountPath = { "Engine", "NetworkDirectory", "Directory", "Account"  };
	private final String[] iconPath = { "Engine", "NetworkDirectory", "Directory", "Icon"  };
	private final String[] usidPath = { "Engine", "NetworkDirectory", "Directory", "USID"  };
	private final String[] forcedAutoConnectPath = { "Engine", "NetworkDirectory", "Directory", "ForcedAutoConnect"  };
	private final String[] autoConnectEligiblePath = { "Engine", "NetworkDirectory", "Directory", "AutoConnectEligible"};
	/**
	 * The end of this element is the point where the collected fields become one DirectoryInfo.
	 */
	private final String[] directoryPath = { "Engine", "NetworkDirectory", "Directory" };
	private final String[] autoConnectNetworkPath = { "Engine", "Connectivity", "AutoConnect", "Network" };
	// used to read whether mobile connection data is enabled
	private final String[] supportedMediaPath = { "Engine", "Connectivity", "SupportedMedia", "Mobile"  };
	
	private final String[] hotspotHostnamePath      = { "Engine",  "HotspotFinder",    "InApp",     "Hostname"    };
    private final String[] hotspotWebBasedPath      = { "Engine",  "HotspotFinder",    "WebBased",  "HotspotFinderURL"    };
    private final String[] policyListPath           = { "Engine",  "PolicyList" };
    private final String[] policyPath               = { "Engine",  "PolicyList",       "Policy"   };
    
    // Send Technical Logs
    private final String[] emailToPath     =  { "Engine",  "Misc", "SendLogs","EmailTo" };
    private final String[] emailTextPath   =  { "Engine",  "Misc", "SendLogs","EmailText" };
    
    private final String[] iseelPath       =  { "Engine",  "Authentication", "ISEEL" };
    private final String[] credentialsCheckPath = {"Engine", "CredentialsCheck"};
    
    private final String[] iseelPublicKeyPath     = { "Engine",  "Authentication", "ISEEL", "PublicKey" };
    private final String[] iseelKeyVersionPath   =  { "Engine",  "Authentication", "ISEEL",  "KeyVersion" };
    private final String[] iseelAlgorithmPath     = { "Engine",  "Authentication", "ISEEL", "Algorithm" };
    
	// variables for caching partially parsed XML data
    private WifiAutoConnectSetting wifiAutoConnect;
	/**
	 * forceAutoConnect and autoConnectMode are not touched by resetDirectoryFields. A Directory
	 * without ForcedAutoConnect or AutoConnectEligible therefore takes the values left by the
	 * previous Directory.
	 */
	private boolean forceAutoConnect = false;
	private AutoConnectMode autoConnectMode = AutoConnectMode.DIR_NO_AUTOCONNECT;

	/**
	 * Fields of the Directory element being parsed. They are filled at child end tags and reset
	 * after each Directory end tag.
	 */
	private String directoryId;
	private String directoryFileName;
	private String media;
	private String account;
	String emailResourceId;
	private String icon;
	private String authFormat;
	/**
	 * resetDirectoryFields restores true after each Directory, so getProfileUSIDEnabled reflects a
	 * directory's USID setting only while that directory is still open.
	 */
	private boolean usidEnabled = true;	// default
	private boolean autoConnectEligible;
	/**
	 * Used when neither HotspotFinderURL path appears in the file.
	 */
	private String hotspotFinderUrl = "http://hotspotfinder.example/mobilehotspot/";
	
	private ArrayList<WebProbeInfo> amIOnList = new ArrayList<WebProbeInfo>();

	private ArrayList<DirectoryInfo> directoryList = new ArrayList<DirectoryInfo>();
	
	private String hotspotHostname = null;
    private String hotspotWebBasedUrl = null;
    private List<String> policyFiles = new ArrayList<String>();
    private boolean allowDefaultEmailText = true;
    private String emailSendTo;
    private boolean profileIseelSupported;
    private boolean credentialsCheck = false; 
    private String iseelPublicKey;
    private String iseelKeyVersion;
    private String iseelAlgorithm;
	/**
	 * Set by any AutoConnect Network start tag. The Wi-Fi getters consult wifiAutoConnect only
	 * when this is true.
	 */
	private boolean autoConnectAdminControlled = false;
    private boolean autoConnectDefined = false;
    /**
     * Keyed by setting name; only EmailText is ever stored, and only when its ResourceID attribute
     * is present.
     */
    Map<String, ResourceSetting> resourceMap = new HashMap<String, ResourceSetting>();
    private ResourceSetting findResource(String name) 
	{
		//find in list or return null
		return resourceMap.get(name);
	} 

	/**
	 * Runs after each DirectoryInfo is built so the next Directory starts from null values and
	 * USID on.
	 */
	private void resetDirectoryFields()
	{
		directoryId = null;
		directoryFileName = null;
		account = null;
		media = null;
		icon = null;
		authFormat = null;
		usidEnabled = true;	// default
	}

	// add a directory info to the list
	private synchronized void addDirectory(String id,
			String dirFileName,
			String mediaStr,
			String acct,
			String ico,
			boolean usid,
			String authFormat,
			boolean forceAC,
			AutoConnectMode enabledAC)
	{
		// set the DirectoryInfo properties
		DirectoryInfo dir = new DirectoryInfo(id, dirFileName, mediaStr, acct, ico, usid, authFormat, forceAC, enabledAC);

		// add the direcory info to the directory list
		directoryList.add(dir);
	}

	// Get current XML attribute value from the parser.
	// Because the value may be null, only use this when required.
	private String getAttributeValue(XmlPullParser parser, String key)
	{
	    return parser.getAttributeValue(null, key);
	}
	
	
	List<String> getPolicyFiles(){
		return policyFiles;
	}
    
	//Clears the internal directory list to be updated
	public synchronized void clearDirectories()
	{
		directoryList.clear();
	}
	
	
	/**
	 * Maps the AutoConnectEligible state to a mode: no element seen gives DIR_NO_AUTOCONNECT,
	 * eligible gives DIR_AC_ENABLED, and otherwise DIR_AC_DISABLED. autoConnectDefined is never
	 * cleared, so after one directory defines it, later directories get enabled or disabled, not
	 * the no-autoconnect mode.
	 */
	public AutoConnectMode dirEnabledAC() {
		AutoConnectMode dirAutoConnectMode = AutoConnectMode.DIR_NO_AUTOCONNECT;
		
		//set to autoConnectMode if dir contains autoconnector property
		if(autoConnectDefined) {
			if(autoConnectEligible) {
				dirAutoConnectMode = AutoConnectMode.DIR_AC_ENABLED;					
			}
			else {
				dirAutoConnectMode = AutoConnectMode.DIR_AC_DISABLED;					
			}				
		}
		return dirAutoConnectMode;
	}

	public ArrayList<WebProbeInfo> getAmIOnList() {		
		return this.amIOnList;
	}
	
	public boolean getCredentialsCheck()
	{
	    return this.credentialsCheck;
	}
	
	/*
	 * Find the DirectoryInfo having the specified directory id.
	 */
	public DirectoryInfo getDirInfo( String id ){
		// Linear search under the instance lock. added records whether the loop broke on a match,
		// because otherwise dirInfo still holds the last element examined.
		boolean added = false;
		DirectoryInfo dirInfo = null;
		synchronized( this ){
			int numDir = directoryList.size();
			for (int i = 0; i < numDir; i++) {
				dirInfo = directoryList.get(i);
				
				if (dirInfo.getDirectoryId().equals(id) ){
		        	added = true;
		        	break;
		        }
			}
		}
		return added ? dirInfo : null;
	}
	

	// Get the list of directory information from the parsed directory xml file.
	public synchronized ArrayList<DirectoryInfo> getDirectoryList(){
		// Returns the list field itself, so later additions or clearDirectories show through the
		// returned reference.
		return directoryList;
	}
	
	public String getEmailSendTo()
	{
	    return emailSendTo;
	}
	
	public String getEmailTextResourceId()
	{
	    // Reads the ResourceID stored under EmailText when the EmailText start tag was processed.
	    return findResource("EmailText").getResourceId();
	}

	public String getHotspotFinderUrl(){
		return hotspotFinderUrl;
	}
	    
	public String getHotspotHostname(){
        return hotspotHostname;
    }
    
	public String getHotspotWebBasedUrl(){
       return hotspotWebBasedUrl;
    }
	public String getISEELAlgorithm()
    {
        return iseelAlgorithm;
    }
	public String getISEELKeyVersion()
    {
        return iseelKeyVersion;
    }
	
	public String getISEELPublicKey()
    {
        return iseelPublicKey;
    }
	
	 
 // does enable ISEEL
    public boolean getProfileISEELSupported()
    {
        return profileIseelSupported;
    }
	
	// does enable USID
	public boolean getProfileUSIDEnabled() {
		return usidEnabled;
	}

	/* 
	 * Check whether there is a force autoconnect directory available
	 * 
	 * @return true if there is force autoconnect directory available
	 */
	public synchronized boolean hasForceAutoConnectDirectory()
	{
		// Returns true at the first directory with forced auto-connect; an empty list gives false.
		Iterator<DirectoryInfo> iterator = directoryList.iterator();

		while(iterator.hasNext())
		{
			DirectoryInfo info = iterator.next();
			if (info.getForcedAutoConnect())
			{
				return true;
			}
		}
		return false;
	}
	
	public boolean isAllowDefaultEmailText()
	{
	    return allowDefaultEmailText;
	}
	
	public boolean isAutoConnectAdminCotrolled()
	{
	    return this.autoConnectAdminControlled;
	}
	
	public boolean isWifiAutoConnectEnabled()
	{
	    // Only an admin-controlled AutoConnect section can turn Wi-Fi auto-connect on; without one
	    // the answer is false.
	    if (isAutoConnectAdminCotrolled()) {
	        return wifiAutoConnect.isEnabled();
	    }
	    else {
	        return false;
	    }
	}

	
	@Override
	protected boolean processXml(XmlPullParser parser)
			throws XmlPullParserException 
	{
		int eventType = parser.getEventType();

		switch (eventType)
		{
			case XmlPullParser.START_TAG:
				if (isCurrentPath(amIOnPath))
				{
					String Url = parser.getAttributeValue(null, "Url");
					String ResponseStr = parser.getAttributeValue(null, "ResponseSubstring");
					String UserAgent = parser.getAttributeValue(null, "UserAgent");				
					amIOnList.add(new WebProbeInfo(Url, ResponseStr, UserAgent));
				}
				else if (isCurrentPath(usidPath))
				{
					String usidEnabledStr =  parser.getAttributeValue(null, "Enabled");
					// A missing Enabled attribute keeps USID on. Otherwise it is on only for a
					// case-insensitive yes, so No, true or an empty value all turn it off.
					usidEnabled = (usidEnabledStr == null) ? true : usidEnabledStr.toLowerCase().equals("yes");
				}
			    //read Auth format form Directory file
				else if (isCurrentPath(accountPath))
				{
					authFormat = parser.getAttributeValue(null, "AuthFormat");
				}
				// read auto connect netwrok information common to all directories.
				else if (isCurrentPath(autoConnectNetworkPath))
				{
					String mediaTemp 			  = parser.getAttributeValue(null, "Media");
					String provisionerType  = parser.getAttributeValue(null, "ProvisionerType");
					String enabled  			= parser.getAttributeValue(null, "Enabled");
					// Any AutoConnect Network marks auto-connect as admin controlled, whatever its
					// media.
					autoConnectAdminControlled = true;
					
					// Both checks are case-sensitive: only Provisioned and Yes count, and an
					// absent attribute is false. Provisioned decides whether the Wi-Fi option is
					// shown, and Yes decides whether it is enabled.
					boolean isProvisioned = provisionerType != null && provisionerType.equals("Provisioned");
					boolean isEnabled = enabled != null && enabled.equals("Yes");		
					
					// Only Wi-Fi media builds a setting, and a later Wi-Fi Network replaces an
					// earlier one.
					if (mediaTemp.equalsIgnoreCase("wifi"))
					{
							this.wifiAutoConnect = new WifiAutoConnectSetting(mediaTemp, isProvisioned, isEnabled);
					}										
				}	
				else if (isCurrentPath(supportedMediaPath))
				{
					//read whether mobile connection data is enabled
					String enableSQMConnectionDatastr = parser.getAttributeValue(null, "EnableSQMConnectionData");
					if(null == enableSQMConnectionDatastr)
					{
						// Returns the same true as the normal path, so a missing attribute just
						// ends handling of this event.
						return true;
					}
					boolean enableSQMConnectionData = enableSQMConnectionDatastr.toLowerCase().equals("yes");
				}

				else if (isCurrentPath(policyListPath))
				{
				    // A PolicyList start tag empties the list, so only the Policy entries of the
				    // last PolicyList remain. Policy elements without a File attribute are
				    // skipped.
				    policyFiles.clear();
				}
				else if (isCurrentPath(policyPath))
                {
                    String policy = parser.getAttributeValue(null, "File");
                    if(policy != null){
                    	policyFiles.add(policy);
                    }
                }
				else if(isCurrentPath(emailTextPath))
				{
				    // The default-text flag comes from the base-class helper. The ResourceSetting
				    // is stored only when ResourceID is present, with the ResourceFile attribute
				    // as its file name.
				    allowDefaultEmailText = useDefaultResourceValue(parser);
					ResourceSetting resource =  new ResourceSetting();
					String resourceId = getAttributeValue(parser,  "ResourceID");
					emailResourceId = resourceId;
					if(resourceId != null)
					{
						resource.setResourceId(resourceId);
						String fileName = getAttributeValue(parser, "ResourceFile");
						emailResourceId = fileName; 
						resource.setResourceFileName(fileName);
						resourceMap.put("EmailText", resource);
					}
					getText();
				}
				else if(isCurrentPath(iseelPath))
				{
				    String enable =  parser.getAttributeValue(null, "Supported");
				    // ISEEL support defaults to false and turns on only for a case-insensitive yes
				    // in the Supported attribute.
				    profileIseelSupported = (enable == null) ? false : enable.toLowerCase().equals("yes");
				}
				else if(isCurrentPath(credentialsCheckPath))
				{
				    String enable =  parser.getAttributeValue(null, "Enabled");
				    // The credentials check follows the same rule: false unless Enabled is a
				    // case-insensitive yes.
				    credentialsCheck = (enable == null)? false : enable.toLowerCase().equals("yes");
				}
				break;

			case XmlPullParser.END_TAG:
			    if( isCurrentPath(dialerIdServerUrlPath) ){
					getText();
				}
				else if(isCurrentPath(forcedAutoConnectPath))
				{
					// A case-insensitive yes turns forced auto-connect on and any other text turns
					// it off. The value carries into later directories until the element appears
					// again.
					forceAutoConnect = getText().toLowerCase().equals("yes");
				}
				else if(isCurrentPath(autoConnectEligiblePath))
				{
				    // Yes sets eligible and No clears it, both compared case-insensitively. Other
				    // text keeps the previous value, which defaults to false, while
				    // autoConnectDefined is still set. Recomputing the mode right here means
				    // addDirectory receives the mode for this directory's value.
				    autoConnectDefined = true;
				    if(getText().equalsIgnoreCase("Yes"))
					{
						autoConnectEligible = true;
					}
					else if(getText().equalsIgnoreCase("No"))
					{
						autoConnectEligible = false;
					}
					
					//update the autoconnect mode enum value accordingly since its dependent on this value from dir file
					this.autoConnectMode = dirEnabledAC();
				}
				else if (isCurrentPath(directoryIdPath))
				{
					directoryId = getText();						 
				}
				else if(isCurrentPath(networkDirectoryPath))
				{
					directoryFileName = getText();
				}
				else if(isCurrentPath(mediaPath))
				{
					media = getText();
				}
				else if(isCurrentPath(accountPath))
				{
					account = getText();
				}
				else if(isCurrentPath(iconPath))
				{
					icon = getText();
				}
				else if( isCurrentPath(hotspotFinderPath) || isCurrentPath(platformHotspotFinderPath) )
				{
					hotspotFinderUrl = getText();
				}
				else if( isCurrentPath(directoryPath) ) 
				{
					// Order matters: every child end tag of this Directory arrives before its own
					// end tag, so all fields are filled when the DirectoryInfo is built. Resetting
					// only afterwards keeps those values from reaching the next Directory.
					addDirectory(
							directoryId, 
							directoryFileName,
							media, 
							account, 
							icon,
							usidEnabled, 
							authFormat, 
							forceAutoConnect,
							autoConnectMode);
					resetDirectoryFields();
				}
				else if ( isCurrentPath(hotspotHostnamePath) ) {
                    hotspotHostname = getText();
                }
				else if(isCurrentPath(hotspotWebBasedPath))
                {
                   hotspotWebBasedUrl = getText();
                }
                else if(isCurrentPath(emailToPath))
                {
                    emailSendTo = getText();
                }
                else if( isCurrentPath(iseelPublicKeyPath))
                {
                    iseelPublicKey = getText();
                }
                else if( isCurrentPath(iseelKeyVersionPath))
                {
                    iseelKeyVersion = getText();
                }
                else if( isCurrentPath(iseelAlgorithmPath))
                {
                    iseelAlgorithm = getText();
                }
				break;
		}
		return true;
	}
	
	/*
	 * set whether the profile supports ISEEL
	 */
	public void setProfileISEELSupported(boolean isEnable) {
		// Overrides the value read from the ISEEL Supported attribute; a later ISEEL element
		// parsed by this instance replaces it again.
		profileIseelSupported = isEnable;
	}
	
	public boolean showAutoConnectForWiFi()
	{
	    // Without an admin-controlled AutoConnect section the Wi-Fi option is shown. Otherwise it
	    // is shown only when the Wi-Fi Network was Provisioned.
	    if (isAutoConnectAdminCotrolled())
	    {
	        return wifiAutoConnect.isDisplayEnabled();
	    }
	    else
	    {
	        return true;
	    }
	}

	/**
	 * Holds the two flags from a Wi-Fi AutoConnect Network: displayEnabled from the Provisioned
	 * check and enabled from the Yes check. The media argument is not kept.
	 */
	private class WifiAutoConnectSetting
	{
	    private boolean enabled;
	    private boolean displayEnabled;
	    
        public WifiAutoConnectSetting(String mediaTemp, boolean isProvisioned, boolean isEnabled)
        {
            this.displayEnabled = isProvisioned;
            this.enabled = isEnabled;
        }

        public boolean isDisplayEnabled()
        {
            return displayEnabled;
        }

        public boolean isEnabled()
        {
            return enabled;
        }
	}
}
