package com.sollevel.auth.fhis2;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds data retrieved by the probe flow, posted to the framework when the flow is completed.
 */
public class ProbeResult
{
    /**
     * Html extracted for each page
     */
    final HashMap<Integer, String> htmlByPage;

    /**
     * Forms extracted from the pages
     */
    final List<String> forms;

    /**
     * JSON string representation of the current FHISConfig plus all executed actions
     */
    String executedActions;

    /**
     * Linked collections keep pages and forms in the order they were added.
     */
    public ProbeResult()
    {
        htmlByPage = new LinkedHashMap<>();
        forms = new LinkedList<>();
    }
}
