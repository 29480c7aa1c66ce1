/*
 * Keeps one static table from field kind to fill value. HtmlInit writes it and every script
 * preparation reads it, so all logins share the same values; reads and writes are synchronized on
 * the class.
 */
package com.sollevel.auth.fhis2.html;

import com.sollevel.auth.fhis2.FHISConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Puts the value of a field's kind (email, name, phone, zip, text) into the script that fills it.
 */
public final class PlaceholderActions
{
    public static final String PLACEHOLDER = "$PLACEHOLDER$";

    private static final Map<String, String> values = new HashMap<String, String>();

    private PlaceholderActions()
    {
    }

    static synchronized void setValue(String placeHolderType, String value)
    {
        values.put(placeHolderType, value);
    }

    static synchronized String getValue(String placeHolderType)
    {
        // An unknown or null kind falls back to the text value, and then to an empty string when
        // text was never set.
        String value = values.get(placeHolderType);
        if (value == null)
            value = values.get("text");
        return value == null ? "" : value;
    }

    public static String getPlaceHolderedAction(FHISConfig.Action action)
    {
        return fill(action.script, action.placeHolderType);
    }

    public static String getPlaceHolderedAction(HtmlElement element)
    {
        return fill(element.clickerJs, element.placeHolderType);
    }

    private static String fill(String script, String placeHolderType)
    {
        if (script == null)
            return null;
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. The value then fits inside the single-quoted val('...') argument:
        // O'Brien becomes O\'Brien.
        String value = getValue(placeHolderType).replace("\\", "\\\\").replace("'", "\\'");
        return script.replace(PLACEHOLDER, value);
    }
}
