/*
 * Forwards itself to a listener, cast to TypedEventListener of LocationEvent, through onEvent.
 */
package app.events2;

public final class LocationEvent extends Event
{
    @Override
    protected void dispatchSelf(EventListener listener)
    {
        TypedEventListener<LocationEvent> typedEvent = (TypedEventListener<LocationEvent>)listener;
        typedEvent.onEvent(this);
    }
}
