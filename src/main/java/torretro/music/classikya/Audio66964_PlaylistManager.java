/*
 * Handles playlist load, expand and save requests one intent at a time on a background worker.
 * Each outcome is reported as a LoadStatus, kept in a field and in a private SharedPreferences
 * file, and as broadcasts. LOAD reads a named file through PlaylistFileStore and rejects it when
 * too old. EXPAND rebuilds the current playlist with tracks from four string-array resources via
 * PlaylistExpander and may then save it; SAVE writes the current playlist through a new store.
 * Playlists pass between requests and callers only through the static currentPlaylist, and a
 * CANCEL intent is acted on in onStartCommand, which flags the running store and expander and
 * stops the service.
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

public class Audio66964_PlaylistManager extends IntentService
{
    /**
     * Replaced by each load and each save, so cancellation from onStartCommand or onDestroy
     * reaches only the most recent store; volatile because those callbacks run on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistFileStore store;

    /**
     * Set only by EXPAND and kept afterwards, so a later LOAD on the same instance also checks
     * whether this earlier expander was cancelled.
     */
    private volatile PlaylistExpander expander;

    /**
     * Mirrors the value persisted by setStatus; savePlaylist and onDestroy branch on it, and every
     * status and error broadcast sends its name.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD and EXPAND read it to choose
     * CANCELLED_LOADING or CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Shared by all instances and callers: LOAD and EXPAND store their result here before
     * broadcasting, and EXPAND and SAVE take their input from here.
     */
    private static Playlist currentPlaylist;


    public Audio66964_PlaylistManager()
    {
        super("Audio66964_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Lets a caller supply the playlist that a following EXPAND or SAVE intent will read.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns null unless the file loads without cancellation or failure and is fresh enough. The
     * status is left as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or unchanged when the store
     * reports cancelled without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        store = new PlaylistFileStore();
        if (store != null)
        {
            try
            {
                // The clock is read before loading, so the age measured below does not include the
                // time spent reading the file.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed())
                {
                    // With the default max age of DateUtils.DAY_IN_MILLIS (86,400,000 ms), a file
                    // stamped 90,000,000 ms before now is STALE and yields null; a max age of zero
                    // or less turns the check off so any timestamp passes.
                    long filePlaylistAgeMillis = now - store.timestamp;
                    // If enforcing freshness and the file's age is negative or exceeds the maximum, the contents are stale.
                    if (!(maxAgeMillis > 0 && (filePlaylistAgeMillis < 0 || filePlaylistAgeMillis > maxAgeMillis)))
                    {
                        playlist = store.toPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                    }
                    else setStatus(LoadStatus.STALE);
                }
                else if (store.hasFailed()) setStatus(LoadStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                // A missing file is recorded as NOT_FOUND, kept apart from the ERROR_LOADING set
                // for other IOExceptions.
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The status name is the error detail, so callers set the failing status before calling; the
     * filename and playlist id extras are added only when non-null, while an empty filename is
     * still sent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("torretro.music.classikya.Audio66964.PlaylistManager.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("torretro.music.classikya.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            errorBroadcast.putExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            errorBroadcast.putExtra("torretro.music.classikya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorBroadcast);
    }

    /**
     * commit() writes synchronously on the calling thread, so the value is on disk before the next
     * step runs.
     */
    private void setStatus(LoadStatus status)
    {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences("torretro.music.classikya.Audio66964.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored string that is not a LoadStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper)
    {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("torretro.music.classikya.Audio66964.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            if (sharedPrefs.contains("STATUS"))
            {
                status = LoadStatus.valueOf(sharedPrefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * component of the app without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Cancel unfinished work, except a save in progress.
        if (status != LoadStatus.SAVING)
        {
            // A store used for saving is left alone, while the expander below is cancelled
            // whatever the status.
            if (store != null)
            {
                if (store.isPending() || store.isRunning())
                {
                    store.state = TaskState.CANCELLED;
                }
            }
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread for each queued intent in turn; a null intent or an unknown action
     * does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist = null;
        if (intent != null)
        {
            String action = intent.getAction();
            boolean saveAfterExpanding = false;

            if ("torretro.music.classikya.Audio66964.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored first so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME");
                // Without this extra, files older than one day are treated as stale.
                long maxAge = intent.getLongExtra("torretro.music.classikya.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING; the error
                // carries no filename extra when it is null.
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result, discarding a playlist that did load; the
                    // expander test sees an expander left from an earlier EXPAND on this instance.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        playlist = null;
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // Status stays FRESH as left by loadPlaylist; no separate loaded
                            // status is stored.
                            Intent loadedBroadcast = new Intent();
                            loadedBroadcast.setAction("torretro.music.classikya.Audio66964.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist itself is handed over through the static field.
                            currentPlaylist = playlist;
                            loadedBroadcast.putExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedBroadcast);
                        }
                    }
                    else
                    {
                        // Reached when loadPlaylist returned null without any cancellation, so the
                        // STATUS extra carries what it left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent messageBroadcast = new Intent();
                        messageBroadcast.setAction("torretro.music.classikya.Audio66964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        messageBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        messageBroadcast.putExtra("torretro.music.classikya.PlaylistManager.extra.STATUS", status.name());
                        messageBroadcast.putExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(messageBroadcast);
                    }
                }
                else
                {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("torretro.music.classikya.Audio66964.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPANDING is stored first, so isExpanding and both combined checks report true
                // for the whole expansion until the final status replaces it.
                setStatus(LoadStatus.EXPANDING);
                // EXPAND has input only after a LOAD, an earlier EXPAND or setCurrentPlaylist has
                // filled the static field.
                Playlist unexpandedPlaylist = currentPlaylist;
                String unexpandedPlaylistId = null;
                if (unexpandedPlaylist != null)
                {
                    unexpandedPlaylistId = unexpandedPlaylist.getId();
                    // The resource ids default to 0 when absent. getStringArray then throws
                    // Resources.NotFoundException, and the expansion fails with ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra("torretro.music.classikya.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("torretro.music.classikya.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("torretro.music.classikya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("torretro.music.classikya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME");
                    // A missing filename extra is null, which passes the empty-string test; with
                    // the save flag true, savePlaylist then receives null and reports
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("torretro.music.classikya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked once before building; a cancel arriving later is caught through the
                    // expander instead.
                    if (cancelled)
                    {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.getId());
                        return;
                    }
                    else if (unexpandedPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander is stored in the field before building so a CANCEL or
                            // onDestroy during the build can reach it.
                            expander = new PlaylistExpander(unexpandedPlaylist.getId(), unexpandedPlaylist.getName());
                            if (expander != null) try
                            {
                                // All four arrays are fetched before the builder chain runs, so
                                // one missing resource leaves playlist null and nothing partly
                                // built is used.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeIds = resources.getStringArray(trackTypesResId);

                                // Description, category, version and creation time are copied from
                                // the unexpanded playlist, id and name went to the constructor,
                                // and only the tracks come from the resources.
                                playlist = expander.setDescription(unexpandedPlaylist.getDescription()).setCategory(unexpandedPlaylist.getCategory()).setVersion(unexpandedPlaylist.getVersion()).setCreationTime(unexpandedPlaylist.getCreationTime()).addTracks(files, titles, descriptions, trackTypeIds).build();
                            }
                            catch (Resources.NotFoundException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Checked even when build returned a playlist, so a cancel during the build
                    // discards the result.
                    if (expander != null && expander.isCancelled())
                    {
                        playlist = null;
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                    else if (playlist != null)
                    {
                        // EXPANDED is stored before the broadcast; a following savePlaylist
                        // overwrites it with SAVING and then SAVED or ERROR_SAVING.
                        setStatus(LoadStatus.EXPANDED);
                        if (playlist != null)
                        {
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction("torretro.music.classikya.Audio66964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist itself is handed over through the static field.
                            currentPlaylist = playlist;
                            expandedBroadcast.putExtra("torretro.music.classikya.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(expandedBroadcast);
                        }
                        if (saveAfterExpanding)
                        {
                            // savePlaylist() sets and broadcasts status.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        // Reached when a resource was missing or build returned null; the
                        // unexpanded id is still reported.
                        playlist = null;
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                }
                else
                {
                    // With no current playlist there is no id to report, so the error has neither
                    // extra.
                    playlist = null;
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("torretro.music.classikya.Audio66964.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVE takes whatever playlist is current; a null one ends in ERROR_SAVING inside
                // savePlaylist.
                setStatus(LoadStatus.SAVING);
                playlist = currentPlaylist;
                savePlaylist(playlist, intent.getStringExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME"));
            }
            else if ("torretro.music.classikya.Audio66964.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Callers store SAVING or EXPANDED before calling, so the final check sees SAVED only after
     * the save below succeeds; a null playlist, a null or empty filename, or an IOException all
     * fall through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            if (filename != null && !"".equals(filename))
            {
                setStatus(LoadStatus.SAVING);
                // The save uses a new store built from the playlist, replacing any store from an
                // earlier load, so later cancellation targets this one.
                store = new PlaylistFileStore(playlist);
                if (store != null)
                {
                    try
                    {
                        store.save(this, filename);
                        // SAVED is stored only when save returns without throwing, and the saved
                        // broadcast follows it.
                        setStatus(LoadStatus.SAVED);

                        Intent savedBroadcast = new Intent();
                        savedBroadcast.setAction("torretro.music.classikya.Audio66964.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        savedBroadcast.putExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(savedBroadcast);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (status != LoadStatus.SAVED)
        {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
     * onHandleIntent is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if ("torretro.music.classikya.Audio66964.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            {
                // Unlike onDestroy, this marks the store cancelled even while a save is in
                // progress.
                cancelled = true;
                if (store != null)
                {
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy and its own cancellation checks.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
