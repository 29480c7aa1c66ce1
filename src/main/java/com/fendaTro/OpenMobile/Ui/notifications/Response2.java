/*
 * A notification button: its text, the response type stored when it is chosen, and the action it
 * asks for.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

public class Response2 extends BaseMessage
{
    private ResponseType type;
    private ResponseAction action;

    public Response2(ResponseType type, int stringId, Object... args)
    {
        // Resource-based responses start with an Uninitialized action.
        super(stringId, args);
        this.type = type;
        action = ResponseAction.Uninitialized;
    }

    public Response2(ResponseType type, MessageKey key, ResponseAction action)
    {
        super(key);
        this.type = type;
        this.action = action;
    }

    public enum ResponseAction
    {
        Uninitialized,
        DoNothing,
        Connect,
        Disconnect,
        Deactivate,
        Update
    }

    /**
     * ResponseStores persists the name of this type. Renaming a constant makes previously stored
     * names fail ResponseType.valueOf on load.
     */
    public enum ResponseType
    {
        Uninitialized,
        Accept,
        Reject,
        Neutral
    }

    public ResponseAction getAction()
    {
        return action;
    }

    public ResponseType getType()
    {
        return type;
    }
}
