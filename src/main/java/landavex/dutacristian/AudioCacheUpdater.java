package landavex.dutacristian;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, the track URL, downloaded to PATH) in the
 * cache file AUDIO_CACHE_FILENAME, which need not be the service's current one: in the map
 * registered under that name if there is one, else in the file's content (a missing file gives
 * a new map, which is not registered). Then saves that file. Broadcasts SAVED, CANCELLED or
 * ERROR carrying all the request's extras. Started with startForegroundService, it runs in the
 * foreground while it works.
 */
public class AudioCacheUpdater extends CacheForegroundService {

    private static final String BROADCAST_PREFIX = "landavex.janedoe.AudioCacheUpdater.broadcast.";
    static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "landavex.janedoe.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "landavex.janedoe.extra.KEY";
    static final String EXTRA_PATH = "landavex.janedoe.extra.PATH";

    private static final int NOTIFICATION_ID = 0x5ca2;

    public AudioCacheUpdater() {
        // IntentService uses this name for its worker thread.
        super("AudioCacheUpdater", NOTIFICATION_ID, R.string.cache_updating);
    }

    @Override
    protected void handle(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);

        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            try {
                map = AudioCacheMap.readFile(this, filename, AudioCacheService.getDefaultCapacity());
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            } catch (IOException | JSONException | RuntimeException e) {
                // An unreadable file is left as it is rather than replaced by this one item.
                broadcast(BROADCAST_ERROR, intent);
                return;
            }
        }

        if (destroyed) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }

        map.setCachedPath(key, path);
        map.setItemFlag(key, true);
        map.setItemState(key, CacheItem.ItemState.DOWNLOADED);

        try {
            map.writeFile(this, filename);
        } catch (IOException | RuntimeException e) {
            broadcast(BROADCAST_ERROR, intent);
            return;
        }
        broadcast(BROADCAST_SAVED, intent);
    }

    private void broadcast(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = request.getExtras();
        if (extras != null) broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
