/*
 * Forwards itself to a listener, cast to TypedEventListener of WifiEvent, through onEvent.
 */
package app.events2;

public final class WifiEvent extends Event
{
    @Override
    protected void dispatchSelf(EventListener listener)
    {
        TypedEventListener<WifiEvent> typedEvent = (TypedEventListener<WifiEvent>)listener;
        typedEvent.onEvent(this);
    }
}
