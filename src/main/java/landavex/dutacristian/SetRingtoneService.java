/*
 * Puts one audio track in place as the device's default ringtone, notification or alarm sound, on
 * the IntentService worker thread, one intent at a time. onHandleIntent reads the extras and calls
 * setRingtone. setRingtone picks the public folder for the type, has copyTrack fill the file from
 * an asset, a cached download or the network, then replaces the file's media store row and points
 * the default sound at it. Any IOException or RuntimeException on that path turns the single
 * result broadcast into ERROR instead of RINGTONE_SET.
 */
package landavex.dutacristian;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the shared ringtone, notification or alarm folder, adds it to the media store
 * and makes it the default sound of that type. Sends RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    static final String PREFIX = "landavex.dutacristian.SetRingtoneService";

    // Extras of the starting intent.
    public static final String EXTRA_AUDIO_ITEM = PREFIX + ".AUDIO_ITEM";       // AudioItem (Parcelable)
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + ".AUDIO_FOLDER";   // assets folder of the playlist
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + ".RINGTONE_TYPE"; // RingtoneManager.TYPE_*

    // Broadcasts.
    public static final String BROADCAST_RINGTONE_SET = PREFIX + ".RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + ".ERROR";

    /**
     * The name under which AudioCacheService.getCache is asked for the cache map in cachedFile.
     */
    static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * 15 s to connect and 30 s for each read, so a stalled download fails instead of holding the
     * worker thread.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    private static final int BUFFER_SIZE = 8192;

    private LocalBroadcastManager broadcastManager;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Success is assumed and only the catch changes it, so each handled intent sends exactly
        // one broadcast.
        String action = BROADCAST_RINGTONE_SET;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            setRingtone(item, folder, intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1));
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers SecurityException (no WRITE_SETTINGS or storage permission)
            // and an invalid type.
            action = BROADCAST_ERROR;
        }
        // Every category of an intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to hear this.
        broadcastManager.sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Does the work: the copy's media store row becomes the default sound of the type.
     */
    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        // Runs first, so an invalid type fails before any folder or file is created.
        String directoryName = directoryFor(type);
        String fileName = Uri.parse(item.uri).getLastPathSegment();

        File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        // mkdirs is tried only when the folder is missing; a plain file with that name makes both
        // checks fail.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory.getPath());
        }
        File file = new File(directory, fileName);
        copyTrack(item, folder, file);

        String path = file.getAbsolutePath();
        // The path lies under external storage, so this gives the external audio table.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A row left by an earlier copy of the same file is replaced.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                new String[] { path });

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(fileName));
        // Exactly one of the three flags is true, matching the folder that directoryFor chose.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri newUri = getContentResolver().insert(contentUri, values);
        if (newUri == null) {
            throw new IOException("Media store insert failed for " + path);
        }

        // The new row's uri, not the file path, becomes the default, which is why the insert must
        // succeed first.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String mimeTypeOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String mimeType = null;
        if (dot >= 0 && dot < fileName.length() - 1) {
            String extension = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType != null ? mimeType : "audio/*";
    }

    /**
     * Copies the asset, the cached file or the download into the file; a partial file is deleted.
     */
    private void copyTrack(AudioItem item, String folder, File file) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection connection = null;
        boolean done = false;
        try {
            // Only a non-asset track can be cached, so an asset never reaches the cache lookup.
            File cached = item.isAssetFile() ? null : cachedFile(item.uri);
            if (item.isAssetFile()) {
                // With folder "music" and uri "a.mp3" the asset "music/a.mp3" is opened; a null or
                // empty folder opens "a.mp3".
                String assetPath = folder != null && folder.length() > 0
                        ? folder + "/" + item.uri : item.uri;
                in = getAssets().open(assetPath);
            } else if (cached != null) {
                in = new FileInputStream(cached);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                // Any status but 200 fails the copy, including a redirect that was not followed.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + item.uri);
                }
                in = connection.getInputStream();
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Closed here rather than in finally so a failed flush or close throws and leaves done
            // false.
            out.close();
            // Cleared so the finally block does not close the stream a second time.
            out = null;
            done = true;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
            if (!done) {
                // Any exception from opening the source through closing the output deletes the
                // file, so no truncated copy stays behind.
                file.delete();
            }
        }
    }

    /**
     * The file the screen's audio cache holds for the url, or null.
     */
    private static File cachedFile(String url) {
        AudioCacheMap map = AudioCacheService.getCache(CACHE_FILENAME);
        // The file is used only when the map lists the url with a non-empty path that is still a
        // regular file; otherwise the track is downloaded again.
        if (map != null && map.isCached(url)) {
            String path = map.getCachedPath(url);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.isFile()) {
                    return file;
                }
            }
        }
        return null;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing to do; the copy's outcome is already known.
            }
        }
    }
}
