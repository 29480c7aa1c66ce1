/*
 * Forwards itself to a listener, cast to TypedEventListener of BatteryEvent, through onEvent.
 */
package app.events2;

public final class BatteryEvent extends Event
{
    @Override
    protected void dispatchSelf(EventListener listener)
    {
        TypedEventListener<BatteryEvent> typedEvent = (TypedEventListener<BatteryEvent>)listener;
        typedEvent.onEvent(this);
    }
}
