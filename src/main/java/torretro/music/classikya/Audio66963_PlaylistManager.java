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
 * Manages playlists, including playlist expansion and their persistence.
 *
 */
public class Audio66963_PlaylistManager extends IntentService {

    /*--[ CONSTANTS ]----------------------------------------------------------------------------*/

    public static final String LABEL = "Audio66963_PlaylistManager";

    /** Name of action for loading a playlist file into memory. */
    public static final String ACTION_LOAD =
        "torretro.music.classikya.Audio66963.PlaylistManager.action.LOAD";

    /** Name of action for saving the current playlist to a file. */
    public static final String ACTION_SAVE =
        "torretro.music.classikya.Audio66963.PlaylistManager.action.SAVE";

    /** Name of action that cancels running load and expand operations. */
    public static final String ACTION_CANCEL =
        "torretro.music.classikya.Audio66963.PlaylistManager.action.CANCEL";

    /** Name of action for expanding playlists in background threads to intent services. */
    public static final String ACTION_EXPAND =
        "torretro.music.classikya.Audio66963.PlaylistManager.action.EXPAND";

    /** Name of broadcast sent after a playlist has been loaded. */
    public static final String ACTION_PLAYLIST_LOADED =
        "torretro.music.classikya.Audio66963.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Name of broadcast sent when no playlist could be loaded. */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
        "torretro.music.classikya.Audio66963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Name of broadcast sent after a playlist has been expanded. */
    public static final String ACTION_PLAYLIST_EXPANDED =
        "torretro.music.classikya.Audio66963.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Name of broadcast sent after a playlist has been saved. */
    public static final String ACTION_PLAYLIST_SAVED =
        "torretro.music.classikya.Audio66963.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Name of broadcast sent when an operation failed or was cancelled. */
    public static final String ACTION_PLAYLIST_MANAGER_BROADCAST_ERROR =
        "torretro.music.classikya.Audio66963.PlaylistManager.broadcast.ERROR";

    /** Name of an intent extra with filename to load into memory or to save to. */
    public static final String EXTRA_FILENAME =
        "torretro.music.classikya.PlaylistManager.extra.FILENAME";

    /** Name of an intent extra with maximum age in milliseconds of playlist files to load. */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "torretro.music.classikya.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Name of an intent extra which tells whether the expanded playlist should be saved or not. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "torretro.music.classikya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Name of an intent extra with array of filenames of static resource to expand. */
    public static final String EXTRA_FILES_RES_ID =
        "torretro.music.classikya.PlaylistManager.extra.FILES_RES_ID";

    /** Name of an intent extra with array of titles of static resource to expand. */
    public static final String EXTRA_TITLES_RES_ID =
        "torretro.music.classikya.PlaylistManager.extra.TITLES_RES_ID";

    /** Name of an intent extra with array of descriptions of static resource to expand. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "torretro.music.classikya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Name of an intent extra with array of track type names of static resource for expanding. */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "torretro.music.classikya.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Name of an intent extra with current operation's status of playlist manager. */
    public static final String EXTRA_STATUS =
        "torretro.music.classikya.PlaylistManager.extra.STATUS";

    /** Name of an intent extra with ID of playlist. */
    public static final String EXTRA_PLAYLIST_ID =
        "torretro.music.classikya.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Shared preferences file that holds the persisted status, so other components can query it
     * through readStatus without a reference to this service.
     */
    private static final String PREFS_NAME =
        "torretro.music.classikya.Audio66963.PlaylistManager";

    /** Shared preferences key under which the current status is stored. */
    private static final String PREFS_KEY = "STATUS";

    /*--[ MEMBER VARIABLES ]---------------------------------------------------------------------*/

    private volatile LoadStatus status;
    /**
     * Set by ACTION_CANCEL in onStartCommand, which runs on the main thread while onHandleIntent
     * runs on the worker thread; volatile makes the flag visible there. It is never reset within
     * one instance, so once set, later intents queued on this instance see it too.
     */
    private volatile boolean cancelled;

    /** Store used to load and save playlist files. */
    private volatile PlaylistFileStore loader;

    /** Expands playlists with tracks taken from resources. */
    private volatile PlaylistExpander expander;

    /**
     * Cached static copy of playlist that has just been successfully loaded or expanded, which can
     * be then retrieved with {@link #getCurrentPlaylist()}.
     */
    private static Playlist currentPlaylist;

    /*--[ CONSTRUCTORS ]-------------------------------------------------------------------------*/

    public Audio66963_PlaylistManager() {
        // The label names the worker thread used by IntentService.
        super(LABEL);
        // Starts as UNKNOWN so broadcastError can always call status.name() without a null check.
        status = LoadStatus.UNKNOWN;
    }

    /*--[ INTENT SERVICE THREAD LOGIC ]----------------------------------------------------------*/

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The loader is left alone while saving so that a save already under way can finish. The
     * expander is cancelled in every status.
     */
    @Override
    public void onDestroy() {
        // Avoid cancelling the loader while it is saving, otherwise cancel whatever still runs
        if (status != LoadStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = TaskState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * ACTION_CANCEL is handled here, not in onHandleIntent, because IntentService queues intents
     * one after another; a cancel placed in the queue would only run after the work it is meant to
     * stop. The intent is still passed to super, so it also reaches onHandleIntent later, where it
     * matches no action and does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null)
                    loader.state = TaskState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // stopSelf ends the service once the queue drains, and onDestroy then cancels
                // whatever is still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads, expands or saves a playlist depending on the intent's action.
     *
     * @param intent The intent that started this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);

                // A missing or empty filename does not reach loadPlaylist; it is reported as
                // ERROR_LOADING in the else branch below.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

                // A maxAge of zero or less turns off the staleness check inside loadPlaylist. The
                // default of 86400000 ms is 24 h × 3600 s × 1000 ms.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result is used, so a playlist read just
                    // before the cancel arrived is dropped and never published.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_LOADING);

                        // Notify whoever wants to know that playlist loading was cancelled,
                        // providing them the filename whose loading has just been cancelled
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // Notify subscribed objects that the playlist has just been loaded
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist get the new playlist.
                            Audio66963_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is STALE, NOT_FOUND or ERROR_LOADING. Receivers can tell
                        // these cases apart by this extra.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }

                else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            /*----------------------------------------------------------------------------------------
             * Expanding a playlist in memory
             *--------------------------------------------------------------------------------------*/

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Expanding works on the playlist cached in static memory by an earlier load or
                // expand; it fails if nothing is cached.
                Playlist playlist = getCurrentPlaylist();

                if (playlist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistID = playlist.getId();

                    // A missing resource id defaults to 0. getStringArray then throws
                    // Resources.NotFoundException, and the expansion fails with ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist;

                    if (cancelled) {
                        expandedPlaylist = null;

                        // Notify whoever wants to know that playlist expanding was cancelled,
                        // providing them the ID of the playlist whose expanding has just been
                        // cancelled
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The expander is kept in a field so onStartCommand and onDestroy can
                            // cancel it from other threads while build runs.
                            expander = new PlaylistExpander(playlist.getId(), playlist.getName());

                            if (expander != null) {
                                try {
                                    final String[] tracks = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] tracktypes = resources.getStringArray(trackTypesResId);

                                    expandedPlaylist = expander.withTracks(playlist.getTracks())
                                        .with(playlist.getDescription())
                                        .with(playlist.getCreatedAt())
                                        .with(playlist.getUpdatedAt())
                                        .addTracks(tracks, titles, descriptions, tracktypes)
                                        .build();
                                } catch (Resources.NotFoundException nfe) {
                                    nfe.printStackTrace();
                                    expandedPlaylist = null;
                                }
                            } else
                                expandedPlaylist = null;
                        } else
                            expandedPlaylist = null;
                    } else
                        expandedPlaylist = null;

                    // A cancel that arrives while build runs turns this result into
                    // CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        // Notify whoever wants to know that playlist expanding was cancelled,
                        // providing them the ID of the playlist whose expanding has just been
                        // cancelled
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }

                    // Publish the expanded playlist and save it, if requested in the intent's extras
                    else if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);

                        // Notify subscribed objects that the playlist has just been expanded
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the cached one before receivers are
                            // told, so the ID in the broadcast matches getCurrentPlaylist().
                            Audio66963_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }

                        // The save happens after the EXPANDED broadcast, so a save failure does
                        // not undo the expand. It sends its own SAVED or ERROR broadcast.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
            }

            /*----------------------------------------------------------------------------------------
             * Saving a playlist to a file
             *--------------------------------------------------------------------------------------*/

            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist writes SAVING again; an empty or missing current playlist or
                // filename ends as ERROR_SAVING.
                setStatus(LoadStatus.SAVING);

                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * The error broadcast always carries the current status. The filename and playlist ID are
     * added only when they are not null, so receivers must check whether each extra is present.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_MANAGER_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistID != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        sendBroadcast(broadcastIntent);
    }

    /*--[ BACKGROUND SERVICE LOGIC ]-------------------------------------------------------------*/

    /**
     * Loads general playlist data.
     *
     * @param filename Name of internal storage file to load the playlist from.
     * @param maxAgeMillisecs File must not be older than this number of milliseconds, otherwise
     * the status becomes {@code STALE} and no playlist is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null unless the file is fresh and was read, so STALE, cancel, failure and
        // exceptions all return null.
        Playlist loadedPlaylist = null;

        // The field is replaced, not reused, so cancel requests reach only the newest load or
        // save.
        loader = new PlaylistFileStore();

        if (loader != null) {
            try {
                // The time is taken before the load, so a slow read does not add to the file's
                // measured age.
                final long now = System.currentTimeMillis();

                // Load playlist from file
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long ageMillisecs = now - loader.timestamp;

                    // A negative age means a timestamp in the future, for example after the clock
                    // was set back. That case counts as stale too. Example: with maxAge 86400000
                    // and an age of 90000000, the file is STALE.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(LoadStatus.STALE);
                    }

                    // Otherwise read file back into memory
                    else {
                        loadedPlaylist = loader.readPlaylist(this);

                        setStatus(LoadStatus.FRESH);
                    }
                } else if (loader.isFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            }

            catch (FileNotFoundException fnfe) {
                setStatus(LoadStatus.NOT_FOUND);
            }

            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }



    /*--[ UTIL METHODS ]--------------------------------------------------------------------------*/

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Reads the last stored status from shared preferences. */
    static LoadStatus readStatus(final ContextWrapper wrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;

        final SharedPreferences sharedPrefs = wrapper.getSharedPreferences(
            PREFS_NAME, MODE_PRIVATE);

        if (sharedPrefs != null)
            if (sharedPrefs.contains(PREFS_KEY)) {
                // valueOf throws IllegalArgumentException if the stored string matches no
                // LoadStatus name.
                status = LoadStatus.valueOf(sharedPrefs.getString(PREFS_KEY,
                    LoadStatus.UNKNOWN.name()));
            }

        return status;
    }

    /**
     * Replaces current playlist with the specified one.
     *
     * @param newPlaylist Playlist, possibly {@code null}, that is stored in {@link #currentPlaylist}.
     */
    static void setCurrentPlaylist(final Playlist newPlaylist) {
        // This is a static field with no synchronization; it is written only from the worker
        // thread in the code shown here.
        currentPlaylist = newPlaylist;
    }

    /**
     * Writes the specified playlist to an internal storage file.
     *
     * @param playlist The playlist to write.
     * @param filename Filename of the existing or a new internal storage file to create.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Any of these failing, or an IOException, falls through to the ERROR_SAVING broadcast
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);

            loader = new PlaylistFileStore(playlist);

            if (loader == null)
                return;

            try {
                loader.save(this, filename);

                setStatus(LoadStatus.SAVED);

                // Notify subscribed objects that the playlist has just been saved to file
                final Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);

                // The return skips the error handling below, which only the failure paths reach.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first so that broadcasts read the new status. commit writes
     * synchronously, so readStatus in other components sees it at once, before any broadcast is
     * sent.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;

        final SharedPreferences sharedPrefs = getSharedPreferences(
            PREFS_NAME, MODE_PRIVATE);

        if (sharedPrefs != null) {
            final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(PREFS_KEY, status.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * Checks if a playlist is being expanded.
     *
     * @param wrapper Context wrapper object to use.
     * @return {@code true} if the stored status is {@code EXPANDING}, {@code false} otherwise.
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        return readStatus(wrapper) == LoadStatus.EXPANDING;
    }

    /**
     * Checks whether a playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final LoadStatus status = readStatus(wrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    /**
     * This reads the persisted status, which can still say SAVING or EXPANDING after the service
     * has been killed in the middle of an operation.
     */
    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final LoadStatus status = readStatus(wrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }
}
