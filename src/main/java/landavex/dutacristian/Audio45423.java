/*
 * Runs the audio player screen: a list of tracks above a control bar with play, pause, previous,
 * next, shuffle, repeat, a seek bar and time labels. The playlist is either built directly from
 * resource arrays or loaded and expanded by Audio45423_PlaylistManager, a service that hands its
 * result back through a static current playlist and a local broadcast. The activity binds to
 * AudioService for playback and to AudioCacheService for downloads, gives the player its playlist
 * and sends commands as service intents, while AudioServiceReceiver turns the player's broadcasts
 * into control updates. onStart binds and registers the receivers and onStop undoes both, so the
 * service fields and receivers are live only between those two calls. Context-menu actions set
 * ringtones after a two-step permission flow, share tracks, manage cached files and open a
 * track-info dialog filled by background metadata tasks.
 */
package landavex.dutacristian;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control-bar buttons and, through refreshList, its
 * own item-click and context-menu listener for the track list adapter, so taps on rows arrive in
 * onItemClick and long presses in onCreateContextMenu.
 */
public class Audio45423 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
                AudioListAdapter.ContextMenuListener {

    /**
     * Progress and max are both in milliseconds of the current track. updateControls looks the
     * view up again on each call and onStop clears it, so code outside updateControls must check
     * for null before using it.
     */
    private SeekBar seekBar;
    /**
     * The title and time views are found lazily by their setters and cached here; onStop and
     * playTrack clear trackTitleView so the next setTrackTitle or updateControls finds it again.
     */
    private TextView trackTitleView, currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. Several places
     * compare it with the no_track string to decide whether a real title may be overwritten, and
     * it is saved in the instance state under "StatusText".
     */
    private String statusText;
    /**
     * Background color of the music_controls bar, taken from onThemeColorsChanged when that passes
     * a color other than -1.
     */
    private int accentColor;
    /**
     * Created when the activity is constructed, so its posts run on the main thread; the
     * track-info code uses it to move dialog work there from metadata callbacks.
     */
    private final Handler handler = new Handler();
    private static boolean initialized = true;
    private CacheLoadTask cacheLoadTask;
    /**
     * Position of this class in the activity_000_classes array, found in onCreate; it stays -1
     * when no entry matches. Share actions use it to get a fallback title from ActivityTitles.
     */
    int activityIndex = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;

    /**
     * Kind of sound the user asked to set (1 ringtone, 2 notification, 3 alarm) while the
     * asynchronous permission dialogs are open; -1 means nothing is pending. The same number is
     * passed as the permission request code, so onRequestPermissionsResult can tell the kinds
     * apart.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position that goes with pendingRequestType; both are set and cleared together.
     */
    private int pendingTrackIndex = -1;

    /**
     * Display rotation read once in onCreate.
     */
    private int defaultRotation = -1;

    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager: onStart creates and registers it only when null, and onStop unregisters it
     * and sets it back to null.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * playlistExpandable is true when the playlist comes from the playlist manager (load or
     * expand) rather than straight from resources; it decides whether onStop saves and onRestart
     * reloads. autoPlayPending asks for track 0 to start once both the service and the playlist
     * are ready, and is set only on a fresh launch that did not come from a notification.
     */
    private boolean playlistExpandable, autoPlayPending;
    /**
     * Track to start automatically, from the launching intent's "AutoPlayTrack" extra; -1 means
     * none. It takes priority over autoPlayPending and is consumed by whichever of refreshList or
     * onServiceConnected sees both the service and the playlist first.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Refresh action from the options menu, whose action view is expanded to show that an
     * expansion is running. It is null before the menu exists or when the refresh item was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressPending remembers a requested spin that could not be shown because refreshMenuItem
     * did not exist yet; onCreateOptionsMenu applies it. needRefreshAction keeps the refresh item
     * in the menu and is set for playlists that can be expanded.
     */
    private boolean progressPending, needRefreshAction;

    /**
     * Started on each connection to the cache service and cancelled in onStop, so it never
     * outlives the binding it reads from.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;

    /**
     * The bound cache service, or null before it connects. Context-menu cache actions call it
     * directly when present and otherwise fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * The activity's own playlist. When the player already holds the same list, onServiceConnected
     * swaps this field to the player's instance so both share one current index and player state.
     */
    private Playlist playlist;

    /**
     * Static so the ad consent check runs once per process rather than once per activity instance.
     */
    private static AdState adState = new AdState();

    /**
     * One Toast is kept and its text replaced, so repeated messages update the visible toast
     * instead of queuing new ones.
     */
    private Toast toast = null;
    /**
     * Colors for active and inactive controls; applyTheme overwrites them when it can resolve a
     * color, and the indicator updaters read them afterwards.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Taken from the binder when playerConnection connects and cleared in onDestroy. Almost every
     * method checks it for null, because commands can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * bindPending stops onStart from binding a second time while an earlier bind from onStart or
     * playTrack has not yet connected; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false, bindPending = false;

    /**
     * Track-info dialog state. showTrackInfo fills these fields, onPrepareDialog copies them into
     * dialog 2, and onSaveInstanceState and onCreate carry them across recreation so the dialog
     * can be shown again with the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackTitle, trackAlbum, trackArtist, trackYear,
        trackShoutcast, trackDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; null when no fetch
     * is pending.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch, kept so onDestroy or cancelling the progress dialog can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * True while the info dialog (id 2) is open; its OK button and cancel listener set it back to
     * false.
     */
    boolean showingTrackInfo;
    /**
     * URL of the last live stream whose fetch produced no information, so a repeat request shows
     * the dialog at once without fetching again. Volatile because a metadata callback clears it
     * and the main thread reads it.
     */
    volatile String lastBadHtml;
    /**
     * Content view of the info dialog, inflated once in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These flags decide which entries onCreateContextMenu adds and whether onContextItemSelected
     * acts on them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;

    /**
     * Whether the next blink tick shows the current-time label; each tick flips it.
     */
    private boolean timeBlinkState = false;

    /**
     * Moves the seek bar and current-time label to the player's position once a second. Each run
     * posts the next run only while the service is playing, so the loop ends by itself on pause or
     * stop, and updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run () {
            if (Audio45423.this.audioService == null) {
                return;
            }
            if (Audio45423.this.seekBar != null) {
                int positionMs = Audio45423.this.audioService.getPosition();
                // getPosition returns -1 when there is no position; the time label then shows
                // 0:00.
                if (positionMs != -1) {
                    Audio45423.this.seekBar.setProgress(positionMs);
                    Audio45423.this.setCurrentTime(TimeFormat.format(positionMs));
                } else {
                    Audio45423.this.seekBar.setProgress(positionMs);
                    Audio45423.this.setCurrentTime("0:00");
                }
                // Posting on the seek bar ties the callback to the view's message queue; nothing
                // is reposted after playback stops.
                if (Audio45423.this.audioService.isPlaying()) {
                    Audio45423.this.seekBar.postDelayed(Audio45423.this.progressUpdater, 1000L);
                }
            }
        }

    };

    @Override
    public final void onItemClick (int index) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) return;
        playTrack(index);
    }

    /**
     * Shows a Toast with the message, reusing the current Toast.  Nothing
     * is shown if the message is null or empty.
     */

    private void showToast (String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        // The toast starts with empty text and is filled below, so the same object can be reused
        // for every message.
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * Syncs the whole control bar with the player. If there is no service or it is playing another
     * playlist, everything is reset to the idle look; otherwise the seek bar range, position,
     * times and title come from the service, and the progress loop starts when it is playing.
     */
    private void updateControls () {
        // Looked up again each time because onStop clears the field and the layout may have been
        // inflated again.
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The adapter is refreshed in this branch too, so the list drops any "now playing"
            // mark left from this playlist.
            if (this.audioService == null || !this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTimeBlink();

                // Force update of the "Now Playing" icon in the list.

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            // Only an active player has a duration; setting it as the max makes positions in
            // milliseconds map straight onto the bar.
            if (this.audioService.isActive()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's title replaces the label only when there is no label yet, nothing
                // was shown, or "no track" was shown, so an error or now-playing text set by a
                // broadcast is kept. playTrack clears trackTitleView so the new track's title
                // always gets written here.
                if (this.trackTitleView == null || this.statusText == null
                    || this.statusText.equals(
                            this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getTrackTitle());
                }
                String positionText;
                int positionMs = this.audioService.getPosition();
                if (positionMs != -1) {
                    this.seekBar.setProgress(positionMs);
                    positionText = TimeFormat.format(positionMs);
                } else {
                    this.seekBar.setProgress(0);
                    positionText = "0:00";
                }
                this.setCurrentTime(positionText);

                String totalText;
                int durationMs = this.audioService.getDuration();
                // As with the position, -1 means the service has no duration yet and the label
                // shows 0:00.
                if (durationMs != -1) {
                    totalText = TimeFormat.format(durationMs);
                } else {
                    totalText = "0:00";
                }
                this.setTotalTime(totalText);

                if (this.audioService.isPlaying()) {
                    // Starts the once-a-second progressUpdater loop; it stops itself once playback
                    // ends.
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener replaces the previous one on every call, so only one ever reacts to
            // the user.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                @Override
                public final void onProgressChanged (SeekBar seekBar,
                        int progress, boolean fromUser) {

                    // Changes made by code (progressUpdater, position broadcasts) come with
                    // fromUser false and are skipped, so they never turn into seek commands.
                    if (!fromUser || Audio45423.this.audioService == null) {
                        return;
                    }
                    // When another playlist is playing, dragging only moves the label and sends no
                    // seek to the player.
                    if (Audio45423.this.isPlayingThisPlaylist()) {
                        Audio45423.this.audioService.seekTo(progress);
                    }
                    Audio45423.this.setCurrentTime(TimeFormat.format(progress));
                }

                @Override
                public final void onStartTrackingTouch (SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch (SeekBar seekBar) {
                }

            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * When the cache service connects, this makes sure the shared cache file is the one loaded,
     * asks AudioCacheLoader to merge this screen's own cache file into it, and then runs
     * CacheSyncTask to bring item states up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected (ComponentName name,
                IBinder service) {
            // The binder exposes the service through serviceRef; the cast assumes the bound
            // service is an AudioCacheService.
            Audio45423.this.cacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio45423.this.cacheBound = true;
            AudioCacheService cacheService =
                    Audio45423.this.cacheService;
            // The condition is true for this literal, so the block always runs.
            if ("audio_cache.dat".length() > 0) {
                // A null cacheMap means no cache file is loaded yet, so the shared one is loaded
                // directly.
                if (cacheService.cacheMap != null) {
                    if (!"audio_cache.dat"
                            .equals(cacheService.currentFile)) {
                        // A map with no file name is loaded over with the second argument true; a
                        // map backed by another file is registered and saved under its own name
                        // first, so its contents are written out before the shared file replaces
                        // it.
                        if (cacheService.currentFile == null
                                || cacheService.currentFile.length() <= 0) {
                            cacheService.loadCache(
                                    "audio_cache.dat", true);
                        } else {
                            AudioCacheService.registerCache(
                                cacheService.currentFile,
                                cacheService.cacheMap);
                            cacheService.saveCache(
                                cacheService.currentFile);
                            cacheService.loadCache(
                                "audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.loadCache("audio_cache.dat", false);
                }
            }
            cacheService = Audio45423.this.cacheService;
            // The merge request is sent only when this file is not marked as not found and is not
            // already the loaded file; the MERGE_AND_DELETE extra asks the loader to fold it into
            // the loaded cache.
            if (("Audio45423_cache.dat").length() > 0
                    && !AudioCacheService.hasNotFoundMarker(cacheService,
                            "Audio45423_cache.dat")
                    && !"Audio45423_cache.dat".equals(cacheService.currentFile)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra(
                        "landavex.janedoe.extra.FILENAME",
                        "Audio45423_cache.dat");
                intent.putExtra(
                        "landavex.janedoe.extra.MERGE_AND_DELETE",
                        true);
                cacheService.startService(intent);
            }
            // A new sync task is built per connection; owner must be set before execute because
            // doInBackground reads the activity through it.
            Audio45423.this.cacheSyncTask = Audio45423.this.new CacheSyncTask();
            Audio45423.this.cacheSyncTask.owner = Audio45423.this;
            Audio45423.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected (ComponentName name) {
            // Only the flags are reset; cacheService keeps its last reference.
            Audio45423.this.cacheBound = false;
            Audio45423.this.cacheLoadTask = null;
         }
    };

    /**
     * Turns local broadcasts from AudioService into updates of the control bar. Every broadcast is
     * ignored unless the service is playing this activity's playlist, so a player busy with
     * another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver  {

        @Override
        public final void onReceive (Context context, Intent intent) {

            String action = intent.getAction();

            if (!Audio45423.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("landavex.dutacristian.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String stateName = intent.getStringExtra(
                        "landavex.dutacristian.extra.STATE");
                // valueOf needs the extra to hold the exact name of a PlaybackState constant; a
                // missing or unknown name throws instead of reaching the switch.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button at once and resets the
                    // position to zero before playback starts.
                    case Preparing:
                        if (Audio45423.this.audioService != null) {
                            Audio45423.this.setTrackTitle(
                                    Audio45423.this.audioService.getTrackTitle());
                        }
                        Audio45423.this.updatePlayPauseButtons(true);
                        Audio45423.this.stopTimeBlink();
                        if (Audio45423.this.seekBar != null) {
                            Audio45423.this.seekBar.setProgress(0);
                        }
                        Audio45423.this.setCurrentTime("0:00");
                        break;

                    // Stopped clears the title, except when it already reads "no track", which
                    // stays.
                    case Stopped:
                        Audio45423.this.resetSeekBar();
                        Audio45423.this.updatePlayPauseButtons(false);
                        Audio45423.this.stopTimeBlink();
                        if (Audio45423.this.statusText != null
                            && !Audio45423.this.statusText.equals(
                                    Audio45423.this.getString(
                                            R.string.no_track))) {
                            Audio45423.this.setTrackTitle("");
                        }
                        break;

                    // updateControls reads the new duration, sets the seek bar max and restarts
                    // the progress loop.
                    case Playing:
                        Audio45423.this.updateControls();
                        Audio45423.this.updatePlayPauseButtons(true);
                        Audio45423.this.stopTimeBlink();
                        break;

                    case Paused:
                        Audio45423.this.updatePlayPauseButtons(false);
                        // Only the paused state makes the current time blink. Every other state
                        // calls stopTimeBlink, which stops it.
                        Audio45423.this.startTimeBlink();
                        break;

                    default:
                        break;
                }
                // Force update of the "Now Playing" icon in the list.
                RecyclerView.Adapter adapter =
                        Audio45423.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The extra carries a position in milliseconds; 0 is used when it is missing.
            if ("landavex.dutacristian.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                SeekBar seekBar = Audio45423.this.seekBar;
                if (seekBar != null) {
                    int progress = intent.getIntExtra(
                        "landavex.dutacristian.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    Audio45423.this.setCurrentTime(
                        TimeFormat.format(progress));
                }
                return;
            }
            // An empty text becomes "no track". A stopped player's text is blanked instead,
            // matching what the Stopped branch shows, unless the label already reads "no track".
            if ("landavex.dutacristian.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                    "landavex.dutacristian.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio45423.this.getString(
                            R.string.no_track);
                } else if (Audio45423.this.audioService != null
                    && Audio45423.this.audioService.getState() ==
                        AudioService.PlaybackState.Stopped && Audio45423.this.statusText != null &&
                            !Audio45423.this.statusText.equals(
                                Audio45423.this.getString(
                                        R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio45423.this.setTrackTitle(nowPlayingText);
                return;
            }
            // Track changes need no handling here; the Preparing state that follows updates the
            // title.
            if ("landavex.dutacristian.broadcast.TRACK_CHANGED"
                .equals(action)) {
                return;
            }
            // The error text takes the title slot; because statusText then holds it,
            // updateControls will not overwrite it with the service's title.
            if ("landavex.dutacristian.broadcast.ERROR"
                    .equals(action)) {
                String errorMessage = intent.getStringExtra(
                    "landavex.dutacristian.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio45423.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive (Context context, Intent intent) {
        }

    }

    /**
     * Listens for the ringtone service's result actions; neither action triggers any change on
     * this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive (Context context, Intent intent) {

            String action = intent.getAction();

            if ("landavex.dutacristian.SetRingtoneService.RINGTONE_SET"
                .equals(action)) {
                // No action required.
            } else if ("landavex.dutacristian.SetRingtoneService.ERROR"
                    .equals(action)) {
                // No action required.
            }
        }
    }

    /**
     * Handles results from the playlist manager. LOADED and EXPANDED replace the playlist with the
     * manager's current one, keep the user's repeat and shuffle modes, sync the player and redraw
     * the list; NOT_LOADED starts an expansion; ERROR with ERROR_EXPANDING stops the refresh spin.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if (("landavex.dutacristian.Audio45423"
                + ".PlaylistManager.broadcast.PLAYLIST_LOADED")
                .equals(action)) {
                // Worked out before the playlist is replaced: true when the player has no playlist
                // or holds the old version of this one, in which case the player is switched to
                // the new object below.
                boolean isPlaying = Audio45423.this.audioService != null
                    && (Audio45423.this.audioService.getPlaylist() == null
                    || Audio45423.this.audioService.getPlaylist()
                        .isSameAs(Audio45423.this.playlist));
                // The modes are read before the swap so the loaded playlist takes the current
                // settings rather than whatever the file held.
                Playlist.RepeatMode repeatMode =
                        Audio45423.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                        Audio45423.this.getShuffleMode();
                Playlist newPlaylist =
                        Audio45423_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio45423.this.playlist = newPlaylist;
                    Audio45423.this.playlist.repeatMode = repeatMode;
                    Audio45423.this.playlist.shuffleMode = shuffleMode;

                    //  If the user updated the playlist during this
                    //  download, the player may already have a playlist.  If
                    //  so, try to match up and synchronize the current item.

                    Audio45423.this.syncServicePlaylist(Audio45423.this.playlist);

                    // refreshList also starts any pending auto-play now that a playlist exists.
                    Audio45423.this.refreshList();
                    Audio45423.this.updateShuffleIndicator(
                            Audio45423.this.getShuffleMode());
                    Audio45423.this.updateRepeatIndicator(
                            Audio45423.this.getRepeatMode());
                    // Saving also makes this playlist the manager's current one.
                    Audio45423.this.savePlaylist();

                    if (isPlaying) {
                        Audio45423.this.audioService.setPlaylist(
                            Audio45423.this.playlist);
                        Audio45423.this.audioService.queuePosition = 0;
                    }
                    Audio45423.this.updateControls();

                    // The blink is started again for a paused player, because the refresh above
                    // does not.
                    if (Audio45423.this.audioService != null
                        && Audio45423.this.isPlayingThisPlaylist()
                        && Audio45423.this.audioService.getState()
                            == AudioService.PlaybackState.Paused) {
                        Audio45423.this.startTimeBlink();
                    }
                }
                return;
            } else {
                if (("landavex.dutacristian.Audio45423"
                    + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
                    .equals(action)) {
                    // No saved playlist could be loaded, so it is built again through the
                    // manager's expansion.
                    Audio45423.this.expandPlaylist();
                    return;
                } else if (("landavex.dutacristian.Audio45423"
                    + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED")
                    .equals(action)) {
                    // Updates the list
                    boolean isPlaying = Audio45423.this.audioService != null
                        && (Audio45423.this.audioService.getPlaylist() == null
                        || Audio45423.this.audioService.getPlaylist()
                            .isSameAs(Audio45423.this.playlist));
                    Playlist.RepeatMode repeatMode =
                            Audio45423.this.getRepeatMode();
                    Playlist.ShuffleMode shuffleMode =
                            Audio45423.this.getShuffleMode();
                    Playlist newPlaylist =
                            Audio45423_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        Audio45423.this.playlist = newPlaylist;
                        Audio45423.this.playlist.repeatMode = repeatMode;
                        Audio45423.this.playlist.shuffleMode = shuffleMode;
                        Audio45423.this.syncServicePlaylist(Audio45423.this.playlist);
                        Audio45423.this.refreshList();
                        Audio45423.this.updateShuffleIndicator(
                                Audio45423.this.getShuffleMode());
                        Audio45423.this.updateRepeatIndicator(
                                Audio45423.this.getRepeatMode());

                        if (isPlaying) {
                            Audio45423.this.audioService.setPlaylist(
                                Audio45423.this.playlist);
                            Audio45423.this.audioService.queuePosition = 0;
                        }
                    }
                    // This ends the refresh state that startRefreshSpin began in expandPlaylist.
                    Audio45423.this.stopRefreshSpin();
                } else if (("landavex.dutacristian.Audio45423"
                        + ".PlaylistManager.broadcast.PLAYLIST_SAVED")
                        .equals(action)) {
                    // No action needed.
                } else if (("landavex.dutacristian.Audio45423"
                        + ".PlaylistManager.broadcast.ERROR")
                        .equals(action)) {
                    // A missing status is ignored; an unknown name makes valueOf throw.
                    String statusString = intent.getStringExtra(
                "landavex.dutacristian.PlaylistManager.extra.STATUS");
                    if (statusString == null) return;
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio45423.this.stopRefreshSpin();
                            break;

                        default:
                            // No other cases to handle.
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected in it when the playlists match.
     */
    private void syncServicePlaylist (Playlist newPlaylist) {
        if (this.audioService == null || newPlaylist == null) {
            return;
        }
        Playlist oldPlaylist = this.audioService.getPlaylist();
        if (oldPlaylist != null) {
            Playlist.initOnce();
            Playlist current = this.playlist;
            boolean unchanged = true;
            // The playlists count as unchanged when they are the same object or every listed field
            // is equal; only a changed playlist needs its current index matched.
            if (current != oldPlaylist) {
                // current can only fail this test when it is null, which also counts as changed.
                if (current instanceof Playlist) {
                    if (!ObjectUtil.equal(oldPlaylist.name, current.name)
                        || !ObjectUtil.equal(oldPlaylist.id, current.id)
                        || !ObjectUtil.equal(oldPlaylist.source, current.source)
                        || !ObjectUtil.equal(oldPlaylist.folder, current.folder)
                        || !ObjectUtil.equal(oldPlaylist.shuffleMode, current.shuffleMode)
                        || !ObjectUtil.equal(oldPlaylist.ownerClass, current.ownerClass)
                        || !ObjectUtil.equal(oldPlaylist.repeatMode, current.repeatMode)
                        || !ObjectUtil.equal(oldPlaylist.expandMode, current.expandMode)
                        || !ObjectUtil.equal(oldPlaylist.items, current.items)
                        || !ObjectUtil.equal(oldPlaylist.shuffledItems, current.shuffledItems)) {
                        unchanged = false;
                    }
                } else {
                    unchanged = false;
                }
            }
            if (!unchanged) {
                if (!oldPlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // A current index of -1, or one that now points at a different track, forces the
                // searches below.
                int index = oldPlaylist.currentIndex();
                if (index == -1
                    || !AudioItem.isSameTrack(oldPlaylist.itemAt(index),
                            this.audioService.getCurrentItem())) {
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    index = -1;
                    if (currentItem != null) {
                        if (newPlaylist.items != null) {
                            int size = newPlaylist.items.size();
                            for (int position = 0; position < size; position++) {
                                // The equals search comes first; the URI search runs only when it
                                // finds nothing.
                                if (currentItem.equals(newPlaylist.items.get(position))) {
                                    index = position;
                                    break;
                                }
                            }
                        }
                        if (index == -1) {
                            String uri = currentItem.uri;
                            if (newPlaylist.items != null && uri != null) {
                                int size = newPlaylist.items.size();
                                for (int position = 0; position < size; position++) {
                                    if (uri.equalsIgnoreCase(newPlaylist.items.get(position).uri)) {
                                        index = position;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // An index left at -1 or out of range leaves the new playlist's current index as
                // it was.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The player's state is copied onto the new playlist in every case where the service
            // already had one.
            newPlaylist.playerState = this.audioService.getState();
        }
        // queuePosition is reset to 0 after every playlist change, as in every other place that
        // hands the service a playlist.
        this.audioService.setPlaylist(newPlaylist);
        this.audioService.queuePosition = 0;
    }

    /**
     * Updates the time displayed for the total time of the current
     * track.
     */

    private void setTotalTime (String timeStr) {
        // The view is looked up on first use and cached; without the view the text is dropped.
        if (this.totalTimeView == null) {
            this.totalTimeView =
                    this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeStr);
        }
    }

    @Override
    public final String[] getActivityClasses () {
        // Class names in this array are relative to the package; onCreate uses the same array to
        // find activityIndex.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Read-only media does not count as mounted here.
     */
    private static boolean isExternalStorageMounted () {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) return true;
        return false;
    }

    /**
     * True only when the service exists, this activity has a playlist, and the service holds the
     * same list as judged by Playlist.isSameAs. Almost every control decision depends on this
     * test.
     */
    private boolean isPlayingThisPlaylist () {
        return (this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName (int ringtone) {
        int stringId = 0;
        switch (ringtone) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(ringtone));
        }
        return this.getString(stringId);
    }

    /**
     * Builds an empty playlist with this screen's id, modes and owner class, makes it the
     * manager's current playlist, and asks the manager service to fill it from the track resource
     * arrays and save it as JSON. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast
     * to PlaylistManagerReceiver.
     */
    private void expandPlaylist () {
        Intent intent = new Intent(
                "landavex.dutacristian.Audio45423.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio45423_PlaylistManager.class);

        // Expansion mode AUTOMATIC with the current modes means the expanded playlist starts with
        // the same shuffle and repeat settings the user has now.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId =
                "Audio45423/playlist_380294_271569_45423";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClass = this.getClass().getName();
        Audio45423_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("landavex.dutacristian.PlaylistManager.extra.FILES_RES_ID",
                           R.array.Audio45423_track_files);
        intent.putExtra("landavex.dutacristian.PlaylistManager.extra.TITLES_RES_ID",
                           R.array.Audio45423_track_titles);
        intent.putExtra("landavex.dutacristian.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                           R.array.Audio45423_track_descriptions);
        intent.putExtra("landavex.dutacristian.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                           R.array.Audio45423_track_types);
        intent.putExtra("landavex.dutacristian.PlaylistManager.extra.FILENAME",
                           "Audio45423" + "_playlist.json");
        intent.putExtra(
                "landavex.dutacristian.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(intent);

        // This pairs with stopRefreshSpin in the EXPANDED and ERROR_EXPANDING branches of the
        // playlist receiver.
        this.startRefreshSpin();
    }

    /**
     * Runs a ringtone request once storage writing is allowed, asking for the permission if
     * needed. The request is stored first because the dialogs are asynchronous;
     * onRequestPermissionsResult picks it up, using requestType (1 to 3) as the request code.
     */
    private void checkWritePermissionThen (int requestType, int trackIndex) {

        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;

        int permissionStatus = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {

            // True when the user has refused before, so an explanation is shown and the request is
            // made only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously*.  After
                // the user sees the explanation, try again to request the
                // permission.
                this.showConfirmDialog(
                    this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener(){

                        @Override
                        public final void onClick (DialogInterface arg0, int which) {
                             // The same listener serves both buttons, so the button is told apart
                             // by which; anything but OK drops the pending request.
                             switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Try again after showing permissions dialog.
                            ActivityCompat.requestPermissions(Audio45423.this,
                                        new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, Audio45423.this.pendingRequestType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // No action needed.
                                    Audio45423.this.pendingRequestType = -1;
                                    Audio45423.this.pendingTrackIndex = -1;
                            }
                        }
                    }, new DialogInterface.OnCancelListener(){

                        @Override
                        public final void onCancel (DialogInterface dialog) {
                            // This will handle presses of the back button:
                            Audio45423.this.pendingRequestType = -1;
                            Audio45423.this.pendingTrackIndex = -1;
                        }

                    });
            } else {
                // No explanation needed, just request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, this.pendingRequestType);
                // The callback method gets the result of the request.
            }
        } else {
            // Permission has already been granted.

            switch (requestType) {
                case 1:
                    this.setRingtone(trackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    this.setRingtone(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    this.setRingtone(trackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    // No other cases to handle.
            }
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Devices without a phone radio report PHONE_TYPE_NONE; a missing TelephonyManager counts as
     * having telephony.
     */
    private boolean hasTelephony () {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(
                Context.TELEPHONY_SERVICE);
        return (tm == null
                || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream, and that a ringtone is not being set on a device without
     * telephony, then hands the item, its folder and the type to SetRingtoneService. Each failed
     * check shows its own toast and nothing is sent.
     */
    private void setRingtone (int trackIndex, int ringtoneType) {

        /*
         * If not mounted, display an error.
         * Otherwise start the service (in background) to set the ringtone.
         */
        if (!Audio45423.isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(
                     R.string.unable_to_set_no_external_storage,
                     this.getRingtoneTypeName(ringtoneType)),
                     Toast.LENGTH_LONG).show();
        } else {
            AudioItem ringtoneItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    ringtoneItem = this.playlist.itemAt(trackIndex);
                }
                if (ringtoneItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else if (ringtoneItem.source.isLive()) {
                    Toast.makeText(this, this.getString(
                        R.string.unable_to_set_live_stream,
                        this.getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                } else if (!this.hasTelephony()
                    && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("landavex.dutacristian.SetRingtoneService.AUDIO_ITEM",
                            ringtoneItem);
                    intent.putExtra("landavex.dutacristian.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra("landavex.dutacristian.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    this.startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Override to customize the activity title.
     */
    @Override
    protected final String getActivityTitle () {
        return this.getString(R.string.Audio45423_activity_title);
    }

    /**
     * A background of -1 means no color was given, so the bar keeps its color; the foreground is
     * always passed to applyTheme, which treats -1 the same way.
     */
    @Override
    protected final void onThemeColorsChanged (int backgroundColor,
            int foregroundColor) {

        if (backgroundColor != -1) {
            this.accentColor = backgroundColor;
            LinearLayout musicControls =
                    this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.accentColor);
            }
        }
        this.applyTheme(foregroundColor);
    }

    @Override
    protected final void inflateLayout () {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The first operand is false for this literal, so the answer is whether AdConsentChecker.check
     * returns non-null. It is computed once and kept in the static adState.
     */
    @Override
    protected final boolean shouldShowAds () {
        AdState adState = Audio45423.adState;
        if (!adState.checked) {
            adState.allowed = !"none".equals("none") ||
                AdConsentChecker.check(this) != null;
            adState.checked = true;
        }
        return adState.allowed;
    }

    @Override
    public final void onContentReady () {
        super.onContentReady();
        // The banner is attached when the content is ready; onCreate attaches it too.
        AdHelper.showBanner(this,
            this.findViewById(R.id.contentAdLayout));
    }

    /**
     * With -1 the active color becomes the contrast color of the toolbar theme's color, when that
     * theme attribute resolves; otherwise the given color is used. The inactive color is a blend
     * of the toolbar color and the active color, used for shuffle and repeat in their off state.
     */
    private void applyTheme (int primaryColor) {
        if (primaryColor == -1) {
            int toolbarThemeAttrId = ThemeUtils.resolveAttrId(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeAttrId != 0) {
                primaryColor = ThemeUtils.contrastColor(
                        ThemeUtils.resolveColor(this, toolbarThemeAttrId));
                this.activeColor = primaryColor;
            }
        } else {
            this.activeColor = primaryColor;
        }
        // Without a toolbar theme, inactive and active stay the same color.
        this.inactiveColor = this.activeColor;
        int toolbarThemeAttrId = ThemeUtils.resolveAttrId(this,
                R.attr.toolbar_theme);
        if (toolbarThemeAttrId != 0) {
            int toolbarColor = ThemeUtils.resolveColor(this, toolbarThemeAttrId);
            this.inactiveColor = ThemeUtils.blendColor(
                    toolbarColor, this.activeColor);
        }
        ImageView image =
                this.findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = this.findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title =
                this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.activeColor);
        }
        TextView time =
                this.findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.activeColor);
        }
        image = this.findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = this.findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = this.findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = this.findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        time = this.findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(this.activeColor);
        }
    }

    /**
     * Updates the time displayed for the current position in the current
     * track.
     */

    private void setCurrentTime (String timeStr) {
        if (this.currentTimeView == null) {
            this.currentTimeView =
                    this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeStr);
        }
    }

    /**
     * Resets the seek bar and the current time display to the start.
     */
    private void resetSeekBar () {
        // The seek bar is looked up if onStop cleared it; the time label is reset even when the
        // bar is missing.
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Updates the displayed shuffle status indicator.
     */

    private void updateShuffleIndicator (Playlist.ShuffleMode mode) {
        ImageButton shuffleButton =
                this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }
        Resources resources = this.getResources();
        switch (mode) {
            case SHUFFLE:
                shuffleButton.setColorFilter(
                    this.activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(
                    resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(
                    this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(
                    resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(
                    this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads the saved shuffle mode, with SEQUENTIAL when the key is missing. A stored name that
     * matches no constant makes valueOf throw. Because a missing key yields the default, this
     * returns null only when getPrefs does.
     */
    private Playlist.ShuffleMode loadShuffleMode () {
        String key = "PLAYLIST_MODE";
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            String defValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeName = sharedPreferences.getString(key, defValue);
            return Playlist.ShuffleMode.valueOf(modeName);
        }
        return null;
    }

    /**
     * Same pattern as loadShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode () {
        String key = "REPEAT_MODE";
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            String defValue = Playlist.RepeatMode.OFF.name();
            String modeName = sharedPreferences.getString(key, defValue);
            return Playlist.RepeatMode.valueOf(modeName);
        }
        return null;
    }

    /**
     * Named preferences file holding the shuffle and repeat modes. The list position uses
     * getPreferences, a separate file for this activity alone.
     */
    private SharedPreferences getPrefs () {
        return this.getSharedPreferences(
                "landavex.dutacristian.AudioActivity", MODE_PRIVATE);
    }

    /**
     * OFF and any unknown mode show the plain repeat icon in the inactive color; ALL_TRACKS shows
     * it in the active color; ONE_TRACK shows the repeat-one icon in the active color.
     */
    private void updateRepeatIndicator (Playlist.RepeatMode mode) {
        ImageView repeatButton =
                this.findViewById(R.id.indicator_repeat);
        if (repeatButton == null) {
            return;
        }
        Resources resources = this.getResources();
        switch (mode) {
            case OFF:
                repeatButton.setImageDrawable(
                    resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(this.inactiveColor,
                         PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(
                    resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(
                        ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(this.activeColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(
                    resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(this.activeColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatButton.setImageDrawable(
                    resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(this.inactiveColor,
                        PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Saved preferences come first. The playlist, the service and the OFF default are used only
     * when loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode () {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if (mode != null) return mode;
        if (this.playlist != null) {
            mode = this.playlist.repeatMode;
        } else if (this.audioService != null) {
            mode = this.audioService.getRepeatMode();
        } else {
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order of sources as getRepeatMode, ending with SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode () {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if (mode != null) return mode;
        if (this.playlist != null) {
            mode = this.playlist.shuffleMode;
        } else if (this.audioService != null) {
            mode = this.audioService.getShuffleMode();
        } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Changes the shuffle mode on both this playlist and the player's, saves it, and shows
     * toastText when given. When shuffling, the player copies this playlist's shuffled order if
     * the sizes match, so both lists play the same order. Example: this playlist has 10 shuffled
     * items and the player's has 10 items, so the order is copied; if the player's had 12, it
     * reshuffles its own.
     */
    private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist playlist, newPlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // The shuffle is redone on every switch to SHUFFLE, so the order changes each time
            // shuffle is turned on.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Use the shuffled items from this.playlist if they are valid:
                boolean shuffled = false;
                // The copy is also taken when the player's list is null or empty, since then there
                // is no size to compare.
                if (this.playlist != null
                    && (newPlaylist = this.playlist) != null
                    && newPlaylist.shuffledItems != null
                    && (playlist.items == null
                        || playlist.items.size() == 0
                        || newPlaylist.shuffledItems.size()
                            == playlist.items.size())) {
                    playlist.shuffledItems =
                            new ArrayList<AudioItem>(newPlaylist.shuffledItems);
                    shuffled = true;
                }
                if (!shuffled) playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                String key = "PLAYLIST_MODE";
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                editor.putString(key, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Sets the repeat mode on the player and on this playlist, updates the indicator, saves it
     * under REPEAT_MODE, and shows toastText when it is not empty.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode,
            String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                String key = "REPEAT_MODE";
                editor.putString(key, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the player is playing and holds
     * this playlist, play otherwise.
     */
    private void updatePlayPauseButtons (boolean isPlaying) {
        isPlaying = (isPlaying && this.isPlayingThisPlaylist());
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(isPlaying
                ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlaying
                ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Restores the list scroll position saved by saveListPosition, starting at 0 when none was
     * saved.
     */
    private void restoreListPosition () {
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, and with a playlist also its player state and current
     * index; called from onPause and before a refresh so the list can return to the same place.
     */
    private void saveListPosition () {
        if (this.layoutManager == null) {
            return;
        }
        int firstVisibleIndex =
                    this.layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION means no row is fully visible, as in an empty list; 0 is stored instead.
        if (firstVisibleIndex == RecyclerView.NO_POSITION) {
            firstVisibleIndex = 0;
        }
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleIndex);
                if (this.playlist != null) {
                    String stateName = this.playlist.playerState.name();
                    editor.putString("playerState", stateName);
                    editor.putInt("currentTrack", this.playlist.currentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Creates the list adapter on first use, with this activity as its listeners, or gives the
     * existing one the current playlist, then restores the scroll position. When the service is
     * bound it also carries out a pending auto-play: the requested track, or track 0, starts only
     * if the player is idle or paused on another playlist, so a running session is never
     * interrupted.
     */
    private void refreshList () {
        if (this.recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null) {
            AudioListAdapter listAdapter = new AudioListAdapter(this,
                    this, this, this.playlist);
            this.recyclerView.setAdapter(listAdapter);
        } else {
            // Any existing adapter is assumed to be an AudioListAdapter, as it was created here.
            AudioListAdapter listAdapter = (AudioListAdapter) adapter;
            if (listAdapter != null) {
                listAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null) {
            if (this.audioService != null) {
                if (this.autoPlayTrackIndex >= 0) {
                    boolean isPlaying =
                        this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isIdle()
                        || (this.audioService.isPaused() && !isPlaying)) {
                        this.playTrack(this.autoPlayTrackIndex);
                    }
                    // The requested index is consumed even when the player was busy and nothing
                    // started.
                    this.autoPlayTrackIndex = -1;
                } else if (this.autoPlayPending) {
                    boolean isPlaying =
                        this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isIdle()
                        || (this.audioService.isPaused() && !isPlaying)) {
                        this.playTrack(0);
                    }
                } else {
                    // Without a pending auto-play there is nothing to clear.
                    return;
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Selects the track in this playlist, hands the playlist to the player and sends a play intent
     * for the index. If the adapter has no item there or the service is not bound, only the
     * selection changes. When not yet bound it also binds with the same intent; otherwise the
     * controls update at once.
     */
    private void playTrack (int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null
            ? adapter.getItem(trackIndex) : null;
        if (item == null || this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.playlist);
        this.audioService.queuePosition = 0;
        // Auto-play is turned off because this play request names an explicit track.
        this.audioService.setAutoPlay(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null,
                this, this.audioService.getClass());
        intent.putExtra("landavex.dutacristian.extra.TRACK_INDEX", trackIndex);
        this.startService(intent);
        // Forces the next title update to write the new track's title instead of keeping the old
        // label.
        this.trackTitleView = null;
        if (!this.serviceBound) {
            this.bindPending = true;
            this.bindService(intent, this.playerConnection,
                Context.BIND_AUTO_CREATE);
        } else {
            this.updateControls();
        }
    }

    /**
     * The manager service saves whatever its static current playlist is, so that is set to this
     * playlist before the intent is sent; the manager reports PLAYLIST_SAVED.
     */
    private void savePlaylist () {
        Intent intent = new Intent(
                "landavex.dutacristian.Audio45423.PlaylistManager.action.SAVE",
                null, this, Audio45423_PlaylistManager.class);
        intent.putExtra("landavex.dutacristian.PlaylistManager.extra.FILENAME",
                "Audio45423" + "_playlist.json");
        Audio45423_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON file if it is newer than maxAge milliseconds; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist (long maxAge) {
        Intent intent = new Intent(
                "landavex.dutacristian.Audio45423.PlaylistManager.action.LOAD", null,
                this, Audio45423_PlaylistManager.class);
        intent.putExtra("landavex.dutacristian.PlaylistManager.extra.FILENAME",
                "Audio45423" + "_playlist.json");
        intent.putExtra("landavex.dutacristian.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        this.startService(intent);
    }

    /**
     * Stops the blinking of the current time and shows it.
     */
    private void stopTimeBlink () {
        // Nothing happens when the time view has not been found yet; otherwise the label is left
        // visible after the blinking stops.
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Schedules the next blink of the current time, unless one is pending.
     */
    private void startTimeBlink () {
        if (this.timeBlinker != null) {
            DelayedRunner runner = this.timeBlinker;
            // The scheduled flag keeps repeated calls from the receivers and onServiceConnected
            // from queuing more than one pending tick.
            if (!runner.scheduled) {
                runner.handler.postDelayed(runner.task, runner.delayMillis);
                runner.scheduled = true;
            }
        }
    }

    /**
     * Builds share text for an item: the title, then artist, album and year in brackets with only
     * the parts present, then the URI when the item shows URLs; with no title it uses the URI
     * alone. The result is formatted into the listening_to string. Example: title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)".
     */
    private String buildNowPlayingText (AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // The URI is added after a space only when something comes before it.
                if (item.showsUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        nowPlayingText =
            this.getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * On connect, stores the service, syncs the control bar and the blink, then matches playlists:
     * a non-empty player playlist that is the same list replaces this.playlist so both share
     * state, while an empty or missing one receives this playlist. Pending auto-play runs next,
     * and the shuffle and repeat indicators are refreshed last.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected (ComponentName className,
                IBinder service) {
            Audio45423.this.audioService =
                    (AudioService) ((ServiceBinder) service).serviceRef.get();
            // serviceBound is set before any playTrack call below, so playTrack updates the
            // controls rather than binding again.
            Audio45423.this.serviceBound = true;

            Audio45423.this.updateControls();

            if (Audio45423.this.audioService != null
                && Audio45423.this.isPlayingThisPlaylist()
                && Audio45423.this.audioService.getState()
                    == AudioService.PlaybackState.Paused) {
                Audio45423.this.startTimeBlink();
            }
            if (Audio45423.this.playlist != null
                && Audio45423.this.audioService != null) {
                Playlist servicePlaylist =
                        Audio45423.this.audioService.getPlaylist();
                if (servicePlaylist != null
                    && servicePlaylist.size() != 0) {
                    // When the player holds a different list, neither side changes here; the
                    // player keeps its list until the user plays a track from this one.
                    if (Audio45423.this.playlist
                            .isSameAs(servicePlaylist)) {
                        Audio45423.this.playlist = servicePlaylist;
                        Audio45423.this.audioService.queuePosition = 0;
                        Audio45423.this.audioService.setAutoPlay(false);
                        AudioListAdapter listAdapter = (AudioListAdapter)
                            Audio45423.this.recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio45423.this.audioService.setPlaylist(
                            Audio45423.this.playlist);
                    Audio45423.this.audioService.queuePosition = 0;
                    Audio45423.this.audioService.setAutoPlay(false);
                }
                // Unlike refreshList, this starts the track without checking whether the player is
                // busy.
                if (Audio45423.this.autoPlayTrackIndex >= 0) {
                    Audio45423.this.playTrack(
                            Audio45423.this.autoPlayTrackIndex);
                    Audio45423.this.autoPlayTrackIndex = -1;
                    Audio45423.this.autoPlayPending = false;
                } else {
                    if (Audio45423.this.autoPlayPending) {
                        Audio45423.this.playTrack(0);
                        Audio45423.this.autoPlayPending = false;
                    }
                }
            }
            Audio45423.this.updateShuffleIndicator(
                    Audio45423.this.getShuffleMode());
            Audio45423.this.updateRepeatIndicator(
                    Audio45423.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected (ComponentName componentName) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            Audio45423.this.serviceBound = false;
        }

    };

    @Override
    public void onResume () {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected final String getEventPrefix () {
        return "Audio";
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id is the action code that
     * onContextItemSelected switches on, and its item id is the row position. Ringtone entries
     * need telephony as well as the flag; cache entries appear only when caching is enabled.
     */
    @Override
    public final void onCreateContextMenu (ContextMenu menu, int itemPosition) {
        if (this.playlist == null || !this.playlist.isValidIndex(itemPosition)) {
            return;
        }
        AudioItem item = this.playlist.itemAt(itemPosition);
        // A row without an item still gets a generic header and the sound, share and cache
        // entries.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemPosition, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneAllowed && this.hasTelephony()) {
            menu.add(1, itemPosition, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (this.notificationAllowed) {
            menu.add(2, itemPosition, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            menu.add(3, itemPosition, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
            menu.add(4, itemPosition, 0,
                    R.string.audio_context_menu_share);
        }
        if (CacheSettings.isCachingEnabled()) {
            menu.add(11, itemPosition, 0, R.string.audio_context_menu_cache_and_play);
            menu.add(12, itemPosition, 0, R.string.audio_context_menu_cache);
            menu.add(13, itemPosition, 0, R.string.audio_context_menu_cancel_caching);
            menu.add(19, itemPosition, 0, R.string.audio_context_menu_delete_cached_file);
            menu.add(18, itemPosition, 0, R.string.audio_context_menu_reset_position);
        }
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    /**
     * Handles the control-bar buttons. Play, pause and stop need a bound service; previous and
     * next go to the player when it is playing this list and otherwise only move the selection in
     * this playlist; shuffle toggles and repeat cycles through its three modes.
     */
    @Override
    public void onClick (View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // The player always receives this playlist before play, so the button plays this
                // screen's list even when another was loaded.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.queuePosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null,
                        this, this.audioService.getClass());
                intent.putExtra("landavex.dutacristian.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.currentIndex() : 0);
                intent.putExtra("landavex.dutacristian.extra.PLAYER_TYPE", 0);
                this.startService(intent);
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null,
                        this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null,
                        this, this.audioService.getClass()));
                return;
            }
            // The player is not on this list, so only the selection moves and the list redraws to
            // show it.
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null,
                        this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
            // OFF.
            switch (this.getRepeatMode()) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF,
                            this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row position set in onCreateContextMenu and the group id picks the
     * action; unknown groups go to the superclass, and handled ones return true.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        int idx = item.getItemId();
        if (idx == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Opening dialog 3 makes onPrepareDialog start the metadata fetch for pendingItem.
            case 6: // show track info dialog
                if (this.playlist != null) {
                    AudioItem track = this.playlist.itemAt(idx);
                    if (track != null) {
                        this.pendingItem = track;
                        this.showDialog(3);
                    }
                }
                break;

            // On API 23 and later the app first needs permission to change system settings; the
            // storage permission check follows once that is granted.
            case 1: // set Ringtone
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.checkWritePermissionThen(1, idx);
                    } else {
                        this.requestWriteSettingsPermission(1, idx);
                    }
                }
                break; // case 1:

            case 2: // set NotificationSound
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.checkWritePermissionThen(2, idx);
                    } else {
                        this.requestWriteSettingsPermission(2, idx);
                    }
                }
                break; // case 2:

            case 3: // set AlarmSound
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.checkWritePermissionThen(3, idx);
                    } else {
                        this.requestWriteSettingsPermission(3, idx);
                    }
                }
                break; // case 3:

            // Shares the selected row, not the playing track; when the built text is empty the
            // activity title is used instead.
            case 4: // share selected song
                if (this.shareAllowed) {
                    Intent intent = null;
                    AudioItem shareItem = null;
                    String nowPlayingText = "";
                    if (this.playlist != null) {
                        shareItem = this.playlist.itemAt(idx);
                        if (shareItem != null) {
                            nowPlayingText = this.buildNowPlayingText(shareItem);
                            if (nowPlayingText.length() == 0) {
                                String titleString =
                                    ActivityTitles.titleFor(this, this.activityIndex);
                                nowPlayingText =
                                    this.getString(R.string.listening_to, titleString);
                            }
                            intent  = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) this.startActivity(intent);
                }
                break; // case 4:

            // Add to Cache:
            case 11: {
                if (this.playlist == null) break; // case 11:
                AudioItem track = this.playlist.itemAt(idx);
                // Live streams and items that are not cacheable cannot be downloaded, so the
                // request is dropped.
                if (track == null || !track.isCacheable()
                        || (track.source.isLive())) {
                    break; // case 11:
                }
                int addToCacheRequestCode = IdGenerator.next();

                // Start playing the track once it has been downloaded:

                Playlist playlist = this.playlist;
                String title = track.title;
                Intent startServiceIntent =
                        new Intent("landavex.dutacristian.audio.action.PLAY",
                        null, this, AudioService.class);
                startServiceIntent.putExtra(
                        "landavex.dutacristian.extra.TRACK_INDEX", idx);
                startServiceIntent.putExtra(
                        "landavex.dutacristian.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    startServiceIntent.putExtra(
                        "landavex.dutacristian.extra.PLAYLIST_ID", playlist.id);
                }
                startServiceIntent.putExtra(
                        "landavex.dutacristian.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio45423_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    startServiceIntent.putExtra(
                        "landavex.dutacristian.extra.TITLE", title);
                }

                // Load the playlist before playing:

                Intent loadIntent =
                        Audio45423_PlaylistManager.createLoadIntent(this,
                            "Audio45423" + "_playlist.json");
                int loadRequestCode = IdGenerator.next();
                PendingIntent loadIntentPI =
                        PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                startServiceIntent.putExtra(
                        "landavex.dutacristian.extra.PLAYLIST_LOAD_INTENT", loadIntentPI);
                PendingIntent pendingIntent = PendingIntent.getService(this,
                        addToCacheRequestCode, startServiceIntent, 0);
                // Without a PendingIntent the download would have nothing to start afterwards, so
                // it is not begun.
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    break; // case 11:
                }
                // A bound service is called directly; otherwise AudioCacheService is started with
                // the same URI, the auto-play flag and the PendingIntent as extras.
                if (this.cacheService != null) {
                    this.cacheService.download(track.uri, false, true,
                            pendingIntent);
                } else {
                    Intent downloadIntent =
                        new Intent(
                            "landavex.janedoe.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra(
                            "landavex.janedoe.extra.FROM_URI", track.uri);
                    downloadIntent.putExtra(
                            "landavex.janedoe.extra.AUTOPLAY", true);
                    downloadIntent.putExtra(
                            "landavex.janedoe.extra.AUTOPLAY_INTENT", pendingIntent);
                    this.startService(downloadIntent);
                }
            }
                break; // case 11:

            // Cache cacheable audio tracks:

            case 12: {
                if (this.playlist == null) break; // case 12:
                AudioItem track = this.playlist.itemAt(idx);
                if (track == null || !track.isCacheable()
                    || (track.source.isLive())) {
                    break; // case 12:
                }
                Intent cacheIntent;
                if (this.cacheService == null) {
                    cacheIntent =
                        new Intent(
                            "landavex.janedoe.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra(
                        "landavex.janedoe.extra.FROM_URI", track.uri);
                    cacheIntent.putExtra(
                        "landavex.janedoe.extra.AUTOPLAY", false);
                    this.startService(cacheIntent);
                } else {
                    this.cacheService.queueDownload(track.uri);
                }
            }
                break; // case 12:

            // Cancel Caching:

            case 13: {
                if (this.playlist == null || this.cacheService == null) {
                    break; // case 13:
                }
                AudioItem track = this.playlist.itemAt(idx);
                if (track == null) break; // case 13:
                AudioCacheService cacheService = this.cacheService;
                String uri = track.uri;
                if (cacheService.cacheMap == null) break; // case 13:
                if (uri == null || uri.length() <= 0) break; // case 13:
                CacheItem.ItemState state = cacheService.cacheMap.getItemState(uri);
                if (state == CacheItem.ItemState.QUEUED
                    || state == CacheItem.ItemState.DOWNLOADING) {
                    Intent cancelIntent =
                        new Intent(
                            "landavex.janedoe.FileDownloader.action.CANCEL", null,
                            cacheService.getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("landavex.janedoe.extra.FROM_URI", uri);
                    cancelIntent.putExtra(
                            "landavex.janedoe.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra(
                        "landavex.janedoe.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                    cacheService.startService(cancelIntent);
                }
            }
                break; // case 13:

            // Delete downloaded audio file:

            case 19: {
                if (this.playlist == null) break; // case 19:
                AudioItem track = this.playlist.itemAt(idx);
                if (track == null) break; // case 19:
                if (this.cacheService == null) {
                    Intent deleteIntent =
                        new Intent(
                            "landavex.janedoe.AudioCache.action.DELETE", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra(
                        "landavex.janedoe.extra.FROM_URI", track.uri);
                    this.startService(deleteIntent);
                } else {
                    this.cacheService.deleteCachedFile(track.uri);
                }
            }
                break; // case 19:

            // Playback controls:

            case 14:
            case 15:
                this.playTrack(idx);
                break; // case 15:

            // Pauses only when the player holds this playlist and the row can be played; the pause
            // itself applies to whatever the player is playing.
            case 16: {// pause
                AudioService audioService = this.audioService;
                if (audioService == null) break; // case 16:
                if (this.playlist == null) break; // case 16:
                Playlist audioPlaylist = audioService.getPlaylist();
                if (!this.playlist.isSameAs(audioPlaylist)) break; // case 16:
                if (!this.playlist.canPlayIndex(idx)) break; // case 16:
                audioService.queuePosition = 0;
                audioService.setAutoPlay(false);
                Intent pauseIntent =
                    new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                this.startService(pauseIntent);
            }
                break; // case 16:

            // Same checks as pause, then the player is stopped.
            case 17: {// stop
                AudioService audioService = this.audioService;
                if (audioService == null) break; // case 17:
                if (this.playlist == null) break; // case 17:
                Playlist audioPlaylist = audioService.getPlaylist();
                if (!(this.playlist.isSameAs(audioPlaylist))) break; // case 17:
                if (!this.playlist.canPlayIndex(idx)) break; // case 17:
                audioService.queuePosition = 0;
                audioService.setAutoPlay(false);
                Intent stopIntent =
                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(stopIntent);
            }
                break; // case 17:

            // Resets the saved position of the row's URL to 0 in the cache service. When the
            // player holds this list it also seeks the player to 0. The list is redrawn only if
            // something was reset.
            case 18: {// reset playback position
                AudioService audioService = this.audioService;
                boolean needRefresh = false;
                if (audioService == null) break; // case 18:
                if (this.playlist == null) break; // case 18:
                Playlist audioPlaylist = audioService.getPlaylist();
                if (this.playlist.isSameAs(audioPlaylist)
                    && this.playlist.canPlayIndex(idx)) {
                    audioService.queuePosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    AudioCacheService cacheService = this.cacheService;
                    if (cacheService != null) {
                        cacheService.setProgress(
                            this.playlist.urlAt(idx), 0);
                    }
                    needRefresh = true;
                } else if (this.cacheService != null) {
                    this.cacheService.setProgress(
                            this.playlist.urlAt(idx), 0);
                    needRefresh = true;
                }
                if (needRefresh) {
                    RecyclerView.Adapter adapter =
                            this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
                break; // case 18:

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the action bar, inflates the control bar, wires the buttons and the list, restores
     * the saved state, reads the auto-play request, and then either builds the playlist from
     * resources, asks the manager to load it, or waits for a load already running. Binding to
     * services waits until onStart.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.show();
            supportActionBar.setTitle(R.string.Audio45423_activity_title);
        }
        // The control bar is a ViewStub; if inflation yields nothing the stub is hidden.
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout file.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler; later code uses it without a null check.
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Find this activity's position in the list of activity classes.
        if (this.activityIndex == -1) {
            // Array entries are class names relative to the package; for example, "Audio45423"
            // matches "landavex.dutacristian.Audio45423". With no match activityIndex stays -1.
            String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
            String name = this.getClass().getName();
            String prefix = this.getPackageName() + ".";
            int index = -1;
            for (int position = 0; position < classNames.length; position++) {
                if (name.equals(prefix + classNames[position])) {
                    index = position;
                    break;
                }
            }
            this.activityIndex = index;
        }

        // True when dialog state was saved, so the playlist load below uses a maximum age of 0.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState exactly.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved label text is shown again at once, before the player connects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A notification launch or a recreated activity never auto-plays track 0; an explicit
        // AutoPlayTrack still applies.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is not already loading or expanding, an expandable playlist is loaded
        // from its saved file and any other playlist is built here from resources and shown at
        // once.
        if (!Audio45423_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // While track info is shown or being restored, the maximum age is 0.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId =
                        "Audio45423/playlist_380294_271569_45423";
                expander.sourceType = Playlist.PlaylistExpander.Source.RESOURCES;
                Resources resources = this.getResources();
                expander.setTracks(
                        resources.getStringArray(R.array.Audio45423_track_files),
                        resources.getStringArray(R.array.Audio45423_track_titles),
                        resources.getStringArray(R.array.Audio45423_track_descriptions),
                        resources.getStringArray(R.array.Audio45423_track_types));
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClass = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            // The manager is already busy and its broadcast will deliver the playlist; a fresh
            // activity still records whether the playlist can be expanded.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio45423_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpin();
            }
        }
        // The volume keys change the music volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showBanner(this,
            this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay =
                ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.defaultRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyTheme take its colors from the toolbar theme.
        this.applyTheme(-1);
    }

    /**
     * Dialog 3 is the "getting track info" progress dialog; preparing it starts the fetch for
     * pendingItem, choosing a live-stream, asset or general metadata task. Dialog 2 is the info
     * dialog; preparing it copies the stored fields into its views and hides any field that is
     * empty.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                AudioItem item = this.pendingItem;
                // The dialog cannot be shown without an item, so its removal is posted and runs
                // after this call returns.
                if (item == null) {
                    if (this.handler != null) {
                        this.handler.post(new DismissRunnable(this));
                    }
                    return;
                }
                if (item.source.isLive()) {
                    // A stream whose last fetch gave nothing is shown right away with no figures.
                    if (!this.isNewHtml(item.uri)) {
                        this.showTrackInfo(item, ShoutcastInfo.none());
                    } else {
                        this.pendingItem = item;
                        StreamMetadataCallback callback =
                                new StreamMetadataCallback(this, item);
                        MetadataTask task = new MetadataTask(callback);
                        this.metadataTask = task;
                        task.execute(item.uri);
                    }
                } else {
                    this.pendingItem = item;
                    MetadataCallback callback = new MetadataCallback(
                            this, item);
                    // Asset files are opened from the playlist's folder inside the app assets. If
                    // opening fails, the fetch state is cleared and a posted AssetFailedRunnable
                    // shows the info without figures.
                    if (item.isAssetFile()) {
                        AssetFileTask task = new AssetFileTask(callback);
                        this.metadataTask = task;
                        try {
                            String filename = item.uri;
                            String folder = this.playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new AssetFailedRunnable(this, item));
                            }
                        }
                    } else {
                        TrackMetadataTask task = new TrackMetadataTask(callback);
                        this.metadataTask = task;
                        task.execute(item.uri);
                    }
                }
                return;

            case 2:
                // Nothing is filled when the dialog is not meant to be open or its view was never
                // inflated.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    return;
                }
                // Show title, artist, album, year, shoutcast and description:
                TextView textView = this.trackInfoView
                    .findViewById(R.id.title_text);
                if (textView != null) {
                    String titleText = this.trackTitle;
                    if (titleText == null || titleText.length() <= 0) {
                        titleText = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(titleText);
                }
                View headingView = this.trackInfoView
                    .findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView
                    .findViewById(R.id.artist_line);
                textView = this.trackInfoView
                    .findViewById(R.id.artist_text);
                // Each field's heading, divider and text are shown together when the value is
                // non-empty and hidden together otherwise; the same pattern repeats for album,
                // year, shoutcast and description.
                if (this.trackArtist != null
                    && this.trackArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headingView = this.trackInfoView
                    .findViewById(R.id.album_heading);
                lineView = this.trackInfoView
                    .findViewById(R.id.album_line);
                textView = this.trackInfoView
                    .findViewById(R.id.album_text);
                if (this.trackAlbum != null
                    && this.trackAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headingView = this.trackInfoView
                    .findViewById(R.id.year_heading);
                lineView = this.trackInfoView
                    .findViewById(R.id.year_line);
                textView = this.trackInfoView
                    .findViewById(R.id.year_text);
                if (this.trackYear != null
                    && this.trackYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headingView = this.trackInfoView
                    .findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView
                    .findViewById(R.id.shoutcast_line);
                textView = this.trackInfoView
                    .findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null
                    && this.trackShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                headingView = this.trackInfoView
                    .findViewById(R.id.description_heading);
                lineView = this.trackInfoView
                    .findViewById(R.id.description_line);
                textView = this.trackInfoView
                    .findViewById(R.id.description_text);
                if (this.trackDescription != null
                    && this.trackDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out its text;
                        // scrolling earlier would be limited by the old height.
                        final ScrollView scrollView = this.trackInfoView
                            .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run () {
                                    scrollView.scrollTo(0, Audio45423.this.trackInfoScrollY);
                                }

                            });
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Removes the progress dialog. It is static and holds the activity explicitly, so the runnable
     * carries no hidden outer reference.
     */
    private static final class DismissRunnable implements Runnable {

        @Override
        public final void run () {
            this.activity.removeDialog(3);
        }

        private Audio45423 activity;

        DismissRunnable (Audio45423 activity) {
            this.activity = activity;
        }

    } // DismissRunnable

    /**
     * Used when an asset cannot be opened: it removes the progress dialog and shows the info
     * dialog with no stream figures.
     */
    private static final class AssetFailedRunnable implements Runnable {

        @Override
        public final void run () {
            this.activity.removeDialog(3);
            this.activity.showTrackInfo(this.item,
                ShoutcastInfo.none());
        }

        private Audio45423 activity;
        private AudioItem  item;

        AssetFailedRunnable (Audio45423 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

    } // AssetFailedRunnable

    /**
     * Receives the metadata of a live stream.
     */
    private static final class StreamMetadataCallback
            extends MetadataCallback {

        StreamMetadataCallback (Audio45423 activity, AudioItem item) {
            super(activity, item);
        }

        @Override
        public final void onFetched (ShoutcastInfo info) {
            this.activity.lastBadHtml = null;
            super.onFetched(info);
        }

    } // StreamMetadataCallback

    /**
     * False for a null URL and for the last stream that returned nothing; true otherwise.
     */
    private boolean isNewHtml (String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Ends a metadata fetch. It clears the pending fetch, then on the main thread removes the
     * progress dialog, fills the track-info fields from the item and the stream figures, and opens
     * dialog 2.
     */
    private void showTrackInfo (AudioItem item, ShoutcastInfo info) {
        this.metadataTask = null;
        this.pendingItem = null;
        final ShoutcastInfo shoutcastInfo = info;
        final AudioItem trackInfo = item;
        if (this.handler != null) this.handler.post(new Runnable(){

            @Override
            public final void run () {
                Audio45423.this.removeDialog(3);
                String shoutcast = "";
                if (shoutcastInfo != null
                        && shoutcastInfo != ShoutcastInfo.none()) {
                    String lineDelimiter = System.getProperty("line.separator");
                    // A stream display name is added under the track title, separated by a blank
                    // line.
                    if (shoutcastInfo.getDisplayName().length() > 0) {
                        Audio45423.this.trackTitle =
                                trackInfo.title + lineDelimiter + lineDelimiter
                                + shoutcastInfo.getDisplayName();
                    } else {
                        Audio45423.this.trackTitle = trackInfo.title;
                    }
                    // Any non-zero online value counts as online.
                    String onlineStatus = shoutcastInfo.online != 0 ?
                        Audio45423.this.getString(R.string.metadata_status_online)
                        : Audio45423.this.getString(R.string.metadata_status_offline);
                    shoutcast += onlineStatus + lineDelimiter
                        + Audio45423.this.getString(R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                        + lineDelimiter
                        + Audio45423.this.getString(R.string.metadata_peak_listeners,
                            shoutcastInfo.peakListeners)
                        + lineDelimiter
                        + Audio45423.this.getString(R.string.metadata_max_listeners,
                            shoutcastInfo.maxListeners)
                        + lineDelimiter
                        + Audio45423.this.getString(R.string.metadata_bitrate,
                            shoutcastInfo.bitrate);
                } else {
                    Audio45423.this.trackTitle = trackInfo.title;
                }
                Audio45423.this.trackShoutcast = shoutcast;
                // Artist, album and year are always cleared here, so the dialog hides those rows.
                Audio45423.this.trackArtist = "";
                Audio45423.this.trackAlbum = "";
                Audio45423.this.trackYear = "";
                Audio45423.this.trackDescription = trackInfo.description;
                Audio45423.this.trackInfoScrollY = 0;
                Audio45423.this.showingTrackInfo = true;
                Audio45423.this.showDialog(2);

                String urlString = trackInfo.uri;
                // A live stream that gave no figures is remembered, so the next request skips
                // the fetch.
                if (shoutcastInfo == ShoutcastInfo.none() && trackInfo.source.isLive()
                        && Audio45423.this.isNewHtml(urlString)) {
                    Audio45423.this.lastBadHtml = urlString;
                }
            }

        });
    }

    /**
     * statusText is updated even when the view is missing, so the comparisons with "no track" see
     * the intended text.
     */
    private void setTrackTitle (String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView =
                    this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void startRefreshSpin () {
        // This is called when an expansion starts. The matching stopRefreshSpin runs on the
        // EXPANDED or ERROR_EXPANDING broadcast and in onStop.
        boolean hasRefreshMenuItem;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            hasRefreshMenuItem = true;
        } else {
            hasRefreshMenuItem = false;
        }
        // Without the menu item yet, remember to do this when it is ready.
        this.progressPending = !hasRefreshMenuItem;
    }

    private void stopRefreshSpin () {
        // Safe to call when no spin is running; it also drops a spin still waiting for the menu.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Request code 50 comes back from the system write-settings page. If the permission is now
     * granted, the stored ringtone request continues with the storage permission check; otherwise
     * it is dropped.
     */
    @Override
    public void onActivityResult (int requestCode,
            int resultCode, Intent data) {

        switch (requestCode) {
            // Write System Settings permission.
            case 50:
                if (this.canWriteSettings()) {
                    if (this.pendingRequestType != -1
                        && this.pendingTrackIndex != -1) {
                        this.checkWritePermissionThen(this.pendingRequestType,
                        this.pendingTrackIndex);
                    }
                } else {
                    this.pendingRequestType = -1;
                    this.pendingTrackIndex = -1;
                }
                break; // 50
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request, then asks the user to open this app's write-settings page; the result
     * comes back to onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;

        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface arg0, int which) {
                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Show permission settings page.
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings page open for this app.
                            intent.setData(Uri.parse("package:landavex.dutacristian"));
                            Audio45423.this.startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // No action needed.
                            Audio45423.this.pendingRequestType = -1;
                            Audio45423.this.pendingTrackIndex = -1;
                    }
                }
            }, new DialogInterface.OnCancelListener(){

                @Override
                public final void onCancel (DialogInterface dialog) {
                    // This will handle presses of the back button:
                    Audio45423.this.pendingRequestType = -1;
                    Audio45423.this.pendingTrackIndex = -1;
                }

            });
    }

    private boolean canWriteSettings () {
        // Before API 23 writing system settings needs no runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Both buttons use buttonListener, which tells them apart by the which argument; the cancel
     * listener handles the back button.
     */
    private void showConfirmDialog (String msg,
            DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder =
            new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(msg)
          .setPositiveButton(android.R.string.ok, buttonListener)
          .setNegativeButton(android.R.string.cancel, buttonListener)
          .setOnCancelListener(cancelListener)
          .create()
          .show();
    }

    /**
     * Returns true for handled items; the shuffle items leave stateChanged false, so the
     * superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean stateChanged = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {

            case R.id.refresh:

                // The list position is saved first so refreshList can return to it after the
                // expansion finishes.
                this.saveListPosition();
                this.expandPlaylist();
                stateChanged = true;
                break; // refresh

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                stateChanged = true;
                break; // goto_current_track

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break; // shuffle_mode_off

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break; // shuffle_mode_on

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    stateChanged = true;
                }
                break; // repeat_mode_off

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    stateChanged = true;
                }
                break; // repeat_mode_single

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    stateChanged = true;
                }
                break; // repeat_mode_all

            case R.id.stop:
                stateChanged = true;
                if (this.audioService != null) {
                    Intent stopIntent =
                        new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break; // stop

            // Shares the player's current track when the player is active, otherwise the track
            // this playlist would play, and falls back to the activity title when neither gives
            // any text.
            case R.id.share:
                String nowPlayingText = "";
                AudioItem shareItem = null;
                if (this.audioService != null
                        && this.audioService.isActive()) {
                    String title = this.audioService.getTrackTitle();
                    // The "no track" placeholder is not shared as a title.
                    if (title != null && title.length() > 0
                        && !title.equals(this.getString(R.string.no_track))) {

                            nowPlayingText =
                                this.getString(R.string.listening_to, title);
                    }
                    shareItem = this.audioService.getCurrentItem();
                    if (shareItem != null && shareItem.showsUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += shareItem.uri;
                    }
                } else if (this.playlist != null && this.playlist
                        .currentIndex() != -1) {
                    // Share track that would be played.
                    shareItem = this.playlist.currentItem();
                    nowPlayingText = this.buildNowPlayingText(shareItem);
                }
                if (nowPlayingText.length() == 0) {
                    String titleString =
                        ActivityTitles.titleFor(this, this.activityIndex);
                    nowPlayingText =
                        this.getString(R.string.listening_to, titleString);
                }
                Intent intent  = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                this.startActivity(intent);
                stateChanged = true;
                break; // share

            default:
                break;
        }
        return stateChanged || super.onOptionsItemSelected(item);
    }

    /**
     * The request code is the pending request type (1 to 3), so each case sets the matching kind
     * of sound for pendingTrackIndex when the first permission was granted. The pending values are
     * cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex,
                        RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, so the menu
     * shows the saved settings each time it opens.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;
        Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        int typeId = 0;
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                typeId = (shuffleMode
                    == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(typeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // OFF is preset so a mode outside the three cases still checks an entry.
                typeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        typeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        typeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        typeId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(typeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy () {
        // A fetch still running after the activity is gone would call back into it, so it is
        // cancelled here.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
     * sync, unbinds both services, unregisters the receivers and clears the cached views. The
     * refresh spin is stopped last, since no broadcast will reach the activity to stop it.
     */
    @Override
    public void onStop () {
        super.onStop();
        if (this.playlistExpandable) {
            if (!Audio45423_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Disconnect from services:

        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.serviceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpin();
    }

    /**
     * Reads the player type, binds to AudioService with a START intent unless bound or binding,
     * binds to AudioCacheService, registers the three receivers, and syncs the controls. The
     * controls show the idle look until the player's onServiceConnected runs.
     */
    @Override
    public void onStart () {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent(
                    "landavex.dutacristian.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("landavex.dutacristian.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (this.serviceReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter(
                    "landavex.dutacristian.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                "landavex.dutacristian.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                "landavex.dutacristian.broadcast.POSITION_CHANGED");
            intentFilter.addAction("landavex.dutacristian.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                "landavex.dutacristian.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.serviceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                    "landavex.dutacristian.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                    "landavex.dutacristian.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                    "landavex.dutacristian.Audio45423"
                    + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("landavex.dutacristian.Audio45423"
                    + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("landavex.dutacristian.Audio45423"
                    + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "landavex.dutacristian.Audio45423"
                    + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "landavex.dutacristian.Audio45423"
                    + ".PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.playlistReceiver, intentFilter);
            }
        }
        this.updateControls();
    }

    /**
     * Saves the track-info dialog state, the refresh flags and the label text; onCreate reads the
     * same keys back.
     */
    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // the saved key is absent and onCreate uses 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * On return to an expandable playlist, the manager's last status decides what happens: after
     * EXPANDED the playlist is expanded again, after SAVED it is reloaded from its file.
     */
    @Override
    protected void onRestart () {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio45423_PlaylistManager.readStatus(this);
            // EXPANDED starts the expansion again. SAVED reloads the file with a maximum age of
            // one day.
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // The flag marks that the activity is being recreated for a configuration change; onPause
        // clears it.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause () {
        // The scroll position is saved on every pause, so it survives both leaving and recreation.
        super.onPause();
        this.saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * Playback continues when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint () {
        // no auto-pause
    }

    /**
     * Each tick flips the current-time label between visible and invisible; startTimeBlink
     * schedules ticks and stopTimeBlink stops them and leaves the label visible.
     */
    private DelayedRunner   timeBlinker =
            new DelayedRunner(new Runnable(){

        @Override
        public final void run () {
            if (Audio45423.this.currentTimeView != null) {
                Audio45423.this.currentTimeView.setVisibility(
                    Audio45423.this.timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                Audio45423.this.timeBlinkState = !Audio45423.this.timeBlinkState;
            }
        }

    });

    /**
     * Passes fetched metadata for one item back to the activity, which shows the info dialog.
     */
    private static class MetadataCallback
            implements TrackInfoCallback {

        @Override
        public void onFetched (ShoutcastInfo info) {
            this.activity.showTrackInfo(this.item, info);
        }

        MetadataCallback (Audio45423 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        Audio45423  activity;
        AudioItem item;

    } // MetadataCallback

    /**
     * Dialog 3 is an indeterminate progress dialog; cancelling it cancels the fetch and removes
     * it, so onPrepareDialog starts fresh next time. Dialog 2 inflates trackInfoView, which
     * onPrepareDialog and onSaveInstanceState later search; its OK button and cancel both mark it
     * closed.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog;
        switch (id) {

            case 3:
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only an active fetch is cancelled and the dialog removed; with no task
                        // the dialog is simply cancelled.
                        if (Audio45423.this.metadataTask != null) {
                            Audio45423.this.metadataTask.cancel(true);
                            Audio45423.this.metadataTask = null;
                            Audio45423.this.pendingItem = null;
                            Audio45423.this.removeDialog(3);
                        }
                    }

                });
                break; // 3:

            case 2:
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener(){

                            @Override
                            public final void onClick (DialogInterface dialog,
                                    int which) {
                                Audio45423.this.showingTrackInfo = false;
                            }

                        }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                            @Override
                            public final void onCancel (DialogInterface dialog) {
                                Audio45423.this.showingTrackInfo = false;
                            }

                        }).create();
                break; // 2
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu. The share item is kept as an always-shown action with its icon or
     * removed, and the refresh item is kept only when the playlist can be refreshed. A spin
     * requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareActionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(
                        R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                this.startRefreshSpin();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass adds its own entries through addOptionsMenu and returns the final result.
        return super.addOptionsMenu(menuInflater, menu);
    }

    /**
     * Whether the cached file with the given name exists on disk.
     */
    private boolean cachedFileExists (String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Brings the cache states of the playlist's items up to date.
     */
    final class CacheSyncTask extends AsyncTask<Object,Integer,Object> {

        @Override
        protected final void onCancelled () {
            // no post-task
        }

        @Override
        protected final Object doInBackground (Object[] params) {
            boolean needUpdate = false;
            // Without a playlist or a bound cache service there is nothing to check and the result
            // is false.
            if (this.owner.playlist != null && this.owner.cacheService != null) {
                String mediaState = Environment.getExternalStorageState();
                // Read-only media still counts, since cached files only need to be readable here.
                boolean mounted =
                    (Environment.MEDIA_MOUNTED.equals(mediaState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState));
                boolean autoCache =
                    CacheSettings.isEnabled();

                // With a bound player, items are also matched against the track it is playing.
                if (this.owner.audioService != null) {

                    // Get the item at the audio service's current position:

                    boolean playerIsActive = this.owner.playlist.isSameAs(
                            this.owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playerIsActive) {
                        currentItem = this.owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.none();
                    }
                    int itemCount = this.owner.playlist.size();
                    // The loop checks isCancelled on each item so onStop can end it early.
                    for (int position = 0; position < itemCount && !this.isCancelled(); ++position) {
                        AudioItem item = this.owner.playlist.itemAt(position);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentTrack = false;
                        // URLs are normalised and compared ignoring case, so small spelling
                        // differences in the same URL still match the playing track.
                        if (currentItem != null && item.uri != null && currentItem.uri != null) {
                            isCurrentTrack = AudioItem.normalizeUrl(
                                item.uri).equalsIgnoreCase(
                                        AudioItem.normalizeUrl(currentItem.uri));
                        }
                        if (this.owner.cacheService.hasItem(uri)) {
                            CacheItem cacheItem =
                                this.owner.cacheService.getCacheItem(uri);
                            // A persistent item whose file is missing, or whose media is not
                            // mounted, loses its flag; a DOWNLOADED item with its file present
                            // gains the flag, and without the file goes back to NONE.
                            if (cacheItem.persistent) {
                                if (!(mounted && this.owner.cachedFileExists(cacheItem.fileName))) {
                                    this.owner.cacheService.setItemFlag(uri, false);
                                    needUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                if (mounted && this.owner.cachedFileExists(cacheItem.fileName)) {
                                    this.owner.cacheService.setItemFlag(uri, true);
                                } else {
                                    this.owner.cacheService.setItemState(
                                            uri, CacheItem.ItemState.NONE);
                                }
                                needUpdate = true;
                            }
                            CacheItem.ItemState itemState = cacheItem.state;
                            // With automatic caching on, QUEUED items that are cacheable and not
                            // live are queued for download again.
                            if (autoCache && itemState == CacheItem.ItemState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLive()) {
                                    this.owner.cacheService.queueDownload(item.uri);
                                }
                            } else if ((itemState == CacheItem.ItemState.PLAYING
                                    || itemState == CacheItem.ItemState.STREAMING)
                                    && (!playerIsActive || !isCurrentTrack)) {
                                this.owner.cacheService.setItemState(
                                    uri, CacheItem.ItemState.STOPPED);
                                needUpdate = true;
                            }
                        }

                        // Play status if playing and this item is at the current position.

                        if (playerIsActive && isCurrentTrack) {
                            CacheItem.ItemState itemState;
                            if (this.owner.audioService.isPlaying()) {
                                itemState = this.owner.audioService.isStreaming()
                                    ? CacheItem.ItemState.STREAMING
                                    : CacheItem.ItemState.PLAYING;
                            } else if (this.owner.audioService.isPaused()) {
                                itemState = CacheItem.ItemState.PAUSED;
                            } else {
                                continue;
                            }
                            this.owner.cacheService.setItemState(uri, itemState);
                            needUpdate = true;
                        }
                    } // for position
                } else {
                    // No audio service.  Mark cached files that don't exist.

                    int itemCount = this.owner.playlist.size();
                    for (int position = 0; position < itemCount && !this.isCancelled(); ++position) {
                        AudioItem item = this.owner.playlist.itemAt(position);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (this.owner.cacheService.hasItem(uri)) {
                            CacheItem cacheItem =
                                this.owner.cacheService.getCacheItem(uri);
                            if (cacheItem.persistent) {
                                if (mounted && this.owner.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                this.owner.cacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.ItemState.DOWNLOADED) {
                                    continue;
                                }
                                if (mounted && this.owner.cachedFileExists(cacheItem.fileName)) {
                                    this.owner.cacheService.setItemFlag(uri, true);
                                } else {
                                    this.owner.cacheService.setItemState(
                                        uri, CacheItem.ItemState.NONE);
                                }
                            }
                            needUpdate = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(needUpdate);
        }

        /**
         * The list is redrawn only when something changed, the task was not cancelled, and the
         * recycler still exists.
         */
        @Override
        protected final void onPostExecute (Object result) {
            Boolean needUpdate = (Boolean) result;
            if (!this.isCancelled() && needUpdate && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter =
                    this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * The activity this task reads from; onServiceConnected sets it before execute.
         */
        Audio45423  owner;

    } // CacheSyncTask

}
