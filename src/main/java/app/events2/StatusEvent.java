/*
 * Forwards itself to a listener, cast to TypedEventListener of StatusEvent, through onEvent.
 */
package app.events2;

public final class StatusEvent extends Event
{
    @Override
    protected void dispatchSelf(EventListener listener)
    {
        TypedEventListener<StatusEvent> typedEvent = (TypedEventListener<StatusEvent>)listener;
        typedEvent.onEvent(this);
    }
}
