/*
 * Immutable description of one actionable page element built by HtmlQueries. It holds the
 * element's kind, a label that toString prints, the jQuery script that acts on it and, for fields,
 * the kind of value to fill in.
 */
package com.sollevel.auth.fhis2.html;

/**
 * An element of a portal page that the login can act on: a box to tick, a field to fill or a
 * control to press, with the script (jQuery, injected into the page) that does it.
 */
public class HtmlElement
{
    /**
     * Types are compared by value with equals, so any string equal to one of these counts as that
     * type.
     */
    public static final String CHECKBOX = "checkbox";
    public static final String INPUT = "input";
    public static final String SUBMIT = "submit";
    public static final String BUTTON = "button";
    public static final String LINK = "link";

    /** one of the type names above */
    public final String htmlElementType;
    /** what tells this element apart on its page: tag and id, name or text */
    public final String identifierValue;
    /** script that acts on the element; a field's value stands as $PLACEHOLDER$ */
    public final String clickerJs;
    /** kind of value a field takes (email, name, phone, zip, text), or null */
    public final String placeHolderType;

    public HtmlElement(String htmlElementType, String identifierValue, String clickerJs, String placeHolderType)
    {
        this.htmlElementType = htmlElementType;
        this.identifierValue = identifierValue;
        this.clickerJs = clickerJs;
        this.placeHolderType = placeHolderType;
    }

    /**
     * True for the elements that send the page (buttons, submits, links).
     */
    public boolean isTrigger()
    {
        // Checkboxes and input fields are not triggers, so ActionBuilder places them ahead of
        // every trigger instead; a null type is not a trigger either.
        return SUBMIT.equals(htmlElementType) || BUTTON.equals(htmlElementType) || LINK.equals(htmlElementType);
    }

    @Override
    public String toString()
    {
        // A submit input with id go prints submit[input:submit:go].
        return htmlElementType + "[" + identifierValue + "]";
    }
}
