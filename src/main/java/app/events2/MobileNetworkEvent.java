/*
 * Network event that hands itself to a listener, cast to TypedEventListener of MobileNetworkEvent,
 * via onEvent.
 */
package app.events2;

public final class MobileNetworkEvent extends NetworkEvent
{
    @Override
    protected void dispatchSelf(EventListener listener)
    {
        TypedEventListener<MobileNetworkEvent> typedEvent = (TypedEventListener<MobileNetworkEvent>)listener;
        typedEvent.onEvent(this);
    }
}
