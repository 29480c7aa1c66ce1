/*
 * Fills the PlaceholderActions value table. This has to run before any fill script is built; until
 * it does, every placeholder is replaced by an empty string.
 */
package com.sollevel.auth.fhis2.html;

import android.content.Context;

import app.profile.UserPref;
import app.util.TextUtil;

/**
 * Sets the values that portal fields are filled with: the user's e-mail when the account name is
 * one, else neutral guest values.
 */
public final class HtmlInit
{
    private HtmlInit()
    {
    }

    public static void init(Context context)
    {
        String email = "guest@example.com";
        String userName = UserPref.getInstance(context).getUserName();
        // The account name is used as the email only when it contains @; a null or empty name, or
        // one without @, leaves the default address.
        if (!TextUtil.isNullOrEmpty(userName) && userName.contains("@"))
            email = userName;
        PlaceholderActions.setValue("email", email);
        // The other kinds get fixed values, and text is also the value PlaceholderActions falls
        // back to for an unknown kind.
        PlaceholderActions.setValue("name", "Guest");
        PlaceholderActions.setValue("phone", "0000000000");
        PlaceholderActions.setValue("zip", "00000");
        PlaceholderActions.setValue("text", "Guest");
    }
}
