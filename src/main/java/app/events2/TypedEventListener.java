/*
 * Listener keyed by its event class's name, receiving events of type T through onEvent.
 */
package app.events2;

public abstract class TypedEventListener<T extends Event> extends EventListener
{
    public TypedEventListener(Class<T> eventClass)
    {
        this.key = eventClass.getName();
    }

    public abstract void onEvent(T event);
}
