/*
 * Carries out playlist requests sent as intents with LOAD, EXPAND, SAVE and CANCEL actions,
 * processing them one at a time on the IntentService worker thread. Progress is a LoadStatus that
 * setStatus keeps in an instance field and also saves by name in private SharedPreferences, where
 * the static getStatus, isLoading, isSaving and isExpanding checks read it from any context.
 * Results and failures go out as broadcasts carrying the file name, playlist ID or status as
 * extras. A PlaylistFileStore performs file I/O and a PlaylistExpander builds the expanded
 * playlist; both are held in volatile fields so onStartCommand and onDestroy on the main thread
 * can cancel them mid-run. The current playlist lives in a static field shared across instances.
 */
package torretro.music.classikya;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages playlist file I/O and population. Runs as a service, performing its background
 * tasks in a separate thread.
 */
public class Audio66850_PlaylistManager extends IntentService {
    /**
     * Being static, it survives service restarts within the process; EXPAND and SAVE operate on
     * it, and only a successful load or expansion, or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onStartCommand when a CANCEL arrives and never cleared afterwards, so it remains true
     * until this instance is destroyed.
     */
    private volatile boolean cancelled;
    /**
     * The STATUS extra in broadcastError is read from here, so setStatus has to run before any
     * error broadcast.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Volatile since the worker thread writes these tasks while the main thread reads and cancels
     * them in onStartCommand and onDestroy.
     */
    private volatile PlaylistExpander expanderTask;
    /**
     * Each load and each save installs a new store here, so it holds the latest file operation.
     */
    private volatile PlaylistFileStore storageTask;

    public Audio66850_PlaylistManager() {
        super("Audio66850_PlaylistManager");
    }

    /**
     * Gets the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads the playlist from the specified file, unless it is older than
     * maxAgeMillis or dated in the future (if maxAgeMillis <= 0, there is no maximum age).
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // The result is null unless the file loads, is neither cancelled nor failed, and passes
        // the age check; status then records STALE, NOT_FOUND or ERROR_LOADING, and a cancelled
        // load leaves status untouched.
        Playlist p = null;
        storageTask = new PlaylistFileStore();
        if (storageTask != null) {
            try {
                // Taken before loading, so the load's own duration is not counted in the file's
                // age.
                final long now = System.currentTimeMillis();
                storageTask.load(this, fileName);
                if (!storageTask.isCancelled() && !storageTask.hasFailed()) {
                    final long age = now - storageTask.timestamp;
                    // Example: with maxAgeMillis 86,400,000, a timestamp 3,600,000 ms in the past
                    // is FRESH, one 90,000,000 ms in the past is STALE, and a timestamp later than
                    // now gives a negative age, which is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        p = storageTask.readPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                    }
                } else if (storageTask.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Gets the LoadStatus for the specified context.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        // Gives UNKNOWN until setStatus has stored a value; the preferences name must equal the
        // one used by setStatus. An unrecognised stored name makes valueOf throw
        // IllegalArgumentException.
        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(
                "torretro.music.classikya.Audio66850.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = LoadStatus.valueOf(sp.getString("STATUS", 
                    LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Broadcasts error status.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction("torretro.music.classikya.Audio66850.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, not an argument, so the most recent setStatus value is what gets
        // reported; the optional extras are skipped when null.
        broadcast.putExtra("torretro.music.classikya.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcast.putExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistID != null) {
            broadcast.putExtra("torretro.music.classikya.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Null playlist, null name or empty name all bypass the save and reach ERROR_SAVING plus
        // an error broadcast, the same path an IOException takes.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(LoadStatus.SAVING);
            // With storageTask now pointing at this save, a subsequent CANCEL targets it rather
            // than any earlier load.
            storageTask = new PlaylistFileStore(playlist);
            if (storageTask == null) {
                return;
            }
            try {
                storageTask.save(this, fileName);
                setStatus(LoadStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction("torretro.music.classikya.Audio66850.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(broadcast);

                // The early return keeps a saved playlist from also being reported as
                // ERROR_SAVING.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /** 
     * Sets the specified status. The value is also saved in SharedPreferences.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;

        final String PREF_NAME = "torretro.music.classikya.Audio66850.PlaylistManager";
        final String PREF_STATUS = "STATUS";

        SharedPreferences sp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() persists synchronously on the calling thread, so other components see
                // the new status as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns whether the playlist manager is still expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        final LoadStatus status = getStatus(context);
        return status == LoadStatus.EXPANDING;
    }

    /**
     * Returns whether the playlist manager is still loading/expanding a playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        final LoadStatus status = getStatus(context);
        // Reads only the persisted value, so it shows the last status written by any instance of
        // this service, whether or not that request completed.
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    /**
     * Returns whether the playlist manager is still saving/expanding a playlist.
     */
    static boolean isSaving(ContextWrapper context) {
        final LoadStatus status = getStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While SAVING the storage task is not touched, so an unfinished save is not cancelled on
        // destroy; in any other state a pending or running task is marked CANCELLED through its
        // state field.
        if (status != LoadStatus.SAVING) {
            if (storageTask != null) {
                if (storageTask.isPending()) {
                    storageTask.state = TaskState.CANCELLED;
                } else if (storageTask.isRunning()) {
                    storageTask.state = TaskState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whether pending or running; a completed expander is not
        // touched.
        if (expanderTask != null) {
            if (expanderTask.isPending()) {
                expanderTask.cancel();
            } else if (expanderTask.isRunning()) {
                expanderTask.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent cmdIntent) {
        // Executed within a background thread

        if (cmdIntent == null) return;

        // Intents are delivered here one after another by IntentService, so each request waits for
        // the previous one; a CANCEL was already handled in onStartCommand and is ignored here.
        String action = cmdIntent.getAction();
        if ("torretro.music.classikya.Audio66850.PlaylistManager.action.LOAD".equals(action)) {
            /**
             * Loads the specified file.
             * Extras (cmdIntent.getXXXExtra()):
             * - FILENAME Name of file to load.
             * - MAX_AGE_MILLISECS Maximum age of file in milliseconds (default 1 day).
             */
            setStatus(LoadStatus.LOADING);

            String fileName = cmdIntent.getStringExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME");
            // Equals 86,400,000 ms, one day; a caller passing 0 or less disables the age limit in
            // loadPlaylist.
            final long DEFAULT_MAX_AGE = (long)24*60*60*1000;
            long maxAge = cmdIntent.getLongExtra("torretro.music.classikya.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DEFAULT_MAX_AGE);
            // A null or empty name fails as ERROR_LOADING before any file access.
            if (fileName == null || "".equals(fileName)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            Playlist p = loadPlaylist(fileName, maxAge);
            // Checked after loading, cancellation overrides the result: a playlist that did load
            // is dropped and CANCELLED_LOADING is reported. The cancelled flag covers a CANCEL
            // received before this request started.
            if (cancelled || (storageTask != null && storageTask.isCancelled()) 
                    || (expanderTask != null && expanderTask.isCancelled())) {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            } else {
                if (p != null) {
                    if (p != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("torretro.music.classikya.Audio66850.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so getCurrentPlaylist already returns the
                        // loaded playlist when receivers react.
                        setCurrentPlaylist(p);
                        broadcast.putExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("torretro.music.classikya.Audio66850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Gives receivers the reason, usually STALE, NOT_FOUND or ERROR_LOADING from
                    // loadPlaylist.
                    broadcast.putExtra("torretro.music.classikya.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                }
            }
        } else if ("torretro.music.classikya.Audio66850.PlaylistManager.action.EXPAND".equals(action)) {
            /**
             * Expands the current playlist.
             * Extras (cmdIntent.getXXXExtra()):
             * - FILES_RES_ID Resource ID of string array of track files.
             * - TITLES_RES_ID Resource ID of string array of track titles.
             * - DESCRIPTIONS_RES_ID Resource ID of string array of track descriptions.
             * - TRACK_TYPES_RES_ID Resource ID of string array of track types.
             * - SAVE_AFTER_EXPANDING Whether to save the expanded playlist
             *                      to FILENAME after expanding.
             * - FILENAME Name of file to save.
             */

            setStatus(LoadStatus.EXPANDING);

            // Copying the static field to a local keeps the source fixed even if
            // setCurrentPlaylist runs during expansion; when it is null the request fails as
            // ERROR_EXPANDING with no extras besides status.
            final Playlist source = currentPlaylist;
            if (source == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String sourceID = source.getId();

            // Absent resource IDs default to 0; getStringArray rejects 0 with
            // Resources.NotFoundException, destination stays null, and ERROR_EXPANDING is
            // reported.
            int filesResID = cmdIntent.getIntExtra(
                    "torretro.music.classikya.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResID = cmdIntent.getIntExtra(
                    "torretro.music.classikya.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResID = cmdIntent.getIntExtra(
                    "torretro.music.classikya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int typeIDsResID = cmdIntent.getIntExtra(
                    "torretro.music.classikya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = cmdIntent.getStringExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME");
            // Only true when SAVE_AFTER_EXPANDING is set and the name is not empty; a null name
            // passes here and savePlaylist then reports ERROR_SAVING.
            boolean save = !"".equals(fileName) && cmdIntent.getBooleanExtra(
                    "torretro.music.classikya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Resources resources;
            Playlist destination = null;
            // A CANCEL received before expansion begins is reported as CANCELLED_EXPANDING and
            // ends the request.
            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.getId());
                return;
            } else if (source != null && (resources = getResources()) != null) {
                // Assigned to the field before building so that a CANCEL or onDestroy during the
                // build can reach it.
                expanderTask = new PlaylistExpander(source.getId(), source.getName());
                if (expanderTask != null) try {
                    String[] files = resources.getStringArray(filesResID);
                    String[] titles = resources.getStringArray(titlesResID);
                    String[] descriptions = resources.getStringArray(descriptionsResID);
                    String[] typeIDs = resources.getStringArray(typeIDsResID);

                    // The source's creation time, description, tracks and tags are passed to the
                    // builder, followed by the four resource arrays; build() returns the playlist
                    // that takes the source's place.
                    destination = expanderTask.setCreationTime(source.getCreationTime())
                            .with(source.getDescription())
                            .with(source.getTracks())
                            .with(source.getTags())
                            .addTracks(files, titles, descriptions, typeIDs)
                            .build();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Cancellation during the build overrides the built result, matching the LOAD branch.
            if (expanderTask != null && expanderTask.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourceID);
            } else if (destination != null) {
                setStatus(LoadStatus.EXPANDED);

                if (destination != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("torretro.music.classikya.Audio66850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored first so that PLAYLIST_EXPANDED receivers can fetch the new playlist
                    // immediately.
                    setCurrentPlaylist(destination);
                    broadcast.putExtra("torretro.music.classikya.PlaylistManager.extra.PLAYLIST_ID", destination.getId());
                    sendBroadcast(broadcast);
                }

                // The save runs after EXPANDED is announced, moving status on to SAVING and then
                // SAVED or ERROR_SAVING, each with a broadcast of its own.
                if (save) {
                    savePlaylist(destination, fileName);
                }
            } else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, sourceID);
            }
        } else if ("torretro.music.classikya.Audio66850.PlaylistManager.action.SAVE".equals(action)) {
            /**
             * Saves the currently-loaded playlist.
             * Extras (cmdIntent.getXXXExtra()):
             * - FILENAME Name of file.
             */
            setStatus(LoadStatus.SAVING);

            // savePlaylist repeats SAVING and ends in ERROR_SAVING when there is no current
            // playlist or the name is null or empty.
            String fileName = cmdIntent.getStringExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, fileName);
        } else if ("torretro.music.classikya.Audio66850.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent cmdIntent, int flags, int startId) {
        // Called on the main thread for each incoming intent before super queues it for
        // onHandleIntent, so a CANCEL can reach tasks the worker is busy with.
        if (cmdIntent != null) {
            if ("torretro.music.classikya.Audio66850.PlaylistManager.action.CANCEL".equals(cmdIntent.getAction())) {
                cancelled = true;
                if (storageTask != null) {
                    storageTask.state = TaskState.CANCELLED;
                }
                if (expanderTask != null) {
                    expanderTask.cancel();
                }
                // stopSelf() requests the service to stop, and onDestroy then cancels whatever
                // tasks are still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(cmdIntent, flags, startId);
    }
}
