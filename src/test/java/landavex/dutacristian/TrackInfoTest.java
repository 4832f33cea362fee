/*
 * Robolectric tests of the rows' context menu and the row state mark. open() writes a playlist
 * file with the given items and a current timestamp, then opens the screen through the
 * notification extra. choose() long-presses a row and clicks a menu entry by its title. For live
 * items, serve() runs a local HttpServer whose /7.html answers with a fixed body once gate opens,
 * live() builds a LIVE item pointing at it, and infoDialog() and text() read the resulting dialog.
 */
package landavex.dutacristian;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rows' context menu (track info, share a row) and the row mark. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private AppHost host;
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread may replace it;
     * a count of 0 lets await return at once, and a test sets 1 to hold the reply.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Stops the server with no delay; a test that stopped it already sets it to null.
        if (server != null) server.stop(0);
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationFigures() throws Exception {
        // Read against the expected text: 12 is the listener count, 30 the peak, 100 the maximum,
        // 20 the unique count, 128 the bitrate and the last field the song.
        Audio45423 activity = open(live(serve("<html><body>12,1,30,100,20,128,Some Song</body></html>")));
        choose(activity, 0, "Track info");
        // Before host.idle() the fetch is still pending, so the progress dialog is what shows.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.idle();
        View info = infoDialog();
        // The song joins the item's title after a blank line.
        assertEquals("Radio\n\nSome Song", text(info, R.id.title_text));
        assertEquals("Online\n12 listeners (20 unique)\nPeak: 30 listeners\nMaximum: 100 listeners\n128 kbps",
                text(info, R.id.shoutcast_text));
        assertEquals("On air", text(info, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        // A closed gate makes the server hold its answer, keeping the fetch in flight while the
        // dialog is cancelled.
        gate = new CountDownLatch(1);
        Audio45423 activity = open(live(serve("1,1,1,1,1,1,x")));
        choose(activity, 0, "Track info");
        // Kept because cancelling is expected to clear activity.metadataTask.
        TrackInfoTask task = activity.metadataTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // Runs the cancel's main-thread work before the server is allowed to answer.
        shadowOf(Looper.getMainLooper()).idle();
        gate.countDown();
        host.idle();
        assertTrue(task.isCancelled());
        assertNull(activity.metadataTask);
        assertFalse(progress.isShowing());
        // The progress dialog is still the latest one, so no info dialog opened after the cancel.
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void shareARowSendsListeningToItsTitleArtistAlbumAndYear() throws Exception {
        // Single quotes are turned into double quotes by open().
        Audio45423 activity = open("{'uri':'one.wav','title':'Song','artist':'Ana','album':'Live',"
                + "'year':'1999','source':'ASSET'}");
        choose(activity, 0, "Share");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Song (Ana, Live, 1999)", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aStationThatDoesNotAnswerGivesTheBasicInfo() throws Exception {
        // Takes a free port and then stops the server, so nothing answers there; null keeps
        // tearDown from stopping it again.
        int port = serve("");
        server.stop(0);
        server = null;
        Audio45423 activity = open(live(port));
        choose(activity, 0, "Track info");
        host.idle();
        View info = infoDialog();
        assertEquals("Radio", text(info, R.id.title_text));
        // Without station figures, the figures view is hidden and only the item's own title and
        // description show.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("On air", text(info, R.id.description_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedStillGetsTheInfoDialog() throws Exception {
        // An asset that cannot be opened still yields the dialog, filled from the playlist fields.
        Audio45423 activity = open("{'uri':'missing.wav','title':'Lost','description':'Gone','source':'ASSET'}");
        choose(activity, 0, "Track info");
        host.idle();
        View info = infoDialog();
        assertEquals("Lost", text(info, R.id.title_text));
        assertEquals("Gone", text(info, R.id.description_text));
    }

    @Test
    public void theRowMarkFollowsThePlayersState() throws Exception {
        Audio45423 activity = open("{'uri':'one.wav','title':'One','source':'ASSET'}",
                "{'uri':'two.wav','title':'Two','source':'ASSET'}");
        // Clicking row 1 plays it; only that row shows the play mark.
        row(activity, 1).performClick();
        host.idle();
        assertMark(activity, 1, R.drawable.ic_play);
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.item_state).getVisibility());
        // Pausing switches the mark to pause, and stopping from the menu hides it.
        activity.findViewById(R.id.pause).performClick();
        host.idle();
        assertMark(activity, 1, R.drawable.ic_pause);
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.idle();
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.item_state).getVisibility());
    }

    private void assertMark(Audio45423 activity, int position, int drawable) {
        ImageView mark = row(activity, position).findViewById(R.id.item_state);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals(drawable, shadowOf(mark.getDrawable()).getCreatedFromResId());
    }

    private Audio45423 open(String... items) throws Exception {
        // A current timestamp, like the list reloaded within a day in the screen tests, so the
        // screen shows these items instead of the shipped ones.
        host.writeAppFile("Audio45423_playlist.json", ("{'timestamp':" + System.currentTimeMillis()
                + ",'id':'Audio45423/playlist_380294_271569_45423','folder':'audio','items':["
                + String.join(",", items) + "]}").replace('\'', '"'));
        Intent launch = new Intent(host.app, Audio45423.class).putExtra("fromNotification", true);
        Audio45423 activity = Robolectric.buildActivity(Audio45423.class, launch).setup().get();
        host.idle();
        return activity;
    }

    private static String live(int port) {
        // The station's root as the item's uri; the server answers its /7.html path.
        return "{'uri':'http://127.0.0.1:" + port + "/','title':'Radio','description':'On air','source':'LIVE'}";
    }

    /** The test's own station on 127.0.0.1: its /7.html answers the body once the gate opens. */
    private int serve(String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back and returned.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // Waits at most 10 seconds for the gate, then answers anyway.
                gate.await(10, SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes("UTF-8");
            // The body length is known, so the reply is sent with an exact content length.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    private static View row(Audio45423 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Returns null for a row that is not laid out; the tests only use positions 0 and 1 of
        // short lists.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and chooses the context menu entry with that title. */
    private void choose(Audio45423 activity, int position, String entry) {
        row(activity, position).performLongClick();
        host.idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Titles are CharSequence, so they are compared as strings.
            if (entry.equals(String.valueOf(((MenuItem) menu.getItemAtPosition(i)).getTitle()))) {
                // Clicks the entry by position with no view, using the position as the id too.
                menu.performItemClick(null, i, i);
                return;
            }
        }
        // Reached only when no entry carries that title.
        throw new AssertionError("no entry " + entry);
    }

    /** The shown info dialog's view (R.layout.audio_track_info). */
    private static View infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The info dialog is a support AlertDialog, which sets it apart from the framework dialogs
        // used for the context menu and the progress.
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog);
        assertTrue(dialog.isShowing());
        // The scroll view of the dialog's layout, from which text() finds each field.
        return dialog.findViewById(R.id.scrollview);
    }

    private static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }
}
