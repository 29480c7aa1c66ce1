package app.cache.policy;

/**
 * Policy to decide how the cache should be used if at all.
 */
public enum CachePolicy {
    /**
     * Use the existing cache to serve request.
     * The cache should be used if there is an existing valid (i.e. non-expired)
     * cache entry found.
     */
    use,
    /**
     * Do NOT use the available cache to serve request.
     * The cache should NOT be used even if there is an existing valid (i.e. non-expired)
     * cache entry found.
     */
    doNotUse
}
