package landavex.dutacristian;

/**
 * One entry of an audio cache map: the state of a track's cached copy. The key (fileName) is the
 * track's URL, path the file it is downloaded to, persistent whether that download completed,
 * and progress the saved playback position.
 */
public class CacheItem {

    public enum ItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public ItemState state = ItemState.NONE;
    public boolean persistent;
    public String fileName = "";
    public String path = "";
    public int progress;

    CacheItem(String fileName) {
        this.fileName = (fileName != null) ? fileName : "";
    }

    /**
     * A new item with no key, state NONE, not downloaded and no path; callers may change it
     * freely, since nothing else holds it.
     */
    public static CacheItem emptyItem() {
        return new CacheItem(null);
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem(fileName);
        item.state = state;
        item.persistent = persistent;
        item.path = path;
        item.progress = progress;
        return item;
    }
}
