/*
 * A checkbox label whose text is resolved later from a message key.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

public class CheckBoxItem extends BaseMessage
{
    public CheckBoxItem(MessageKey key)
    {
        super(key);
    }
}
