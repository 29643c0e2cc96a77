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
 * <p>
 * IntentService used to load, expand and save playlists on a separate thread.
 * Reads and writes the playlist file using PlaylistFileStore objects.
 * Instantiates PlaylistExpander objects to handle the expansion of the basic playlists.
 * </p>
 */
public class Audio66954_PlaylistManager extends IntentService {

    /**
     * The PlaylistFileStore that does the hard work in this service.
     */
    private volatile PlaylistFileStore ioTask;

    /**
     * The PlaylistExpander that does the hard work in this service.
     */
    private volatile PlaylistExpander expandTask;


    /**
     * Status of playlist-loading, represented as a LoadStatus enumerated value.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;


    /**
     * Current playlist which is used by activities in the main GUI
     */
    private static Playlist currentPlaylist;


    /**
     * Cancellation flag.
     * True if the user ordered to cancel the task.
     * False when the task is created.
     */
    private volatile boolean cancelled;


    /**
     * Required default no-arg constructor.
     */
    public Audio66954_PlaylistManager() {
        // The worker thread takes this name; IntentService needs a no-arg constructor so the
        // system can instantiate the service.
        super("Audio66954_PlaylistManager");
    }


    /**
     * Returns the current playlist.
     *
     * @return  the current playlist, or null if none was set.
     */
    static Playlist getCurrentPlaylist() {
        // The field is static, so the value outlives any single service instance and is shared
        // with the activities that read it.
        return currentPlaylist;
    }


    /**
     * Helper method that reads a playlist from a local file, constructing a
     * playlist object. Uses ioTask, a PlaylistFileStore object specific to this class.
     * <p>
     * If the contents of the file are older than maxAgeMillis milliseconds,
     * this method returns null.
     *
     * @param filename      the name of the local file.
     * @param maxAgeMillis  the maximum age of the file's contents in milliseconds.
     * @return              a Playlist object that contains the loaded contents. Null if
     *                      something went wrong.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long now;
        long age;
        Playlist playlist = null;

        // A new store is made on every load, replacing whatever ioTask a previous request left
        // behind, so onDestroy and a cancel only reach the latest one.
        ioTask = new PlaylistFileStore();

        if (ioTask != null) {
            try {
                // The clock is read before the load so that the age measured below does not
                // include the time spent reading the file.
                now = System.currentTimeMillis();

                ioTask.load(this, filename);

                // A failed load sets ERROR_LOADING and returns null; a cancelled one leaves the
                // status as it was, LOADING, and the caller reports the cancellation.
                if (ioTask.isCancelled() || ioTask.hasFailed()) {
                    // the task wasn't completed
                    if (ioTask.hasFailed()) {
                        setStatus(LoadStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: now = 1,000,000 and a timestamp of 900,000 give an age of 100,000
                    // ms, well inside the default of 86,400,000 ms (one day).
                    age = now - ioTask.timestamp;
                    // A maxAgeMillis of zero or less turns the age check off; a negative age means
                    // the stored timestamp is later than the current clock and is treated as stale
                    // too.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // the data we loaded is too old (or was loaded in the future!?)
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = ioTask.readPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fne) {
                // this isn't necessarily an error. It simply means that we'll have to build
                // the list anew.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ioe) {
                // Any other I/O failure is logged and reported as ERROR_LOADING, and null is
                // returned.
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;

    }


    /**
     * Uses SharedPreferences to query the status of the last playlist task executed.
     *
     * @param context   a context for getting the default application status from SharedPreferences
     * @return          the status of the last loading, expanding or saving operation
     */
    static LoadStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet, which is the case before the first
        // setStatus call.
        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences sharedPref = context.getSharedPreferences("torretro.music.classikya.Audio66954.PlaylistManager", MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not a LoadStatus name,
            // so the stored value must only ever come from setStatus.
            status = LoadStatus.valueOf(sharedPref.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * Broadcast an error message where recipients may be interested in the name of the
     * playlist-file that was being loaded, saved or expanded, the object ID of the playlist
     * being expanded, or both.
     *
     * @param fileName      the full path of the local file to which the playlist was being saved.
     *                      May be null.
     * @param playlistID    the ID of the playlist being expanded.
     *                      May be null.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("torretro.music.classikya.Audio66954.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so callers must set it before broadcasting for
        // receivers to see the right outcome.
        broadcastIntent.putExtra("torretro.music.classikya.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcastIntent.putExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra("torretro.music.classikya.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(broadcastIntent);
    }


    /**
     * Sets the current playlist. For SERVICE-USE ONLY.
     *
     * @param playlist  the playlist object to set as the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Helper method to save a playlist to a local file, building on a PlaylistFileStore object.
     *
     * @param playlist      the Playlist object to save.
     * @param filename      the full path of the local file to which the playlist object will be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or missing file name, or no playlist, fails at once without touching the store.
        if(playlist == null || filename == null || "".equals(filename)) {
            // something's wrong with the data we were sent
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            // SAVING is recorded before the write so that onDestroy leaves the save running
            // instead of cancelling it.
            setStatus(LoadStatus.SAVING);

            ioTask = new PlaylistFileStore(playlist);

            if (ioTask != null) {
                try {
                    ioTask.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("torretro.music.classikya.Audio66954.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    // The early return skips the error reporting below; only a failed save falls
                    // through to it.
                    return;

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

            // If we get here, it means something went wrong.
            // We would have returned otherwise.
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Sets the playlist-manager status.
     *
     * @param newStatus the new status to set.
     */
    private void setStatus(LoadStatus newStatus) {
        // The status is kept in memory for the broadcasts and in SharedPreferences so that static
        // queries from other components can read it.
        status = newStatus;

        SharedPreferences sharedPref = getSharedPreferences("torretro.music.classikya.Audio66954.PlaylistManager", MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so a status read right after this call sees the
                // new value; this runs on the worker thread, where blocking is acceptable.
                editor.commit();
            }
        }

    }


    /**
     * Queries the status of the last playlist task executed.
     *
     * @param context   a context from which to query the status of the last loading, expanding or saving operation
     * @return          true if the playlist-expanding task is running, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reflects the last stored status, not a live check; a crash during expansion leaves
        // EXPANDING stored until the next setStatus.
        return (getStatus(context) == LoadStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus appStatus = getStatus(context);
        return appStatus == LoadStatus.LOADING || appStatus == LoadStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus appStatus = getStatus(context);
        return appStatus == LoadStatus.SAVING || appStatus == LoadStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * Called when the service is being terminated. Cancel any ongoing thread operations, or let
     * the save operation finish.
     */
    @Override
    public void onDestroy() {
        // Should we cancel any ongoing ioTask operation?
        // No, if the user ordered to save the playlist.
        if (status != LoadStatus.SAVING && ioTask != null) {
            // Cancelling is done by setting the state field directly; the store is expected to
            // notice it while it runs.
            if (ioTask.isRunning() || ioTask.isPending()) {
                ioTask.state = TaskState.CANCELLED;
            }
        }

        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }


    /**
     * Handles the load, expand and save actions on the service's worker thread and
     * broadcasts the outcome of each.
     *
     * @param intent the intent delivered to the service via startService().
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        Playlist playlist = null;
        Playlist original;
        String filename;
        long maxAgeMillis;
        int filesRes, titlesRes, descriptionsRes, trackTypesRes;
        String[] files, titles, descriptions, trackTypes;
        String playlistID = null;
        boolean saveAfterExpanding;
        Resources res;

        if(intent != null) {
            action = intent.getAction();

            // Actions are matched against this class's own prefix, so intents aimed at the other
            // manager class are ignored here.
            if("torretro.music.classikya.Audio66954.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(LoadStatus.LOADING);

                filename = intent.getStringExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86,400,000 ms, which is 24 hours.
                maxAgeMillis = intent.getLongExtra("torretro.music.classikya.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // we test for cancellation to make sure we're not trying to broadcast
                    // if the user asked to cancel the task
                    if (cancelled || (ioTask != null && ioTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // broadcast playlist-loaded
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("torretro.music.classikya.Audio66954.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is only replaced on success; a failed or stale
                            // load keeps the previous one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("torretro.music.classikya.Audio66954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why nothing was loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("torretro.music.classikya.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // no file name to load from
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }


            } else if ("torretro.music.classikya.Audio66954.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(LoadStatus.EXPANDING);

                saveAfterExpanding = false;
                // Expansion works from the playlist that was most recently loaded or expanded, so
                // a LOAD must have succeeded before an EXPAND.
                original = currentPlaylist;

                if(original == null) {
                    // playlist is reported to be null
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistID = original.getId();

                    // The resource ids default to 0 when the extra is missing, and
                    // getStringArray(0) throws Resources.NotFoundException.
                    filesRes = intent.getIntExtra("torretro.music.classikya.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesRes = intent.getIntExtra("torretro.music.classikya.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsRes = intent.getIntExtra("torretro.music.classikya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesRes = intent.getIntExtra("torretro.music.classikya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME");
                    // A null file name still enables saving here; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("torretro.music.classikya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }

                    if (cancelled) {
                        // user asked to cancel the task after its startup;
                        // let app know
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.getId());
                        return;
                    } else if (original == null) {
                        // received playlist is null
                    } else {
                        res = getResources();
                        if (res != null) {
                            // The expander carries over the id, title, description, category, type
                            // and tags of the original, and adds the tracks read from the four
                            // arrays.
                            expandTask = new PlaylistExpander(original.getId(), original.getTitle());
                            if (expandTask != null) try {
                                files = res.getStringArray(filesRes);
                                titles = res.getStringArray(titlesRes);
                                descriptions = res.getStringArray(descriptionsRes);
                                trackTypes = res.getStringArray(trackTypesRes);
                                playlist = expandTask
                                        .withDescription(original.getDescription())
                                        .with(original.getCategory())
                                        .with(original.getType())
                                        .with(original.getTags())
                                        .withTracks(files, titles, descriptions, trackTypes)
                                        .expand();
                            } catch (Resources.NotFoundException nfe) {
                                nfe.printStackTrace();
                            } // expandTask started or not?
                        } // resources not null?
                    } // current playlist is null?

                    // This is checked again after expansion because a cancel can arrive from
                    // onStartCommand while expand() is running.
                    if (expandTask != null && expandTask.isCancelled()) {
                        // user asked to cancel the task after its startup;
                        // let app know
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        // completed okay, tell app
                        setStatus(LoadStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("torretro.music.classikya.Audio66954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the original as the current playlist
                            // before the broadcast is sent, so receivers can read it straight
                            // away.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("torretro.music.classikya.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving happens after the EXPANDED broadcast, so receivers get that
                            // broadcast and then either PLAYLIST_SAVED or an error.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // an error occurred, tell app
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    } // expandTask okay, or running or not?
                } // currentPlaylist null or not?

            } else if ("torretro.music.classikya.Audio66954.PlaylistManager.action.SAVE".equals(action)) {
                // This is set again inside savePlaylist; setting it here as well shields the save
                // from onDestroy while the filename is read.
                setStatus(LoadStatus.SAVING);

                filename = intent.getStringExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, filename);

            } else if ("torretro.music.classikya.Audio66954.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand()
            }

        }
    }


    /**
     * Handles a cancel request as soon as it arrives: flags the service as cancelled,
     * cancels the running tasks and stops the service. Other intents are passed on
     * to the superclass to be queued for onHandleIntent().
     *
     * @param intent    the intent passed into this service.
     * @param flags     additional data about the start request.
     * @param startId   a unique ID created when this service was started or restarted.
     * @return          super's return value.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if (intent != null) {
            action = intent.getAction();
            if ("torretro.music.classikya.Audio66954.PlaylistManager.action.CANCEL".equals(action)) {
                // onStartCommand runs on the main thread while onHandleIntent works, so this
                // reaches the running task; the flag is never reset for this instance.
                cancelled = true;
                if (ioTask != null) {
                    ioTask.state = TaskState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // stopSelf ends the service once queued work finishes and triggers onDestroy; the
                // CANCEL intent is still passed to super, which queues it with the others.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
