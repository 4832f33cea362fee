/*
 * Checks the rules Playlist's cursor follows (manual and automatic next, previous) under each
 * repeat mode, with and without a shuffled order, and the PlaylistStorage round trip. It also
 * checks that PlaylistExpander turns assets and RSS feeds, fetched from a server started per test,
 * into tracks, and that the playlist manager's LOAD and CANCEL report through broadcasts that
 * record() collects as short strings. Lists built by list() use each URI as its title and
 * description too.
 */
package landavex.dutacristian;

import static landavex.dutacristian.Playlist.AdvanceMode.AUTOMATIC;
import static landavex.dutacristian.Playlist.AdvanceMode.MANUAL;
import static landavex.dutacristian.Audio45423_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the playlist rests on, and the playlist manager's LOAD and CANCEL. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86400000L;
    /**
     * Three items, of which the middle one has no enclosure; the feed test expects only the two
     * with enclosures to become tracks.
     */
    static final String RSS = "<rss><channel><title>Feed</title>"
            + "<item><title>Ep 1</title><description>First</description><enclosure url=\"1.mp3\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Ep 2</title><enclosure url=\"2.mp3\"/></item></channel></rss>";

    /** Records the playlist manager's broadcasts: the action's last word and the status sent. */
    static List<String> record(AppHost host) {
        List<String> sent = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {BROADCAST_PLAYLIST_LOADED,
                BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_ERROR,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA_STATUS);
                // The greedy ".*" runs to the last dot and drops a following "PLAYLIST_", so an
                // action ending ".PLAYLIST_NOT_LOADED" becomes "NOT_LOADED".
                String action = intent.getAction().replaceAll(".*\\.(PLAYLIST_)?", "");
                // The status is appended when sent, e.g. "NOT_LOADED STALE".
                sent.add(status == null ? action : action + " " + status);
            }
        }, filter);
        return sent;
    }

    private static Playlist list(String id, String... uris) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "T");
        String[] types = new String[uris.length];
        Arrays.fill(types, "audio");
        expander.setTracks(uris, uris, uris, types);
        return expander.build();
    }

    /** Sets the cursor, then moves it: 'n' manual next, 'a' next at a track's end, 'p' previous. */
    private static int move(Playlist list, int from, char how) {
        list.setCurrentIndex(from);
        // previous() ignores the mode; 'n' gives MANUAL and any other letter AUTOMATIC.
        return how == 'p' ? list.previous() : list.next(how == 'n' ? MANUAL : AUTOMATIC);
    }

    private static String playlistJson(long timestamp) {
        // A one-asset list under the screen's list id; the timestamp argument lets a test make the
        // file stale or fresh.
        return "{\"timestamp\": " + timestamp + ", \"id\": \"Audio45423/playlist_380294_271569_45423\","
                + " \"folder\": \"audio\", \"items\": [{\"uri\": \"old.wav\", \"title\": \"Old\", \"source\": \"ASSET\"}]}";
    }

    static Intent toManager(AppHost host, String action) {
        return new Intent(action, null, host.app, Audio45423_PlaylistManager.class);
    }

    private static void load(AppHost host, long maxAge) {
        deliverLoad(host, maxAge);
        host.idle();
    }

    /**
     * Delivers without idling, so a test can send CANCEL while the load is still running.
     */
    private static void deliverLoad(AppHost host, long maxAge) {
        host.deliver(toManager(host, ACTION_LOAD)
                .putExtra(EXTRA_FILENAME, ScreenTest.FILE)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge));
    }

    private HttpServer server;

    /** Starts the test's own server on 127.0.0.1 with the feed at /feed.xml (else 404); its address. */
    private String serve(HttpHandler feed) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", feed);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Expands entries whose titles are their names: ".wav" ones assets, the others podcast feeds. */
    private static Playlist.PlaylistExpander expand(Playlist.PlaylistExpander expander, String... files) {
        String[] types = new String[files.length];
        // E.g. "one.wav" becomes an asset, while a URL such as ".../feed.xml" becomes a podcast
        // feed.
        for (int i = 0; i < files.length; i++) types[i] = files[i].endsWith(".wav") ? "asset" : "podcast";
        return expander.expand(files, files, files, types);
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        // The length sent is the UTF-8 byte count, not the string's length.
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Test
    public void nextAndPreviousFollowRepeatModeAndShuffleOrder() {
        Playlist list = list("id", "a", "b", "c");
        // From no cursor, a manual next picks 0; at the last track a manual next stays on 2, while
        // an automatic one gives -1 and leaves the cursor at 2.
        assertEquals(0, move(list, -1, 'n'));
        assertEquals(2, move(list, 2, 'n'));
        assertEquals(-1, move(list, 2, 'a'));
        assertEquals(2, list.currentIndex());
        assertEquals(0, move(list, 0, 'p'));
        assertEquals(1, move(list, 2, 'p'));
        // Repeat one: an automatic next replays the track, a manual one moves on, and at the end
        // either stays put.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(1, move(list, 1, 'a'));
        assertEquals(2, move(list, 1, 'n'));
        assertEquals(2, move(list, 2, 'a'));
        assertEquals(2, move(list, 2, 'n'));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeat all: both kinds of next wrap from 2 to 0, and previous wraps from 0 to 2.
        assertEquals(0, move(list, 2, 'a'));
        assertEquals(0, move(list, 2, 'n'));
        assertEquals(2, move(list, 0, 'p'));
        // Shuffled playing order c, a, b.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffledItems = Arrays.asList(list.items.get(2), list.items.get(0), list.items.get(1));
        // Indexes still refer to list order; in order c, a, b a next from nothing gives c (2),
        // from c gives a (0), an automatic next from b wraps to c, and previous from c wraps to b
        // (1).
        assertEquals(2, move(list, -1, 'n'));
        assertEquals(0, move(list, 2, 'n'));
        assertEquals(2, move(list, 1, 'a'));
        assertEquals(1, move(list, 2, 'p'));
        list.repeatMode = Playlist.RepeatMode.OFF;
        // Repeat off in that order: an automatic next from b (the last) gives -1, a manual one
        // stays on b, previous from a gives c, and previous from c (the first) stays on c.
        assertEquals(1, move(list, 0, 'n'));
        assertEquals(-1, move(list, 1, 'a'));
        assertEquals(1, move(list, 1, 'n'));
        assertEquals(2, move(list, 0, 'p'));
        assertEquals(2, move(list, 2, 'p'));
        list.shuffle();
        assertEquals(new HashSet<>(list.items), new HashSet<>(list.shuffledItems));
        // An empty list has nothing to move to.
        assertEquals(-1, list("id").next(MANUAL));
    }

    @Test
    public void storageRoundTripKeepsItemsModesAndOrder() throws IOException {
        Context context = new AppHost().app;
        Playlist list = list("id", "a", "b", "c");
        list.items.get(1).description = "bee";
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.shuffledItems = Arrays.asList(list.items.get(2), list.items.get(0), list.items.get(1));
        list.setCurrentIndex(1);
        new Playlist.PlaylistStorage(list).save(context, "round.json");
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.load(context, "round.json");
        // The timestamp is set when the list is saved, so it falls within the last minute.
        assertTrue(System.currentTimeMillis() - storage.timestamp < 60000);
        Playlist loaded = new Playlist(storage, context);
        assertTrue(loaded.isSameAs(list));
        assertEquals(list.items, loaded.items);
        assertEquals("bee", loaded.items.get(1).description);
        assertEquals(list.shuffledItems, loaded.shuffledItems);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.currentIndex());
        // The loaded order steers next: after b (the last) comes c (the first).
        assertEquals(2, loaded.next(MANUAL));
    }

    @Test
    public void loadChecksTheFileAndItsAge() throws IOException {
        AppHost host = new AppHost();
        List<String> sent = record(host);
        load(host, DAY);
        host.writeAppFile(ScreenTest.FILE, "{ not a playlist");
        load(host, DAY);
        host.writeAppFile(ScreenTest.FILE, playlistJson(System.currentTimeMillis() - 2 * DAY));
        load(host, 0L);
        assertEquals(Arrays.asList("NOT_LOADED NOT_FOUND", "NOT_LOADED ERROR_LOADING", "LOADED"), sent);
        assertEquals("Old", getCurrentPlaylist().items.get(0).title);
        // The activity's load asks for a file younger than a day: this one is stale, so it expands.
        sent.clear();
        Audio45423 activity = host.launch().get();
        assertEquals(Arrays.asList("NOT_LOADED STALE", "EXPANDED", "SAVED"), sent);
        // The screen's rows come from the expanded list.
        assertTrue(AppStart.screen(activity).startsWith(ScreenTest.ROWS));
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        AppHost host = new AppHost();
        List<String> sent = record(host);
        // A pipe in place of the file holds the manager's load until the test writes to it.
        File pipe = new File(host.app.getFilesDir(), ScreenTest.FILE);
        // Needs the system's mkfifo command, which must exit 0.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // Opening a FIFO for writing blocks until a reader opens it, so writer.get returns only
        // once the manager's load has opened the file.
        FutureTask<FileOutputStream> writer = new FutureTask<>(() -> new FileOutputStream(pipe));
        Thread thread = new Thread(writer);
        thread.setDaemon(true);
        thread.start();
        deliverLoad(host, DAY);
        FileOutputStream out = writer.get(10, TimeUnit.SECONDS);
        host.deliver(toManager(host, ACTION_CANCEL));
        // The fresh list is written only after CANCEL, yet the load must still end as cancelled
        // and set no current playlist.
        out.write(playlistJson(System.currentTimeMillis() - 60000).getBytes("UTF-8"));
        out.close();
        host.idle();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), sent);
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void feedExpandsFromTheServerAndAnUnreadableFeedIsLeftOut() throws IOException {
        // Only /feed.xml has a handler, so /gone gets a 404 from the server.
        String base = serve(exchange -> reply(exchange, RSS));
        Playlist list = expand(new Playlist.PlaylistExpander("id", "T"), "one.wav", base + "/feed.xml", base + "/gone")
                .createPlaylist();
        // Three tracks: the asset plus the two episodes with enclosures; the feed item without
        // audio and the unreadable feed are left out.
        assertEquals(3, list.size());
        assertEquals(AudioItem.Source.ASSET, list.itemAt(0).source);
        // The test expects these items to be equal even though the loaded one has the description
        // "First".
        assertEquals(new AudioItem("1.mp3", "Ep 1", null, AudioItem.Source.HTTP), list.itemAt(1));
        assertEquals("First", list.itemAt(1).description);
        assertEquals("2.mp3", list.urlAt(2));
        // No track left at all: no list (the manager's ERROR_EXPANDING).
        assertNull(expand(new Playlist.PlaylistExpander("id", "T"), base + "/gone").createPlaylist());
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        Semaphore release = new Semaphore(0);
        // The handler blocks until release, so the expansion is stuck inside the feed request when
        // cancel() is called.
        String feed = serve(exchange -> {
            asked.countDown();
            release.acquireUninterruptibly();
            reply(exchange, RSS);
        }) + "/feed.xml";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "T");
        Thread thread = new Thread(() -> expand(expander, feed));
        thread.start();
        try {
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            // cancel() must end the blocked expansion within 5 s while the reply is still held.
            expander.cancel();
            thread.join(5000);
            assertFalse(thread.isAlive());
            assertTrue(expander.isCancelled());
            assertNull(expander.createPlaylist());
        } finally {
            // Letting the held reply go lets the server thread finish before stopServer.
            release.release();
        }
    }

    @Test
    public void isSameAsComparesTheListsIdentity() {
        // Same id means the same list whatever the items; a null id never matches, not even
        // another null id, and comparing with null gives false.
        assertTrue(list("id", "a").isSameAs(list("id", "b", "c")));
        assertFalse(list("id", "a").isSameAs(list("other", "a")));
        assertFalse(list(null, "a").isSameAs(list(null, "a")));
        assertFalse(list("id", "a").isSameAs(null));
    }
}
