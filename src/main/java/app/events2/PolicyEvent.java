/*
 * Forwards itself to a listener, cast to TypedEventListener of PolicyEvent, through onEvent.
 */
package app.events2;

public final class PolicyEvent extends Event
{
    @Override
    protected void dispatchSelf(EventListener listener)
    {
        TypedEventListener<PolicyEvent> typedEvent = (TypedEventListener<PolicyEvent>)listener;
        typedEvent.onEvent(this);
    }
}
