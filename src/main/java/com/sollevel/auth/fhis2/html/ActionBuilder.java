/*
 * Groups a page's elements into action sets for replay. Every non-trigger element goes into a
 * shared prefix, and each trigger gets its own set: that prefix followed by the trigger.
 */
package com.sollevel.auth.fhis2.html;

import java.util.LinkedList;
import java.util.List;

/**
 * Builds the action sets of a page: one per control that sends the page, each with every box and
 * field of the page before it.
 */
public final class ActionBuilder
{
    private ActionBuilder()
    {
    }

    public static LinkedList<ActionSet> createActionList(List<HtmlElement> elements)
    {
        LinkedList<ActionSet> sets = new LinkedList<ActionSet>();
        List<HtmlElement> fillers = new LinkedList<HtmlElement>();
        // Fillers are collected from the whole page, so a field placed after a button still goes
        // into that button's set; the prefix keeps the order of the input list.
        for (HtmlElement element : elements)
        {
            if (!element.isTrigger())
                fillers.add(element);
        }
        // For [checkbox A, submit B, input C, link D] this gives [A, C, B] and [A, C, D]; a page
        // with no trigger gives an empty list.
        for (HtmlElement element : elements)
        {
            if (element.isTrigger())
            {
                ActionSet set = new ActionSet();
                set.actions.addAll(fillers);
                set.actions.add(element);
                sets.add(set);
            }
        }
        return sets;
    }
}
