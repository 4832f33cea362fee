package landavex.dutacristian;

/**
 * Whether tracks may be downloaded into the audio cache. Caching is on; AudioCacheService
 * downloads nothing while it is off.
 */
public final class CacheSettings {

    // Package-private so that tests can switch caching off.
    static volatile boolean cachingEnabled = true;

    private CacheSettings() {
    }

    public static boolean isCachingEnabled() {
        return cachingEnabled;
    }

    /**
     * Read by the activity's cache sync: queued items are handed to the download queue again
     * while caching is on.
     */
    public static boolean isEnabled() {
        return cachingEnabled;
    }
}
