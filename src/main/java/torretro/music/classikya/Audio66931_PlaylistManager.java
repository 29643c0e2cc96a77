package torretro.music.classikya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service that loads, expands and saves playlists. Requests are sent as intents
 * carrying an action, with their parameters passed as extras. Results are reported as broadcasts.
 */
public class Audio66931_PlaylistManager extends IntentService {
	/** Request actions */
	private static final String ACTION_LOAD_PLAYLIST =
			"torretro.music.classikya.Audio66931.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST =
			"torretro.music.classikya.Audio66931.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST =
			"torretro.music.classikya.Audio66931.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL_PLAYLIST =
			"torretro.music.classikya.Audio66931.PlaylistManager.action.CANCEL";

	/** Request action parameters */
	private static final String EXTRA_FILENAME =
			"torretro.music.classikya.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
			"torretro.music.classikya.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLIS =
			"torretro.music.classikya.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"torretro.music.classikya.PlaylistManager.extra.STATUS";

	/** Request action "expand" parameters */
	private static final String EXTRA_FILES_RES_ID =
			"torretro.music.classikya.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"torretro.music.classikya.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"torretro.music.classikya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"torretro.music.classikya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"torretro.music.classikya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Broadcast actions */
	private static final String BROADCAST_PLAYLIST_LOADED =
			"torretro.music.classikya.Audio66931.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"torretro.music.classikya.Audio66931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"torretro.music.classikya.Audio66931.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"torretro.music.classikya.Audio66931.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			"torretro.music.classikya.Audio66931.PlaylistManager.broadcast.ERROR";


	/** The current playlist, shared with the rest of the application instead of being sent in broadcasts. */
	private static Playlist currentPlaylist = null;

	/** The file store used for the current load or save. */
	private volatile PlaylistFileStore fileStore = null;

	/** The playlist expander used for the current expansion. */
	private volatile PlaylistExpander expander = null;

	/** The request status. Also saved to shared preferences so that other classes can read it. */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/** Set when a cancel request has been received. */
	private volatile boolean cancelled = false;


	/**
	 * Create a new instance.
	 */
	public Audio66931_PlaylistManager() {
		// The worker thread takes its name from the class, which tells this service apart from the
		// other playlist managers.
		super(Audio66931_PlaylistManager.class.getSimpleName());
	}


	/**
	 * Get the current loaded playlist.
	 * @return the currently loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		// One static playlist is shared across the process. It is replaced only after a load or
		// expand succeeds.
		return currentPlaylist;
	}

	/**
	 * A method to load the requested playlist, marking it stale instead of loading it if the
	 * one on file is older than a certain age.
	 *
	 * @param filename the file name to load
	 * @param maxAgeMillis optional. The maximum age in milliseconds of the loaded playlist,
	 *     a value less than or equal to zero ignores the age of the loaded playlist
	 * @return the loaded playlist, or {@code null} if it was not found, stale, cancelled
	 *     or could not be read
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		long currentTimeInMillis;

		// Each load gets a new store, so a cancel always reaches the store of the current request.
		fileStore = new PlaylistFileStore();
		if(fileStore != null) {
			try {
				// The time is read before loading, so a slow read does not add to the measured
				// age.
				currentTimeInMillis = System.currentTimeMillis();
				fileStore.load(this, filename);
				if(! fileStore.isCancelled() && ! fileStore.isFailed()) {
					// Example: saved at 10,000 ms and read at 70,000 ms gives an age of 60,000 ms,
					// fresh whenever maxAgeMillis is 60,000 or more.
					long playlistAgeInMillis = currentTimeInMillis - fileStore.savedTimeMillis;
					// A save time later than now gives a negative age, which is stale unless the
					// age limit is turned off.
					if(maxAgeMillis <= 0 || (playlistAgeInMillis >= 0 && (playlistAgeInMillis <= maxAgeMillis))) {
						playlist = fileStore.getPlaylist(this);
						setStatus(LoadStatus.FRESH);
					} else {
						setStatus(LoadStatus.STALE);
					}
				} else if(fileStore.isFailed()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Get the current status of the (playlist manager) service
	 * @param context the context from which to get preferences
	 * @return the current status, {@link LoadStatus#UNKNOWN} if no status has been found
	 */
	static LoadStatus getStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"torretro.music.classikya.Audio66931.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			// valueOf throws unless the stored string is a LoadStatus name.
			status = LoadStatus.valueOf(sharedPreferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Broadcast an error
	 * @param filename the file name involved, may be {@code null}
	 * @param playlistId the id of the playlist involved, may be {@code null}
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so setStatus must run before this broadcast is built.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Set the current loaded playlist.
	 * @param playlist the currently loaded playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A method to save the requested playlist if the passed playlist is not {@code null}
	 * @param playlist the playlist to save to the requested file name
	 * @param filename the file name to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null name or an empty one fails the save without touching the file store.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(LoadStatus.SAVING);
		fileStore = new PlaylistFileStore(playlist);
		if(fileStore == null) {
			return;
		} else {
			try {
				// SAVED is set only after save returns without an IOException.
				fileStore.save(this, filename);
				setStatus(LoadStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Set the status if you have an instance of the (playlist manager) service.
	 * @param status the status to set
	 */
	private void setStatus(LoadStatus status) {
		// Note: make sure that SharedPreferences code exactly matches that of getStatus
		this.status = status;
		// commit is synchronous, so other components read the new status as soon as this returns.
		SharedPreferences prefs = getSharedPreferences(
				"torretro.music.classikya.Audio66931.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Report if the (playlist manager) service is expanding
	 * @param context the context from which to get preferences
	 * @return {@code true} if the current status is {@link LoadStatus#EXPANDING}, else {@code false}
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == LoadStatus.EXPANDING;
	}

	/**
	 * Report if the (playlist manager) service is loading or expanding
	 * @param context the context from which to get preferences
	 * @return {@code true} if the current status is {@link LoadStatus#LOADING}
	 *     or {@link LoadStatus#EXPANDING}, else {@code false}
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus stat = getStatus(context);
		return (stat == LoadStatus.LOADING || stat == LoadStatus.EXPANDING);
	}

	/**
	 * Report if the (playlist manager) service is saving or expanding.
	 * @param context the context from which to get preferences
	 * @return {@code true} if the current status is {@link LoadStatus#SAVING}
	 *     or {@link LoadStatus#EXPANDING}, else {@code false}
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus stat = getStatus(context);
		return (stat == LoadStatus.SAVING || stat == LoadStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is never interrupted during destroy. Only a load is cancelled.
		if(status != LoadStatus.SAVING) {
			if(fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
				// Cancel a pending or running load; a save in progress is left to finish
				fileStore.state = TaskState.CANCELLED;
			}
		}
        // The expander is stopped through cancel, while the store is stopped by setting its state.
        if(expander != null && (expander.isPending() || expander.isRunning()))  {
        	expander.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is recorded first, so status queries report it for the whole request.
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default age limit of 86,400,000 ms equals 24 hours.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;

				if(filename != null && ! "".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Once a cancel has been received, the loaded result is dropped and
					// CANCELLED_LOADING is reported.
					if(cancelled == true || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						if(playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before broadcasting, so receivers can read
							// it at once.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carries the reason set by loadPlaylist, such as STALE or
						// NOT_FOUND.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// The input is captured once, so a concurrent setCurrentPlaylist does not change
				// it while it is being expanded.
				final Playlist inPlaylist = currentPlaylist;
				if(inPlaylist != null) {
	            	final String inPlaylistId = inPlaylist.getId();
				    // Missing resource ids default to 0, which getStringArray does not accept, so
				    // all four must be sent.
				    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				    final String saveAfterFilename = intent.getStringExtra(EXTRA_FILENAME);
				    // A save needs both the flag and a file name. savePlaylist handles a null name
				    // itself.
				    final boolean saveAfterExpanding =
				    		(! "".equals(saveAfterFilename)
				    				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					final Resources resources;

					if(cancelled == true) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylist.getId());
						return;
					} else if(inPlaylist != null && (resources=getResources()) != null) {
						expander = new PlaylistExpander(inPlaylist.getId(), inPlaylist.getName());
						if(expander != null) try {
							final String[] files, titles, descriptions, trackTypes;
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							expandedPlaylist =
									expander.setDescription(inPlaylist.getDescription()).setGenre(inPlaylist.getGenre())
									.setCreatedTime(inPlaylist.getCreatedTime()).setTracks(inPlaylist.getTracks())
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						} catch(Resources.NotFoundException e) {
							e.printStackTrace();
						}
					}
					// This catches a cancel that arrived while build was running.
					if(expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylistId);
					} else if(expandedPlaylist != null) {
						setStatus(LoadStatus.EXPANDED);
						if(expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist is current before any save that follows.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast on the same worker thread.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveAfterFilename);
						}
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, inPlaylistId);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(LoadStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The playlist is read when the request is handled, so it reflects any expand
				// queued before it.
				final Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	/*
    	 * A cancel request is handled here, as soon as it arrives, rather than after the queued
    	 * requests. Running tasks are cancelled cooperatively.
    	 */
        if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// The flag stays set for this instance's lifetime.
				cancelled = true;
				if(fileStore != null) {
					fileStore.state = TaskState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// Stopping triggers onDestroy, which cancels any unfinished work.
				stopSelf();
			}
        }
    	// The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

}
