/*
 * Handles playlist load, expand and save requests that arrive as intents, one at a time on the
 * IntentService worker thread, while cancel requests act at once on the main thread. Loading reads
 * a stored playlist only if it is recent enough. Expanding builds a larger playlist from the
 * current one plus string-array resources. Saving writes the current playlist to a file. The
 * result is held in a static field read through getPlaylist, and each state change is kept in
 * memory and committed to private preferences so the static status queries can see it.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio66841_PlaylistManager extends IntentService {

    /**
     * Prefix shared by the incoming actions (load, expand, save, cancel) and the outgoing
     * broadcast actions; each use appends its suffix.
     */
    private static final String ACTION = "torretro.music.classikya.Audio66841.PlaylistManager.";
    /**
     * Prefix for every extra key, both read from requests and written into broadcasts.
     */
    private static final String EXTRA = "torretro.music.classikya.PlaylistManager.";
    /**
     * Private preferences file in which setStatus keeps the last status under the key STATUS.
     */
    private static final String PREFS = "torretro.music.classikya.Audio66841.PlaylistManager";

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads and replaces them on the worker thread.
     */
    private volatile PlaylistFileStore playlistFile = null;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives a single service instance and is shared with every caller
     * of getPlaylist and setPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio66841_PlaylistManager() {
        super("Audio66841_PlaylistManager");
    }



    static Playlist getPlaylist() {
        return Audio66841_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns the stored playlist only when it is recent enough, else null; the status left behind
     * (FRESH, STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a cancelled open) tells the
     * caller why.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Assigning the field before opening lets a cancel request that arrives during the open
        // mark this store.
        playlistFile = new PlaylistFileStore();

        if (playlistFile != null) try {
            // Because the clock is read before the open, time spent opening is not counted in the
            // age.
            long now = System.currentTimeMillis();
            playlistFile.open(this, fileName);
            if (playlistFile.isFailed()) setStatus(LoadStatus.ERROR_LOADING);
            if (playlistFile.isCancelled() || playlistFile.isFailed()) return null;

            // age of the stored playlist; a negative age counts as stale
            long age = now - playlistFile.lastModified;
            // A max age of zero or less turns the age test off. With one day (86,400,000 ms), a
            // file modified two hours ago has age 7,200,000, so it is read and FRESH; one modified
            // 30 hours ago (108,000,000) is STALE and null is returned unread.
            if (maxAgeMillisecs <= 0 || (age >= 0 && age <=maxAgeMillisecs)) {
                playlist = playlistFile.readPlaylist(this);
                setStatus(LoadStatus.FRESH);
            }
            else setStatus(LoadStatus.STALE);

        } catch (FileNotFoundException e) {
            // This handler must precede the IOException one because FileNotFoundException is its
            // subclass; otherwise a missing file would never reach NOT_FOUND.
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Lets other components read the status the service last committed; UNKNOWN when none is
     * stored. A stored name that is not a LoadStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Always carries the current status name; the file name and playlist id are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "extra.STATUS", status.name());
        if (fileName != null) intent.putExtra(EXTRA + "extra.FILENAME", fileName);
        if (playlistId != null) intent.putExtra(EXTRA + "extra.PLAYLIST_ID", playlistId);
        this.sendBroadcast(intent);
    }



    /**
     * The service calls this before its LOADED and EXPANDED broadcasts, so receivers that then
     * call getPlaylist get the new playlist.
     */
    static void setPlaylist(Playlist playlist) {
        Audio66841_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Ends either in SAVED with a PLAYLIST_SAVED broadcast, or in ERROR_SAVING with an ERROR
     * broadcast when the playlist is null, the name is null or empty, or the write throws.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null ||
                fileName == null ||
                "".equals(fileName)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the store alone, so the write is not marked
        // cancelled.
        setStatus(LoadStatus.SAVING);

        playlistFile = new PlaylistFileStore(playlist);

        if (playlistFile != null) try {
            playlistFile.write(this, fileName);
            setStatus(LoadStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(ACTION + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA + "extra.FILENAME", fileName);
            sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously, so the status is stored before the next step runs and
     * readStatus in another component sees it.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * These queries read the committed value, so they report the last step this service recorded,
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING ||
                status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING ||
                status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Unless a save is under way, a store that is still pending or running is marked
        // cancelled; a pending or running expander is cancelled too.
        if (status != LoadStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) playlistFile.state = TaskState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }


    /**
     * Load, expand and save each set a starting status and end with a broadcast; a cancel intent
     * reaches this method too but does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION + "action.LOAD").equals(action)) {
                setStatus(LoadStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA + "extra.FILENAME");
                // Without the extra, the file may be at most one day old.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // An absent or empty name fails before any store is created.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                // Cancellation overrides the result: even a playlist read successfully is dropped,
                // and CANCELLED_LOADING is broadcast.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // The broadcast carries the status left by loadPlaylist, such as STALE or
                // NOT_FOUND, so receivers can tell why nothing loaded.
                if (playlist == null) {
                    Intent i = new Intent();
                    i.setAction(ACTION + "broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA + "extra.STATUS", status.name());
                    i.putExtra(EXTRA + "extra.FILENAME", fileName);
                    sendBroadcast(i);
                    return;
                }

                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(ACTION + "broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    this.setPlaylist(playlist);
                    i.putExtra(EXTRA + "extra.FILENAME", fileName);
                    sendBroadcast(i);
                }

            } else if ((ACTION + "action.EXPAND").equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Expansion extends the shared playlist; when there is none, ERROR_EXPANDING is
                // broadcast with neither a file name nor an id.
                final Playlist oldPlaylist = getPlaylist();

                if (oldPlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }

                final String oldPlaylistId = oldPlaylist.getId();

                // Each id names a string-array resource; an absent extra gives 0, which
                // getStringArray rejects with Resources.NotFoundException, so the request ends as
                // ERROR_EXPANDING.
                final int filesArrRid        = intent.getIntExtra(EXTRA + "extra.FILES_RES_ID",0);
                final int titlesArrRid       = intent.getIntExtra(EXTRA + "extra.TITLES_RES_ID", 0);
                final int descriptionsArrRid = intent.getIntExtra(EXTRA + "extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesArrRid   = intent.getIntExtra(EXTRA + "extra.TRACK_TYPES_RES_ID", 0);

                final String fileName = intent.getStringExtra(EXTRA + "extra.FILENAME");

                // Only an empty name is excluded here; a null name with the flag set still leads
                // to savePlaylist, which reports ERROR_SAVING.
                final boolean saveAfterExpanding = ! "".equals(fileName) && intent.getBooleanExtra(EXTRA + "extra.SAVE_AFTER_EXPANDING", false);

                Playlist newPlaylist = null;

                // When cancellation has already been requested, expansion is skipped and only the
                // cancellation is broadcast.
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.getId());
                    return;
                } else if (oldPlaylist != null) {


                    Resources resources = this.getResources();

                    if (resources != null) {
                        // The expander keeps the old id and title, copies the description, tracks,
                        // category and track types, then adds tracks built from the four resource
                        // arrays.
                        expander = new PlaylistExpander(oldPlaylist.getId(), oldPlaylist.getTitle());
                        if (expander != null) try {
                            String[] files              = resources.getStringArray(filesArrRid);
                            String[] titles             = resources.getStringArray(titlesArrRid);
                            String[] descriptions       = resources.getStringArray(descriptionsArrRid);
                            String[] trackTypes         = resources.getStringArray(trackTypesArrRid);
                            newPlaylist = expander
                                    .withDescription(oldPlaylist.getDescription())
                                    .withTracks(oldPlaylist.getTracks())
                                    .withCategory(oldPlaylist.getCategory())
                                    .withTrackTypes(oldPlaylist.getTrackTypes())
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        } catch (Resources.NotFoundException e) {
                            // newPlaylist stays null here and is reported below as ERROR_EXPANDING
                            // with the old id.
                            e.printStackTrace();
                        }
                    }
                }

                // A cancel that reached the expander during the build discards its result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                if (newPlaylist != null) setStatus(LoadStatus.EXPANDED);
                else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }

                if (newPlaylist != null) {
                    Intent i = new Intent();
                    i.setAction(ACTION + "broadcast.PLAYLIST_EXPANDED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    this.setPlaylist(newPlaylist);
                    i.putExtra(EXTRA + "extra.PLAYLIST_ID", newPlaylist.getId());
                    sendBroadcast(i);
                }

                // The save runs only after the EXPANDED broadcast, so receivers see EXPANDED first
                // and then SAVED or an error.
                if (saveAfterExpanding && newPlaylist != null) savePlaylist(newPlaylist, fileName);

            } else if ((ACTION + "action.SAVE").equals(action)) {
                // Saves whatever playlist is currently shared; when there is none, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = getPlaylist();
                final String fileName = intent.getStringExtra(EXTRA + "extra.FILENAME");


                setStatus(LoadStatus.SAVING);
                savePlaylist(playlist, fileName);

            } else if ((ACTION + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }



    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel acts at
     * once rather than waiting behind the running task. The worker checks the flag and the marked
     * store and expander once its load or expansion returns.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistFile != null) playlistFile.state = TaskState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
