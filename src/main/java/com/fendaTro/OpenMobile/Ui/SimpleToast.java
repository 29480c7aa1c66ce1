/*
 * Toast wrapper that only records the context, message and duration in makeText and creates a
 * standard platform Toast when show is called. Display is gated by canShow(), and failures while
 * building or showing are logged instead of thrown.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.widget.Toast;

import app.util.Logger;

public class SimpleToast extends CustomToast
{
    private Context context;
    private String text = null;
    private int messageResId = -1;
    /**
     * Defaults to a short duration until makeText sets one.
     */
    private int duration = Toast.LENGTH_SHORT;

    public SimpleToast() {}

    @Override
    public CustomToast makeText(Context context, int messageResId, int duration)
    {
        this.context = context;
        this.messageResId = messageResId;
        this.duration = duration;
        return this;
    }

    @Override
    public CustomToast makeText(Context context, String text, int duration)
    {
        this.context = context;
        this.text = text;
        this.duration = duration;
        return this;
    }

    @Override
    public void show()
    {
        if (!canShow())
        {
            return;
        }

        try
        {

            // A non-null string takes precedence over the resource id. The Toast is built here,
            // after canShow() passes, rather than in makeText.
            Toast toast = text != null ? Toast.makeText(context, text, duration) : Toast.makeText(context, messageResId, duration);
            toast.show();
        }
        catch (Exception e)
        {
            Logger.error("OMSimpleToast", e.getMessage());
        }
    }
    
}
