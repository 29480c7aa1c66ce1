/*
 * Pairs a notification button's text with an icon resource and a PendingIntent, so a rich status
 * bar notification can show the button as an action.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

import android.app.PendingIntent;

public class ActionMessage extends Response2
{

    private PendingIntent pendingIntent = null;
    private int iconId;

    public ActionMessage(int iconID, PendingIntent pendingIntent, int stringId, Object... args)
    {
        // The response type is always Uninitialized. Only the text, icon and intent are used.
        super(ResponseType.Uninitialized, stringId, args);
        this.pendingIntent = pendingIntent;
        iconId = iconID;

    }

    public int getIconId()
    {
        return iconId;
    }

    public PendingIntent getPendingIntent()
    {
        return pendingIntent;
    }
}
