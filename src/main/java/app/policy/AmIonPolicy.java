/*
 * Decides whether an AMION retry applies to a login error code on a given network, using error
 * lists read from the GlobalCMPolicy XML in the app profile. The constructor wires a
 * LoginErrorPolicyParser whose listener fills a global entry list and a per-SSID map. initialize
 * clears both and reparses, so it must run before isAmIonRequired can return anything but false.
 * Queries check the global entries first and fall back to the entries for the SSID.
 */
package app.policy;

import android.content.Context;

import app.profile.ConfigManager;
import app.profile.FileNameWithExtension;
import app.profile.LoginErrorPolicyParser;
import app.profile.PolicyEntry;
import app.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AmIonPolicy
{

    private static final FileNameWithExtension configKey;
    private List<PolicyEntry> globalErrors;
    private LoginErrorPolicyParser parser;
    private String tag;
    /**
     * Keyed by SSID; a second network block for the same SSID replaces the earlier list rather
     * than merging with it.
     */
    private HashMap<String, List<PolicyEntry>> retryByNetwork;

    public AmIonPolicy()
    {
        tag = AmIonPolicy.class.getName();
        retryByNetwork = new HashMap<>();
        globalErrors = new ArrayList<>();
        parser = new LoginErrorPolicyParser(new LoginErrorPolicyParser.LoginErrorListener() {

            @Override
            public void onErrorsFound(List<PolicyEntry> list)
            {
                // Appends, so several error blocks in one file accumulate; initialize clears the
                // list first so that a reload does not double it.
                globalErrors.addAll(list);
            }

            @Override
            public void onNetworkFound(String ssid, List<PolicyEntry> policyEntries)
            {
                retryByNetwork.put(ssid, policyEntries);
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

    /**
     * Only the first entry whose type matches and whose code list is non-null decides the result;
     * later entries of that type are not consulted, and an empty list gives false.
     */
    private boolean containsError(int type, List<PolicyEntry> list, int errorCode)
    {
        for(PolicyEntry policyentry : list)
        {
            if(policyentry.type == type && policyentry.errorCodes != null)
                return policyentry.errorCodes.contains(errorCode);
        }
        return false;
    }

    private void loadConfig(final Context aContext)
    {
        File file = ConfigManager.getInstance(aContext).findConfigFile(new ConfigManager.ConfigLocation[] {
            ConfigManager.ConfigLocation.AppProfile
        }, configKey);
        // A missing file leaves both collections empty after initialize, so every query answers
        // false.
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
                // Parse failures are logged and swallowed; entries the listener received before
                // the failure stay loaded.
                Logger.error(tag, "Exception:", e.getMessage());
            }
            finally
            {
                closeStream(fileinputstream);
            }
        }
    }

    public void initialize(Context context)
    {
        retryByNetwork.clear();
        globalErrors.clear();
        loadConfig(context);
    }

    public boolean isAmIonRequired(String ssid, int errorCode)
    {
        // Global error list first, then the per-network list
        boolean required = containsError(1, globalErrors, errorCode);
        if(!required)
        {
            // An unknown SSID yields null here and the answer stays false. For example, code 503
            // absent from the global type-1 entries but present in those for "Cafe" gives true for
            // "Cafe" and false for any other SSID.
            List<PolicyEntry> list = retryByNetwork.get(ssid);
            if(list != null)
                required = containsError(1, list, errorCode);
        }
        Logger.info(tag, String.format("AMION retry for %s %d  result: %s", ssid, Integer.valueOf(errorCode), Boolean.valueOf(required)));
        return required;
    }

    static 
    {
        configKey = new FileNameWithExtension("GlobalCMPolicy", "XML");
    }
}
