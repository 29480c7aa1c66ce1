/*
 * Immutable in-memory record pairing a cached access-point response with its expiry time.
 */
package app.cache;

class CacheEntry {
    final long expiryTime;
    final String apResponse;

    CacheEntry(long expiryTime, String apResponse) {
        this.expiryTime = expiryTime;
        this.apResponse = apResponse;
    }
}
