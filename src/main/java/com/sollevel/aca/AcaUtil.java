/*
 * Reports ACA credentials as empty unless the user name, domain, auth token and secret from
 * UserPref are all non-empty; only a missing token or secret is logged.
 */
package com.sollevel.aca;

import android.content.Context;

import app.profile.UserPref;
import app.util.Logger;
import app.util.TextUtil;

public class AcaUtil {
    public static boolean areACACredEmpty(Context context) {

        UserPref pref = UserPref.getInstance(context);
        String username = pref.getUserName();
        String domain = pref.getDomain();
        boolean isCredEmpty = true;
        if(TextUtil.isNullOrEmpty(username) || TextUtil.isNullOrEmpty(domain)){
            return true;
        }
        String token = pref.getAcaUserAuthToken();
        String secret = pref.getAcaSecret();

        if (TextUtil.isNullOrEmpty(token) || TextUtil.isNullOrEmpty(secret)) {
            Logger.i("OM.AcaUtil", new Object[] { "areACACredEmpty: dynamic password param/s missing" });

        } else {

            // Reached only when all four values are present.
            isCredEmpty = false;
        }

        return isCredEmpty;
    }

}
