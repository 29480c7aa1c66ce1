package com.fendaTro.OpenMobile.Ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;

import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.util.Logger;
import app.util.TextUtil;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;

/**
 * Utility methods and definitions to use for UI.
 *
 */
public class UiUtil {
    private static final String LOG_TAG = "OM.Ui.Util";

    /**
     * Use the ConfigManager to get the email address of the provider.
     * Returns an empty string when the app is branded and not activated.
     */
    private static String getSupportEmail(Context context) {
        // activated state is 2
        boolean activated = (ApplicationPrefs.getInstance(context).getAppActivatedState() == 2);
        // Unbranded builds always use the configured address; branded ones only once activated.
        return activated || !App.isBranded() ? ConfigManager.getInstance(context).getEmailSendTo() : "";
    }


    /**
     * Returns the "Directory" bitmap from the theme, else the profile logo image,
     * else the launcher icon.
     * Returns NULL if none of them can be loaded.
     */
    static Bitmap loadBrandIcon(Context ctxt) {

        Bitmap logo = null;

        try {
            // Rebranded configs skip the theme icon and go straight to the profile logo.
            if (!ConfigManager.getInstance(ctxt).isRebranded() ) {
                // check for the theme icon:
                int themeIconResId = resolveThemeAttr(ctxt, R.attr.ipassDirectoryIcon);
                if (themeIconResId != 0) {
                    // we have a theme
                    Drawable d = null;
                    try {
                        d = ctxt.getResources().getDrawable(themeIconResId);
                    } catch (Resources.NotFoundException e) {
                        Logger.error(LOG_TAG, "NotFoundException:", e.getMessage());
                    }
                    if (d != null) {
                        // The cast assumes the theme icon is a bitmap; any other drawable type
                        // throws and is caught below, giving null.
                        logo = ((BitmapDrawable) d).getBitmap();
                        if (logo != null) {
                            return logo;
                        }
                    }
                }
            }
            // load from the profile directory:
            String logoName = ConfigManager.getInstance(ctxt).getLogoImage();
            // A named but undecodable logo falls through to null; only an empty name gives the
            // launcher icon.
            if (logoName.length() > 0) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // Path is the private "Profile" app directory plus the configured file name.
                logo = BitmapFactory.decodeFile(ctxt.getDir("Profile", Context.MODE_PRIVATE) + "/" + ConfigManager.getInstance(ctxt).getLogoImage(), opts);
                if (logo != null)
                    return logo;
            }
            else {
                // load default logo
                return ((BitmapDrawable) ctxt.getResources().getDrawable(R.drawable.launcher_icon)).getBitmap();
            }

        } catch (Exception ex) {
            Logger.error(LOG_TAG, ex.getMessage());
        }
        return null;
    }




    /**
     *  Resolves theme attribute by id into drawable resource id (ex. profile
     *  icons)
     */
    private static int resolveThemeAttr(Context ctxt, int resourceId) {
        Resources.Theme theme = ctxt.getTheme();
        if (theme != null) {
            TypedArray ta = null;
            try {
                // Reads the attribute from OpenMobileTheme, not from the context's current theme.
                ta = theme.obtainStyledAttributes(R.style.OpenMobileTheme, new int[]{resourceId});
            }
            catch (Resources.NotFoundException e) {
                Logger.info(LOG_TAG, "NotFoundException:", e.getMessage());
            }
            if (ta != null) {
                // Zero means the attribute is unset; callers treat 0 as "no theme resource".
                int dwId = ta.getResourceId(0, 0);
                ta.recycle();
                return dwId;
            }
        }
        return 0;
    }

    /**
     *  Returns app theme drawable by ID
     */
    static Drawable getThemeDrawable(Context ctxt, int resourceId) {
        if (ctxt != null){
            int dwId = resolveThemeAttr(ctxt, resourceId);
            if (dwId != 0){
                Drawable dw = null;
                try {
                    dw = ctxt.getResources().getDrawable(dwId);
                }
                catch (Resources.NotFoundException e) {
                    Logger.error(LOG_TAG, "NotFoundException:", e.getMessage());
                }
                // Null when the resource is missing even though the attribute resolved.
                return dw;
            }
        }
        return null;
    }

    /**
     * Returns the support address, or the built-in default when none is set, so the result is
     * never empty for the caller.
     */
    public static String getHelpAddress(Context ctxt){
        String emailTo = getSupportEmail(ctxt);
        // fall back to the default e-mail address
        if(TextUtil.isNullOrEmpty(emailTo))
            emailTo =  ctxt.getString(App.isBranded() ? R.string.help_emailaddress : R.string.sendlogs_emailaddress);
        return emailTo;
    }

    @TargetApi(17)
    public static boolean isAirplaneModeOn(Context context){
        // Any nonzero setting value counts as on; a missing setting counts as off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }


}
