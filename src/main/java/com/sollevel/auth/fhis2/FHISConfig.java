/*
 * Holds one login configuration as its raw JSON together with the pages parsed from it, and
 * converts between the two. parseJson reads stored JSON into pages of scripts, and
 * fhisConfigFromActions writes a probe's elements back out as JSON. Parcelling sends only the blob
 * id, the raw JSON and the key type. The receiver parses the JSON again, so the page list is
 * always rebuilt from json rather than copied.
 */
package com.sollevel.auth.fhis2;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.auth.fhis2.html.HtmlElement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An FHIS2 login configuration: for each page of the portal, the scripts that the login activity
 * runs in it. Stored as JSON in the FHIS2 config database (blob_val), e.g.
 * {"fhis_config":[{"page":1,"actions":[{"script":"...","completion":false,"placeholder":"email"}]}]}
 */
public class FHISConfig implements Parcelable
{
    /** how the config was found: by blob id, by SSID, or from a PRP record */
    public enum FhisConfigKeyType
    {
        ID, SSID, PRP
    }

    /** one script to run in a page */
    public static class Action
    {
        /**
         * Script text injected into the page. It may contain $PLACEHOLDER$, which
         * PlaceholderActions replaces with the value for placeHolderType.
         */
        public String script;
        /** the script calls $ACTIONS_COMPLETED$ when it is done */
        public boolean completionAction;
        /** kind of value the script fills in, or null */
        public String placeHolderType;

        @Override
        public String toString()
        {
            return script;
        }
    }

    /** the scripts of one page */
    public static class Actions
    {
        /**
         * Page number as read from the page key; it is not tied to the entry's position in the
         * list.
         */
        public int pageNumber;
        /**
         * Starts false for every parsed page and is not written to a parcel, so a config rebuilt
         * from a parcel has every page unexecuted again.
         */
        public boolean executed;
        public final List<Action> actionList = new ArrayList<Action>();

        @Override
        public String toString()
        {
            return "page " + pageNumber + ": " + actionList;
        }
    }

    public final long blobId;
    public final String json;
    public final FhisConfigKeyType keyType;
    /** the pages of the config, as read from its fhis_config array */
    public final List<Actions> fhisConfig = new ArrayList<Actions>();
    /** the same list, as the activities run it */
    public final List<Actions> actions = fhisConfig;

    /**
     * Private, so every instance comes from parseJson, which fills the pages from json.
     */
    private FHISConfig(long blobId, String json, FhisConfigKeyType keyType)
    {
        this.blobId = blobId;
        this.json = json;
        this.keyType = keyType;
    }

    /**
     * Reads a config; a blob that is not such JSON gives a config without pages.
     */
    public static FHISConfig parseJson(long blobId, String json, FhisConfigKeyType keyType)
    {
        FHISConfig config = new FHISConfig(blobId, json, keyType);
        try
        {
            // JSONException reaches the catch when the fhis_config array is missing, when a page
            // has no page or actions key, or when an action has no script.
            JSONArray pages = new JSONObject(json).getJSONArray("fhis_config");
            for (int i = 0; i < pages.length(); i++)
            {
                JSONObject page = pages.getJSONObject(i);
                Actions actions = new Actions();
                actions.pageNumber = page.getInt("page");
                JSONArray list = page.getJSONArray("actions");
                for (int j = 0; j < list.length(); j++)
                {
                    JSONObject actionJson = list.getJSONObject(j);
                    Action action = new Action();
                    action.script = actionJson.getString("script");
                    // completion and placeholder are optional and default to false and null.
                    action.completionAction = actionJson.optBoolean("completion", false);
                    action.placeHolderType = actionJson.optString("placeholder", null);
                    actions.actionList.add(action);
                }
                config.fhisConfig.add(actions);
            }
        }
        catch (JSONException | RuntimeException e)
        {
            // Every page parsed so far is dropped, so a config is either fully read or empty,
            // never partly read; the raw json and blobId are kept either way.
            config.fhisConfig.clear();
        }
        return config;
    }

    /**
     * Writes the elements that a probe acted on, page by page, as config JSON.
     */
    public static String fhisConfigFromActions(Map<Integer, List<HtmlElement>> elementsByPage) throws JSONException
    {
        JSONArray pages = new JSONArray();
        // Pages come out in the map's iteration order, so a map sorted by key, such as a TreeMap,
        // gives the pages in number order.
        for (Map.Entry<Integer, List<HtmlElement>> entry : elementsByPage.entrySet())
        {
            JSONArray list = new JSONArray();
            for (HtmlElement element : entry.getValue())
            {
                JSONObject actionJson = new JSONObject();
                // Only script and, when set, placeholder are written. completion is left out, so
                // parseJson reads these actions back with completionAction false. For example,
                // page 2 with an email field and a submit gives
                // {"page":2,"actions":[{"script":...,"placeholder":"email"},{"script":...}]}.
                actionJson.put("script", element.clickerJs);
                if (element.placeHolderType != null)
                    actionJson.put("placeholder", element.placeHolderType);
                list.put(actionJson);
            }
            JSONObject page = new JSONObject();
            page.put("page", entry.getKey().intValue());
            page.put("actions", list);
            pages.put(page);
        }
        return new JSONObject().put("fhis_config", pages).toString();
    }

    @Override
    public String toString()
    {
        return "FHISConfig{blobId=" + blobId + ", keyType=" + keyType + ", pages=" + fhisConfig.size() + "}";
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The fields are written in this order and createFromParcel reads them in the same order;
        // keyType travels as its enum name and valueOf turns it back.
        dest.writeLong(blobId);
        dest.writeString(json);
        dest.writeString(keyType.name());
    }

    public static final Parcelable.Creator<FHISConfig> CREATOR = new Parcelable.Creator<FHISConfig>()
    {
        @Override
        public FHISConfig createFromParcel(Parcel in)
        {
            long blobId = in.readLong();
            String json = in.readString();
            // Parsing again rebuilds the page list from json instead of copying it.
            return parseJson(blobId, json, FhisConfigKeyType.valueOf(in.readString()));
        }

        @Override
        public FHISConfig[] newArray(int size)
        {
            return new FHISConfig[size];
        }
    };
}
