/*
 * Supplies the vicinity distance taken from the global policy file. initialize must run before
 * getVicinityDistance, because it creates the CmPolicyParser and then feeds it the GlobalCMPolicy
 * file found in the app profile location. If that file is absent or fails to parse, the parser
 * stays as created and the error is only logged.
 */
package app.profile;

import android.content.Context;

import app.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class NonPortalCurationPolicy
{
    private CmPolicyParser vicinityPolicy;
    private static final FileNameWithExtension globalPolicyTag = new FileNameWithExtension("GlobalCMPolicy", "XML");
    
    private Context context;
    public NonPortalCurationPolicy(Context c)
    {
        context = c;
    }
    
    private void loadPolicyFile(Context c)
    {
        ConfigManager.ConfigLocation configSrcs[] = {ConfigManager.ConfigLocation.AppProfile};
        File file = ConfigManager.getInstance(c).findConfigFile(configSrcs, globalPolicyTag);
        if(file != null && file.exists())
        {
            FileInputStream is = null;
            try 
            {
                is = new FileInputStream(file);
                // The stream is closed in finally whether parsing succeeded or threw, and a
                // failure to close is only logged.
                vicinityPolicy.readXML(is);
            } 
            catch (Exception e1) 
            {
               Logger.error("SMC.NonPortalCurationPolicy", "Exception:", e1.getMessage());
            }
            finally
            {
                if(is != null)
                {
                    try 
                    {
                        is.close();
                    }
                    catch (IOException e) 
                    {
                        Logger.error("SMC.NonPortalCurationPolicy", "IOException:", e.getMessage());
                    }
                }
            }
        }
    }
    
    public double getVicinityDistance()
    {
       return vicinityPolicy.getVicinityDistance();
     
    }
    
    public void initialize()
    {
        vicinityPolicy = new CmPolicyParser();
        loadPolicyFile(context);
    }
}
