package app.events2;

/// Base class of the events dispatched by EventManager.
public abstract class Event
{
    /**
     * This name is the key that must equal a TypedEventListener's key.
     */
    String getEventName() {
        return this.getClass().getName();
    }

    /// Used to forward the async call to the right listener
    protected abstract void dispatchSelf(EventListener listener);
}
