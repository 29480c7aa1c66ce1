/*
 * Plain container for one replayable group of elements, held in the order they are acted on, with
 * two public counters.
 */
package com.sollevel.auth.fhis2.html;

import java.util.LinkedList;
import java.util.List;

/**
 * Elements acted on together (the fields and boxes of a form, then the control that sends it),
 * and how often the probe may still replay them.
 */
public class ActionSet
{
    public final List<HtmlElement> actions = new LinkedList<HtmlElement>();
    /**
     * Both counters are open fields; nothing here checks timesExecuted against maxTimes, which
     * starts at 1.
     */
    public int timesExecuted = 0;
    public int maxTimes = 1;

    @Override
    public String toString()
    {
        return actions.toString();
    }
}
