package landavex.dutacristian;

/**
 * Whether tracks may be downloaded into the audio cache. Caching is on; AudioCacheService
 * downloads nothing while it is off.
 */
public final class CacheSettings {

    private static final boolean CACHING_ENABLED = true;

    private CacheSettings() {
    }

    public static boolean isCachingEnabled() {
        return CACHING_ENABLED;
    }

    /**
     * Read by the activity's cache sync: queued items are handed to the download queue again
     * while caching is on.
     */
    public static boolean isEnabled() {
        return CACHING_ENABLED;
    }
}
