/*
 * Loads, expands and saves a playlist on the IntentService worker thread, in answer to intents
 * carrying ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE, while ACTION_CANCEL is acted on in
 * onStartCommand on the main thread. Each step records a PlaylistStatus both in a volatile field
 * and in private shared preferences, so other components can query progress through readStatus and
 * the isX helpers without holding the service. Outcomes go out as local broadcasts, and
 * AudioService is told directly when a playlist is loaded or expanded. A successfully loaded or
 * expanded playlist is kept in a static field that ACTION_EXPAND and ACTION_SAVE then work on.
 */
package landavex.dutacristian;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// The PlaylistManager is responsible for managing the current playlist through editing
// and storage operations.
//	PlaylistManager is a service, for several of its operations can be time-consuming.
public class Audio45423_PlaylistManager extends IntentService
{
	// ============================================================================
	// CONSTANTS

	public static final String ACTION_PREFIX = "landavex.dutacristian.Audio45423.PlaylistManager.";

	/**
	 * Public action names that callers put on explicit intents to this service; the CANCEL intent
	 * is still queued, but onHandleIntent does nothing with it.
	 */
	public static final String
			ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
			ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
			ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
			ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// ============================================================================
	// DATA FIELDS

	static final String EXTRA_PREFIX = "landavex.dutacristian.PlaylistManager.extra.";

	/**
	 * Intent extra keys; a missing EXTRA_MAX_AGE_MILLISECS defaults to one day in onHandleIntent,
	 * and missing resource-id extras default to 0.
	 */
	static final String
			EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
			EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
			EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
			EXTRA_TITLES_RES_ID= EXTRA_PREFIX + "TITLES_RES_ID",
			EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
			EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
			EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
			EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; // 0 for not checking the age

	/**
	 * Broadcast actions sit under the action prefix, e.g. ACTION_PREFIX +
	 * "broadcast.PLAYLIST_LOADED".
	 */
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	public static final String
			BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
			BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * The status is stored under this key as the enum constant's name and parsed back with valueOf
	 * in readStatus.
	 */
	private static final String SHARED_PREFS_NAME = "com.example.audioplayer.Audio45423.PlaylistManager";
	private static final String SHARED_PREFS_STATUS_KEY = "STATUS";

	// PlaylistStatus stored in shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Broadcast manager
	private LocalBroadcastManager broadcastManager;

	// Flag for requested cancel operation
	private volatile boolean cancelled;

	// The current playlist is static, so it is available to other components via getter
	private static Playlist currentPlaylist;

	/**
	 * Replaced for each load, save and expand; volatile because onStartCommand and onDestroy on
	 * the main thread mark them cancelled while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistExpander expander;

	// ============================================================================
	// METHODS

	public Audio45423_PlaylistManager()
	{
		// Name given to the worker thread.
		super("Audio45423_PlaylistManager");
	}

	// Helper method to build a LOAD intent.
	static Intent createLoadIntent(Context context, String filename)
	{
		// Explicit intent, so it can only be delivered to this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio45423_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist; leaving the extra out would apply the
		// one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Don't check age!!
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	// Loads the playlist from the given file; returns null if it is missing, stale, cancelled or unreadable
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		// Stored in the field before loading so a cancel arriving during storage.load can reach
		// this instance.
		storage = new Playlist.PlaylistStorage();
		if ( storage != null )
		{
			try
			{
				// The clock is read before loading, so the time spent reading the file is not
				// counted in the age.
				long now = System.currentTimeMillis();
				storage.load(this,filename);
				// On cancel no status is set here, so it stays LOADING and the caller reports
				// CANCELLED_LOADING; a FAILED load is ERROR_LOADING.
				if ( !storage.isCancelled() && !(storage.state==Playlist.PlaylistStorage.StorageState.FAILED) )
				{
					// With maxAge of one day (86400000 ms) and a file stamped 25 hours ago, age is
					// 90000000 > maxAge, so the status is STALE and null is returned; a negative
					// age from a future timestamp is also stale, and maxAge 0 skips the check.
					long age = now - storage.timestamp;
					if ( maxAge>0 && (age<0 || age>maxAge) )
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = new Playlist(storage,this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService hears of the playlist before onHandleIntent publishes it as
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if ( !storage.isCancelled() )
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// Must be caught before IOException, of which it is a subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// Reads the last status stored in the shared preferences.
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if ( sharedPrefs!=null && sharedPrefs.contains(SHARED_PREFS_STATUS_KEY) )
			status = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREFS_STATUS_KEY,PlaylistStatus.UNKNOWN.name()));
		return status;
	}


	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reads the status field, so callers set the failure status first; filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String faultyFilename, String faultyPlaylistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if ( faultyFilename!=null )
			intent.putExtra(EXTRA_FILENAME, faultyFilename);
		if (faultyPlaylistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, faultyPlaylistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
	 * value.
	 */
	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if ( sharedPrefs!=null )
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if ( editor!=null )
			{
				editor.putString(key,status.name());
				editor.commit();
			}
		}
	}


	// Sets the playlist the manager works on.
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Static and process-wide; later EXPAND and SAVE intents act on whatever is set here.
		currentPlaylist = playlist;
	}


	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an
		// error broadcast.
		if ( playlist!=null && filename!=null && !"".equals(filename) )
		{
			setStatus(PlaylistStatus.SAVING);
			// The storage now wraps the playlist; onDestroy leaves it alone while the status is
			// SAVING.
			storage = new Playlist.PlaylistStorage(playlist);
			if ( storage!=null )
			{
				try
				{
					// SAVED and its broadcast follow only when save returns without an
					// IOException; otherwise control falls to the error branch.
					storage.save(this,filename);
					success = true;

					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if ( !success )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}

	/**
	 * Every status change goes to both the field and shared preferences, keeping the static
	 * queries in step with the running service.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(SHARED_PREFS_STATUS_KEY,status);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * The static queries read shared preferences rather than the field, so they need only a
	 * context, not the service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper)==PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}


	// -----------------------------------------------------------------------------------------------------------------
	// SERVICE INTERFACE

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast method uses this manager, so it is set up before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A pending or running load is marked cancelled when the service stops, but not while
		// saving, so a save in progress is not cut off.
		if ( status!=PlaylistStatus.SAVING && storage!=null && ( storage.state==Playlist.PlaylistStorage.StorageState.PENDING || storage.state==Playlist.PlaylistStorage.StorageState.RUNNING ) )
			storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		if ( expander!=null && ( expander.state==Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state==Playlist.PlaylistExpander.ExpanderState.RUNNING ) )
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ( intent!=null )
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, playlists older than one day count as stale; createLoadIntent
				// sends 0 to skip this.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);
				if ( filename==null || "".equals(filename) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any cancel signal makes the outcome CANCELLED_LOADING, even if a playlist
					// was read.
					if ( cancelled || ( storage!=null && storage.isCancelled() ) || (expander!=null&&expander.isCancelled()) )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
					// Save playlist as current
					else if ( playlist!=null )
					{
						// and broadcast to the world
						if ( playlist!=null )
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on a successful load.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						// The playlist wasn't loaded; the current playlist stays as it was.
						Intent broadcast = new Intent();
						{
							// The status extra tells listeners why, e.g. NOT_FOUND, STALE or
							// ERROR_LOADING as set in loadPlaylist.
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS,status.name());
							broadcast.putExtra(EXTRA_FILENAME,filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once so the whole expansion works on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				Playlist unexpandedPlaylist = currentPlaylist;
				Playlist playlist = null;
				if ( unexpandedPlaylist!=null )
				{
					final String playlistId = unexpandedPlaylist.id;
					// Each of the four array resource ids must be supplied, since 0 names no
					// resource for getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving; a null filename still passes through,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

					Resources res = null;
					if ( cancelled )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,unexpandedPlaylist.id);
					}
					else if ( unexpandedPlaylist != null && (res=getResources()) != null )
					{
						// The expander starts from the unexpanded playlist's id and title; its
						// other metadata is copied below before expanding.
						expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,unexpandedPlaylist.title);

						if ( expander!=null )
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descrs = res.getStringArray(descrResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							expander.description = unexpandedPlaylist.description;
							expander.category = unexpandedPlaylist.category;
							expander.creator = unexpandedPlaylist.creator;
							expander.notes = unexpandedPlaylist.notes;

							// expand fills the expander from the parallel resource arrays, then
							// createPlaylist builds the new Playlist.
							playlist = expander.expand(files, titles, descrs, trackTypes).createPlaylist();
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING whether or not a playlist came back.
					if (expander!=null&&expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist!=null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;    // The playlist is now fully loaded and expanded.
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs on the same worker thread after the expanded broadcast, so
						// listeners get EXPANDED before SAVED or an error.
						if ( saveAfterExpanding )
							savePlaylist(playlist,filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				}
				else
				{
					// With no current playlist there is neither filename nor id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself, or ERROR_SAVING if its inputs are
				// rejected.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind queued work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ( intent!=null )
		{
			final String action = intent.getAction();
			if ( ACTION_CANCEL.equals(action) )
			{
				cancelled = true;
				if ( storage!=null )
					storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				if ( expander!=null )
					expander.cancel();
				// Stopping the service runs onDestroy, which cancels the storage or expander again
				// if still pending or running.
				stopSelf();
			}
		}
		// The superclass call still queues the intent for onHandleIntent, including the cancel
		// intent.
		return super.onStartCommand(intent, flags, startId);
	}



}
