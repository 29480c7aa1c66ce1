package app.util;

import java.util.Locale;

/**
 * Utility methods for formatting strings.
 */
public final class FormatUtils {

    /** ---------------------------------------------------------------------------------------

     * converts supplied macAddress to
     * colon separated lower case format

     * current Format mac address :00-11-22-AA-BB-CC
     * required format for userreg :00:11:22:aa:bb:cc

     ---------------------------------------------------------------------------------------  **/

    public static String convertToOMFormat(String macAddress)
    {
        // Null or empty input gives "". Otherwise "00-11-22-AA-BB-CC" becomes "00:11:22:aa:bb:cc";
        // the English locale keeps the lowercase conversion independent of the device language.
        if(macAddress != null && macAddress.length() != 0) // just to be sure
        {
            macAddress = macAddress.replace('-',':');
            macAddress = macAddress.toLowerCase(Locale.ENGLISH);
        }
        else
            macAddress = "";

        return macAddress;
    }

}
