/*
 * Identifies a notification by source and name. toKey joins the two, so Builtin and welcome give
 * Builtin:welcome, which ResponseStores uses as the preference key.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

public class NotificationKey
{
    private final NotificationSource source;
    private final String name;

    public NotificationKey(NotificationSource source, String name)
    {
        this.source = source;
        this.name = name;
    }

    /**
     * Defaults the source to Builtin.
     */
    public NotificationKey(String name)
    {
        this.source = NotificationSource.Builtin;
        this.name = name;
    }

    String toKey()
    {
        return source.toString() + ":" + name;
    }

    NotificationSource getSource()
    {
        return source;
    }

}
