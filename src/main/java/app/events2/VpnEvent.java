/*
 * Forwards itself to a listener, cast to TypedEventListener of VpnEvent, via onEvent.
 */
package app.events2;

public class VpnEvent extends Event
{
    @Override
    protected void dispatchSelf(EventListener listener)
    {
        TypedEventListener<VpnEvent> typedEvent = (TypedEventListener<VpnEvent>)listener;
        typedEvent.onEvent(this);
    }
}
