/*
 * Holds one current cache map, tied to currentFile, and a static registry of maps by filename
 * through which the saver and loader helper services reach them. A download request becomes an
 * intent to FileDownloader. Its progress, completion, cancellation and error come back as local
 * broadcasts, which the inner receivers turn into item states, pending-URL bookkeeping, a
 * foreground-download counter and re-broadcast AudioCache events. Loads and saves go to
 * AudioCacheLoader and AudioCacheSaver, and loadingFile and savingFile stop the same file from
 * being started twice. Change tracking compares lastChangeTime with lastSaveTime, so the current
 * map is written only after something changed; this happens when the last download finishes and on
 * destroy. onCreate must run first, since it sets the broadcast manager and registers every
 * receiver.
 */
package landavex.dutacristian;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the current audio cache map, starts downloads into it, and loads and saves cache files through helper services.
 */
public class AudioCacheService extends Service implements CacheLoadTask {

    // Number of downloads started in the foreground; the foreground state ends when it drops to zero.
    private int activeDownloads;

    /**
     * Set in onCreate and used by every broadcast helper and receiver registration, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Moved by the status listener and by finished loads, and compared with lastSaveTime in
     * hasChangedSinceSave; both start at zero, so a fresh service counts as unchanged until its
     * first change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    // When the tracked save was started; a successful save counts as of this time.
    private long saveStartTime;

    /**
     * When non-null, receives each item status change after the STATUS_CHANGE broadcast for it has
     * been sent.
     */
    private CacheLoadTask.StatusListener statusListener;

    /**
     * Each receiver is created and registered in onCreate and unregistered and nulled in
     * onDestroy; the null checks there keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URLs whose downloads were started by download() or reported as downloading. It is null
     * rather than empty when nothing is pending, so each removal site sets it back to null after
     * taking out the last entry, and addPendingUrl recreates it on demand.
     */
    private Set<String> pendingUrls;

    /**
     * Filename of the cache file the current map belongs to, or empty for none. loadCache sets it;
     * SAVE_CACHE and LOAD_CACHE fall back to it; download() sends it with each request so the
     * receivers can tell whether a report belongs to the current map.
     */
    String currentFile = "";
    // Files currently handled by the loader and the saver, and a file to load once the save has finished.
    private String loadingFile;
    private String savingFile;
    /**
     * Empty means nothing is queued; it is cleared when its load starts or when its LOADED
     * broadcast arrives.
     */
    private String queuedFile = "";

    /**
     * Obtained in onCreate and used by the PROGRESS handler to replace the download notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so content text and progress set for one notification carry over to
     * the next one built from it.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each call raises the counter that the receivers lower as downloads report back. Calling
     * startForeground again with the same id replaces the shown notification, so several downloads
     * share one notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Capacity passed to every map this service creates.
     */
    static int getDefaultCapacity() {
        return CACHE_CAPACITY;
    }

    /**
     * Static, so it outlives any one service instance and is shared with the helper services
     * through getCache. ConcurrentHashMap rejects null keys and values, which is why registerCache
     * filters null names and turns a null map into a removal.
     */
    static private Map<String, AudioCacheMap> caches;
    private static final int CACHE_CAPACITY = 1024;

    /**
     * A null or empty filename is ignored; a null map unregisters the name, and a second map for
     * the same name replaces the first.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cacheMap != null) {
                    caches.put(filename, cacheMap);
                }
                else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Name of the SharedPreferences file holding one boolean per cache filename under the key
     * "notfound_" followed by that filename.
     */
    final static String MARKER_PREFS_NAME = "AudioCacheService";

    /**
     * The filename must be non-null, since its length is read directly; an empty name or a missing
     * key gives false. For "a.cache" it reads "notfound_a.cache".
     */
    static boolean hasNotFoundMarker(Context context, String filename) {
        boolean hasMarker = false;
        if (filename.length() > 0) {
            SharedPreferences marker = context.getSharedPreferences(MARKER_PREFS_NAME, Context.MODE_PRIVATE);
            if (marker != null) hasMarker = marker.getBoolean("notfound_" + filename, false);
        }
        return hasMarker;
    }

    /**
     * Only one save is tracked at a time: a save for another file while one runs makes savingFile
     * name the newer file, so only the newer file's result broadcast is acted on. Registration
     * happens before the start so the map is in the registry under that name when the saver runs.
     */
    private void startSaver(String filename, AudioCacheMap cacheMapToSave) {
        // Start a saver for the given filename, unless that file is already being saved.
        if (filename != null && filename.length() > 0 && cacheMapToSave != null) {
            if (!filename.equals(savingFile)) {
                Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // Register the map so the saver can retrieve it by filename.
                registerCache(filename, cacheMapToSave);
                saver.putExtra("landavex.janedoe.extra.FILENAME", filename);

                savingFile = filename;
                // Taken before the saver starts, so any change after this moment is newer than the
                // lastSaveTime that a successful save records.
                saveStartTime = System.currentTimeMillis();

                // Started as a foreground service; a null map or an empty filename never gets this
                // far.
                ContextCompat.startForegroundService(AudioCacheService.this, saver);
            }
        }
    }

    /**
     * Gives null for a null or empty name, before anything was ever registered, or for an unknown
     * name.
     */
    public static AudioCacheMap getCache(String filename) {
        return (filename != null && filename.length() > 0 && caches != null) ? caches.get(filename) : null;
    }

    /**
     * apply() writes in the background, so the marker may not yet be on disk when this returns; a
     * null or empty filename writes nothing.
     */
    private static void setNotFoundMarker(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Save a "not found" marker for a playlist filename.
            SharedPreferences marker = context.getSharedPreferences(MARKER_PREFS_NAME, Context.MODE_PRIVATE);
            if (marker != null) {
                SharedPreferences.Editor markerEdit = marker.edit();
                if (markerEdit != null) {
                    markerEdit.putBoolean("notfound_" + filename, true);
                    markerEdit.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under the given name, which also registers it there; a null or empty
     * name does nothing.
     */
    final void saveCache(String saveToFilename) {
        startSaver(saveToFilename, cacheMap);
    }

    /**
     * Each report carries the cache filename that was current when download() sent the request. If
     * that matches currentFile the report counts as the current map's; otherwise it is applied to
     * the current map only when that map already has an item for the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        // Handles status updates sent by FileDownloader.
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("landavex.janedoe.extra.AUDIO_CACHE_FILENAME");

            // For example, a download sent while currentFile was "a", finishing after loadCache
            // switched to "b", gives false here, so only cacheMap.hasItem decides whether the
            // current map is touched.
            boolean isMappedFile = (cacheFilename != null && cacheFilename.equals(currentFile));

            if ("landavex.janedoe.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("landavex.janedoe.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A URL reported as downloading is added to pendingUrls even if this service
                    // did not send it, so its later completion also lowers activeDownloads; the
                    // clamp at zero keeps the counter from going negative.
                    if ((isMappedFile || cacheMap.hasItem(fromUri))) {

                        String toPath = intent.getStringExtra("landavex.janedoe.extra.TO_PATH");

                        cacheMap.setItemState(fromUri, CacheItem.ItemState.DOWNLOADING);

                        addPendingUrl(fromUri);

                        broadcastDownloading(fromUri, toPath);
                    }
                }

            }
            else if ("landavex.janedoe.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("landavex.janedoe.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if ((isMappedFile || cacheMap.hasItem(fromUri))) {

                        String toPath = intent.getStringExtra("landavex.janedoe.extra.TO_PATH");

                        // Sets the flag that deleteCachedFile clears again after removing the
                        // file.
                        cacheMap.setItemFlag(fromUri, true);

                        cacheMap.setItemState(fromUri, CacheItem.ItemState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("landavex.janedoe.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent is fired before the pending bookkeeping, so
                        // playback can start while the foreground state is still held.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("landavex.janedoe.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay target is gone; nothing to start.
                                }
                            }
                        }

                        // Check the pending state before removing the url.
                        boolean isPending = isMappedFile || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            // The set goes back to null once empty, keeping isPending a cheap null
                            // check.
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // For example, with two downloads started the counter is 2: the first
                        // completion lowers it to 1 and the notification stays; the second lowers
                        // it to 0, which saves the current map if changed and then removes the
                        // foreground notification.
                        if (isPending) {
                            // Decrease count and leave the foreground state if no more active downloads.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }

                    }
                    // For a download into a cache that isn't the current one, let the updater record it in that cache file.
                    if (!isMappedFile) {
                        final String savedAs = intent.getStringExtra("landavex.janedoe.extra.TO_PATH");

                        // All three values must be non-empty. The updater gets a copy of the
                        // downloader's extras, autoplay ones included, and then has the filename,
                        // key and path overridden, so its SAVED report can carry them back to
                        // AudioCacheUpdaterReceiver.
                        if (cacheFilename != null && !cacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && savedAs != null && !savedAs.isEmpty()) {

                            final Intent updaterIntent = new Intent("landavex.janedoe.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("landavex.janedoe.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("landavex.janedoe.extra.KEY", fromUri);
                            updaterIntent.putExtra("landavex.janedoe.extra.PATH", savedAs);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

            }
            else if ("landavex.janedoe.FileDownloader.broadcast.PROGRESS".equals(action)) {

                final String fromUri = intent.getStringExtra("landavex.janedoe.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if ((isMappedFile || cacheMap.hasItem(fromUri))) {

                        // Both byte counts default to zero when the extra is absent and are
                        // narrowed to int for setProgress.
                        final long progress = intent.getLongExtra("landavex.janedoe.extra.PROGRESS_BYTES", 0);

                        final long totalBytes = intent.getLongExtra("landavex.janedoe.extra.TOTAL_BYTES", 0);

                        final String toPath = intent.getStringExtra("landavex.janedoe.extra.TO_PATH");

                        // Show only the file name part of the target path.
                        String shortFilename = "";
                        if (toPath != null) {
                            // Takes the text after the last forward slash, falling back to a
                            // backslash only when there is no forward slash: "/data/x/song.mp3"
                            // gives "song.mp3", "C:\a\b.mp3" gives "b.mp3", and a path without
                            // either is shown whole.
                            int slashIndex = toPath.lastIndexOf('/');
                            if (slashIndex < 0) slashIndex = toPath.lastIndexOf('\\');
                            if (slashIndex >= 0) {
                                shortFilename = toPath.substring(slashIndex + 1);
                            } else {
                                shortFilename = toPath;
                            }
                        }

                        // Notifying with the foreground notification's id replaces it, so progress
                        // updates the one notification rather than adding more.
                        Notification notification = getNotificationBuilder().setContentText(shortFilename).setProgress((int) totalBytes, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            }
            else if ("landavex.janedoe.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String fromUri = intent.getStringExtra("landavex.janedoe.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if ((isMappedFile || cacheMap.hasItem(fromUri))) {
                        // Unlike the other outcomes, a cancellation sends no AudioCache broadcast
                        // of its own.
                        cacheMap.setItemState(fromUri, CacheItem.ItemState.CANCELLED);

                        boolean isPending = isMappedFile || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        if (isPending) {
                            // Decrease count and leave the foreground state if no more active downloads.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            }
            else if ("landavex.janedoe.FileDownloader.broadcast.ERROR".equals(action)) {

                final String fromUri = intent.getStringExtra("landavex.janedoe.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if ((isMappedFile || cacheMap.hasItem(fromUri))) {

                        cacheMap.setItemState(fromUri, CacheItem.ItemState.ERROR);

                        // A non-empty message is re-broadcast under the AudioCache ERROR action in
                        // the FILE extra; without one, broadcastError sends the same action with
                        // FILE set to an empty string.
                        final String message = intent.getStringExtra("landavex.janedoe.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorBroadcast = new Intent();
                            errorBroadcast.setAction("landavex.janedoe.AudioCache.broadcast.ERROR");
                            errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            errorBroadcast.putExtra("landavex.janedoe.extra.FILE", message);
                            broadcastManager.sendBroadcast(errorBroadcast);
                        }
                        else {
                            broadcastError();
                        }

                        boolean isPending = isMappedFile || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        if (isPending) {
                            // Decrease count and leave the foreground state if no more active downloads.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            }

        }

    }

    /**
     * Acts only on reports whose filename equals savingFile. Each of the three outcomes clears
     * savingFile so a new save can start and then starts the queued load, so a load waiting on a
     * save proceeds whether or not the save succeeded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        // Handles status updates sent by AudioCacheSaver.
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("landavex.janedoe.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                final String filename = intent.getStringExtra("landavex.janedoe.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {

                    // lastSaveTime moves only on a successful save, to the time the save began,
                    // so a change made while it ran still counts as unsaved. A cancelled or failed
                    // save leaves the cache counted as changed, so the next saveCurrentIfChanged
                    // tries again.
                    lastSaveTime = saveStartTime;

                    broadcastSaved(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }

            }
            else if ("landavex.janedoe.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                final String filename = intent.getStringExtra("landavex.janedoe.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {

                    // A cancelled save leaves lastSaveTime unchanged, so the map still counts as
                    // changed.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }

            }
            else if ("landavex.janedoe.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                final String filename = intent.getStringExtra("landavex.janedoe.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {

                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }

            }

        }

    }

    private void addPendingUrl(String url) {
        if (pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    final boolean isPending(String url) {
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    /**
     * LOADED with MERGE_AND_DELETE folds another cache file into the current one; plain LOADED
     * switches the current map to the loaded file. For the other actions only the plain path
     * clears loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        // Handles status updates sent by AudioCacheLoader.
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("landavex.janedoe.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                final String filename = intent.getStringExtra("landavex.janedoe.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    final boolean isMerged = intent.getBooleanExtra("landavex.janedoe.extra.MERGE_AND_DELETE", false);

                    if (isMerged) {
                        // Merge the loaded cache into the current one, then delete the loaded file.
                        boolean needToDelete = false;

                        // For example, with currentFile "main" and filename "old": the map
                        // registered for "old" gets the current items, becomes the current map
                        // registered as "main", the "old" file is deleted, "notfound_old" is set
                        // and "old" leaves the registry. Nothing happens, and no LOADED is sent,
                        // if "old" equals the current file or has no registered map.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap mergeCache = getCache(filename);
                            if (mergeCache != null) {
                                mergeCache.deleteListener = deleteListener;
                                mergeCache.statusListener = broadcastStatusListener;

                                // Skipped when the loaded map already is the current one, which
                                // would otherwise merge a map into itself.
                                if (mergeCache != cacheMap && cacheMap != null) mergeCache.merge(cacheMap);

                                cacheMap = mergeCache;

                                // Re-registering under currentFile means a later save of the
                                // current file writes the merged map; with an empty currentFile
                                // registerCache ignores the call.
                                registerCache(currentFile, cacheMap);

                                needToDelete = true;
                            }

                            if (needToDelete) {
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, and FileDeleteTask removes it in the
                                // background.
                                final File file = getFileStreamPath(filename);
                                final String pathname = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // The result of deleting the merged file is not used.
                                        }
                                    });
                                    fileDeleteTask.execute(pathname);
                                }
                                // Marked so hasNotFoundMarker reports this file as gone from now
                                // on.
                                setNotFoundMarker(AudioCacheService.this, filename);

                                if (filename.length() > 0 && caches != null) caches.remove(filename);
                            }
                        }

                        if (needToDelete) {
                            // Marks the merged map as changed, so the next saveCurrentIfChanged
                            // writes it.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile) || filename.equals(loadingFile)) {

                        // loadCache uses the map registered for this file. With mergeCurrent
                        // true, the current map's items are merged into it when it is a different
                        // object.
                        loadCache(filename, true);

                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Cleared last, after the switch and the broadcast, so a new load for the
                        // same file can start again.
                        loadingFile = "";
                    }
                }

            }
            else if ("landavex.janedoe.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                final String filename = intent.getStringExtra("landavex.janedoe.extra.FILENAME");

                // Reports for a file other than the one being loaded are ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }

            }
            else if ("landavex.janedoe.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                final String filename = intent.getStringExtra("landavex.janedoe.extra.FILENAME");

                final boolean isMerged = intent.getBooleanExtra("landavex.janedoe.extra.MERGE_AND_DELETE", false);

                // A missing file in a merge only sets the marker, with no broadcast and no change
                // to loadingFile; a null filename sets nothing.
                if (isMerged) {
                    setNotFoundMarker(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }

            }
            else if ("landavex.janedoe.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                final String filename = intent.getStringExtra("landavex.janedoe.extra.FILENAME");

                final boolean isMerged = intent.getBooleanExtra("landavex.janedoe.extra.MERGE_AND_DELETE", false);

                // Errors from a merge are dropped without any broadcast.
                if (!isMerged) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }

            }

        }

    }

    /**
     * Handles results of updater runs that the DOWNLOADED handler starts for cache files other
     * than the current one. A URL the current map does not hold stays in pendingUrls through that
     * handler, so it is here that its foreground count is released; a URL already released there
     * is only announced again.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        // Handles status updates sent by AudioCacheUpdater.
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("landavex.janedoe.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                final String url = intent.getStringExtra("landavex.janedoe.extra.KEY");
                if (url != null && url.length() > 0) {

                    final String saveToPath = intent.getStringExtra("landavex.janedoe.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("landavex.janedoe.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("landavex.janedoe.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay target is gone; nothing to start.
                            }
                        }
                    }

                    // Autoplay fires before this check, so it runs whether or not the URL is still
                    // pending.
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        broadcastDownloaded(url, saveToPath);

                        // Decrease count and leave the foreground state if no more active downloads.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(url, saveToPath);
                    }
                }

            }
            else if ("landavex.janedoe.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                final String url = intent.getStringExtra("landavex.janedoe.extra.KEY");
                // Only a URL still pending matters here; a cancelled or failed update sends no
                // broadcast.
                if (url != null && url.length() > 0 && isPending(url)) {

                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }

                    // Decrease count and leave the foreground state if no more active downloads.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }

            }
            else if ("landavex.janedoe.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                final String url = intent.getStringExtra("landavex.janedoe.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url)) {

                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }

                    // Decrease count and leave the foreground state if no more active downloads.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }

            }

        }

    }

    /**
     * Empty after onDestroy has dropped the map.
     */
    public final String getCacheDirectory() {
        return (cacheMap != null) ? cacheMap.getCacheDirectory() : "";
    }

    /**
     * loadingFile is set before the start so a second request for the same file is refused; a null
     * or empty name does nothing. The loader is started with startService, not as a foreground
     * service.
     */
    final void startLoader(String filename) {
        // Start a loader for the given filename, unless that file is already being loaded.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("landavex.janedoe.extra.FILENAME", filename);
            loadingFile = filename;

            startService(loader);

            // A queued file that is loaded directly no longer needs to wait for the save.
            if (filename.equals(queuedFile)) queuedFile = "";
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on; the id "audio_cache" must match the one
        // the builder in getNotificationBuilder uses, and creating an existing channel with the
        // same values adds no second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String id = "audio_cache";
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            // Low importance, no badge, lights or vibration, and hidden on the lock screen, so
            // download progress stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Keep an existing cache map, otherwise create a new one.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            // The field initializer already made a map, so this branch only replaces null or the
            // shared emptyMap sentinel.
            cacheMap = new AudioCacheMap(CACHE_CAPACITY, deleteListener);
        }

        // The status listener is attached here rather than when the map is built, so maps created
        // by the field initializer also report changes.
        cacheMap.statusListener = broadcastStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("landavex.janedoe.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("landavex.janedoe.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderFilter.addAction("landavex.janedoe.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("landavex.janedoe.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("landavex.janedoe.FileDownloader.broadcast.ERROR");

            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, fileDownloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter audioCacheSaverFilter = new IntentFilter("landavex.janedoe.AudioCacheSaver.broadcast.SAVED");

            audioCacheSaverFilter.addAction("landavex.janedoe.AudioCacheSaver.broadcast.CANCELLED");
            audioCacheSaverFilter.addAction("landavex.janedoe.AudioCacheSaver.broadcast.ERROR");

            audioCacheSaverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, audioCacheSaverFilter);
                // Reset at registration, since this instance cannot match any save result that
                // started before it.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter audioCacheLoaderFilter = new IntentFilter("landavex.janedoe.AudioCacheLoader.broadcast.LOADED");

            audioCacheLoaderFilter.addAction("landavex.janedoe.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            audioCacheLoaderFilter.addAction("landavex.janedoe.AudioCacheLoader.broadcast.CANCELLED");
            audioCacheLoaderFilter.addAction("landavex.janedoe.AudioCacheLoader.broadcast.ERROR");

            audioCacheLoaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, audioCacheLoaderFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter audioCacheUpdaterFilter = new IntentFilter("landavex.janedoe.AudioCacheUpdater.broadcast.SAVED");

            audioCacheUpdaterFilter.addAction("landavex.janedoe.AudioCacheUpdater.broadcast.CANCELLED");
            audioCacheUpdaterFilter.addAction("landavex.janedoe.AudioCacheUpdater.broadcast.ERROR");

            audioCacheUpdaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, audioCacheUpdaterFilter);
        }
    }

    /**
     * Receivers come off first, so no report reaches a service that is going away. savingFile is
     * reset on the way, so the final saveCurrentIfChanged is not blocked by a stale name; its
     * result is no longer received here.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentIfChanged();

        // Listeners are detached because the map may stay in the static registry and must no
        // longer call into this service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        // With the map gone, every public accessor returns its empty default.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent and its action are dereferenced without checks, so each start must carry an
        // action.
        String action = intent.getAction();

        if (action.equals("landavex.janedoe.AudioCache.action.START")) {
            // Only starts the service.
        }
        else if (action.equals("landavex.janedoe.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("landavex.janedoe.extra.FILENAME");
            // A missing or empty filename falls back to currentFile; when both are empty,
            // saveCache does nothing.
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("landavex.janedoe.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save runs even when nothing changed since the last one.
            if (!onlyIfChanged || hasChangedSinceSave()) saveCache(filename);

        }
        else if (action.equals("landavex.janedoe.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("landavex.janedoe.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }

            startLoader(filename);

        }
        else if (action.equals("landavex.janedoe.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        }
        else if (action.equals("landavex.janedoe.AudioCache.action.DOWNLOAD")) {
            final String saveFrom = intent.getStringExtra("landavex.janedoe.extra.FROM_URI");

            final boolean isOverwrite = intent.getBooleanExtra("landavex.janedoe.extra.OVERWRITE", false);

            final boolean playWhenFinished = intent.getBooleanExtra("landavex.janedoe.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("landavex.janedoe.extra.AUTOPLAY_INTENT");

            // The boolean result of download is not used here; outcomes reach clients through
            // broadcasts.
            download(saveFrom, isOverwrite, playWhenFinished, autoplayIntent);

        }
        else if (action.equals("landavex.janedoe.AudioCache.action.DELETE")) {

            // The FROM_URI extra is used as the cache key of the file to delete.
            final String filename = intent.getStringExtra("landavex.janedoe.extra.FROM_URI");

            deleteCachedFile(filename);

        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    /**
     * With an empty currentFile startSaver does nothing and lastSaveTime stays put, so the map
     * keeps counting as changed.
     */
    private void saveCurrentIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFile, cacheMap);
        }
    }

    private boolean hasChangedSinceSave() {
        // For example, with both times at zero right after creation this is false; a status change
        // at 500 makes it true until a save started at 500 or later succeeds.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Ongoing and alert-once, so repeated progress updates neither re-alert nor let the
            // user swipe the notification away while a download runs.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * All broadcast helpers send local broadcasts with the default category, the same category the
     * filters in onCreate add.
     */
    private void broadcastSaved(String filename) {
        Intent savedIntentBroadcast = new Intent();
        savedIntentBroadcast.setAction("landavex.janedoe.AudioCache.broadcast.SAVED");
        savedIntentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        savedIntentBroadcast.putExtra("landavex.janedoe.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(savedIntentBroadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelIntentBroadcast = new Intent();
        cancelIntentBroadcast.setAction("landavex.janedoe.AudioCache.broadcast.CANCELLED");
        cancelIntentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        cancelIntentBroadcast.putExtra("landavex.janedoe.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(cancelIntentBroadcast);
    }

    final void broadcastDownloaded(String fromUri, String savedTo) {
        Intent downloadedIntentBroadcast = new Intent();
        downloadedIntentBroadcast.setAction("landavex.janedoe.AudioCache.broadcast.DOWNLOADED");
        downloadedIntentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        downloadedIntentBroadcast.putExtra("landavex.janedoe.extra.FROM_URI", fromUri);
        downloadedIntentBroadcast.putExtra("landavex.janedoe.extra.TO_PATH", savedTo);

        broadcastManager.sendBroadcast(downloadedIntentBroadcast);
    }

    final void broadcastDeleted(String fromUri, String deletedAt) {
        Intent deletedIntentBroadcast = new Intent();
        deletedIntentBroadcast.setAction("landavex.janedoe.AudioCache.broadcast.DELETED");
        deletedIntentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        deletedIntentBroadcast.putExtra("landavex.janedoe.extra.FROM_URI", fromUri);
        deletedIntentBroadcast.putExtra("landavex.janedoe.extra.TO_PATH", deletedAt);

        broadcastManager.sendBroadcast(deletedIntentBroadcast);
    }

    private void broadcastDownloading(String fromUri, String savedTo) {
        Intent downloadingIntentBroadcast = new Intent();
        downloadingIntentBroadcast.setAction("landavex.janedoe.AudioCache.broadcast.DOWNLOADING");
        downloadingIntentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        downloadingIntentBroadcast.putExtra("landavex.janedoe.extra.FROM_URI", fromUri);
        downloadingIntentBroadcast.putExtra("landavex.janedoe.extra.TO_PATH", savedTo);

        broadcastManager.sendBroadcast(downloadingIntentBroadcast);
    }

    private void broadcastAlreadyInCache(String fromUri, String savedTo) {
        Intent downloadedIntentBroadcast = new Intent();
        downloadedIntentBroadcast.setAction("landavex.janedoe.AudioCache.broadcast.ALREADY_IN_CACHE");
        downloadedIntentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        downloadedIntentBroadcast.putExtra("landavex.janedoe.extra.FROM_URI", fromUri);
        downloadedIntentBroadcast.putExtra("landavex.janedoe.extra.TO_PATH", savedTo);

        broadcastManager.sendBroadcast(downloadedIntentBroadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent loadedIntentBroadcast = new Intent();
        loadedIntentBroadcast.setAction("landavex.janedoe.AudioCache.broadcast.LOADED");
        loadedIntentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        loadedIntentBroadcast.putExtra("landavex.janedoe.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(loadedIntentBroadcast);
    }

    /**
     * Sends the ERROR action with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("landavex.janedoe.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        errorBroadcast.putExtra("landavex.janedoe.extra.FILE", "");
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * Same action as broadcastError, but the message goes in ERROR_MESSAGE, whereas the downloader
     * error path puts its message in FILE.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("landavex.janedoe.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        errorBroadcast.putExtra("landavex.janedoe.extra.ERROR_MESSAGE", errorMessage);
        errorBroadcast.putExtra("landavex.janedoe.extra.FILE", file);
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    // Marks the cache as changed, broadcasts the new item state and forwards it to the status listener.
    private CacheLoadTask.StatusListener broadcastStatusListener = new CacheLoadTask.StatusListener() {
        @Override
        public void onStatusChanged(String filenameKey, CacheItem.ItemState state) {
            // Every item status change marks the cache as changed, which is what lets
            // saveCurrentIfChanged write it later.
            lastChangeTime = System.currentTimeMillis();

            Intent statusChangeIntent = new Intent();
            statusChangeIntent.setAction("landavex.janedoe.AudioCache.broadcast.STATUS_CHANGE");
            statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name, so receivers compare strings.
            statusChangeIntent.putExtra("landavex.janedoe.extra.STATUS", state.name());
            statusChangeIntent.putExtra("landavex.janedoe.extra.FILE", filenameKey);

            broadcastManager.sendBroadcast(statusChangeIntent);

            if (statusListener != null) {
                statusListener.onStatusChanged(filenameKey, state);
            }
        }
    };

    /**
     * These item setters do nothing once onDestroy has dropped the map.
     */
    public final void setItemState(String filenameKey, CacheItem.ItemState state) {
        if (cacheMap != null) cacheMap.setItemState(filenameKey, state);
    }

    public final void updateItem(String filenameKey, int progress, CacheItem.ItemState state) {
        if (cacheMap != null) cacheMap.updateItem(filenameKey, progress, state);
    }

    public final void setItemFlag(String filenameKey, boolean isDownloaded) {
        if (cacheMap != null) cacheMap.setItemFlag(filenameKey, isDownloaded);
    }

    public final void setProgress(String filenameKey, int progress) {
        if (cacheMap != null) cacheMap.setProgress(filenameKey, progress);
    }

    final void loadCache(String filename, boolean mergeCurrent) {
        // Use the registered map for this filename, or create one and start loading it.
        AudioCacheMap loadedCacheMap = getCache(filename);

        if (loadedCacheMap == null) {
            cacheMap = new AudioCacheMap(CACHE_CAPACITY, deleteListener);
            cacheMap.statusListener = broadcastStatusListener;

            // Registered under the filename before the loader starts, so the registry already
            // holds a map for this file.
            registerCache(filename, cacheMap);

            startLoader(filename);
        }
        else {
            // Reassign the listeners even if the loaded map is already the current one.
            loadedCacheMap.deleteListener = deleteListener;
            loadedCacheMap.statusListener = broadcastStatusListener;

            // Only with mergeCurrent true are the current map's items carried into a different
            // registered map; otherwise they are dropped from view when it is replaced.
            if (mergeCurrent && cacheMap != null && loadedCacheMap != cacheMap) {
                loadedCacheMap.merge(cacheMap);
            }

            cacheMap = loadedCacheMap;
        }

        // currentFile switches even when the load has only just started, so downloads sent from
        // now on carry the new name.
        currentFile = filename;
    }

    public final CacheItem getCacheItem(String filenameKey) {
        // Without a map an empty item is returned instead of null.
        return (cacheMap != null) ? cacheMap.getItem(filenameKey) : CacheItem.emptyItem();
    }

    public final boolean hasItem(String filenameKey) {
        return (cacheMap != null) ? cacheMap.hasItem(filenameKey) : false;
    }

    public final boolean isCached(String filenameKey) {
        return (cacheMap != null) ? cacheMap.isCached(filenameKey) : false;
    }

    public final String getCachedPath(String filenameKey) {
        return (cacheMap != null) ? cacheMap.getCachedPath(filenameKey) : "";
    }

    public final String getCacheKeyFor(String filenameToCheck) {
        return (cacheMap != null) ? cacheMap.getCacheKeyFor(filenameToCheck) : "";
    }

    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String filenameKey, String intoFile, boolean success) {
            // On failure the message is built from a string resource with the file path filled in.
            if (success) broadcastDeleted(filenameKey, intoFile);
            else broadcastErrorMessage(filenameKey, getString(R.string.unable_to_delete_file, intoFile));
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener above is already set when this
     * map is built; declared before it, the map would get a null listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(CACHE_CAPACITY, deleteListener);

    /**
     * A plain download: no overwrite and no autoplay.
     */
    public final boolean queueDownload(String forUrl) {
        return download(forUrl, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached on disk, or a download was
     * sent; false for a null or empty URL, no map, or caching turned off. An item marked as cached
     * whose file is gone falls through and is downloaded again.
     */
    public final boolean download(final String fromFilename, final boolean overwriteExisting, final boolean playWhenFinished, PendingIntent autoplayIntent) {

        if (isPending(fromFilename)) {
            return true;
        }

        if (cacheMap != null && fromFilename != null && fromFilename.length() > 0) {

            if (!overwriteExisting && cacheMap.isCached(fromFilename)) {
                final String cachedPath = cacheMap.getCachedPath(fromFilename);
                if (new File(cachedPath).exists()) {
                    // The file is already downloaded.
                    cacheMap.setItemState(fromFilename, CacheItem.ItemState.READY);
                    broadcastAlreadyInCache(fromFilename, cachedPath);
                    return true;
                }
            }

            if (CacheSettings.isCachingEnabled()) {

                // QUEUED is set before anything is sent; the DOWNLOADING report later moves it on.
                cacheMap.setItemState(fromFilename, CacheItem.ItemState.QUEUED);
                File saveIntoDir = new File(cacheMap.getCacheDirectory());
                // mkdirs returns false when the directory already exists, which is why its result
                // is not checked.
                saveIntoDir.mkdirs();

                String toFilePath = cacheMap.createCachePath(fromFilename);

                // The new path is stored first and read back from the map for the TO_PATH extra,
                // so the downloader writes where the map expects the file.
                cacheMap.setCachedPath(fromFilename, toFilePath);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);

                downloaderIntent.putExtra("landavex.janedoe.extra.FROM_URI", fromFilename);

                downloaderIntent.putExtra("landavex.janedoe.extra.TO_PATH", cacheMap.getCachedPath(fromFilename));

                downloaderIntent.putExtra("landavex.janedoe.extra.ACCEPT_HEADER", "audio/*");

                downloaderIntent.putExtra("landavex.janedoe.extra.AUTOPLAY", playWhenFinished);

                // The receivers compare this name with currentFile to decide whether a report
                // belongs to the current map.
                downloaderIntent.putExtra("landavex.janedoe.extra.AUDIO_CACHE_FILENAME", currentFile);

                downloaderIntent.putExtra("landavex.janedoe.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) downloaderIntent.putExtra("landavex.janedoe.extra.AUTOPLAY_INTENT", autoplayIntent);

                downloaderIntent.putExtra("landavex.janedoe.extra.OVERWRITE", false);

                // Responses of type text/html are listed as unacceptable, so a web page is not
                // saved as audio.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("landavex.janedoe.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Enter the foreground state only for a download that is started, so each
                // count is lowered when its download reports back.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());

                startService(downloaderIntent);

                // Recorded as pending after the start, so a repeat call for the same URL returns
                // early until it reports back.
                addPendingUrl(fromFilename);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true for any cached item while caching is on, even when the path is empty or the
     * deletion later fails; the outcome comes as a DELETED or ERROR broadcast. A file already
     * missing from disk is only reset, with no broadcast.
     */
    public final boolean deleteCachedFile(final String filename) {

        if (cacheMap != null && filename != null && filename.length() > 0 && CacheSettings.isCachingEnabled() && cacheMap.isCached(filename)) {

            final String path = cacheMap.getCachedPath(filename);

            if (path != null && path.length() > 0) {

                if (new File(path).exists()) {
                    // Delete the file in the background.
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // Runs when the background delete finishes and acts on whatever
                                // map is current at that moment.
                                cacheMap.setItemFlag(filename, false);
                                cacheMap.setItemState(filename, CacheItem.ItemState.READY);
                                broadcastDeleted(filename, path);
                            } else {
                                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    fileDeleteTask.execute(path);
                }
                else {
                    // The file is not on disk, so only reset the item.
                    cacheMap.setItemFlag(filename, false);
                    cacheMap.setItemState(filename, CacheItem.ItemState.READY);
                }
            }

            return true;
        }
        else {
            return false;
        }
    }

}
