/*
 * Scans raw page HTML with regular expressions rather than a DOM parser. getInteractableElements
 * walks input, button and anchor tags in document order. Each usable one becomes an HtmlElement
 * whose script finds the element again by id, name or visible text. getForms and hasMetaRefresh
 * are separate helpers, and null HTML gives empty results or false.
 */
package com.sollevel.auth.fhis2.html;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the elements of a portal page that a login can act on, its forms and its meta refresh.
 */
public final class HtmlQueries
{
    /**
     * Groups 1-2 match an input and its attributes, 3-5 a button with attributes and inner HTML,
     * and 6-8 an anchor likewise. The lazy .*? ends each button or anchor at its first closing
     * tag, and DOTALL lets it span lines.
     */
    private static final Pattern TAG = Pattern.compile(
            "<(input)\\b([^>]*)>|<(button)\\b([^>]*)>(.*?)</button\\s*>|<(a)\\b([^>]*)>(.*?)</a\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Matches name=value pairs with a double-quoted, single-quoted or bare value; a bare attribute
     * such as disabled, which has no =, never matches.
     */
    private static final Pattern ATTR = Pattern.compile(
            "([a-zA-Z_:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    /**
     * Each match runs from <form to the first </form> after it.
     */
    private static final Pattern FORM = Pattern.compile("<form\\b.*?</form\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern META_REFRESH = Pattern.compile(
            "<meta\\b[^>]*http-equiv\\s*=\\s*[\"']?refresh", Pattern.CASE_INSENSITIVE);
    /** words of links that let the user on */
    private static final String[] LINK_WORDS = {"connect", "accept", "agree", "continue", "login", "log in",
            "sign in", "get online", "free"};

    private HtmlQueries()
    {
    }

    public static List<HtmlElement> getInteractableElements(String html)
    {
        List<HtmlElement> elements = new LinkedList<HtmlElement>();
        if (html == null)
            return elements;
        Matcher m = TAG.matcher(html);
        while (m.find())
        {
            HtmlElement element;
            // Exactly one of groups 1, 3 or 6 is set for each match, which tells which alternative
            // matched.
            if (m.group(1) != null)
                element = fromInput(m.group(2));
            else if (m.group(3) != null)
                element = fromClickable(HtmlElement.BUTTON, "button", m.group(4), text(m.group(5)));
            else
            {
                // Anchors are kept only when their text holds a link word, while buttons are kept
                // whenever they can be selected.
                String text = text(m.group(8));
                element = isLinkToFollow(text)
                        ? fromClickable(HtmlElement.LINK, "a", m.group(7), text) : null;
            }
            if (element != null)
                elements.add(element);
        }
        return elements;
    }

    public static List<String> getForms(String html)
    {
        List<String> forms = new LinkedList<String>();
        if (html == null)
            return forms;
        Matcher m = FORM.matcher(html);
        while (m.find())
            forms.add(m.group());
        return forms;
    }

    public static boolean hasMetaRefresh(String html)
    {
        return html != null && META_REFRESH.matcher(html).find();
    }

    private static HtmlElement fromInput(String attrs)
    {
        String type = attr(attrs, "type");
        // A missing type counts as text, which is also the HTML default for input.
        type = type == null ? "text" : type.toLowerCase(Locale.US);
        String selector = selector("input", attrs, null);
        // The disabled test is a substring search over the whole attribute text, because ATTR
        // cannot see a bare attribute. Inputs with neither id nor name get no selector and are
        // skipped.
        if (selector == null || type.equals("hidden") || attrs.toLowerCase(Locale.US).contains("disabled"))
            return null;
        String id = "input:" + type + ":" + identity(attrs, null);
        // Radio buttons are treated as checkboxes: the script sets checked and fires change so
        // that page scripts see it.
        if (type.equals("checkbox") || type.equals("radio"))
            return new HtmlElement(HtmlElement.CHECKBOX, id,
                    "$(\"" + selector + "\").first().prop('checked', true).trigger('change');", null);
        // Image and button inputs become SUBMIT elements, so ActionBuilder treats them as
        // triggers.
        if (type.equals("submit") || type.equals("button") || type.equals("image"))
            return new HtmlElement(HtmlElement.SUBMIT, id, "$(\"" + selector + "\").first().click();", null);
        // For example, <input type="email" name="user_email"> gives INPUT input:email:user_email
        // with a script that puts $PLACEHOLDER$ into input[name='user_email'], and the placeholder
        // kind email.
        return new HtmlElement(HtmlElement.INPUT, id,
                "$(\"" + selector + "\").first().val('$PLACEHOLDER$').trigger('change');",
                placeHolderFor(type, attrs));
    }

    private static HtmlElement fromClickable(String type, String tag, String attrs, String text)
    {
        String selector = selector(tag, attrs, text);
        if (selector == null)
            return null;
        // [0] takes the DOM node from the jQuery set, so the node's own click() runs rather than
        // jQuery's.
        return new HtmlElement(type, tag + ":" + identity(attrs, text), "$(\"" + selector + "\").first()[0].click();", null);
    }

    private static String placeHolderFor(String type, String attrs)
    {
        // attr returns null for absent attributes, so the key can contain the word null. The tests
        // are substring checks in priority order, so name="email_name" gives email, not name.
        String key = (type + " " + attr(attrs, "name") + " " + attr(attrs, "id") + " " + attr(attrs, "placeholder"))
                .toLowerCase(Locale.US);
        if (key.contains("mail"))
            return "email";
        // A tel input counts as phone even with no hint in its name, id or placeholder.
        if (type.equals("tel") || key.contains("phone") || key.contains("mobile"))
            return "phone";
        if (key.contains("zip") || key.contains("postal"))
            return "zip";
        if (key.contains("name"))
            return "name";
        return "text";
    }

    private static boolean isLinkToFollow(String text)
    {
        // Matching is by substring on lowered text, so "Free Wi-Fi" and "Log in now" both qualify.
        String t = text.toLowerCase(Locale.US);
        for (String word : LINK_WORDS)
        {
            if (t.contains(word))
                return true;
        }
        return false;
    }

    private static String selector(String tag, String attrs, String text)
    {
        // id wins over name, and name over text; an empty id or name is passed over. Quotes are
        // stripped so the value cannot close the single-quoted selector value or the double-quoted
        // string the script wraps it in; id="o'k" gives input[id='ok'].
        String id = attr(attrs, "id");
        if (id != null && id.length() > 0)
            return tag + "[id='" + id.replace("'", "").replace("\"", "") + "']";
        String name = attr(attrs, "name");
        if (name != null && name.length() > 0)
            return tag + "[name='" + name.replace("'", "").replace("\"", "") + "']";
        // A button with text Sign In and no id or name gives button:contains('Sign In').
        if (text != null && text.length() > 0)
            return tag + ":contains('" + text.replace("'", "").replace("\"", "") + "')";
        return null;
    }

    private static String identity(String attrs, String text)
    {
        // Unlike selector, an empty id is returned as it is, so id="" gives an empty identity even
        // when a name exists.
        String id = attr(attrs, "id");
        if (id != null)
            return id;
        String name = attr(attrs, "name");
        if (name != null)
            return name;
        return text != null ? text : "";
    }

    private static String attr(String attrs, String name)
    {
        // The first attribute whose name equals the wanted one, ignoring case, wins; group 3, 4 or
        // 5 holds its value, depending on how it is quoted.
        Matcher m = ATTR.matcher(attrs);
        while (m.find())
        {
            if (m.group(1).equalsIgnoreCase(name))
                return m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
        }
        return null;
    }

    private static String text(String inner)
    {
        // Tags become spaces before whitespace is collapsed, so <b>Log</b>In gives "Log In".
        return inner == null ? "" : inner.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }
}
