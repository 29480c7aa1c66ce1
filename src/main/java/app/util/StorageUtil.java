/*
 * Returns the absolute path of the first app-specific external files directory. It returns null,
 * after logging, when none is reported or the lookup throws.
 */
package app.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.io.File;

public class StorageUtil {

    public static String getDefaultExternalFilesDir(Context context) {
        try {
            File[] appDirs = ContextCompat.getExternalFilesDirs(context, null);
            if(appDirs != null && appDirs.length > 0){
                return appDirs[0].getAbsolutePath();
            }
        } catch (Exception e) {
            Logger.e("SMC.StorageUtil", e.getMessage());
        }
        Logger.e("SMC.StorageUtil",
                "Default storage path is null. SDCARD possibly mounted");
        return null;
    }
}
