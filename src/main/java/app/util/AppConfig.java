/*
 * Static holder for the application context, plus accessors for values defined in the app's
 * resources and package manager. setcontext must run before any other accessor. Each accessor
 * dereferences appContext and throws NullPointerException while it is still null.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.core.BoolFlags;
import app.core.DimenIds;
import app.core.ResourceIds;

/*
 *  Util for general application/environment specific configuration
 *
 */
public class AppConfig {
   private static Context appContext;

   /**
    * Overwrites any earlier context; the last call wins.
    */
   public static void setcontext(Context context) {
      appContext = context;
   }

   /** The application's context, once the app's start has set it; null before. */
   public static Context getContext() {
      return appContext;
   }
   
   public static boolean isTablet() {
      // boolean flag that indicates whether device is tablet or mobile device, defined in resources
      return appContext.getResources().getBoolean(BoolFlags.is_tablet);
   }
   
   /**
    * Returns an empty string when the package manager cannot find this package. Otherwise it
    * returns versionName from a PackageInfo fetched with flags 0, which requests no extra data.
    */
   public static String getAppVersion() {
      String version = "";
      try {
         PackageInfo pinfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
         version = pinfo.versionName;
      } catch (PackageManager.NameNotFoundException e) {
         Logger.e("AppVersion", "Name not found");
      }
      return version;
   }

   /**
    * Returns the minimum signal level, defined in resources.
    */
   public static int getMinSignalLevel() {
      return appContext.getResources().getInteger(DimenIds.min_signal_level);
   }

   /**
    * Returns the minimum Access Control signal level, defined in resources.
    */
   public static int getMinAcSignalLevel() {
      return appContext.getResources().getInteger(DimenIds.min_ac_signal_level);
   }

   /**
    * Returns the expected AmIOn response substring, defined in resources.
    */
   public static String getAmIOnResponse() {
      return appContext.getResources().getString(ResourceIds.response_sub_string);
   }

   /**
    * Returns the AmIOn URL, defined in resources.
    */
   public static String getAmIOnUrl() {
      return appContext.getResources().getString(ResourceIds.am_i_on_url);
   }
}
