/*
 * A dialog label built from a string resource id without format arguments, from a message key, or
 * from a literal string.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

public class LabelMessage extends BaseMessage
{

    public LabelMessage(int stringId)
    {
        super(stringId);
    }

    public LabelMessage(MessageKey key)
    {
        super(key);
    }

    public LabelMessage(String s)
    {
        super(s);
    }
}
