/*
 * Keeps an in-memory audio cache keyed by URL and drives three helper services: FileDownloader
 * fetches files, while AudioCacheSaver and AudioCacheLoader write the cache map to a named file
 * and read it back. Requests arrive either as start intents handled in onStartCommand or through
 * the binder returned by onBind. The AudioCacheStore methods pass calls on to the cache field and
 * return neutral defaults once that field is null. Helper results come back as broadcasts to three
 * nested receivers registered in onCreate; these update entry status and saving/loading state,
 * then send BROADCAST_* intents to activities. Switching cache files runs save-then-load: load
 * records pendingLoad and saves the current file, and the saver receiver starts the pending load
 * whatever the save outcome.
 */
package torretro.music.classikya;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves both as the Android service and as an AudioCacheStore over the cache field, so bound
 * clients and start intents work on the same state.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
	// messages from activity to service.
	
	public static final String ACTION_START = "torretro.music.classikya.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "torretro.music.classikya.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "torretro.music.classikya.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "torretro.music.classikya.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "torretro.music.classikya.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "torretro.music.classikya.AudioCache.action.DELETE";
    
    // messages from service to activities
    
    public static final String BROADCAST_ALREADY_IN_CACHE = "torretro.music.classikya.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING = "torretro.music.classikya.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "torretro.music.classikya.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "torretro.music.classikya.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_STATUS_CHANGE = "torretro.music.classikya.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_SAVED = "torretro.music.classikya.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "torretro.music.classikya.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "torretro.music.classikya.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "torretro.music.classikya.AudioCache.broadcast.ERROR";

    /**
     * Stored by setListener; the cache map receives its own listener separately in onCreate and
     * after a load.
     */
    CacheListener listener;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the cache file whose contents are now in cache; empty means nothing loaded yet,
     * which lets load start a load directly. Only the loader receiver sets it, on a LOADED
     * broadcast that matches loadingFile.
     */
    String loadedFile = "";
    /**
     * saving and savingFile are set together in startSave. The saver receiver compares each
     * broadcast's filename with savingFile, ignores any that differ, and clears both on every
     * outcome.
     */
    boolean saving;
    String savingFile;
    /**
     * Same pattern as the saving pair, kept by startLoad and the loader receiver; startLoad skips
     * a file equal to loadingFile.
     */
    boolean loading;
    String loadingFile;
    /**
     * File to load once the current save finishes; empty means no load is waiting.
     */
    String pendingLoad = "";
    /**
     * Starts as an empty map, is replaced whole when a load completes, and is set to null in
     * onDestroy, so every delegate below checks for null first.
     */
    AudioCacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    /* (non-Javadoc)
	 * @see torretro.music.classikya.AudioCacheStore#getCacheDirectory()
	 */
    @Override
	public final String getCacheDirectory() {
        // Like the other delegates, returns a neutral default, here an empty string, when
        // onDestroy has already cleared cache.
        String ret = "";
        if (cache != null) {
                ret = cache.getCacheDirectory();
        }
        return ret;
}
    /* (non-Javadoc)
	 * @see torretro.music.classikya.AudioCacheStore#getItem(java.lang.String)
	 */
    @Override
	public final CacheItem getItem(String key) {
            CacheItem ret;
            if (cache != null) {
                    ret = cache.getItem(key);
            } else {
                    // Without a cache the caller gets CacheItem.empty() rather than null.
                    ret = CacheItem.empty();
            }
            return ret;
    }
    /* (non-Javadoc)
	 * @see torretro.music.classikya.AudioCacheStore#setProgress(java.lang.String, int)
	 */
    @Override
	public final void setProgress(String key, int progress) {
            if (cache != null) {
                    cache.setProgress(key, progress);
            }		 
    }
    /* (non-Javadoc)
	 * @see torretro.music.classikya.AudioCacheStore#setProgress(java.lang.String, int, torretro.music.classikya.CacheStatus)
	 */
    @Override
	public final void setProgress(String key, int progress, CacheStatus status) {
            if (cache != null) {
                    cache.setProgress(key, progress, status);
            }		 
    }

    /* (non-Javadoc)
	 * @see torretro.music.classikya.AudioCacheStore#setPath(java.lang.String, java.lang.String)
	 */
    @Override
	public final void setPath(String key, String path) {
            if (cache != null) {
                    cache.setPath(key, path);
            }
    }
   
            
    /**
     * Called by FileDownloaderReceiver after a finished download; the autoplay flag is passed back
     * from the original download request so an activity can decide whether to start playback.
     */
    final void broadcastDownloaded(String file, String path, boolean autoplay) {
    	    Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("torretro.music.classikya.extra.FROM_URI", file);
            broadcastIntent.putExtra("torretro.music.classikya.extra.TO_PATH", path);
            broadcastIntent.putExtra("torretro.music.classikya.extra.AUTOPLAY", autoplay);
            sendBroadcast(broadcastIntent);    	
    }

    /* (non-Javadoc)
	 * @see torretro.music.classikya.AudioCacheStore#setStatus(java.lang.String, torretro.music.classikya.CacheStatus)
	 */
    @Override
	public final void setStatus(String key, CacheStatus status) {
        if (cache != null) {
                cache.setStatus(key, status);
        }		 
    }
    /* (non-Javadoc)
	 * @see torretro.music.classikya.AudioCacheStore#setCached(java.lang.String, boolean)
	 */
    @Override
	public final void setCached(String key, boolean cached) {
        if (cache != null) {
                cache.setCached(key, cached);
        }		 
    }
    /* (non-Javadoc)
	 * @see torretro.music.classikya.AudioCacheStore#setListener(torretro.music.classikya.CacheListener)
	 */
    @Override
	public final void setListener(CacheListener l) {
        this.listener = l;
    }
 
	/**
	 * Returns true when the file is already on disk (ALREADY_IN_CACHE is broadcast) or when the
	 * job was handed to FileDownloader. Returns false for a null cache or empty url, or when a
	 * download is needed but ConnectivityChecker reports no network. Example: overwrite false, url
	 * cached and file present gives READY and true with no network use.
	 */
	public final boolean download(String url, boolean overwrite, boolean autoplay) {
        boolean ret = false;
        if (cache == null || url == null || url.length() <= 0) {
        	// nothing to do
        } else {
        	// If the entry says cached but the file is gone from disk, ret stays false and the
        	// code below downloads it again.
        	if (!overwrite && cache.isCached(url)) {
        		String path = cache.getFilePath(url);
        		// verify if file exists
        		if (new File(path).exists()) {
        			// file exist, we immediately return CacheStatus.READY
        			cache.setStatus(url, CacheStatus.READY);
        			ret = true;
        			Intent broadcastIntent = new Intent();
        			broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			broadcastIntent.putExtra("torretro.music.classikya.extra.FROM_URI", url);   
        			broadcastIntent.putExtra("torretro.music.classikya.extra.TO_PATH", path);
        			broadcastIntent.putExtra("torretro.music.classikya.extra.AUTOPLAY", autoplay);
        			sendBroadcast(broadcastIntent); 
        		}
        	}
        	// Reached with ret false either because overwrite was requested or because no valid
        	// cached file exists.
        	if (!ret && ConnectivityChecker.isAvailable()) {
        		// file is not in cache or must be overwritten, we download it
	        	cache.setStatus(url, CacheStatus.QUEUED);	        	
	        	// make sure cache directory exists
	        	File dir = new File(cache.getCacheDirectory());
	        	// The return value of mkdirs is not checked, so a directory that already exists
	        	// causes no problem.
	        	dir.mkdirs();
	        	// generate file name
	        	String path = cache.generatePath(url);
	        	// set output path in cache
	        	cache.setPath(url, path);
	        	// build intent for downloader service
	    		Intent downloadIntent = new Intent(this, FileDownloader.class);
	    		downloadIntent.putExtra("torretro.music.classikya.extra.FROM_URI", url);
	    		downloadIntent.putExtra("torretro.music.classikya.extra.TO_PATH", cache.getFilePath(url));
	    		downloadIntent.putExtra("torretro.music.classikya.extra.ACCEPT_HEADER", "audio/*");
	    		downloadIntent.putExtra("torretro.music.classikya.extra.AUTOPLAY", autoplay);
	    		downloadIntent.putExtra("torretro.music.classikya.extra.OVERWRITE", false);
	    		ArrayList<String> list = new ArrayList<String>();
	    		list.add("text/html");
	    		downloadIntent.putStringArrayListExtra("torretro.music.classikya.extra.UNACCEPTABLE_MIME_TYPES", list);
	    		startService(downloadIntent);
	    		ret = true;
	       	}
        }
        return ret;
    }

	/**
	 * Sends the whole map to AudioCacheSaver inside the intent. A second request for the file
	 * already in savingFile is ignored. saving and savingFile are set before the service starts so
	 * the saver receiver can match the reply.
	 */
	private void startSave(String filename) {
		if (filename == null || filename.length() <= 0 || cache == null) {
			// nothing to do
		} else if (filename.equals(savingFile)) {
			// already saving this file
		} else {
			// build intent for saver service	
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			// The cast requires cache to be an AudioCacheMap, which holds for the default map and
			// for maps delivered by the loader.
			saveIntent.putExtra("torretro.music.classikya.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			saveIntent.putExtra("torretro.music.classikya.extra.FILENAME", filename);
			saving = true;
			savingFile = filename;
			startService(saveIntent);				
		}
	}

    /**
     * Generic error with an empty FILE extra, for cases that have no message to report.
     */
    final void broadcastError() {
	    Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("torretro.music.classikya.extra.FILE", "");
        sendBroadcast(broadcastIntent);   	
    }

    /**
     * Tells activities that FileDownloader has started writing this URL to the given path.
     */
    final void broadcastDownloading(String file, String path) {
	    Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("torretro.music.classikya.extra.FROM_URI", file);
        broadcastIntent.putExtra("torretro.music.classikya.extra.TO_PATH", path);
        sendBroadcast(broadcastIntent);   	
    }

	/**
	 * The status travels as its enum constant name, so status must not be null.
	 */
	final void broadcastStatusChange(String file, CacheStatus status) {
			Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcastIntent.putExtra("torretro.music.classikya.extra.STATUS", status.name());
	        broadcastIntent.putExtra("torretro.music.classikya.extra.FILE", file);
	        sendBroadcast(broadcastIntent);   	
    }

	/* (non-Javadoc)
	 * @see torretro.music.classikya.AudioCacheStore#contains(java.lang.String)
	 */
	@Override
	public final boolean contains(String key) {
    	boolean ret = false;
		if (cache != null) {
			ret = cache.contains(key);
		}
		return ret;
	}

	/**
	 * Acts only with a cache, a non-empty url and available connectivity. Returns true for any
	 * cached url, even when the stored path is empty or the removal is still running. An existing
	 * file is removed off the calling thread by FileDeleteTask, and DeleteCallback receives this
	 * service, the url and the path.
	 */
	public final boolean delete(String url) {
    	boolean ret = false;
    	if (cache != null && url != null && url.length() > 0 && ConnectivityChecker.isAvailable()) {
    		if (cache.isCached(url)) {
    			String path = cache.getFilePath(url);
    			if (path != null && path.length() > 0) {
    				File f = new File(path);
    				if (f.exists()) {
    					new FileDeleteTask(new DeleteCallback(this, url, path)).execute(path);
    				} else {
    					// file does not exist in filesystem, we only update the cache
    					cache.setCached(url, false);
    					cache.setStatus(url, CacheStatus.READY);
    				}
    			}
    			ret = true;
    		}
    	}
		return ret;
	}
    
    /**
     * Carries the source URL and the former local path of a removed file.
     */
    final void broadcastDeleted(String file, String path) {
	    Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("torretro.music.classikya.extra.FROM_URI", file);
        broadcastIntent.putExtra("torretro.music.classikya.extra.TO_PATH", path);
        sendBroadcast(broadcastIntent);   	
	
	}

    /* (non-Javadoc)
	 * @see torretro.music.classikya.AudioCacheStore#isCached(java.lang.String)
	 */
    @Override
	public final boolean isCached(String key) {
    	boolean ret = false;
    	if (cache != null) {
    		ret = cache.isCached(key);
    	}
		return ret;
	}
    /* (non-Javadoc)
	 * @see torretro.music.classikya.AudioCacheStore#getStatus(java.lang.String)
	 */
    @Override
	public final CacheStatus getStatus(String key) {
    	// NONE is reported when no cache exists.
    	CacheStatus ret = CacheStatus.NONE;
    	if (cache != null) {
    		ret = cache.getStatus(key);
    	}
		return ret;
    	
	}

	/**
	 * Puts the URL in FILE together with the downloader's message.
	 */
	final void broadcastErrorMessage(String file, String error_message) {
	    	Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(BROADCAST_ERROR);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcastIntent.putExtra("torretro.music.classikya.extra.ERROR_MESSAGE", error_message);
	        broadcastIntent.putExtra("torretro.music.classikya.extra.FILE", file);
	        sendBroadcast(broadcastIntent);   	
	    }

	/* (non-Javadoc)
	 * @see torretro.music.classikya.AudioCacheStore#getFilePath(java.lang.String)
	 */
	@Override
	public final String getFilePath(String uri) {
    	String ret = "";
    	if (cache != null) {
    		ret = cache.getFilePath(uri);
    	}
		return ret;
	}
    /* (non-Javadoc)
	 * @see torretro.music.classikya.AudioCacheStore#getFileName(java.lang.String)
	 */
    @Override
	public final String getFileName(String uri) {
    	String ret = "";
    	if (cache != null) {
    		ret = cache.getFileName(uri);
    	}
		return ret;
	}

	/**
	 * Sends CANCEL to FileDownloader only when the entry is DOWNLOADING; QUEUED and every other
	 * status cause no action. The CANCELLED status arrives later through FileDownloaderReceiver.
	 */
	public final void cancelDownload(String url) {
		if (cache == null || url == null || url.length() <= 0) {
			// nothing to do
		} else {
			CacheStatus status = cache.getStatus(url);
			if 	(status != CacheStatus.QUEUED) {
				// trying to interrupt
				if (status == CacheStatus.DOWNLOADING) {
					// trying to stop running service
					Intent intent = new Intent("torretro.music.classikya.FileDownloader.action.CANCEL", null,
				            getApplicationContext(), FileDownloader.class);
					intent.putExtra("torretro.music.classikya.extra.FROM_URI", url);	
				    startService(intent);
				}		
			}
		}
	}

	/* (non-Javadoc)
	 * @see torretro.music.classikya.AudioCacheStore#generatePath(java.lang.String)
	 */
	@Override
	public final String generatePath(String uri) {
    	String ret = "";
    	if (cache != null) {
    		ret = cache.generatePath(uri);
    	}
		return ret;
	}

	/**
	 * Loads only the file itself, not its contents; the map arrives later in the loader receiver's
	 * LOADED broadcast. When the started file equals pendingLoad, pendingLoad is cleared so the
	 * saver receiver does not start it a second time.
	 */
	final void startLoad(String file) {
		if (file == null || file.length() <= 0 || cache == null) {
			// nothing to do
		} else if (file.equals(loadingFile)) {
			// already loading this file
		} else {
			// build intent for loader service	
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("torretro.music.classikya.extra.FILENAME", file);
			loading = true;
			loadingFile = file;
			startService(loadIntent);
			if (file.equals(pendingLoad)) {
				pendingLoad = "";
			}
		}
	}

	/**
	 * Example: with loadedFile "a.dat", load("b.dat") sets pendingLoad to "b.dat" and saves
	 * "a.dat"; when the saver reports on "a.dat", startLoad("b.dat") runs. load("a.dat") only
	 * clears pendingLoad, and with nothing loaded yet the file is loaded at once.
	 */
	public final void load(String filename) {
		if (filename == null || filename.length() <= 0) {
			// nothing to do
		} else if (loadedFile == null || loadedFile.length() == 0) {
			// nothing yet loaded, we directly load the file
			startLoad(filename);
		} else if (filename.equals(loadedFile)) {
			// nothing to do
			pendingLoad = "";
		} else {
			// schedule load
			pendingLoad = filename;
			// save probably loaded file and load after
			startSave(loadedFile);
		}
	}

	/**
	 * Reports a finished save of the cache file.
	 */
	final void broadcastSaved(String filename) {
	    Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("torretro.music.classikya.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
	}

	/**
	 * Sent after the loaded map has replaced cache.
	 */
	final void broadcastLoaded(String filename) {
	    Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("torretro.music.classikya.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
	}

	/**
	 * Shared by the saver and loader receivers for cancelled jobs.
	 */
	final void broadcastCancelled(String filename) {
	    Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("torretro.music.classikya.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
	}

	/**
	 * Error broadcast naming only the file involved.
	 */
	final void broadcastErrorFile(String file) {
	    Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("torretro.music.classikya.extra.FILE", file);
        sendBroadcast(broadcastIntent);
	}
	
    /**
     * Each bind gets a new AudioCacheBinder that wraps this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return the interface
        return new AudioCacheBinder(this);
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
    	return true;
    }

    /**
     * Replaces a missing or EMPTY map, attaches the service listener, and registers each of the
     * three receivers once, guarded by its null field. Saving and loading state is reset as each
     * of those receivers is registered.
     */
    @Override
    public void onCreate() {
    	if (cache == null || cache == AudioCacheMap.EMPTY) {
    		cache = new AudioCacheMap();
    	}
    	// The listener holds this service, so changes in the map can be turned into service
    	// broadcasts.
    	cache.setListener(new ServiceCacheListener(this));
		// create broadcast receivers
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("torretro.music.classikya.FileDownloader.broadcast.DOWNLOADED");	
			filter.addAction("torretro.music.classikya.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("torretro.music.classikya.FileDownloader.broadcast.CANCELLED");
			filter.addAction("torretro.music.classikya.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, 
						filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("torretro.music.classikya.AudioCacheSaver.broadcast.SAVED");	
			filter.addAction("torretro.music.classikya.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("torretro.music.classikya.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, 
						filter);
				saving = false;
				savingFile = "";

			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("torretro.music.classikya.AudioCacheLoader.broadcast.LOADED");	
			filter.addAction("torretro.music.classikya.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("torretro.music.classikya.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, 
						filter);
				loading = false;
				loadingFile = "";

			}
		}
    }

    /**
     * On API 33 (TIRAMISU) and above the receivers are registered as not exported, so only
     * broadcasts from this app reach them; older versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    		registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	} else {
    		registerReceiver(receiver, filter);
    	}
    }

    /**
     * Dispatches on the intent action. START_NOT_STICKY means Android will not restart the service
     * on its own after killing it, unless start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	final String action = intent.getAction();
    	if (action.equals(ACTION_START)) {
    		// nothing to do, onCreate() does everything we want!
    	} else if (action.equals(ACTION_SAVE_CACHE)) {
    		// Save and load fall back to the same default file name, so a plain SAVE_CACHE
    		// followed by LOAD_CACHE round-trips.
    		String filename = intent.getStringExtra("torretro.music.classikya.extra.FILENAME");
    		if (filename == null || filename.length() == 0) {
    			// when filename is absent, we use standard filename
    			filename = "torretro.music.classikya_cache.dat";
    		}
			startSave(filename);
    	} else if (action.equals(ACTION_LOAD_CACHE)) {
    		String filename = intent.getStringExtra("torretro.music.classikya.extra.FILENAME");
    		if (filename == null || filename.length() == 0) {
    			// when filename is absent, we use standard filename
    			filename = "torretro.music.classikya_cache.dat";
    		}
    		startLoad(filename);
    	} else if (action.equals(ACTION_SET_ITEM)) {
    		
    	} else if (action.equals(ACTION_DOWNLOAD)) {
    		// OVERWRITE and AUTOPLAY default to false when the extras are missing.
    		download(intent.getStringExtra("torretro.music.classikya.extra.FROM_URI"),
    				intent.getBooleanExtra("torretro.music.classikya.extra.OVERWRITE", false),
    				intent.getBooleanExtra("torretro.music.classikya.extra.AUTOPLAY", false));    		
    	} else if (action.equals(ACTION_DELETE)) {
    		// delete a cached file
    		delete(intent.getStringExtra("torretro.music.classikya.extra.FROM_URI"));
    	}
    	return START_NOT_STICKY;
    }

	/**
	 * Unregisters the receivers and clears their state, then starts a final save while cache is
	 * still set, since startSave does nothing once cache is null. savingFile was just emptied, so
	 * this save is not skipped as a duplicate.
	 */
	@Override
    public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// final save of loaded cache
		startSave(loadedFile);
    	
    	if (cache != null) {
    		cache.setListener(null);
    	}
    	// From here on every AudioCacheStore delegate returns its default.
    	cache = null;
    }   

	/**
	 * Turns FileDownloader broadcasts into status changes. Each branch ignores URLs missing from
	 * the current cache, so replies for entries dropped by a later load have no effect.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}
		@SuppressWarnings("synthetic-access")
		@Override
		public void onReceive(Context context, Intent intent) {
		    final String action = intent.getAction();
		    if ("torretro.music.classikya.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from_uri = intent.getStringExtra("torretro.music.classikya.extra.FROM_URI");
			    // Marks the entry DOWNLOADING, the only status cancelDownload acts on.
			    if (from_uri != null && from_uri.length() > 0 && service.cache.contains(from_uri)) {
			    	String path = intent.getStringExtra("torretro.music.classikya.extra.TO_PATH");
			    	// set downloading status to cache
			    	service.cache.setStatus(from_uri, CacheStatus.DOWNLOADING);
			    	// broadcast resulting info
			    	service.broadcastDownloading(from_uri, path);
			    }
		    }
		    if ("torretro.music.classikya.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
		    	// a file has been downloaded to cache
				String from_uri = intent.getStringExtra("torretro.music.classikya.extra.FROM_URI");
			    if (from_uri != null && from_uri.length() > 0 && service.cache.contains(from_uri)) {
			    	String path = intent.getStringExtra("torretro.music.classikya.extra.TO_PATH");
			    	// set downloaded status to cache
			    	service.cache.setCached(from_uri, true);
			    	service.cache.setStatus(from_uri, CacheStatus.DOWNLOADED);
			    	boolean autoplay = intent.getBooleanExtra("torretro.music.classikya.extra.AUTOPLAY", false);
			    	// broadcast resulting info
			    	service.broadcastDownloaded(from_uri, path, autoplay);
			    }
		    } else if ("torretro.music.classikya.FileDownloader.broadcast.CANCELLED".equals(action)) {
			    // a download has been cancelled
			    String from_uri = intent.getStringExtra("torretro.music.classikya.extra.FROM_URI");
			    // A cancel only changes the status; no broadcast goes to activities here.
			    if (from_uri != null && from_uri.length() > 0 && service.cache.contains(from_uri)) {
			    	service.cache.setStatus(from_uri, CacheStatus.CANCELLED);
			    }
			} else if ("torretro.music.classikya.FileDownloader.broadcast.ERROR".equals(action)) {
			    // an error occurred with a file being cached 
			    String from_uri = intent.getStringExtra("torretro.music.classikya.extra.FROM_URI");
			    if (from_uri != null && from_uri.length() > 0 && service.cache.contains(from_uri)) {
			    	// ERROR is stored before either error broadcast goes out.
			    	service.cache.setStatus(from_uri, CacheStatus.ERROR);
			    	String error_message = intent.getStringExtra("torretro.music.classikya.extra.ERROR_MESSAGE");
			    	if (error_message != null && error_message.length() > 0) {
				    	// The error message is sent with the url in the FILE extra; without a message
				    	// a generic error with an empty FILE is sent.
				    	service.broadcastErrorMessage(from_uri, error_message);		    		
			    	} else {
				    	service.broadcastError();
			    	}
			    }
			}   	
		}
	}

	/**
	 * Ends a save started by startSave. Every outcome (saved, cancelled or error) clears the
	 * saving state and then starts any pending load, so a failed save still lets the switch to the
	 * next file go ahead.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {

		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void onReceive(Context context, Intent intent) {
		    final String action = intent.getAction();
			if ("torretro.music.classikya.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// receive broadcast that saving is finished
				String filename = intent.getStringExtra("torretro.music.classikya.extra.FILENAME");
				if (filename != null && filename.equals(service.savingFile)) {
					service.broadcastSaved(filename);
					service.saving = false;
					service.savingFile = "";
					// if there is a pending load of another cache, proceed to it
					if (service.pendingLoad != null && service.pendingLoad.length() > 0) {
						// pendingLoad is cleared again after the call because startLoad skips a
						// file already in loadingFile and would then leave it set.
						service.startLoad(service.pendingLoad);
						service.pendingLoad = "";
					}
				}
			} else if ("torretro.music.classikya.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// receive broadcast that saving has been cancelled
				String filename = intent.getStringExtra("torretro.music.classikya.extra.FILENAME");
				if (filename != null && filename.equals(service.savingFile)) {
					service.broadcastCancelled(filename);
					service.saving = false;
					service.savingFile = "";
					// if there is a pending load of another cache, proceed to it
					if (service.pendingLoad != null && service.pendingLoad.length() > 0) {
						service.startLoad(service.pendingLoad);
						service.pendingLoad = "";
					}
				}
			} else if ("torretro.music.classikya.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("torretro.music.classikya.extra.FILENAME");
				if (filename != null && filename.equals(service.savingFile)) {
					service.broadcastError();
					service.saving = false;
					service.savingFile = "";
					// if there is a pending load of another cache, proceed to it
					if (service.pendingLoad != null && service.pendingLoad.length() > 0) {
						service.startLoad(service.pendingLoad);
						service.pendingLoad = "";
					}
				}
			}
		}
	}

	/**
	 * Ends a load started by startLoad; only LOADED changes loadedFile and cache, so after a
	 * cancel or error the earlier map stays in use.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;
		public AudioCacheLoaderReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}
		@SuppressWarnings("synthetic-access")
		@Override
		public void onReceive(Context context, Intent intent) {
		    final String action = intent.getAction();
			if ("torretro.music.classikya.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// receive broadcast that loading is finished, with data
				String filename = intent.getStringExtra("torretro.music.classikya.extra.FILENAME");
				if (filename != null && filename.equals(service.loadingFile)) {
					service.loadedFile = filename;
					// The parcelled map replaces the service's map completely, dropping the
					// in-memory entries and the listener that belonged to the old map.
					service.cache = (AudioCacheMap) intent.getParcelableExtra("torretro.music.classikya.extra.AUDIO_CACHE");
					if (filename.equals(service.pendingLoad)) {
						service.pendingLoad = "";
					}
					// The new map needs its own listener, since the one set in onCreate stayed on
					// the replaced map.
					service.cache.setListener(new LoadedCacheListener(this));
					service.broadcastLoaded(filename);
					service.loading = false;
					service.loadingFile = "";
				}
			} else if ("torretro.music.classikya.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// receive broadcast that loading has been cancelled
				String filename = intent.getStringExtra("torretro.music.classikya.extra.FILENAME");
				// The cancel is reported and loading state cleared; loadedFile and cache keep
				// their previous values.
				if (filename != null && filename.equals(service.loadingFile)) {
					service.broadcastCancelled(filename);
					service.loading = false;
					service.loadingFile = "";
				}
			} else if ("torretro.music.classikya.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("torretro.music.classikya.extra.FILENAME");
				if (filename != null && filename.equals(service.loadingFile)) {
					service.broadcastError();
					service.loading = false;
					service.loadingFile = "";
				}
			}
		}
	}
}
