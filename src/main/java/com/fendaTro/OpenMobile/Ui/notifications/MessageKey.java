/*
 * Wraps the string key used to look up a message in a ResourceStore.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

public class MessageKey
{
    private String value;

    MessageKey(String value)
    {
        this.value = value;
    }

    String getValue()
    {
        return value;
    }
}
