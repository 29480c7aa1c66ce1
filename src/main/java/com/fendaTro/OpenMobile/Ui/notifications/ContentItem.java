/*
 * A body message of a notification, built from a string resource, a message key or a literal
 * string.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

public class ContentItem extends BaseMessage
{
    public ContentItem(int stringId, Object... args)
    {
        super(stringId, args);
    }

    public ContentItem(MessageKey key)
    {
        super(key);
    }

    public ContentItem(String s)
    {
        super(s);
    }
}
