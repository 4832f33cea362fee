/*
 * Plays the tracks of one playlist through a single reused MediaPlayer, driven by command intents
 * in onStartCommand and by calls from a bound screen. A PLAY flows through handlePlay, playIndex
 * and play, which sets the data source and calls prepareAsync; onPrepared then starts or holds the
 * track, and onCompletion asks the list which index follows. Every state change goes through
 * setState, which marks the list's row, broadcasts the new state and enters or leaves the
 * foreground. When a PLAY names a list the service does not hold, waitForPlaylist registers a
 * receiver and fires the load intent. The manager must store the list through onPlaylistLoaded or
 * onPlaylistExpanded before broadcasting, so the receiver finds it.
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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screen binds to it for its state and
 * sends it the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; every change is broadcast locally.
 * While a track plays or is paused, the service is in the foreground with a notification that
 * shows the track and opens the screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused count as
     * prepared, so position and duration read -1 in the other two.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "landavex.dutacristian.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    /**
     * Extras of the command intents; the track index also rides on TRACK_CHANGED broadcasts.
     */
    private static final String EXTRA_TRACK_INDEX = "landavex.dutacristian.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "landavex.dutacristian.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "landavex.dutacristian.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "landavex.dutacristian.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_STATE = "landavex.dutacristian.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "landavex.dutacristian.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "landavex.dutacristian.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT =
            "landavex.dutacristian.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "landavex.dutacristian.extra.ERROR_MESSAGE";

    /**
     * Each broadcast is built by newBroadcast and so carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_STATE_CHANGED =
            "landavex.dutacristian.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "landavex.dutacristian.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "landavex.dutacristian.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED =
            "landavex.dutacristian.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "landavex.dutacristian.broadcast.ERROR";

    // The playlist manager's broadcast extras.
    private static final String MANAGER_EXTRA_PLAYLIST_ID =
            "landavex.dutacristian.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Its value is compared with PlaylistStatus names in PlaylistLoadReceiver.
     */
    private static final String MANAGER_EXTRA_STATUS =
            "landavex.dutacristian.PlaylistManager.extra.STATUS";

    /**
     * Name of the cache map that getCachedPath asks whether a track's file is held locally.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Created in onCreate on Android 8 and later, and used by buildNotification.
     */
    private static final String CHANNEL_ID = "audio_player";

    /**
     * Lists handed over by the playlist manager's worker thread just before it broadcasts
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED.
     */
    private static volatile Playlist loadedPlaylist;
    /**
     * The receiver empties a slot only when its list has the wanted id, so a list meant for
     * another id stays for a later wait.
     */
    private static volatile Playlist expandedPlaylist;

    /**
     * The position in ms at which the next PLAY starts; used once, then back to 0.
     */
    public int queuePosition;

    // Read by the screen's background cache task as well, hence volatile.
    private volatile Playlist playlist;
    /**
     * Written only by setState, so each change is mirrored into the list and broadcast.
     */
    private volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * Set by play; getCurrentItem trusts it only while the state is not Stopped, so a value left
     * over after a stop is ignored.
     */
    private volatile AudioItem currentItem;

    /**
     * Used once: setPlaylist clears it when it starts a track.
     */
    private boolean autoPlay;
    /**
     * Set by pause during Preparing; cleared by play, stop, fail, a repeated PLAY of the preparing
     * track and onPrepared itself.
     */
    private boolean pauseWhenPrepared;
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;

    // A PLAY that waits for its playlist to be loaded.
    private BroadcastReceiver loadReceiver;
    private String loadPrefix;
    private String pendingPlaylistId;
    /**
     * -1 means the PLAY gave no index, so the loaded list's current track plays.
     */
    private int pendingTrackIndex = -1;

    /**
     * Runs on the manager's worker thread; the volatile field makes the list visible to the
     * receiver on the main thread.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any setState, including the one onDestroy may make.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android 8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through every branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // The pending load is dropped first, or its PLAYLIST_LOADED would start playback after
            // the stop.
            cancelWait();
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            step(false);
        } else if (ACTION_NEXT.equals(action)) {
            step(true);
        }
        // START arrives only through bindService, which creates the service; it is no command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistered before the player goes, so no load broadcast reaches a destroyed service.
        cancelWait();
        if (player != null) {
            player.release();
            player = null;
        }
        // Stopped is broadcast only when it is news; setState also removes the foreground
        // notification.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        super.onDestroy();
    }

    // ---------------------------------------------------------------------------------------
    // Bound calls

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list the player works on. The list shows the player's state; with auto-play set,
     * an idle player starts the list's current track.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // Assigned before the null check, so passing null drops the held list.
        playlist = newPlaylist;
        if (newPlaylist == null) {
            return;
        }
        // The new list learns the current state, so the adapter marks its current row correctly.
        newPlaylist.playerState = state;
        // Example: auto-play set, player idle and the list's current index 2, so the third track
        // starts; the flag is cleared so a later setPlaylist does not start again.
        if (autoPlay && state == PlaybackState.Stopped) {
            autoPlay = false;
            playIndex(newPlaylist.currentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isIdle() {
        return state == PlaybackState.Stopped;
    }

    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // Live sources are what seekTo and the queued start position skip.
        return item != null && item.source != null && item.source.isLive();
    }

    /**
     * The position in ms, or -1 while no track is prepared.
     */
    public int getPosition() {
        if (isPrepared()) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * The duration in ms, or -1 while no track is prepared or the track has none (a stream).
     */
    public int getDuration() {
        if (isPrepared()) {
            int duration = player.getDuration();
            // A non-positive duration, as a stream reports, becomes -1.
            return duration > 0 ? duration : -1;
        }
        return -1;
    }

    /**
     * Seeks a prepared track; before that, the position is where the next start begins.
     */
    public void seekTo(int positionMs) {
        if (isPrepared()) {
            // A prepared live track takes no seek and sends no position broadcast.
            if (isStreaming()) {
                return;
            }
            player.seekTo(positionMs);
        } else {
            // Stored while Stopped or Preparing; onPrepared or resume applies it. Example:
            // seekTo(30000) while Preparing, and onPrepared seeks to 30000 before starting.
            queuePosition = positionMs;
        }
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, positionMs);
        broadcastManager.sendBroadcast(intent);
    }

    public String getTrackTitle() {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null ? item.title : "";
    }

    /**
     * The track in the player while it is active, else the list's current track.
     */
    public AudioItem getCurrentItem() {
        // The volatile field is read once, so the null check and the return see the same item.
        AudioItem item = currentItem;
        if (state != PlaybackState.Stopped && item != null) {
            return item;
        }
        Playlist list = playlist;
        return list != null ? list.currentItem() : null;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist list = playlist;
        // A null mode is ignored, as is any mode while no list is held.
        if (list != null && repeatMode != null) {
            list.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    // ---------------------------------------------------------------------------------------
    // Commands

    /**
     * PLAY: a list the service does not hold is loaded first when the intent says how;
     * otherwise the given index (or the list's current one) plays.
     */
    private void handlePlay(Intent intent) {
        // A missing extra gives -1, meaning the list's current track.
        int index = intent.hasExtra(EXTRA_TRACK_INDEX) ? intent.getIntExtra(EXTRA_TRACK_INDEX, -1) : -1;
        String wantedId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        Playlist list = playlist;
        // Waits only when both an id and a load intent come and the held list differs. Example:
        // holding list "a", a PLAY for "b" with a load intent waits; without one, the index plays
        // on "a".
        if (wantedId != null && loadIntent != null && (list == null || !wantedId.equals(list.id))) {
            waitForPlaylist(wantedId, index,
                    intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent);
            return;
        }
        // A PLAY served from the held list ends any earlier wait.
        cancelWait();
        if (list != null && index == -1) {
            index = list.currentIndex();
        }
        playIndex(index);
    }

    /**
     * Plays the list's track at index (the first one when the list has no current track), or
     * resumes it when it is the track already in the player.
     */
    private void playIndex(int index) {
        Playlist list = playlist;
        if (list == null) {
            return;
        }
        // -1 means the first track when the list has items; a null item ends the call with no
        // state change.
        if (index == -1 && list.size() > 0) {
            index = 0;
        }
        AudioItem item = list.itemAt(index);
        if (item == null) {
            return;
        }
        // The same track already active only moves the cursor: Paused resumes, Preparing drops a
        // pending pause so it starts when prepared, Playing goes on untouched.
        if (state != PlaybackState.Stopped && AudioItem.isSameTrack(item, currentItem)) {
            list.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            } else if (state == PlaybackState.Preparing) {
                pauseWhenPrepared = false;
            }
            return;
        }
        play(index);
    }

    /**
     * Loads the track at index into the player and prepares it; onPrepared starts it.
     */
    private void play(int index) {
        Playlist list = playlist;
        AudioItem item = list != null ? list.itemAt(index) : null;
        if (item == null) {
            return;
        }
        // A pause asked for while the previous track prepared must not carry over to this one.
        pauseWhenPrepared = false;
        // Cursor and current item are set before any failure, so the error names this track and
        // the list points at it.
        list.setCurrentIndex(index);
        currentItem = item;
        MediaPlayer mediaPlayer = getPlayer();
        // Returns the player to its idle state, which setDataSource needs, and drops the previous
        // track.
        mediaPlayer.reset();
        if (!list.canPlayIndex(index)) {
            fail(item);
            return;
        }
        try {
            setSource(mediaPlayer, list, item);
        } catch (IOException | RuntimeException e) {
            fail(item);
            return;
        }
        // Preparing is set before prepareAsync, so onPrepared's state check accepts the callback.
        setState(PlaybackState.Preparing);
        // Title and index are announced before preparing, so the screen shows the track even if
        // preparation later fails.
        Intent text = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, item.title);
        broadcastManager.sendBroadcast(text);
        Intent changed = newBroadcast(BROADCAST_TRACK_CHANGED);
        changed.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(changed);
        try {
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            fail(item);
        }
    }

    /**
     * An asset plays from its file descriptor, a track the audio cache holds from its file, any
     * other from its URL.
     */
    private void setSource(MediaPlayer mediaPlayer, Playlist list, AudioItem item)
            throws IOException {
        if (item.isAssetFile()) {
            // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; with no folder the uri
            // is the asset path.
            String path = list.folder != null && list.folder.length() > 0
                    ? list.folder + "/" + item.uri : item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                // Closed once setDataSource has returned, also when it throws.
                descriptor.close();
            }
            return;
        }
        // The URL is used when the cache holds no usable file for it.
        String cachedPath = getCachedPath(item.uri);
        mediaPlayer.setDataSource(cachedPath != null ? cachedPath : item.uri);
    }

    private static String getCachedPath(String uri) {
        AudioCacheMap map = AudioCacheService.getCache(CACHE_FILE);
        if (map == null || !map.isCached(uri)) {
            return null;
        }
        String path = map.getCachedPath(uri);
        // An entry whose file has gone counts as not cached.
        return path != null && path.length() > 0 && new File(path).exists() ? path : null;
    }

    private void pause() {
        // In Paused or Stopped a PAUSE does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // A player cannot pause while preparing; it stays paused once prepared.
            pauseWhenPrepared = true;
        }
    }

    private void resume() {
        // The queued start is consumed even when not applied, as for a stream or a value of 0.
        int start = queuePosition;
        queuePosition = 0;
        if (start > 0 && !isStreaming()) {
            player.seekTo(start);
        }
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        // reset, not release, keeps the player object for the next play.
        pauseWhenPrepared = false;
        if (player != null) {
            player.reset();
        }
        setState(PlaybackState.Stopped);
        // The service stays alive while a load wait is pending.
        stopSelfIfIdle();
    }

    /**
     * PREVIOUS / NEXT move the list's cursor; an active player goes on with the new track.
     */
    private void step(boolean forward) {
        Playlist list = playlist;
        if (list == null) {
            return;
        }
        // Kept to tell whether the cursor moved while the player is idle.
        int before = list.currentIndex();
        // The list picks the index; -1 means there is nowhere to move.
        int index = forward ? list.next(Playlist.AdvanceMode.MANUAL) : list.previous();
        if (index == -1) {
            return;
        }
        if (state != PlaybackState.Stopped) {
            // Moving to an index holding the track already in the player keeps it going without
            // restarting.
            if (!AudioItem.isSameTrack(list.itemAt(index), currentItem)) {
                play(index);
            }
        } else if (index != before) {
            Intent changed = newBroadcast(BROADCAST_TRACK_CHANGED);
            changed.putExtra(EXTRA_TRACK_INDEX, index);
            broadcastManager.sendBroadcast(changed);
        }
    }

    private void fail(AudioItem item) {
        pauseWhenPrepared = false;
        if (player != null) {
            player.reset();
        }
        setState(PlaybackState.Stopped);
        String name = "";
        if (item != null) {
            // Title if not empty, else the uri, else nothing. Example: no title and uri "x.mp3"
            // give "Unable to play x.mp3".
            name = item.title != null && item.title.length() > 0 ? item.title
                    : item.uri != null ? item.uri : "";
        }
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, "Unable to play " + name);
        broadcastManager.sendBroadcast(intent);
        stopSelfIfIdle();
    }

    // ---------------------------------------------------------------------------------------
    // Player callbacks

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A callback arriving after a stop or failure, when the state is no longer Preparing, is
        // dropped.
        if (mediaPlayer != player || state != PlaybackState.Preparing) {
            return;
        }
        // A start position queued by seekTo while preparing is applied before the track starts,
        // then cleared.
        int start = queuePosition;
        queuePosition = 0;
        if (start > 0 && !isStreaming()) {
            mediaPlayer.seekTo(start);
        }
        // A pause asked for during preparation leaves the track prepared but not started; Paused
        // counts as prepared, so a later PLAY resumes it.
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(PlaybackState.Paused);
        } else {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * The list decides what follows: the same track (repeat one), the next one, the first again
     * (repeat all), or -1 to stop.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player || state == PlaybackState.Stopped) {
            return;
        }
        Playlist list = playlist;
        // Without a list playback simply stops.
        int next = list != null ? list.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (next == -1) {
            stop();
        } else {
            // Cleared so the following track starts at its beginning.
            queuePosition = 0;
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            // fail resets the player and reports the track; errors from any other player are
            // ignored.
            fail(currentItem);
        }
        // Handled, so no completion follows.
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // Loading a playlist before playing

    private void waitForPlaylist(String playlistId, int trackIndex, String managerPrefix,
            PendingIntent loadIntent) {
        // Only one wait exists at a time; a new PLAY replaces the older wait.
        cancelWait();
        loadPrefix = managerPrefix;
        pendingPlaylistId = playlistId;
        pendingTrackIndex = trackIndex;
        // The actions are the manager's prefix from the PLAY intent plus fixed suffixes. Example:
        // prefix "p." listens for "p.broadcast.PLAYLIST_LOADED".
        IntentFilter filter = new IntentFilter(loadPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(loadPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(loadPrefix + "broadcast.ERROR");
        // Lets the manager's broadcasts match when they carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        loadReceiver = new PlaylistLoadReceiver();
        // Registered before the load intent fires, so a quick reply is not missed.
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            cancelWait();
            stopSelfIfIdle();
        }
    }

    private void cancelWait() {
        // The null check lets cancelWait run any number of times.
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
    }

    /**
     * Waits for the manager's PLAYLIST_LOADED (or PLAYLIST_EXPANDED, which follows a load that
     * found no file) of the wanted list, then plays the wanted track of it. A failed load or
     * expansion ends the wait.
     */
    private class PlaylistLoadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A receiver replaced by a later wait ignores broadcasts still queued for it.
            if (loadReceiver != this) {
                return;
            }
            String action = intent.getAction();
            String wantedId = pendingPlaylistId;
            if ((loadPrefix + "broadcast.ERROR").equals(action)) {
                String status = intent.getStringExtra(MANAGER_EXTRA_STATUS);
                // Only these four statuses end the wait; an ERROR with any other status leaves it
                // running.
                if (PlaylistStatus.ERROR_LOADING.name().equals(status)
                        || PlaylistStatus.CANCELLED_LOADING.name().equals(status)
                        || PlaylistStatus.ERROR_EXPANDING.name().equals(status)
                        || PlaylistStatus.CANCELLED_EXPANDING.name().equals(status)) {
                    cancelWait();
                    stopSelfIfIdle();
                }
                return;
            }
            String sentId = intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID);
            // A broadcast without an id is accepted; one for another list is ignored.
            if (sentId != null && !sentId.equals(wantedId)) {
                return;
            }
            Playlist list;
            if ((loadPrefix + "broadcast.PLAYLIST_LOADED").equals(action)) {
                list = loadedPlaylist;
                if (list != null && wantedId.equals(list.id)) {
                    loadedPlaylist = null;
                }
            } else {
                list = expandedPlaylist;
                if (list != null && wantedId.equals(list.id)) {
                    expandedPlaylist = null;
                }
            }
            // Falls back to the held list when the slot holds none with the wanted id.
            if (list == null || !wantedId.equals(list.id)) {
                // The screen may have handed the list over meanwhile.
                list = playlist != null && wantedId.equals(playlist.id) ? playlist : null;
            }
            // No list yet: the wait goes on for a later broadcast.
            if (list == null) {
                return;
            }
            // Read before cancelWait resets it to -1.
            int trackIndex = pendingTrackIndex;
            cancelWait();
            // The list is set first so playIndex works on it; if auto-play already started its
            // current track, playIndex either leaves that track alone or switches to the wanted
            // one.
            setPlaylist(list);
            playIndex(trackIndex != -1 ? trackIndex : list.currentIndex());
        }
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    private MediaPlayer getPlayer() {
        // Created once with the three callbacks, reused for every track and released in onDestroy.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        return player;
    }

    private boolean isPrepared() {
        // Preparing is excluded, since the player cannot report position or duration until
        // prepared.
        return player != null
                && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /**
     * Every state change marks the list's row and is broadcast.
     */
    private void setState(PlaybackState newState) {
        // The only place the state is written.
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            list.playerState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The player type is always sent as 0.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
        // Each Playing or Paused change calls startForeground again, refreshing the title;
        // Preparing leaves the foreground as it was.
        if (newState == PlaybackState.Playing || newState == PlaybackState.Paused) {
            startForeground(R.id.audio_player_notification, buildNotification());
        } else if (newState == PlaybackState.Stopped) {
            // true also removes the notification.
            stopForeground(true);
        }
    }

    /**
     * The player's notification: the track's title; a tap opens the screen as a launch from the
     * notification, which leaves playback alone.
     */
    private Notification buildNotification() {
        // Request code 0 and no flags, so every notification shares one pending intent for this
        // activity.
        Intent open = new Intent(this, Audio45423.class).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentText(getTrackTitle())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    private void stopSelfIfIdle() {
        // A pending load wait keeps a stopped service alive.
        if (state == PlaybackState.Stopped && loadReceiver == null) {
            stopSelf();
        }
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their filters to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
