package landavex.dutacristian;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file named by FILENAME from the app's files folder and registers its items
 * with AudioCacheService under that name. When a map is registered under the name already
 * (AudioCacheService registers an empty current map before it starts the loader), the file's
 * items are merged into that map, so they end up in the map the service uses. Broadcasts
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "landavex.janedoe.AudioCacheLoader.broadcast.";
    static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = BROADCAST_PREFIX + "FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static final String EXTRA_FILENAME = "landavex.janedoe.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "landavex.janedoe.extra.MERGE_AND_DELETE";

    private LocalBroadcastManager broadcastManager;

    // Set when the service is destroyed: a load in progress registers nothing.
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        // IntentService uses this name for its worker thread.
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

        AudioCacheMap loaded;
        try {
            loaded = AudioCacheMap.readFile(this, filename, AudioCacheService.getDefaultCapacity());
        } catch (FileNotFoundException e) {
            broadcast(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete);
            return;
        } catch (IOException | JSONException | RuntimeException e) {
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
            return;
        }

        if (destroyed) {
            broadcast(BROADCAST_CANCELLED, filename, mergeAndDelete);
            return;
        }

        AudioCacheMap registered = AudioCacheService.getCache(filename);
        if (registered != null) {
            // Items the registered map gained meanwhile are kept; for a track in both, the
            // downloaded entry wins.
            registered.merge(loaded);
        } else {
            AudioCacheService.registerCache(filename, loaded);
        }

        broadcast(BROADCAST_LOADED, filename, mergeAndDelete);
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        broadcastManager.sendBroadcast(broadcast);
    }
}
