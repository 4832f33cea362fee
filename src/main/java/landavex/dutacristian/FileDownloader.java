package landavex.dutacristian;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads one URL per intent into a file, as AudioCacheService.download() asks, and reports
 * through local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each
 * broadcast echoes FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 * The CANCEL action stops the running download of its FROM_URI and skips any download of that
 * URI queued before the CANCEL.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "landavex.janedoe.FileDownloader.action.CANCEL";

    private static final String BROADCAST_PREFIX = "landavex.janedoe.FileDownloader.broadcast.";
    static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "landavex.janedoe.extra.";
    static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final long PROGRESS_INTERVAL_MS = 500;

    private LocalBroadcastManager broadcastManager;

    // URI -> number of CANCEL requests that arrived (main thread) and whose intent the worker has
    // not reached yet. While a URI is in here, its downloads stop or are skipped.
    private final Map<String, Integer> cancelRequests = new HashMap<>();

    // Set when the service is destroyed: the running download stops.
    private volatile boolean destroyed;

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as soon as an intent arrives, while the worker may be busy with a
     * download, so a CANCEL is seen at once. The CANCEL intent is still queued: when the worker
     * reaches it, every download queued before it has been stopped or skipped, and the request
     * ends there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            synchronized (cancelRequests) {
                Integer count = cancelRequests.get(uri);
                cancelRequests.put(uri, (count != null) ? count + 1 : 1);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            synchronized (cancelRequests) {
                Integer count = cancelRequests.get(uri);
                if (count != null) {
                    if (count > 1) cancelRequests.put(uri, count - 1);
                    else cancelRequests.remove(uri);
                }
            }
            return;
        }
        download(intent);
    }

    private boolean isCancelled(String uri) {
        if (destroyed) return true;
        synchronized (cancelRequests) {
            return cancelRequests.containsKey(uri);
        }
    }

    /** Thrown inside download() to end it with an ERROR broadcast carrying the message. */
    private static final class DownloadError extends Exception {
        DownloadError(String message) {
            super(message);
        }
    }

    /** Thrown inside download() when the download's URI was cancelled. */
    private static final class DownloadCancelled extends Exception {
    }

    private void download(Intent request) {
        final String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        final String toPath = request.getStringExtra(EXTRA_TO_PATH);
        if (isCancelled(fromUri)) {
            broadcast(BROADCAST_CANCELLED, request);
            return;
        }

        final File target = new File(toPath);
        // Without OVERWRITE a complete earlier download is kept. A download that does not
        // complete deletes its file, so a file at TO_PATH is complete.
        if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && target.isFile() && target.length() > 0) {
            broadcast(BROADCAST_DOWNLOADED, request);
            return;
        }

        broadcast(BROADCAST_DOWNLOADING, request);

        HttpURLConnection connection = null;
        InputStream in = null;
        FileOutputStream out = null;
        boolean complete = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_ACCEPT_HEADER));

            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new DownloadError(getString(R.string.download_error_http, status, fromUri));
            }

            String mimeType = mimeTypeOf(connection.getContentType());
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new DownloadError(getString(R.string.download_error_type, mimeType));
            }

            long totalBytes = Math.max(connection.getContentLengthLong(), 0);   // 0: unknown
            in = connection.getInputStream();
            out = new FileOutputStream(target);
            byte[] buffer = new byte[16 * 1024];
            long bytes = 0;
            long lastReport = SystemClock.elapsedRealtime();
            broadcastProgress(request, 0, totalBytes);
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (isCancelled(fromUri)) throw new DownloadCancelled();
                out.write(buffer, 0, count);
                bytes += count;
                long now = SystemClock.elapsedRealtime();
                if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                    lastReport = now;
                    broadcastProgress(request, bytes, totalBytes);
                }
            }
            if (isCancelled(fromUri)) throw new DownloadCancelled();
            out.close();
            out = null;
            broadcastProgress(request, bytes, totalBytes);
            complete = true;
            broadcast(BROADCAST_DOWNLOADED, request);
        } catch (DownloadCancelled e) {
            broadcast(BROADCAST_CANCELLED, request);
        } catch (DownloadError e) {
            broadcastError(request, e.getMessage());
        } catch (IOException | RuntimeException e) {
            // A destroyed service may break the connection; that ends as a cancel.
            if (isCancelled(fromUri)) {
                broadcast(BROADCAST_CANCELLED, request);
            } else {
                broadcastError(request, getString(R.string.download_error_failed, String.valueOf(e)));
            }
        } finally {
            closeQuietly(out);
            closeQuietly(in);
            if (connection != null) connection.disconnect();
            if (!complete) target.delete();
        }
    }

    /** "text/html; charset=utf-8" gives "text/html"; null gives "". */
    private static String mimeTypeOf(String contentType) {
        if (contentType == null) return "";
        int semicolon = contentType.indexOf(';');
        String type = (semicolon >= 0) ? contentType.substring(0, semicolon) : contentType;
        return type.trim().toLowerCase(Locale.ROOT);
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            // Nothing more to do with it.
        }
    }

    // ---------------------------------------------------------------------------------------
    // Broadcasts

    private Intent createBroadcast(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        broadcast.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        broadcast.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        return broadcast;
    }

    private void broadcast(String action, Intent request) {
        broadcastManager.sendBroadcast(createBroadcast(action, request));
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent broadcast = createBroadcast(BROADCAST_PROGRESS, request);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(Intent request, String message) {
        Intent broadcast = createBroadcast(BROADCAST_ERROR, request);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }
}
