package landavex.dutacristian;

/**
 * Implemented by AudioCacheService, which keeps the current audio cache map.
 */
public interface CacheLoadTask {

    /**
     * Told of each change of a cache item: its key (the track URL) and the item's state after
     * the change.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemState state);
    }
}
