/*
 * Forwards itself to a listener, cast to TypedEventListener of ConnectionEvent, through onEvent.
 */
package app.events2;

public class ConnectionEvent extends Event
{
    @Override
    protected void dispatchSelf(EventListener listener)
    {
        TypedEventListener<ConnectionEvent> typedEvent = (TypedEventListener<ConnectionEvent>)listener;
        typedEvent.onEvent(this);
    }
}
