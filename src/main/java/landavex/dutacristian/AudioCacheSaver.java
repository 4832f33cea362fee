package landavex.dutacristian;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map that AudioCacheService registered under FILENAME as that cache file in the
 * app's files folder. Broadcasts SAVED, CANCELLED or ERROR with FILENAME. Started with
 * startForegroundService, it runs in the foreground while it works.
 */
public class AudioCacheSaver extends CacheForegroundService {

    private static final String BROADCAST_PREFIX = "landavex.janedoe.AudioCacheSaver.broadcast.";
    static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static final String EXTRA_FILENAME = "landavex.janedoe.extra.FILENAME";

    private static final int NOTIFICATION_ID = 0x5ca1;

    public AudioCacheSaver() {
        // IntentService uses this name for its worker thread.
        super("AudioCacheSaver", NOTIFICATION_ID, R.string.cache_saving);
    }

    @Override
    protected void handle(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (destroyed) {
            broadcast(BROADCAST_CANCELLED, filename);
            return;
        }
        try {
            map.writeFile(this, filename);
        } catch (IOException | RuntimeException e) {
            broadcast(BROADCAST_ERROR, filename);
            return;
        }
        broadcast(BROADCAST_SAVED, filename);
    }

    private void broadcast(String action, String filename) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
