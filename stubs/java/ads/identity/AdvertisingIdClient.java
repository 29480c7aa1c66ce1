/*
 * Stand-in for the advertising-id client library (package ads.identity), which no registry
 * serves. There is no advertising-id provider to ask here, so the id is a random UUID made once
 * per install and kept in the app's preferences ("ads_identity"); getAdvertisingIdInfo caches it
 * for the age the caller allows, as the library does.
 */
package ads.identity;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient
{
    public static class Info
    {
        private final String id;

        Info(String id)
        {
            this.id = id;
        }

        public String getId()
        {
            return id;
        }
    }

    private static AdvertisingIdClient instance;

    private final Context context;
    private Info cachedInfo;
    private long cachedAt;

    private AdvertisingIdClient(Context context)
    {
        this.context = context;
    }

    /**
     * Returns null when the provider gives no Context.
     */
    public static synchronized AdvertisingIdClient getInstance(ContextProvider provider)
    {
        if (instance == null) {
            Object context = provider.getContext();
            if (!(context instanceof Context)) {
                return null;
            }
            instance = new AdvertisingIdClient(((Context) context).getApplicationContext());
        }
        return instance;
    }

    /**
     * @param maxAgeMs how old the cached id may be before it is read again
     */
    public synchronized Info getAdvertisingIdInfo(long maxAgeMs)
    {
        long now = System.currentTimeMillis();
        if (cachedInfo == null || now - cachedAt > maxAgeMs) {
            SharedPreferences prefs = context.getSharedPreferences("ads_identity", Context.MODE_PRIVATE);
            String id = prefs.getString("advertising_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("advertising_id", id).apply();
            }
            cachedInfo = new Info(id);
            cachedAt = now;
        }
        return cachedInfo;
    }
}
