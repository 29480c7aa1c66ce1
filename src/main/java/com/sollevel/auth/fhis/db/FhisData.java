package com.sollevel.auth.fhis.db;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds the FHIS footprint regexes and actions parsed from a config blob.
 */
public final class FhisData extends FhisDataBase implements Serializable
{
    private String rawData;
    private HashMap<String, String> regexMap;
    private HashMap<String, FhisAction> actionMap;

    /**
     * A text representation of this FHIS data object
     */
    @Override
    public String toString()
    {
        // Output is built from HashMap iteration, so entry order is not defined.
        return "FhisData [mRegexMap=" + mapToString(regexMap) + ", mActionMap="
                + mapToString(actionMap) + "]";
    }

    /**
     * This converts a given hash map into a string representation.
     */
    private String mapToString(HashMap<String, ? extends Object> data)
    {
        StringBuilder sb = new StringBuilder();
        
        for (Map.Entry<String, ? extends Object> entry : data.entrySet()) {    	   
    	    sb.append("(" + entry.getKey());
    	    sb.append(",");
            // A null value in actionMap throws a NullPointerException here. FhisDbHelper only
            // stores non-null actions when the action object parsed.
            sb.append(entry.getValue().toString() + ")");
    	}
        
        return sb.toString();
    }
    
    /**
     * default constructor
     */
    public FhisData()
    {
        regexMap = new HashMap<String, String>();
        actionMap = new HashMap<String, FhisAction>();
    }


    /**
     * add Action data
     *
     * @param actionID
     * @param data
     */
    public void addActionData(String actionID, FhisAction data)
    {
        // The first entry wins. A later duplicate ID is ignored, and so is a null ID.
        if (null != actionID && !actionMap.containsKey(actionID))
        {
            actionMap.put(actionID, data);
        }
    }

    /**
     * add regexp data
     *
     * @param regex
     * @param actionID
     */
    public void addRegexData(String regex, String actionID)
    {
        // The first mapping for a regex wins, so duplicate footprints keep their earliest action
        // ID.
        if (null != regex && !regexMap.containsKey(regex))
        {
            regexMap.put(regex, actionID);
        }
    }

    /**
     * get Action id
     *
     * @param regex
     * @return
     */
    public String getActionId(String regex)
    {
        if (null != regex)
        {
            return regexMap.get(regex);
        }
        else
        {
            return null;
        }

    }

    /**
     * Get the action object for the given action id
     *
     * @param actionId
     * @return FhisAction
     */
    public FhisAction getFhisAction(String actionId)
    {
        if (null != actionId)
        {
            return actionMap.get(actionId);
        }
        else 
        {
            return null;
        }
    }

    public String getRawData() {
        return rawData;
    }

    /**
     * get Regex list
     *
     * @return regexMap
     */
    public Set<String> getRegexList()
    {
        // Returns the live key set, so removals through it change this object.
        return regexMap.keySet();
    }

    public void setRawData(String data) {
        this.rawData = data;
    }
}
