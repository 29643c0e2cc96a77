/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with a broadcast. Each step records a LoadStatus both in the status
 * field and in a private SharedPreferences file, so the static readStatus and is* helpers let
 * other components poll progress without binding to the service. LOAD reads a file through
 * PlaylistFileStore, rejects it when it is older than the requested age, and publishes the result
 * in the static loadedPlaylist. EXPAND needs that playlist to be present, rebuilds it with tracks
 * taken from string-array resources and can save it afterwards, while SAVE writes loadedPlaylist
 * to a file. A CANCEL intent is acted on in onStartCommand on the main thread, where it flags the
 * store, the expander and the cancelled field that the worker checks.
 */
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

/*
 * This class is used for loading/saving/expanding Playlists
 */
public class Audio66934_PlaylistManager extends IntentService {

	// Internal tracking of status, by this service instance, of loading, saving and expanding
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    // Track if service has been cancelled from outside
    private volatile boolean cancelled;
	
	/**
	 * Holds the store for the current read or write so that onStartCommand and onDestroy, which
	 * run on the main thread, can flag it CANCELLED while the worker thread is inside read or
	 * write; volatile makes that cross-thread write visible.
	 */
	private volatile PlaylistFileStore playlistStore;
	/**
	 * Holds the expander built by EXPAND so a cancel can reach it mid-build. It stays set after
	 * the request ends, so the isCancelled check in the LOAD branch also looks at the last
	 * expander this instance built.
	 */
	private volatile PlaylistExpander playlistExpander;
	
	// Currently loaded playlist, shared with other components through the static accessors
	private static Playlist loadedPlaylist;
	
    public Audio66934_PlaylistManager() {
        // IntentService uses this name for its worker thread, on which onHandleIntent processes
        // queued intents one after another.
        super("Audio66934_PlaylistManager");
    }
    
    // Status retrieval functions /////////////////////////////////////////////////////////////////////
	static LoadStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when nothing has been stored yet, for example before the first
		// setStatus call of the first request.
		LoadStatus result = LoadStatus.UNKNOWN;
		// Must be the same file and key that setStatus writes; with any other name every check
		// here would read UNKNOWN.
		SharedPreferences settings =
			context.getSharedPreferences("torretro.music.classikya.Audio66934.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// valueOf needs the stored text to match a LoadStatus constant exactly; setStatus
			// stores only name() of a constant, so values written by this class round-trip.
			result = LoadStatus.valueOf(
					settings.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}
		return result;
	}

    /**
     * Static, so the playlist outlives any one service instance and is what later EXPAND and SAVE
     * intents work on.
     */
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    /**
     * Lets another component provide the playlist that EXPAND expands and SAVE writes, without a
     * LOAD request.
     */
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    
    // Status checking functions ///////////////////////////////////////////////////////////////////
	static boolean isExpanding(ContextWrapper context) {
		// Answers from the persisted value, so it stays EXPANDING until the next setStatus even if
		// the service has since stopped.
		return readStatus(context) == LoadStatus.EXPANDING;
	}

    /**
     * True only for LOADING and EXPANDING; end states such as FRESH, STALE or NOT_FOUND give
     * false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.LOADING ||
				status == LoadStatus.EXPANDING;
	}
    
	/**
	 * SAVING is stored at the start of SAVE before the filename is checked, so this can be true
	 * briefly even for a request that will fail.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}
    
    /**
     * Returns the playlist only when the read succeeded and the file is within the age limit.
     * Otherwise it returns null and leaves the reason in status: ERROR_LOADING, STALE or
     * NOT_FOUND, or LOADING unchanged when the store was cancelled.
     */
    private Playlist loadPlaylistAux(String filename, long nrMaxMillisecsForValidity) {
        Playlist playlist = null;

        // Stored in the field before reading so a CANCEL arriving during the read can find this
        // store.
        playlistStore = new PlaylistFileStore();
        if (playlistStore != null) {
        	try {
				// Sampled before the read, so time spent reading does not add to the file's age.
				long nrCurrentMillisecs = System.currentTimeMillis();
	        	playlistStore.read(this, filename);
	        	// On failure the status becomes ERROR_LOADING and null is returned; on cancel it
	        	// stays LOADING and the caller reports the cancellation.
	        	if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
	        		if (playlistStore.hasFailed()) setStatus(LoadStatus.ERROR_LOADING);
	        	} else {
	        		// Check if playlist is within the renewal window
	        		long nrArchivedMillisecs = playlistStore.timestamp;
	        		// Example: limit 3600000 (one hour) and a timestamp 5400000 ms before now give
	        		// elapsed 5400000, which exceeds 3600000, so the status becomes STALE and null
	        		// is returned.
	        		long nrElapsedMillisecs = nrCurrentMillisecs - nrArchivedMillisecs;
	        		// The limit is compared in milliseconds; with the
	        		// default of 86400000 a file older than one day is STALE. A limit of zero or
	        		// less disables the age check, and a timestamp in the future also counts as
	        		// stale.
	        		if (nrMaxMillisecsForValidity > 0 && (nrElapsedMillisecs < 0 || nrElapsedMillisecs > nrMaxMillisecsForValidity)) {
	        			setStatus(LoadStatus.STALE);	// indicates that the playlist is older than the renewal window
	        		} else {
	        			// Only the fresh path converts the file; a STALE file's contents are
	        			// dropped.
	        			playlist = playlistStore.toPlaylist(this);
	        			setStatus(LoadStatus.FRESH);
	        		}
	        	}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch has to come
				// first for NOT_FOUND to be told apart from ERROR_LOADING; the reverse order does
				// not compile.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }
	
	// Status update functions ////////////////////////////////////
	private void broadcastError(String filename,
			String playlistId) {
		// Notify with error
        Intent bcastIntent = new Intent();
        // Sends the current status field as STATUS, so callers set the failure status before
        // calling; FILENAME and PLAYLIST_ID are added only when non-null.
        bcastIntent.setAction("torretro.music.classikya.Audio66934.PlaylistManager.broadcast.ERROR");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("torretro.music.classikya.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	bcastIntent.putExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME", filename);
        }   	
        if (playlistId != null) {
        	bcastIntent.putExtra("torretro.music.classikya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }   	
        sendBroadcast(bcastIntent);
	}
	
	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
	 * filename, or an IOException from write each end as ERROR_SAVING plus an ERROR broadcast.
	 * Called by SAVE and after EXPAND.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        boolean errorOccurred = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
		    setStatus(LoadStatus.SAVING);
	    	playlistStore = new PlaylistFileStore(playlist);
	    	if (playlistStore != null) {
				try {
			    	playlistStore.write(this, filename);
				    // SAVED is stored before the broadcast so a receiver that calls readStatus
				    // already sees the finished state.
				    setStatus(LoadStatus.SAVED);
			    	
			        // Notify with completion result
			        Intent bcastIntent = new Intent();
			        bcastIntent.setAction("torretro.music.classikya.Audio66934.PlaylistManager.broadcast.PLAYLIST_SAVED");
			        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        bcastIntent.putExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME", filename);
			        sendBroadcast(bcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					errorOccurred = true;
				}
	    	}
		} else {
			errorOccurred = true;
		}
		// Validation failures and write failures both end here, so the error status and broadcast
		// are set in one place.
		if (errorOccurred) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory field used for broadcast extras and persists the same name under
	 * STATUS. commit writes synchronously on the calling thread, so readStatus sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(LoadStatus newStatus) {
		status = newStatus;
		SharedPreferences loadSettings =
			getSharedPreferences("torretro.music.classikya.Audio66934.PlaylistManager", Context.MODE_PRIVATE);
		
		if (loadSettings != null) {
			SharedPreferences.Editor loadSettingEditor = loadSettings.edit();
			if (loadSettingEditor != null) {
				loadSettingEditor.putString("STATUS", newStatus.name());
				loadSettingEditor.commit();
			}
		}
	}
	
	// Lifecycle functions //////////////////////////////////////////////////////////////////
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
	/**
	 * Runs on the main thread while the worker may still be reading, writing or building. A store
	 * is left alone while status is SAVING so an in-progress save can finish; otherwise a busy
	 * store or expander is flagged cancelled.
	 */
	@Override
    public void onDestroy() {
		// Ensure that if playlist store is stuck reading/writing, we can interrupt this really fast
		if (status != LoadStatus.SAVING && playlistStore != null) {
			if (playlistStore.isReading() || playlistStore.isWriting()) {
				playlistStore.state = TaskState.CANCELLED;
			}
		}
		
		// Ensure that if playlist expander is stuck reading, we can interrupt this really fast
		if (playlistExpander != null && (playlistExpander.isReading() || playlistExpander.isBuilding())) {
			playlistExpander.cancel();
		}
        
        super.onDestroy();
    }
    
	// Intent processing function ///////////////////////////////////////////////////////
    @Override
	protected void onHandleIntent(Intent intent) {
    	// Result of LOAD or EXPAND for this intent only; null means nothing usable was produced.
    	Playlist playlist = null;

    	if (intent != null) {
    		final String action = intent.getAction();
    		
    		// Action strings carry this class's prefix; unmatched actions fall through to the
    		// final else and are ignored.
    		if ("torretro.music.classikya.Audio66934.PlaylistManager.action.LOAD".equals(action)) {
    			// Notify
    			setStatus(LoadStatus.LOADING);
        		
		        // Load
    			String filename = intent.getStringExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME");
    			// Defaults to one day when the extra is absent; pass 0 or a negative value to
    			// accept a file of any age.
    			long nrMaxMillisecsForValidity = intent.getLongExtra("torretro.music.classikya.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
    			// A null or empty FILENAME skips the read and reports ERROR_LOADING, and the
    			// broadcast carries no FILENAME when it was null.
    			if (filename != null && !"".equals(filename)) {
        			playlist = loadPlaylistAux(filename, nrMaxMillisecsForValidity);

					// Cancellation is checked before the result, so a playlist read just as CANCEL
					// arrived is discarded and loadedPlaylist keeps its previous value.
					if (cancelled ||
	    						(playlistStore != null && playlistStore.isCancelled()) ||
	    						(playlistExpander != null && playlistExpander.isCancelled())) {
						// Notify with cancellation result
			            setStatus(LoadStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
					} else if (playlist != null) {
	    				if (playlist != null) {
		    				// Notify with load result
					        Intent bcastIntent = new Intent();
					        bcastIntent.setAction("torretro.music.classikya.Audio66934.PlaylistManager.broadcast.PLAYLIST_LOADED");
					        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // Replaced before the broadcast so a receiver calling
					        // getLoadedPlaylist gets the new playlist; status is already FRESH
					        // from loadPlaylistAux.
					        loadedPlaylist = playlist;
	    	        		bcastIntent.putExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME", filename);
					        sendBroadcast(bcastIntent);
	    				}
			        } else {
		    				// Notify with error
					        Intent bcastIntent = new Intent();
					        // Covers STALE, NOT_FOUND and ERROR_LOADING, and STATUS tells
					        // receivers which one, for example STALE when the file exceeded the
					        // age limit.
					        bcastIntent.setAction("torretro.music.classikya.Audio66934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        bcastIntent.putExtra("torretro.music.classikya.PlaylistManager.extra.STATUS", status.name());
		        			bcastIntent.putExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME", filename);
					        sendBroadcast(bcastIntent);
			        }
    			} else {
    	            setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
    			}
    		} else if ("torretro.music.classikya.Audio66934.PlaylistManager.action.EXPAND".equals(action)) {    			
    			// Notify
    			setStatus(LoadStatus.EXPANDING);
        		
        		// Uses the playlist published by an earlier LOAD or setLoadedPlaylist; with none,
        		// the request ends as ERROR_EXPANDING with neither FILENAME nor PLAYLIST_ID.
        		Playlist simpleList = loadedPlaylist;
    			if (simpleList != null) {
    				// Captured before expansion so the error broadcasts can name the playlist even
    				// when expansion produced nothing.
    				String playlistId = simpleList.getId(); 
    				
    				// Expand playlist
    				String[] listOfTracks = null;
    				String[] listOfTitles = null;
    				String[] listOfDescriptions = null;
    				String[] listOfTrackTypes = null;
    				// Each id defaults to 0 when the extra is absent. getStringArray throws
    				// Resources.NotFoundException for an id that does not exist, which is caught
    				// below and ends as ERROR_EXPANDING.
    				int filesResId = intent.getIntExtra("torretro.music.classikya.PlaylistManager.extra.FILES_RES_ID", 0);
    				int titlesResId = intent.getIntExtra("torretro.music.classikya.PlaylistManager.extra.TITLES_RES_ID", 0);
    				int descriptionsResId = intent.getIntExtra("torretro.music.classikya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    				int trackTypesResId = intent.getIntExtra("torretro.music.classikya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    				String filename = intent.getStringExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME");
    			    // Only an empty string is excluded here, so a null FILENAME still sets the
    			    // flag when SAVE_AFTER_EXPANDING is true; savePlaylist then rejects it with
    			    // ERROR_SAVING.
    			    boolean saveAfterExpanding = 	!"".equals(filename) &&
    			    								intent.getBooleanExtra("torretro.music.classikya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			        				
					if (cancelled) {
						// Notify with cancellation result
			            setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, simpleList.getId());
						// Returning skips the expansion and any save.
						return;
					} else if (simpleList != null) {
	    				Resources localPackageResources = getResources();
						if (localPackageResources != null) {
		    				// Stored in the field before building so onStartCommand or onDestroy
		    				// can cancel it mid-build. The builder starts from the loaded
		    				// playlist's id and name and copies its description, language,
		    				// category and version before the resource tracks are added.
		    				playlistExpander = new PlaylistExpander(simpleList.getId(), simpleList.getName());
		        			if (playlistExpander != null) try {
			            		listOfTracks = localPackageResources.getStringArray(filesResId);
			            		listOfTitles = localPackageResources.getStringArray(titlesResId);
			            		listOfDescriptions = localPackageResources.getStringArray(descriptionsResId);
			            		listOfTrackTypes = localPackageResources.getStringArray(trackTypesResId);			            			
			            		
			            		playlist = playlistExpander.withDescription(simpleList.getDescription())
			                		.with(simpleList.getLanguage())
			                		.with(simpleList.getCategory())
			                		.with(simpleList.getVersion())
			                		.withTracks(listOfTracks, listOfTitles, listOfDescriptions, listOfTrackTypes)
			                		.build();
		        			} catch (Resources.NotFoundException e) {
		        				e.printStackTrace();
		        			}
						}
					}
	
	            	// Checked before the result, so a cancelled expander reports
	            	// CANCELLED_EXPANDING even if build returned a playlist.
	            	if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Notify with cancellation result
			            setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
	            	} else if (playlist != null) {
	    				// Notify with expand result
		            	setStatus(LoadStatus.EXPANDED);
	    				if (playlist != null) {
		    				// Notify with load result
					        Intent bcastIntent = new Intent();
					        bcastIntent.setAction("torretro.music.classikya.Audio66934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // The expanded playlist replaces the loaded one before the broadcast,
					        // and PLAYLIST_ID comes from the built playlist.
					        loadedPlaylist = playlist;
	    	        		bcastIntent.putExtra("torretro.music.classikya.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
					        sendBroadcast(bcastIntent);
	    				}
	    				// Runs after EXPANDED was stored and broadcast, so the persisted status
	    				// then ends as SAVED or ERROR_SAVING rather than EXPANDED.
	    				if (saveAfterExpanding) {
	    					savePlaylist(playlist, filename);
	    				}
				     } else {
		    	            // Reached when a resource lookup failed or build returned null.
		    	            setStatus(LoadStatus.ERROR_EXPANDING);
	                        broadcastError(null, playlistId);
	    			}
		        } else {
	    	        setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
		        }
    		} else if ("torretro.music.classikya.Audio66934.PlaylistManager.action.SAVE".equals(action)) {    			
    			// Notify
    			setStatus(LoadStatus.SAVING);
        		
		        // Save currently loaded playlist onto file system
        		String filename = intent.getStringExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME");
		    	// Saves whatever loadedPlaylist holds at this moment; with nothing loaded,
		    	// savePlaylist reports ERROR_SAVING.
		    	savePlaylist(loadedPlaylist, filename);
    		} else if ("torretro.music.classikya.Audio66934.PlaylistManager.action.CANCEL".equals(action)) {    			
    			// Do nothing since the cancellation was already handled in onStartCommand
			} else {
				// Do nothing
			}
    	}
    }
    
	/**
	 * Runs on the main thread for each start request before the intent is queued, so CANCEL takes
	 * effect here at once instead of waiting behind the request the worker is running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
    		final String action = intent.getAction();

    		if ("torretro.music.classikya.Audio66934.PlaylistManager.action.CANCEL".equals(action)) {    			
    			// Set before stopSelf so the worker, if still inside a request, sees the
    			// cancellation at its next check of this field.
    			cancelled = true;
    			// Ensure that if playlist store is stuck reading/writing, we can interrupt it
    			if (playlistStore != null) {
    				playlistStore.state = TaskState.CANCELLED;
    			}
    			// Ensure that if playlist expander is stuck reading, we can interrupt this really fast
    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}
    			stopSelf();
			}
		}
		// The CANCEL intent is queued as well, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
    }
}
