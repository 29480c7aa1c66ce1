/*
 * Stand-in for the advertising-id client library (package ads.identity), which no registry
 * serves: the provider of the Android Context that AdvertisingIdClient works with.
 */
package ads.identity;

public interface ContextProvider
{
    Object getContext();
}
