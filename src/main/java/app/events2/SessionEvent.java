/*
 * Forwards itself to a listener, cast to TypedEventListener of SessionEvent, through onEvent.
 */
package app.events2;

public class SessionEvent extends Event
{
    @Override
    protected void dispatchSelf(EventListener listener)
    {
        TypedEventListener<SessionEvent> typedEvent = (TypedEventListener<SessionEvent>)listener;
        typedEvent.onEvent(this);
    }
}
