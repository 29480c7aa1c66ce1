/*
 * Immutable pair of a derived key string and the caller id it was exchanged under.
 */
package app.themis;

public class ThemisKey
{
    private final String key;
    private final String uuid;

    public ThemisKey(String key, String uuid)
    {
        this.key = key;
        this.uuid = uuid;
    }

    public String get_key()
    {
        return key;
    }

    public String get_uuid()
    {
        return uuid;
    }

}
