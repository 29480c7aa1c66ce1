/*
 * Holds one piece of notification text, taken from an Android string resource, from a literal
 * string, or from a key that loadContent later resolves through a ResourceStore.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

import android.content.Context;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.Ui.notifications.ResourceStore.ResourceType;

public abstract class BaseMessage
{
    protected ResourceStore.StringResource content;
    protected MessageKey key;
    protected String text;

    public BaseMessage(int id, Object... args)
    {
        // Ids of zero or below leave text null. Positive ids are looked up and formatted with
        // args.
        if (id > 0)
        {
            Context ctx = App.getContext();
            text = ctx.getResources().getString(id, args);
        }
    }

    public BaseMessage(MessageKey key)
    {
        this.key = key;
    }

    public BaseMessage(String s)
    {
        // A null string is stored as empty.
        this.text = (s != null) ? s : "";
    }

    String getText()
    {
        return text;
    }

    /**
     * Reports Text until loadContent has resolved a keyed resource.
     */
    ResourceType getContentKind()
    {
        ResourceType retval = ResourceType.Text;

        if (content != null)
            retval = content.getType();

        return retval;
    }

    void loadContent(ResourceStore resources)
    {
        // Messages built without a key keep their text. Keyed ones have their text replaced by the
        // store's value.
        if (key != null)
        {
            content = resources.getString(key.getValue());
            text = content.getValue();
        }
    }
}
