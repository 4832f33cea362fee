/*
 * Drives AudioService through the screen's list rows, buttons, options menu and seek bar, with
 * AppHost's clock standing in for time passing. open() saves a playlist built from the given URIs,
 * titled from TITLES in order, then opens the screen so that it does not auto-play. Every helper
 * idles the host after acting, so the service's replies reach the screen before a check reads it.
 * Failing sources are registered with ShadowMediaPlayer before the screen opens. The last two
 * tests skip the screen and send AudioService a PLAY that carries a pending load intent for the
 * playlist manager.
 */
package landavex.dutacristian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService's playback and the screen's controls, through the activity and the host. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * The list id written into the saved file and sent in PLAY intents; the load test checks that
     * the service ends up holding it.
     */
    private static final String LIST_ID = "Audio45423/playlist_380294_271569_45423";
    private static final String FILE = "Audio45423_playlist.json";
    /**
     * Titles are given by position, so writeList takes at most two URIs.
     */
    private static final String[] TITLES = {"First", "Second"};
    /**
     * Prefix of AudioService's intent extras.
     */
    private static final String X = "landavex.dutacristian.extra.";
    private static final String BAD = "http://127.0.0.1:9/bad.mp3", LATE = "http://127.0.0.1:9/late.mp3";

    private AppHost host;
    private Audio45423 activity;

    /** A fresh host, a saved list of the given tracks, and the screen opened without auto-play. */
    private void open(String... uris) throws Exception {
        host = new AppHost();
        writeList(uris);
        activity = Robolectric.buildActivity(Audio45423.class,
                new Intent().putExtra("fromNotification", true)).setup().get();
        host.idle();
    }

    private void writeList(String... uris) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < uris.length; i++) {
            items.put(new JSONObject().put("uri", uris[i]).put("title", TITLES[i]).put("description", "")
                    .put("source", uris[i].startsWith("http") ? "HTTP" : "ASSET"));
        }
        host.writeAppFile(FILE, new JSONObject().put("timestamp", System.currentTimeMillis())
                .put("id", LIST_ID).put("folder", "audio").put("items", items).toString());
    }

    private void tap(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.idle();
    }

    private void menu(int id) {
        // Clicks the options menu entry with this id, as a user would.
        shadowOf(activity).clickMenuItem(id);
        host.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    @Test
    public void tapARowPlaysIt() throws Exception {
        open("one.wav", "two.wav");
        tap(1);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals("Second", text(R.id.track_title));
        // The total time and the seek bar's maximum both come from the host's track length, shown
        // in minutes and seconds.
        assertEquals("0:10", text(R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
        assertTrue(shown(R.id.pause));
        assertTrue(!shown(R.id.play));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() throws Exception {
        open("one.wav", "two.wav");
        tap(0);
        host.advance(3000);
        // Paused at about 3 s of play.
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player().getState());
        assertTrue(shown(R.id.play));
        assertTrue(!shown(R.id.pause));
        host.advance(500);
        // Sampled 500 ms apart, the current time's visibility must differ while paused, which is
        // the blink.
        boolean before = shown(R.id.time_current);
        host.advance(500);
        assertNotEquals(before, shown(R.id.time_current));

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertTrue(shown(R.id.pause));
        host.advance(1000);
        // Resumed from 3 s, one more second gives "0:04", so the pause kept the position.
        assertEquals("0:04", text(R.id.time_current));
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        open("one.wav", "two.wav");
        tap(0);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        assertTrue(shown(R.id.play));
        // A stop resets the shown time to 0:00 and brings back the play button.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void previousAndNextThroughThePlayer() throws Exception {
        open("one.wav", "two.wav");
        tap(0);
        click(R.id.next);
        assertEquals("Second", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        click(R.id.prev);
        assertEquals("First", text(R.id.track_title));
        assertEquals(0, player().getPlaylist().currentIndex());
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        open("one.wav", "two.wav");
        tap(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 6 s would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        host.idle();
        assertEquals(6000, player().getPosition());
        assertEquals("0:06", text(R.id.time_current));
    }

    @Test
    public void shareWhilePlayingSendsTheTitle() throws Exception {
        open("one.wav", "two.wav");
        tap(1);
        menu(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Second", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** At a track's end: repeat one plays it again, all wraps round, off goes on and stops after the last. */
    @Test
    public void trackEndFollowsTheRepeatMode() throws Exception {
        open("one.wav", "two.wav");
        // Half a second past the end, so each advance carries a track over its end.
        int pastTheEnd = AppHost.TRACK_MILLIS + 500;
        menu(R.id.repeat_mode_single);
        tap(0);
        host.advance(pastTheEnd);
        assertEquals("First", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        // A position under half the track shows the track restarted rather than carried on.
        assertTrue(player().getPosition() < AppHost.TRACK_MILLIS / 2);

        menu(R.id.repeat_mode_all);
        // With repeat all, the end of the last track wraps to the first.
        tap(1);
        host.advance(pastTheEnd);
        assertEquals("First", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, player().getState());

        menu(R.id.repeat_mode_off);
        // With repeat off, First's end moves on to Second, and Second's end stops playback.
        host.advance(pastTheEnd);
        assertEquals("Second", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        host.advance(pastTheEnd);
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        assertTrue(shown(R.id.play));
    }

    /** At the list's ends: off keeps the track playing, all wraps round. */
    @Test
    public void previousAndNextAtTheListsEnds() throws Exception {
        open("one.wav", "two.wav");
        tap(1);
        // At the last row with repeat off, next keeps Second and index 1.
        click(R.id.next);
        assertEquals("Second", text(R.id.track_title));
        assertEquals(1, player().getPlaylist().currentIndex());
        menu(R.id.repeat_mode_all);
        click(R.id.next);
        assertEquals("First", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Second", text(R.id.track_title));
        menu(R.id.repeat_mode_off);
        tap(0);
        // At the first row with repeat off, previous keeps First and keeps it playing.
        click(R.id.prev);
        assertEquals("First", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
    }

    /** A source the player refuses, and an error while playing, both reach the title. */
    @Test
    public void playerErrorsReachTheTitle() throws Exception {
        // BAD fails as soon as it is set as the source, so tapping it never plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException("refused"));
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
        // LATE plays, then fails 2000 ms in; the 3000 ms advance below passes that point.
        failing.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LATE), failing);
        open(BAD, LATE);
        tap(0);
        assertEquals("Unable to play First", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());

        tap(1);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        host.advance(3000);
        assertEquals("Unable to play Second", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        assertTrue(shown(R.id.play));
    }

    /** The player's notification shows the track, reopens the screen without a restart, and goes on stop. */
    @Test
    public void notificationWhilePlaying() {
        host = new AppHost();
        // A plain launch with no saved list, so the rows come from the app's own track arrays
        // ("Track Two" at row 1).
        activity = host.launch().get();
        tap(1);
        host.advance(3000);
        Notification shown = shadowOf(player()).getLastForegroundNotification();
        assertEquals("Track Two", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(!shadowOf(player()).isForegroundStopped());

        // The notification's content intent must open the screen with fromNotification set.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Audio45423.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        // A new screen built from that intent finds the track still playing past 3 s, so opening
        // it did not restart playback.
        activity = Robolectric.buildActivity(Audio45423.class, open).setup().get();
        host.idle();
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertTrue(player().getPosition() >= 3000);
        assertEquals("Track Two", text(R.id.track_title));

        // A stop takes the service out of the foreground and leaves no notification behind.
        menu(R.id.stop);
        assertTrue(shadowOf(player()).isForegroundStopped());
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }

    /** A PLAY for a list the service does not hold loads the saved list, then plays the track. */
    @Test
    public void playWithALoadIntentLoadsTheListFirst() throws Exception {
        host = new AppHost();
        // A saved list with the same id lets the manager's load succeed before the PLAY acts.
        writeList("one.wav", "two.wav");
        playTrackTwoAfterLoading();
        assertEquals(LIST_ID, player().getPlaylist().id);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals("Second", player().getTrackTitle());
    }

    /** With no saved list, the PLAY waits for the manager's expansion and plays the expanded list. */
    @Test
    public void playWithALoadIntentPlaysTheListTheManagerExpands() throws Exception {
        host = new AppHost();
        playTrackTwoAfterLoading();
        // With no saved list, the manager is given an empty list under LIST_ID and then an EXPAND
        // with the app's track arrays; the waiting PLAY then starts index 1, "Track Two".
        Audio45423_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(LIST_ID, "T").build());
        host.deliver(new Intent(Audio45423_PlaylistManager.ACTION_EXPAND, null, host.app, Audio45423_PlaylistManager.class)
                .putExtra(Audio45423_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio45423_track_files)
                .putExtra(Audio45423_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio45423_track_titles)
                .putExtra(Audio45423_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio45423_track_descriptions)
                .putExtra(Audio45423_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio45423_track_types));
        host.idle();
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals("Track Two", player().getTrackTitle());
    }

    private void playTrackTwoAfterLoading() {
        // The PLAY wraps the manager's load intent in a pending service intent (request code 1, no
        // flags) and asks for track index 1 of LIST_ID.
        Intent load = Audio45423_PlaylistManager.createLoadIntent(host.app, FILE);
        host.app.startService(new Intent("landavex.dutacristian.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", 1)
                .putExtra(X + "PLAYLIST_ID", LIST_ID)
                .putExtra(X + "PLAYLIST_MANAGER_PREFIX", Audio45423_PlaylistManager.getActionPrefix())
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)));
        host.idle();
    }
}
