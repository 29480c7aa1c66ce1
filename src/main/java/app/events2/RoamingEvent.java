/*
 * Network event forwarding itself to a listener, cast to TypedEventListener of RoamingEvent.
 */
package app.events2;

public class RoamingEvent extends NetworkEvent
{
    @Override
    protected void dispatchSelf(EventListener listener)
    {
        TypedEventListener<RoamingEvent> typedEvent = (TypedEventListener<RoamingEvent>)listener;
        typedEvent.onEvent(this);
    }
}
