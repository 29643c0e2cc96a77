/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast. CANCEL is handled immediately in onStartCommand on the
 * main thread, setting flags that the worker checks and cancelling the store or expander held in
 * volatile fields. Every step saves its LoadStatus in a private SharedPreferences file, so the
 * static getters can report progress to other components. Loaded or expanded playlists go into the
 * static currentPlaylist, which EXPAND and SAVE read back.
 */
package torretro.music.classikya;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio66890_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared across service instances and with callers in the same process; only
	 * a successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Copy of the last status written by setStatus, read by onDestroy and by broadcast extras.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Kept as a field so onStartCommand and onDestroy on the main thread can mark a running read
	 * or write as cancelled.
	 */
	private volatile PlaylistFileStore store;
	private volatile PlaylistExpander expander;
	/**
	 * Never reset on this instance; after a CANCEL, any LOAD or EXPAND this instance still handles
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted value, so it works with no running service; it gives UNKNOWN until some
	 * status has been stored.
	 */
	static LoadStatus getStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("torretro.music.classikya.Audio66890.PlaylistManager", MODE_PRIVATE);
		if ( sharedPrefs != null && sharedPrefs.contains("STATUS") ) {
			String statusName = sharedPrefs.getString("STATUS", LoadStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for stored text that names no LoadStatus
			// constant.
			status = LoadStatus.valueOf(statusName);
		} 
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		LoadStatus status = getStatus(context); 
		return status == LoadStatus.EXPANDING ? true : false;
	}

	/**
	 * True during both LOAD and EXPAND, since EXPANDING is counted too.
	 */
	static boolean isLoading(ContextWrapper context) {
		LoadStatus status = getStatus(context); 
		return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING) ? true : false;
	}

	/**
	 * True during EXPAND as well, because an expansion may end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		LoadStatus status = getStatus(context); 
		return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING) ? true : false;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio66890_PlaylistManager() {
		super("Audio66890_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * CANCEL is handled here, before queueing, because the worker thread may still be busy with
	 * the request being cancelled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("torretro.music.classikya.Audio66890.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if ( store != null) {
					store.state = TaskState.CANCELLED;
				}
				if ( expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels a store or expander that
				// is still pending or running.
				stopSelf();
			}
		}
		// Every intent is still queued for onHandleIntent, where CANCEL is a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A save in progress (status SAVING) keeps its store running; the expander is cancelled in
	 * every case.
	 */
	@Override
	public void onDestroy() {
		if (status != LoadStatus.SAVING) {
			if ( store != null && (store.isPending() || store.isRunning()) ) {
				store.state = TaskState.CANCELLED;
			}
		}
		if ( expander != null && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request
	 * asynchronous task to process. 
	 * When all requests have been handled, the service stops itself.
	 * 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("torretro.music.classikya.Audio66890.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(LoadStatus.LOADING);
				String filename = intent.getStringExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; zero or below disables the age
				// check in loadPlaylist.
				long maxAge = intent.getLongExtra("torretro.music.classikya.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A null or empty filename never reaches the store and ends as ERROR_LOADING.
				if( filename != null && !"".equals(filename) ) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// If cancelled, just exit!
					if (   cancelled 
						|| ( store != null && store.isCancelled() ) 
						|| ( expander != null && expander.isCancelled() ) ) {
						// Any cancel (flag, store or leftover expander) takes priority over a
						// playlist that was read successfully.
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} 
					else {
						if ( playlist != null ) {
							if ( playlist != null ) {
								Intent bcIntent = new Intent();
								bcIntent.setAction("torretro.music.classikya.Audio66890.PlaylistManager.broadcast.PLAYLIST_LOADED");
								bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers see the new playlist
								// through getCurrentPlaylist.
								currentPlaylist = playlist;
								bcIntent.putExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(bcIntent);
							}
						}  else {
							// Send broadcast: playlist not loaded
							Intent bcIntent = new Intent();
							bcIntent.setAction("torretro.music.classikya.Audio66890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason left by loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							bcIntent.putExtra("torretro.music.classikya.PlaylistManager.extra.STATUS", status.name());
							bcIntent.putExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bcIntent);
						}
					}
				} else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if ("torretro.music.classikya.Audio66890.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if ( playlist != null ) {
					String playlistId = playlist.getId();
					// Ids default to 0, which makes getStringArray throw NotFoundException and
					// ends as ERROR_EXPANDING.
					int filesResId = intent.getIntExtra("torretro.music.classikya.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("torretro.music.classikya.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("torretro.music.classikya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("torretro.music.classikya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME");
					// When the flag is true, a null filename still passes here and is later
					// rejected by savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = 
							!"".equals(filename) && intent.getBooleanExtra("torretro.music.classikya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// If cancelled, just exit!
					if ( cancelled ) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						playlist = null;
						return;
					}
					// Otherwise expand ...
					else {
						if ( playlist != null ) {
							Resources res = getResources();
							if (res != null) {
								// Assigned to the field before use so a concurrent CANCEL can call
								// cancel() on it.
								expander = new PlaylistExpander(playlist.getId(), playlist.getName());
								if (expander != null) {
									try {
										String[] fileRes = res.getStringArray(filesResId);
										String[] titleRes = res.getStringArray(titlesResId);
										String[] desRes = res.getStringArray(descriptionsResId);
										String[] typeRes = res.getStringArray(trackTypesResId);
										// Copies the current playlist's description, timestamp,
										// category and tracks into the expander, adds entries from
										// the four arrays, and builds a new playlist.
										playlist = expander
												.setDescription(playlist.getDescription())
												.setTimestamp(playlist.getTimestamp())
												.setCategory(playlist.getCategory())
												.setTracks(playlist.getTracks())
												.expandFromResources(fileRes, titleRes, desRes, typeRes)
												.build();
									} catch (Resources.NotFoundException e) {
										// A missing array gives a null playlist, reported as
										// ERROR_EXPANDING.
										e.printStackTrace();
										playlist = null;
									}
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
	
						} else {
							playlist = null;
						}
					}
					// If cancelled, just exit!
					if ( expander != null && expander.isCancelled() ) {
						// A cancelled expander is reported as cancelled even when build produced a
						// playlist.
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} 
					else if ( playlist != null ) {
						// A save that follows moves the status on to SAVING and then SAVED or
						// ERROR_SAVING.
						setStatus(LoadStatus.EXPANDED);
						if ( playlist != null ) {
							Intent bcIntent = new Intent();
							bcIntent.setAction("torretro.music.classikya.Audio66890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bcIntent.putExtra("torretro.music.classikya.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(bcIntent);
						}
						// Saving after the expansion if required
						if ( saveAfterExpanding ) {
							savePlaylist(playlist, filename);
						}
					} 
					else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, the error carries no filename and no id.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("torretro.music.classikya.Audio66890.PlaylistManager.action.SAVE".equals(action)) {
				// Setting SAVING first keeps onDestroy from cancelling the store used by
				// savePlaylist.
				setStatus(LoadStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("torretro.music.classikya.Audio66890.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	// ================ High Level File IO Methods ====================
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		// Only a fresh playlist is returned; otherwise null, with the reason left in status.
		Playlist playlist = null;
		store = new PlaylistFileStore();
		if ( store != null ) {
			try {
				// Captured before reading, so the age is taken at the start of the request.
				long currentMillis = System.currentTimeMillis();
				// The FileNotFoundException clause must stay ahead of IOException, its superclass,
				// to keep NOT_FOUND distinct from ERROR_LOADING.
				store.read(this, filename);
				// If cancelled, just exit!
				if ( store.isCancelled() || store.isFailed() ) {
					// A cancel without failure leaves status LOADING; the caller then sees
					// store.isCancelled.
					if ( store.isFailed() ) {
						setStatus(LoadStatus.ERROR_LOADING);
					}
				} 
				// If there is an existing file, 
				// and its age is less than the max age,
				// then read it
				else {
					long ageMillisec = currentMillis - store.timestamp;
					// Example: with maxAge 86400000 ms, a file stamped 7200000 ms ago is FRESH. A
					// future timestamp gives a negative age and counts as STALE.
					if ( maxAgeMillisec <= 0 || (ageMillisec >= 0 && ageMillisec <= maxAgeMillisec) ) {
						 playlist = store.getPlaylist(this);
						 setStatus(LoadStatus.FRESH);
					} else {
						// A stale file is not turned into a playlist.
						setStatus(LoadStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Set status: playlist not found locally
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// Set status: playlist error while loading
				setStatus(LoadStatus.ERROR_LOADING);				
			}
		}
		return playlist;
	}
	/**
	 * Null playlist, null filename or empty filename gives ERROR_SAVING. Otherwise it writes
	 * through a new store and broadcasts SAVED, or ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if( playlist == null || filename == null || "".equals(filename) ) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} 
		else {
			setStatus(LoadStatus.SAVING);
			// Overwrites the store field, so cancel and onDestroy now target this write.
			store = new PlaylistFileStore(playlist);
			if ( store != null ) {
				try {
					store.write(this, filename);
					// Set status: playlist saved
					setStatus(LoadStatus.SAVED);
					// Send broadcast: filename saved
					Intent bcIntent = new Intent();
					bcIntent.setAction("torretro.music.classikya.Audio66890.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcIntent.putExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bcIntent);
				} catch (IOException e1) {
					e1.printStackTrace();
					// Set status: playlist error while saving
					setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * The field is set before persisting so broadcasts sent right after read the new status.
	 */
	private void setStatus(LoadStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences("torretro.music.classikya.Audio66890.PlaylistManager", MODE_PRIVATE);
		if ( sharedPrefs != null ) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if ( editor != null ) {
				editor.putString("STATUS", newStatus.name());
				// commit is synchronous, so the stored status is current before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * One ERROR action covers all failures; the status extra and the optional filename or id tell
	 * them apart.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcIntent = new Intent();
		bcIntent.setAction("torretro.music.classikya.Audio66890.PlaylistManager.broadcast.ERROR");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra("torretro.music.classikya.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			bcIntent.putExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			bcIntent.putExtra("torretro.music.classikya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(bcIntent); 
	}
}
