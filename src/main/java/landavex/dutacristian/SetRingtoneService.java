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
import java.net.URLConnection;
import java.util.Locale;

/**
 * Copies a track into the shared ringtone, notification or alarm folder, adds it to the media store
 * and makes it the default sound of that type. Sends RINGTONE_SET with the new uri, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    static final String PREFIX = "landavex.dutacristian.SetRingtoneService";

    // Extras of the starting intent.
    public static final String EXTRA_AUDIO_ITEM = PREFIX + ".AUDIO_ITEM";       // AudioItem (Parcelable)
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + ".AUDIO_FOLDER";   // assets folder of the playlist
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + ".RINGTONE_TYPE"; // RingtoneManager.TYPE_*

    // Broadcasts; both also carry EXTRA_RINGTONE_TYPE.
    public static final String BROADCAST_RINGTONE_SET = PREFIX + ".RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + ".ERROR";
    public static final String EXTRA_URI = PREFIX + ".URI";           // String, with RINGTONE_SET
    public static final String EXTRA_MESSAGE = PREFIX + ".MESSAGE";   // String, with ERROR

    static final String CACHE_FILENAME = "audio_cache.dat";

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
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            Uri newUri = setRingtone(item, folder, type);
            Intent broadcast = newBroadcast(BROADCAST_RINGTONE_SET, type);
            broadcast.putExtra(EXTRA_URI, newUri.toString());
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers SecurityException (no WRITE_SETTINGS or storage permission)
            // and the argument checks below.
            Intent broadcast = newBroadcast(BROADCAST_ERROR, type);
            broadcast.putExtra(EXTRA_MESSAGE, e.toString());
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private Intent newBroadcast(String action, int type) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        return broadcast;
    }

    /**
     * Does the work; returns the media store uri that is now the default sound of the type.
     */
    private Uri setRingtone(AudioItem item, String folder, int type) throws IOException {
        if (item == null || item.uri == null || item.uri.trim().length() == 0) {
            throw new IllegalArgumentException("No audio item");
        }
        String directoryName = directoryFor(type);
        String fileName = fileNameOf(item.uri);

        File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory.getPath());
        }
        File file = new File(directory, fileName);
        copyTrack(item, folder, file);

        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A row left by an earlier copy of the same file is replaced.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                new String[] { path });

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(fileName));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri newUri = getContentResolver().insert(contentUri, values);
        if (newUri == null) {
            throw new IOException("Media store insert failed for " + path);
        }

        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
        return newUri;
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

    /**
     * The uri's last path segment; a decoded "/" must not reach outside the folder.
     */
    private static String fileNameOf(String uri) {
        String name = Uri.parse(uri.trim()).getLastPathSegment();
        if (name != null) {
            name = name.substring(name.lastIndexOf('/') + 1).trim();
        }
        if (name == null || name.length() == 0 || ".".equals(name) || "..".equals(name)) {
            throw new IllegalArgumentException("No file name in " + uri);
        }
        return name;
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
        // An existing file (perhaps the current default) is only touched once the source is open.
        boolean opened = false;
        boolean done = false;
        try {
            File cached = item.isAssetFile() ? null : cachedFile(item.uri);
            if (item.isAssetFile()) {
                String assetPath = folder != null && folder.length() > 0
                        ? folder + "/" + item.uri : item.uri;
                in = getAssets().open(assetPath);
            } else if (cached != null) {
                in = new FileInputStream(cached);
            } else {
                URLConnection urlConnection = new URL(item.uri).openConnection();
                if (!(urlConnection instanceof HttpURLConnection)) {
                    throw new IOException("Not an HTTP URL: " + item.uri);
                }
                connection = (HttpURLConnection) urlConnection;
                connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + item.uri);
                }
                in = connection.getInputStream();
            }
            opened = true;
            out = new FileOutputStream(file);
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.close();
            out = null;
            done = true;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
            if (opened && !done) {
                file.delete();
            }
        }
    }

    /**
     * The file the screen's audio cache holds for the url, or null.
     */
    private static File cachedFile(String url) {
        AudioCacheMap map = AudioCacheService.getCache(CACHE_FILENAME);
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
