/*
 * Maps each SSID to the TLS protocol names allowed for it, read from the GlobalCMPolicy XML in the
 * app profile. The HttpsSecurityPolicyParser listener stores one array per SSID. initialize clears
 * the map and reparses, and getTLSProtocols looks up a single network.
 */
package app.policy;

import android.content.Context;

import app.profile.ConfigManager;
import app.profile.FileNameWithExtension;
import app.profile.HttpsSecurityPolicyParser;
import app.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class ProtocolPolicy
{

    private static final FileNameWithExtension configKey;
    HttpsSecurityPolicyParser parser;
    private HashMap<String, String[]> protocolsByNetwork;
    private String tag;

    public ProtocolPolicy()
    {
        tag = ProtocolPolicy.class.getName();
        protocolsByNetwork = new HashMap<>();
        parser = new HttpsSecurityPolicyParser(new HttpsSecurityPolicyParser.ProtocolListener() {

            @Override
            public void addNetworkProtocols(String ssid, String protocols[])
            {
                // A second entry for the same SSID replaces the first.
                protocolsByNetwork.put(ssid, protocols);
            }
        });
    }

    private void closeStream(FileInputStream fileinputstream)
    {
        if(fileinputstream != null)
            try
            {
                fileinputstream.close();
            }
            catch(IOException e)
            {
                Logger.error(tag, "IOException:", e.getMessage());
            }
    }

    private void loadConfig(final Context aContext)
    {
        File file = ConfigManager.getInstance(aContext).findConfigFile(new ConfigManager.ConfigLocation[] {
            ConfigManager.ConfigLocation.AppProfile
        }, configKey);
        // With no config file the map stays empty, so every lookup returns null.
        if(file != null && file.exists())
        {
            FileInputStream fileinputstream = null;
            try
            {
                fileinputstream = new FileInputStream(file);
                parser.readXML(fileinputstream);
            }
            catch(Exception e)
            {
                // Parse errors are logged and swallowed; networks stored before the error remain.
                Logger.error(tag, "Exception:", e.getMessage());
            }
            finally
            {
                closeStream(fileinputstream);
            }
        }
    }

    public String[] getTLSProtocols(String ssid)
    {
        // Returns null for an unknown SSID; the array returned is the one the parser supplied, not
        // a copy.
        return protocolsByNetwork.get(ssid);
    }

    public void initialize(Context context)
    {
        // Clearing first drops networks removed from the file since the last load.
        protocolsByNetwork.clear();
        loadConfig(context);
    }

    static 
    {
        configKey = new FileNameWithExtension("GlobalCMPolicy", "XML");
    }
}
