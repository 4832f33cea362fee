/*
 * Runs the audio cache service and the screen's long-press cache menu against a server started per
 * test on a free port of 127.0.0.1. The server answers any path with SIZE zero bytes as
 * audio/mpeg, except paths starting with /page, which get a small HTML body. open() writes a
 * two-row playlist (song, then page), records the cache service's broadcasts into heard, and
 * launches the screen so that it does not auto-play. Each test then acts through menu() or through
 * service intents built by toCache(), idles the host, and checks the service, the files on disk
 * and the saved cache maps. The hold flag and the two latches let a test stall a reply so that it
 * can cancel a download that is still running.
 */
package landavex.dutacristian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The audio cache and the screen's cache menu, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * J is the prefix of every cache action, broadcast and extra the tests build. CACHE_FILE is
     * the cache map file that the tests read back and overwrite.
     */
    private static final String J = "landavex.janedoe.", CACHE_FILE = "audio_cache.dat";
    /**
     * Length of every audio body the server sends; a cached file of exactly this size shows the
     * whole body was written.
     */
    private static final int SIZE = 40000;

    private HttpServer server;
    /**
     * Counts every request the server handles; the already-in-cache test expects exactly one, so a
     * second download would show up here.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * requested opens on the first request the server sees; release is what a held request waits
     * on.
     */
    private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
    /**
     * Volatile because the test thread sets it and the server's pool threads read it.
     */
    private volatile boolean hold;
    /**
     * Holds the last word of each cache broadcast heard, in arrival order, e.g. "DELETED".
     */
    private final List<String> heard = new ArrayList<>();
    private String song, page;
    private AppHost host;
    private Audio45423 activity;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            requested.countDown();
            try {
                // The wait is bounded at 20 s, so a test that never releases cannot hold a server
                // thread forever.
                if (hold) release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The path alone picks the reply: /page.mp3 gets HTML despite its .mp3 name, which
            // drives the error case.
            boolean html = exchange.getRequestURI().getPath().startsWith("/page");
            byte[] body = html ? "<html></html>".getBytes() : new byte[SIZE];
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/mpeg");
            // The body length is sent up front, so the reply has a fixed length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A cached pool lets other requests be served while a held one is waiting.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        song = base + "/song.mp3";
        page = base + "/page.mp3";
    }

    @After
    public void stop() {
        // Held requests are released before the server stops, so no handler thread is left waiting
        // on the latch.
        release.countDown();
        server.stop(0);
    }

    /** A new host, the playlist file (song, page) and a launch that does not auto-play. */
    private ActivityController<Audio45423> open() throws Exception {
        host = new AppHost();
        // The playlist is written before the launch so the screen loads it: row 0 is song and row
        // 1 is page.
        host.writeAppFile("Audio45423_playlist.json", "{\"timestamp\":" + System.currentTimeMillis()
                + ",\"id\":\"Audio45423/playlist_380294_271569_45423\",\"folder\":\"audio\",\"items\":["
                + item(song) + "," + item(page) + "]}");
        IntentFilter filter = new IntentFilter();
        // The five cache broadcasts the tests check for.
        for (String a : new String[] {"ERROR", "LOADED", "DELETED", "DOWNLOADED", "ALREADY_IN_CACHE"}) {
            filter.addAction(J + "AudioCache.broadcast." + a);
        }
        // With the default category in the filter, broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the shared prefix, so ".../AudioCache.broadcast.ERROR" is recorded as
                // "ERROR".
                heard.add(intent.getAction().substring((J + "AudioCache.broadcast.").length()));
            }
        }, filter);
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // The fromNotification extra keeps the screen from auto-playing; cacheAndPlay relies on
        // the player being idle at this point.
        ActivityController<Audio45423> controller =
                Robolectric.buildActivity(Audio45423.class, launch.putExtra("fromNotification", true)).setup();
        // Idling lets the services start and the playlist reach the list before any row is
        // touched.
        host.idle();
        activity = controller.get();
        return controller;
    }

    private static String item(String uri) {
        return "{\"uri\":\"" + uri + "\",\"title\":\"T\",\"description\":\"D\",\"source\":\"HTTP\"}";
    }

    /** Long-presses the row and picks the context menu entry with that title. */
    private void menu(int row, int title) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A long press opens the row's context menu as a dialog; the looper must run before the
        // dialog can be found.
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        while (!activity.getString(title).equals(entries.getItemAtPosition(i).toString())) i++;
        // A null view is enough here, because the click is handled through the list's item
        // position and id.
        entries.performItemClick(null, i, entries.getItemIdAtPosition(i));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private Intent toCache(String action, String key, String value) {
        // Extras are keyed J + "extra." + key; e.g. ("START", "FILENAME", null) puts FILENAME with
        // a null value.
        return new Intent(J + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(J + "extra." + key, value);
    }

    @Test
    public void cacheWritesTheTrackAndKeepsItAfterARestart() throws Exception {
        ActivityController<Audio45423> first = open();
        menu(0, R.string.audio_context_menu_cache);
        host.idle();
        // The file must sit directly under the cache directory and hold the whole body.
        String path = cache().getCachedPath(song);
        assertTrue(path, path.startsWith(cache().getCacheDirectory() + "/"));
        assertEquals(SIZE, new File(path).length());
        CacheItem item = cache().getCacheItem(song);
        assertEquals(CacheItem.ItemState.DOWNLOADED, item.state);
        assertTrue(item.persistent);
        // Reading the map file itself shows the entry reached disk and is not only held in memory.
        assertTrue(AudioCacheMap.readFile(host.app, CACHE_FILE, 0).isCached(song));

        // The first screen is torn down in full and open() builds a new host, so the second check
        // must come from the saved map.
        first.pause().stop().destroy();
        open();
        assertTrue(cache().isCached(song));
        assertEquals(path, cache().getCachedPath(song));
    }

    @Test
    public void cacheAndPlayPlaysTheTrackOnceDownloaded() throws Exception {
        open();
        AudioService player = host.service(AudioService.class);
        assertFalse(player.isPlaying());
        // The cache-and-play entry must both download the track and start it, with the player's
        // current item being song.
        menu(0, R.string.audio_context_menu_cache_and_play);
        host.idle();
        assertTrue(cache().isCached(song));
        assertTrue(player.isPlaying());
        assertEquals(song, player.getCurrentItem().uri);
    }

    @Test
    public void cancelCachingStopsTheRunningDownload() throws Exception {
        open();
        // Set before the menu, so the very first request stalls on release.
        hold = true;
        menu(0, R.string.audio_context_menu_cache);
        host.deliverStarted();
        // Waits until the download has reached the server, so the cancel lands on a download that
        // is actually running.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        menu(0, R.string.audio_context_menu_cancel_caching);
        host.deliverStarted();
        // The held reply is let go only after the cancel, so the download finishes its request as
        // a cancelled job.
        release.countDown();
        host.idle();
        assertEquals(CacheItem.ItemState.CANCELLED, cache().getCacheItem(song).state);
        assertFalse(cache().isCached(song));
        // The service still reports a cached path for the track, but no file may exist there.
        assertFalse(new File(cache().getCachedPath(song)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        open();
        menu(0, R.string.audio_context_menu_cache);
        host.idle();
        File file = new File(cache().getCachedPath(song));
        assertTrue(file.exists());
        menu(0, R.string.audio_context_menu_delete_cached_file);
        host.idle();
        assertFalse(file.exists());
        assertFalse(cache().isCached(song));
        assertTrue(heard.contains("DELETED"));
    }

    @Test
    public void resetPositionSeeksToTheStartAndClearsTheSavedPosition() throws Exception {
        open();
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.idle();
        // Tapping the row starts playback, and 3000 ms of host time moves the position to at least
        // 3 s.
        host.advance(3000);
        AudioService player = host.service(AudioService.class);
        assertTrue(player.getPosition() >= 3000);
        // A saved position of 3000 gives the reset something to clear.
        cache().setProgress(song, 3000);
        menu(0, R.string.audio_context_menu_reset_position);
        // Checked against 1000 rather than 0, leaving room for the player to move on a little
        // after the seek.
        assertTrue(player.getPosition() < 1000);
        assertEquals(0, cache().getCacheItem(song).progress);
    }

    @Test
    public void serviceIntentsDownloadSaveLoadAndDelete() throws Exception {
        open();
        // START with no file name is sent before any DOWNLOAD.
        host.app.startService(toCache("START", "FILENAME", null));
        host.app.startService(toCache("DOWNLOAD", "FROM_URI", song));
        host.idle();
        File file = new File(cache().getCachedPath(song));
        assertEquals(SIZE, file.length());
        assertTrue(cache().isCached(song));

        // SAVE_CACHE writes the current map to the named file, which is read back directly.
        host.app.startService(toCache("SAVE_CACHE", "FILENAME", "copy.dat"));
        host.idle();
        assertTrue(AudioCacheMap.readFile(host.app, "copy.dat", 0).isCached(song));

        // A map holding only page as QUEUED overwrites CACHE_FILE, so the next load is told apart
        // by page's state.
        AudioCacheMap stored = new AudioCacheMap(0, null);
        stored.setItemState(page, CacheItem.ItemState.QUEUED);
        stored.writeFile(host.app, CACHE_FILE);
        // With a null FILENAME the service loads CACHE_FILE, shown by page coming back as QUEUED.
        host.app.startService(toCache("LOAD_CACHE", "FILENAME", null));
        host.idle();
        assertTrue(heard.contains("LOADED"));
        assertEquals(CacheItem.ItemState.QUEUED, cache().getCacheItem(page).state);
        // Another file, once loaded, becomes the current cache.
        stored.writeFile(host.app, "other.dat");
        host.app.startService(toCache("LOAD_CACHE", "FILENAME", "other.dat"));
        host.idle();
        // Loading a named file switches the service's current file to it.
        assertEquals("other.dat", cache().currentFile);

        host.app.startService(toCache("DELETE", "FROM_URI", song));
        host.idle();
        assertFalse(file.exists());
        assertFalse(cache().isCached(song));
    }

    @Test
    public void perActivityCacheFileIsMergedAndDeletedOnConnect() throws Exception {
        // A map under the per-screen file name, written before open() so the service finds it when
        // the screen connects.
        AudioCacheMap old = new AudioCacheMap(0, null);
        old.setItemState("http://127.0.0.1/old.mp3", CacheItem.ItemState.QUEUED);
        old.writeFile(RuntimeEnvironment.getApplication(), "Audio45423_cache.dat");
        open();
        assertTrue(cache().hasItem("http://127.0.0.1/old.mp3"));
        assertFalse(host.app.getFileStreamPath("Audio45423_cache.dat").exists());
        // The old file is gone and a not-found marker takes its place, while its item now sits in
        // the service's cache.
        assertTrue(AudioCacheService.hasNotFoundMarker(host.app, "Audio45423_cache.dat"));
    }

    @Test
    public void htmlReplyAndMissingCacheFileReportErrors() throws Exception {
        open();
        // Row 1 is page, which the server answers with text/html.
        menu(1, R.string.audio_context_menu_cache);
        host.idle();
        assertEquals(CacheItem.ItemState.ERROR, cache().getCacheItem(page).state);
        assertFalse(cache().isCached(page));
        assertFalse(new File(cache().getCachedPath(page)).exists());
        // remove() takes out this ERROR, so the later contains() can only pass on a new one.
        assertTrue(heard.remove("ERROR"));

        // Loading a file that does not exist must also broadcast ERROR.
        host.app.startService(toCache("LOAD_CACHE", "FILENAME", "absent.dat"));
        host.idle();
        assertTrue(heard.contains("ERROR"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        open();
        AudioCacheMap other = new AudioCacheMap(0, null);
        other.setItemState(page, CacheItem.ItemState.QUEUED);
        other.writeFile(host.app, "other.dat");
        // AudioCacheService.download makes the folder before it starts the downloader.
        new File(cache().getCacheDirectory()).mkdirs();
        String path = new File(cache().getCacheDirectory(), "other.mp3").getPath();
        // FileDownloader is started directly, naming other.dat as the map to record the result in.
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra(J + "extra.FROM_URI", song).putExtra(J + "extra.TO_PATH", path)
                .putExtra(J + "extra.AUDIO_CACHE_FILENAME", "other.dat"));
        host.idle();
        // The download is recorded in other.dat while page's QUEUED entry stays, so the map there
        // is updated and not replaced; the service's own cache does not learn of song.
        AudioCacheMap saved = AudioCacheMap.readFile(host.app, "other.dat", 0);
        assertTrue(saved.isCached(song));
        assertEquals(path, saved.getCachedPath(song));
        assertEquals(CacheItem.ItemState.QUEUED, saved.getItemState(page));
        assertFalse(cache().hasItem(song));
        assertTrue(heard.contains("DOWNLOADED"));
    }

    @Test
    public void pastItsCapacityTheLeastRecentlyUsedItemGoes() throws Exception {
        List<String> told = new ArrayList<>();
        // Capacity 2; the listener logs each removed key and its flag, e.g. "b true".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> told.add(key + " " + ok));
        File a = File.createTempFile("aaa", ".mp3"), b = File.createTempFile("bbb", ".mp3");
        map.setCachedPath("a", a.getPath());
        map.setCachedPath("b", b.getPath());
        // Reading a makes it the most recently used, which leaves b the oldest.
        map.getItem("a");
        // A third key goes past the capacity of 2, so b is dropped, its file deleted, and the
        // listener told once.
        map.setItemState("c", CacheItem.ItemState.QUEUED);
        assertFalse(map.hasItem("b"));
        assertFalse(b.exists());
        assertTrue(a.exists() && map.hasItem("a") && map.hasItem("c"));
        assertEquals("[b true]", told.toString());
    }

    @Test
    public void downloadOfACachedTrackAnswersAlreadyInCache() throws Exception {
        open();
        menu(0, R.string.audio_context_menu_cache);
        host.idle();
        // The second cache request finds the track already cached: the service broadcasts
        // ALREADY_IN_CACHE, leaves the foreground, and the server still counts one request.
        menu(0, R.string.audio_context_menu_cache);
        host.idle();
        assertTrue(heard.contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertEquals(1, requests.get());
        assertTrue(cache().isCached(song));
    }
}
