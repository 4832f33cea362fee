/*
 * Robolectric tests of the main screen, each on a fresh AppHost from openHost(). Some tests start
 * through host.launch(); quiet() instead builds the activity with fromNotification. They read
 * results through AppStart.screen text, the PLAYLIST_MODE and REPEAT_MODE preferences, the latest
 * toast and the indicators' tint filters. The playlist-loading tests also compare the status
 * strings gathered by PlaylistTest.record with expected sequences such as EXPANDED then SAVED.
 */
package landavex.dutacristian;

import static landavex.dutacristian.Audio45423_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The screen opens through the app's own start; the list, shuffle and repeat. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * App file that PlaylistStorage.load reads back in the first test, to check what the first
     * start saved.
     */
    static final String FILE = "Audio45423_playlist.json";
    /**
     * Expected start of the screen text: the title and the four rows as "title | description". It
     * ends at "Track: ", so startsWith stops before the current-track part, which differs between
     * tests.
     */
    static final String ROWS = "Title: Audio\n"
            + "Row 1: Track One | A short tone.\n"
            + "Row 2: Track Two | Another short tone.\n"
            + "Row 3: Track Three | A song to download or stream.\n"
            + "Row 4: Example Radio | A live radio station.\nTrack: ";
    // A dark toolbar: the controls are off-white, the indicators a blend of the two.
    static final int ACTIVE = 0xFFFAFAFA, INACTIVE = 0xFF98A0A4;

    private AppHost host;

    @Before
    public void openHost() {
        host = new AppHost();
    }

    /** Opens the screen from the notification, so that nothing plays. */
    private ActivityController<Audio45423> quiet() {
        Intent intent = new Intent(host.app, Audio45423.class).putExtra("fromNotification", true);
        ActivityController<Audio45423> controller = Robolectric.buildActivity(Audio45423.class, intent).setup();
        // Lets work started during setup finish before the test reads the screen or the service.
        host.idle();
        return controller;
    }

    /**
     * True only when the view's filter is SRC_IN with exactly this color; a missing filter or
     * another mode gives false.
     */
    private static boolean tinted(ImageView view, int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN).equals(view.getColorFilter());
    }

    private String pref(String key) {
        // The activity's preferences file, read by name; null when the key was never written.
        return host.app.getSharedPreferences("landavex.dutacristian.AudioActivity", 0).getString(key, null);
    }

    private int cursor() {
        // Position in the service's playlist; the idle-state test expects -1 before any track is
        // chosen.
        return host.service(AudioService.class).getPlaylist().currentIndex();
    }

    @Test
    public void firstOpeningExpandsAndSavesTheList() throws Exception {
        // Recording starts before launch, so the statuses of the very first start are captured.
        List<String> sent = PlaylistTest.record(host);
        Audio45423 activity = host.launch().get();
        assertTrue(AppStart.screen(activity).startsWith(ROWS));
        // On a first start there is no saved file ("NOT_LOADED NOT_FOUND"), so the list is
        // expanded from resources and then saved.
        assertEquals(Arrays.asList("NOT_LOADED NOT_FOUND", "EXPANDED", "SAVED"), sent);
        // Reloads the saved file on its own, to prove the save held all four rows and the list id.
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.load(host.app, FILE);
        Playlist saved = new Playlist(storage, host.app);
        assertEquals(4, saved.size());
        assertEquals("Audio45423/playlist_380294_271569_45423", saved.id);
        assertTrue(tinted(activity.findViewById(R.id.play), ACTIVE));
        assertTrue(tinted(activity.findViewById(R.id.indicator_shuffle), INACTIVE));
        assertEquals(ACTIVE, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
        // The controls' dark background, on which the off-white and blended tints are checked.
        assertEquals(0xFF37474F, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void secondOpeningWithinADayLoadsTheSavedList() {
        // Runs the whole lifecycle and idles, so the list is saved before a second host starts the
        // app.
        host.launch().pause().stop().destroy();
        host.idle();
        host = new AppHost();
        List<String> sent = PlaylistTest.record(host);
        Audio45423 activity = host.launch().get();
        // The second start finds the list just saved and loads it instead of expanding, then saves
        // again.
        assertEquals(Arrays.asList("LOADED", "SAVED"), sent);
        assertTrue(AppStart.screen(activity).startsWith(ROWS));
    }

    @Test
    public void shuffleByButtonAndMenu() {
        Audio45423 activity = quiet().get();
        ImageView indicator = activity.findViewById(R.id.indicator_shuffle);
        // The first two steps click the indicator, which also toasts; the last two use the menu,
        // where only the mode and tint are checked. Even steps turn shuffle on and odd ones off,
        // so step 2 clicks shuffle_mode_on and expects SHUFFLE with an ACTIVE tint.
        String[][] steps = {{"SHUFFLE", "Shuffle is on"}, {"SEQUENTIAL", "Shuffle is off"}, {"SHUFFLE"}, {"SEQUENTIAL"}};
        for (int i = 0; i < steps.length; i++) {
            if (i < 2) indicator.performClick();
            else shadowOf(activity).clickMenuItem(i == 2 ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
            assertEquals(steps[i][0], pref("PLAYLIST_MODE"));
            if (i < 2) assertEquals(steps[i][1], ShadowToast.getTextOfLatestToast());
            assertTrue(tinted(indicator, i % 2 == 0 ? ACTIVE : INACTIVE));
        }
    }

    @Test
    public void repeatByButtonAndMenu() {
        Audio45423 activity = quiet().get();
        ImageView indicator = activity.findViewById(R.id.indicator_repeat);
        // Each click moves OFF to ONE_TRACK, ALL_TRACKS, then back to OFF. The tint is ACTIVE
        // except for OFF, and the repeat-one icon appears only for ONE_TRACK.
        String[][] cycle = {{"ONE_TRACK", "Repeating the current track"},
                {"ALL_TRACKS", "Repeating all tracks"}, {"OFF", "Repeat is off"}};
        for (String[] step : cycle) {
            indicator.performClick();
            assertEquals(step[0], pref("REPEAT_MODE"));
            assertEquals(step[1], ShadowToast.getTextOfLatestToast());
            assertTrue(tinted(indicator, step[0].equals("OFF") ? INACTIVE : ACTIVE));
            assertEquals(step[0].equals("ONE_TRACK") ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
                    shadowOf(indicator.getDrawable()).getCreatedFromResId());
        }
        // The menu sets the modes directly, in the same order as cycle, so index i checks
        // cycle[i][0].
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(cycle[i][0], pref("REPEAT_MODE"));
        }
    }

    @Test
    public void previousAndNextMoveTheCursorWhenNothingPlays() {
        Audio45423 activity = quiet().get();
        // Nothing plays yet: the controls show the idle state.
        assertEquals(ROWS + "No track\nTime: 0:00 / 0:00\nButton: play\nSeek bar: disabled",
                AppStart.screen(activity));
        assertEquals(-1, cursor());
        int[] clicks = {R.id.next, R.id.next, R.id.prev, R.id.prev, R.id.prev};
        // Traced from -1: next gives 0, next gives 1, prev gives 0, and two more prev clicks stay
        // at 0, so prev does not wrap to the last row.
        int[] expected = {0, 1, 0, 0, 0};
        for (int i = 0; i < clicks.length; i++) {
            activity.findViewById(clicks[i]).performClick();
            host.idle();
            assertEquals(expected[i], cursor());
        }
        // Moving the cursor must not start playback.
        assertTrue(host.service(AudioService.class).isIdle());
    }

    @Test
    public void refreshExpandsAgainWhileTheItemSpins() {
        Audio45423 activity = quiet().get();
        // Recording starts after the quiet opening, so only the refresh's statuses are seen.
        List<String> sent = PlaylistTest.record(host);
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while the refresh is pending and collapses
        // once host.idle() lets it finish.
        assertTrue(refresh.isActionViewExpanded());
        host.idle();
        // A refresh expands and saves without loading the file first.
        assertEquals(Arrays.asList("EXPANDED", "SAVED"), sent);
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(AppStart.screen(activity).startsWith(ROWS));
    }

    @Test
    public void gotoCurrentTrackToasts() {
        shadowOf(quiet().get()).clickMenuItem(R.id.goto_current_track);
        // With nothing playing, the menu entry only toasts.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareWithNothingPlaying() {
        Audio45423 activity = quiet().get();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // With nothing playing, the shared text is "Listening to " plus the list title.
        assertEquals("Listening to Audio", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void recreationKeepsStatusTextAndList() {
        ActivityController<Audio45423> controller = host.launch();
        String before = AppStart.screen(controller.get());
        // The screen text, status line included, must be identical after recreation.
        controller.recreate();
        host.idle();
        assertEquals(before, AppStart.screen(controller.get()));
    }

    @Test
    public void restartReloadsOrExpandsByTheManagersStatus() {
        ActivityController<Audio45423> controller = quiet();
        List<String> sent = PlaylistTest.record(host);
        controller.pause().stop();
        host.idle();
        // The activity saved its list on stop: SAVED.
        sent.clear();
        // The stop saved the list, so the restart loads it and saves again.
        controller.restart().resume();
        host.idle();
        assertEquals(Arrays.asList("LOADED", "SAVED"), sent);
        controller.pause().stop();
        host.idle();
        // An expansion without saving leaves the manager's status at EXPANDED.
        host.deliver(PlaylistTest.toManager(host, ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Audio45423_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio45423_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio45423_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio45423_track_types));
        host.idle();
        sent.clear();
        // With the manager's status left at EXPANDED, the restart records EXPANDED then SAVED,
        // with no LOADED.
        controller.restart().resume();
        host.idle();
        assertEquals(Arrays.asList("EXPANDED", "SAVED"), sent);
        assertTrue(AppStart.screen(controller.get()).startsWith(ROWS));
    }
}
