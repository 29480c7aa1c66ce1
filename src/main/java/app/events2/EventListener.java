/*
 * Base listener holding a string key, empty unless a subclass sets it.
 */
package app.events2;

public abstract class EventListener
{
    protected String key = "";

    String getKey()
    {
        return key;
    }
}
