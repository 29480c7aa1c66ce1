/*
 * Forwards itself to a listener, cast to TypedEventListener of DataEvent, via onEvent.
 */
package app.events2;

public class DataEvent extends Event
{
    @Override
    protected void dispatchSelf(EventListener listener)
    {
        TypedEventListener<DataEvent> typedEvent = (TypedEventListener<DataEvent>)listener;
        typedEvent.onEvent(this);
    }
}
