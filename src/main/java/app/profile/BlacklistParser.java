/*
 * Loads blacklisted Wi-Fi networks from a policy XML into a BlacklistDatabase.
 * getBlacklistNetworkFile chooses which policy files to read, preferring a Custom subfolder over
 * the base folder of the Profile or Profile_update app directory. readXML opens one database
 * transaction around the base-class pull loop, which calls processXml once per event. A
 * NetworkFilter start tag stores Action and Type, each Network start tag stores ssid and mac, and
 * the Network end tag inserts one row from those four fields. The fields carry state between
 * events, so each Network takes the action and type of the NetworkFilter that encloses it.
 */
package app.profile;

import android.content.Context;

import app.blacklist.BlacklistDatabase;
import app.util.FormatUtils;
import app.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BlacklistParser extends XmlParserBase 
{
    /**
     * Name of the global policy file, one of the two candidate files that getBlacklistNetworkFile
     * returns alongside the network filter file.
     */
    private static final FileNameWithExtension globalPolicyTag = new FileNameWithExtension("GlobalCMPolicy", "XML");
    private static final FileNameWithExtension xmlFileName = FileConstants.networkFilterFileName;
    /**
     * The network path extends this one by Networks/Network, so a Network element is matched only
     * inside a NetworkFilter under CMPolicy/CannedPolicy.
     */
    private final String[] policyPath = { "CMPolicy", "CannedPolicy", "NetworkFilter" };
    private final String[] networkPath = { "CMPolicy", "CannedPolicy", "NetworkFilter", "Networks", "Network" };
    /**
     * Parse state shared between events: action and type come from the enclosing NetworkFilter,
     * ssid and mac from the current Network, and each pair is reset to empty at its matching end
     * tag.
     */
    private String  action = "";
    private String  type   =   "";
    private String  ssid    =   "";
    private String  mac     =   "";
    protected BlacklistDatabase database;
    
    public BlacklistParser(BlacklistDatabase database)
    {
        this.database = database;
    }
    
    /**
     * Inserts the current network only if ssid, action and type are all non-empty; mac may be
     * empty or null. Returns false when a field is missing, when insert returns false, or when
     * insert throws. A thrown exception is only logged, so one bad row does not stop the parse.
     */
    private boolean saveBlacklistEntry()
    {
        boolean success = false;
        if(!isEmptyString(ssid) && !isEmptyString(action) && !isEmptyString(type))        {
           
            try
            {
              success =  database.insert(ssid, mac, action, type);
            }
            catch(Exception e)
            {
                Logger.error("OM.BlacklistParser", e.getMessage());
            }
        }
        return success;
    }
    //determine if s is empty or null
    private boolean isEmptyString(String s)
    {
        return(s == null || s.length() == 0);
    }
    
    /**
     * Returns the paths of the blacklist source files under Profile when old is true, or under
     * Profile_update otherwise. If either file exists in the Custom subfolder, only Custom files
     * are returned, each one only if present. For example, a Custom global policy with no Custom
     * network filter yields a single path even when both base files exist. Base files are checked
     * only when no Custom file exists, and an empty list means neither location has one. Any
     * exception is logged and the list built so far is returned.
     */
    public static ArrayList<String> getBlacklistNetworkFile(Context context, boolean old)
    {
        ArrayList<String> result = new ArrayList<String>();
        
        try
        { 
            String customSrcPolicy;
            String customSrcNetworkFile;
            String srcPolicy;
            String srcNetworkFile;
            
            if(old)
            {
                customSrcPolicy = context.getDir("Profile", Context.MODE_PRIVATE) + "/Custom/" + globalPolicyTag;
                customSrcNetworkFile = context.getDir("Profile", Context.MODE_PRIVATE) +"/Custom/"+ xmlFileName;
                srcPolicy =  context.getDir("Profile", Context.MODE_PRIVATE) +"/"+ globalPolicyTag;
                srcNetworkFile = context.getDir("Profile", Context.MODE_PRIVATE) +"/"+ xmlFileName;
            }
            else
            {
                customSrcPolicy = context.getDir("Profile_update", Context.MODE_PRIVATE) + "/Custom/" + globalPolicyTag;
                customSrcNetworkFile = context.getDir("Profile_update", Context.MODE_PRIVATE) +"/Custom/"+ xmlFileName;
                srcPolicy =  context.getDir("Profile_update", Context.MODE_PRIVATE) +"/"+ globalPolicyTag;
                srcNetworkFile = context.getDir("Profile_update", Context.MODE_PRIVATE) +"/"+ xmlFileName;
            }
        
            File csp = new File(customSrcPolicy);
            File sp = new File(srcPolicy);
            File csnf = new File(customSrcNetworkFile);
            File snf = new File(srcNetworkFile);
            
            if(csp.exists() || csnf.exists())
            {
                if(csp.exists())
                    result.add(customSrcPolicy);
                
                if(csnf.exists())
                    result.add(customSrcNetworkFile);
            }
            else if(sp.exists() || snf.exists())
            {
                if(sp.exists())
                    result.add(srcPolicy);
                
                if(snf.exists())
                    result.add(srcNetworkFile);
            }
            else
            {
                Logger.info("OM.BlacklistParser", "File for blacklist networks does not exist");
            }
        }
        catch(Exception e)
        {
            Logger.info("OM.BlacklistParser", e.getMessage());
        }
       
        return result;
    }
    
    /**
     * Attributes are read at start tags and the row is written at the Network end tag, so a
     * Network entry is saved with the Action and Type of its enclosing NetworkFilter.
     */
    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException 
    {
        int eventType = parser.getEventType();
        
        switch (eventType)
        {
            case XmlPullParser.START_TAG:
                if(isCurrentPath(policyPath))
                {
                    // getAttributeValue returns null for an absent attribute, and
                    // saveBlacklistEntry treats null like empty, so networks under a filter
                    // without Action or Type are skipped.
                    action = parser.getAttributeValue(null, "Action");
                    type = parser.getAttributeValue(null, "Type");
                }
                else if(isCurrentPath(networkPath)) 
                {
                    ssid = parser.getAttributeValue(null, "ssid");
                    mac = FormatUtils.convertToOMFormat(parser.getAttributeValue(null, "mac"));                    
                }
                break;
                
            case XmlPullParser.END_TAG:
                if(isCurrentPath(policyPath))
                {
                    // Leaving the NetworkFilter clears action and type, so a later Network outside
                    // any filter cannot inherit them.
                    action = "";
                    type = "";
                }
                else if(isCurrentPath(networkPath))
                {
                    // The row is written only once the Network element closes, after its
                    // attributes were captured at the start tag. Clearing ssid and mac afterwards
                    // keeps one network's values from leaking into the next.
                    saveBlacklistEntry();
                    ssid = "";
                    mac = "";
                }
                break;
        }
        
        return true;
    }
    
    /**
     * Wraps the whole parse in one database transaction. setTransactionSuccessful is reached only
     * if super.readXML returns normally, and endTransaction runs in finally on every path. An
     * IOException is logged and rethrown, while any other exception is logged and not passed on.
     */
    @Override
    public  void readXML(InputStream xmlStream) throws IOException
    {
        try
        {
            database.beginTransaction();
            super.readXML(xmlStream);
            database.setTransactionSuccessful();
        }
        catch(IOException e)
        {
            Logger.error("OM.BlacklistParser", e.getMessage());
            throw e;
        }
        catch(Exception e)
        {
            Logger.error("OM.BlacklistParser", e.getMessage());
        }
        finally
        {
            database.endTransaction();
        }
    }
}
