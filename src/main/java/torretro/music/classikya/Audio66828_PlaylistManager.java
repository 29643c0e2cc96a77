/*
 * Handles playlist load, expand and save requests on a background worker, one at a time, choosing
 * the work by the intent action and reporting each result through a broadcast. The active playlist
 * is kept in a static field that all requests share. LOAD replaces it with a playlist read from a
 * file if the file's age is within a limit, EXPAND rebuilds it with extra tracks from string-array
 * resources and can save the result, and SAVE writes it to a named file. Each step records a
 * LoadStatus in a field and in private shared preferences, so other components can poll progress
 * through the static helpers. A CANCEL request is intercepted on the main thread before it is
 * queued, and it marks the running file or expander task as cancelled.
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
 * As an IntentService, onHandleIntent runs on a single worker thread, so requests never overlap
 * within an instance; onStartCommand and onDestroy run on the main thread.
 */
public class Audio66828_PlaylistManager extends IntentService
{
    /**
     * Task of the current load or save. It is volatile because the main thread reads it in
     * onStartCommand and onDestroy to cancel it while the worker is still using it.
     */
    private volatile PlaylistFileStore store;
    /**
     * Builder of the current expansion, kept so that a CANCEL request or onDestroy can cancel it
     * partway through a build.
     */
    private volatile PlaylistExpander expander;
    /**
     * In-memory copy of the last status written by setStatus. The error and NOT_LOADED broadcasts
     * send its name, and onDestroy checks it to avoid cancelling a save.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request in onStartCommand and not cleared afterwards; LOAD and EXPAND
     * check it to report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Shared by every instance of this service and by the static accessors; LOAD and EXPAND
     * replace it, and SAVE writes it out.
     */
    private static Playlist currentPlaylist;
    
    public Audio66828_PlaylistManager() 
    {
        // IntentService gives this name to its worker thread.
        super("Audio66828_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist(){ return currentPlaylist; }
    
    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. A failed
     * header read sets ERROR_LOADING; a cancelled one leaves LOADING for the caller to report.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisec)
    {
        Playlist playlist = null;
        // A new store is made for each load and put in the field, so a CANCEL that arrives during
        // readHeader marks this exact task.
        store = new PlaylistFileStore();
        long start_time;
        
        if(store != null)
        {
            try
            {
                start_time = System.currentTimeMillis();
                // Only the header is read first, so the stored timestamp is checked before the
                // whole playlist is read.
                store.readHeader(this, filename);
                
                if(!store.isCancelled() && !store.hasFailed())
                {
                    // Age of the stored file when the read started. With the default limit of
                    // 86,400,000 ms, a file written two hours earlier gives 7,200,000 and is
                    // FRESH, while one written 25 hours earlier is STALE. A future timestamp gives
                    // a negative value and counts as STALE unless the limit is non-positive.
                    long duration = start_time - store.timestamp;
                    
                    // A non-positive maximum age accepts any stored playlist
                    if(max_age_millisec <= 0 || (duration >= 0 && duration <= max_age_millisec))
                    {
                        // An IOException thrown by the full read goes to the catch below and ends
                        // as ERROR_LOADING.
                        playlist = store.readPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                    }
                    else 
                        setStatus(LoadStatus.STALE);
                }
                else if(store.hasFailed())
                    setStatus(LoadStatus.ERROR_LOADING);
            }
            catch(FileNotFoundException fnfe)
            {
                // This catch must stay above the IOException one, because FileNotFoundException is
                // a subclass of it and would otherwise be unreachable. Keeping it first lets
                // NOT_LOADED carry NOT_FOUND instead of ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException ioe) 
            { 
                ioe.printStackTrace(); 
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Reads the persisted status, so it shows the last setStatus from any instance and returns
     * UNKNOWN if nothing was ever written. valueOf throws IllegalArgumentException for text that
     * is not a LoadStatus name, but setStatus only writes enum names.
     */
    static LoadStatus getStatus(ContextWrapper context)
    {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("torretro.music.classikya.Audio66828.PlaylistManager", Context.MODE_PRIVATE);
        
        if(sp != null && sp.contains("STATUS"))
            status = LoadStatus.valueOf(sp.getString("STATUS", LoadStatus.UNKNOWN.name()));
        
        return status;
    }
    
    /**
     * Sends the current status name, so setStatus must come first; the filename and playlist id
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlist_id)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("torretro.music.classikya.Audio66828.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("torretro.music.classikya.PlaylistManager.extra.STATUS", status.name());

        if(filename != null)
            broadcastIntent.putExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME", filename);

        if(playlist_id != null)
            broadcastIntent.putExtra("torretro.music.classikya.PlaylistManager.extra.PLAYLIST_ID", playlist_id);

        sendBroadcast(broadcastIntent);
    }
    
    static void setCurrentPlaylist(Playlist playlist){ currentPlaylist = playlist; }
    
    /**
     * Needs a non-null playlist and a non-empty filename. Any missing input or an IOException
     * falls through to ERROR_SAVING and an ERROR broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(LoadStatus.SAVING);
            store = new PlaylistFileStore(playlist);
            
            if(store == null) return;
            
            try
            {
                store.writePlaylist(this, filename);
                setStatus(LoadStatus.SAVED);
                Intent bi = new Intent();
                bi.setAction("torretro.music.classikya.Audio66828.PlaylistManager.broadcast.PLAYLIST_SAVED");
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                bi.putExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(bi);
                // Returning here skips the error path below, which every failure reaches.
                return;
            }
            catch(IOException ioe){ ioe.printStackTrace(); }
        }
        
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and persists the name under STATUS. commit() is synchronous, so getStatus
     * called from elsewhere sees the value once this returns.
     */
    private void setStatus(LoadStatus status)
    {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("torretro.music.classikya.Audio66828.PlaylistManager", Context.MODE_PRIVATE);
        
        if(sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            
            if(spe != null)
            {
                spe.putString("STATUS", status.name());
                spe.commit();
            }
        }
    }
    
    /**
     * These helpers read the persisted status rather than the field, so any component can call
     * them with its own context.
     */
    static boolean isExpanding(ContextWrapper context){ return getStatus(context) == LoadStatus.EXPANDING; }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.LOADING  || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.SAVING  || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() 
    { 
        super.onCreate();
    }
    
    @Override
    public void onDestroy() 
    {
        // A save in progress is left running so that a write is not cut off, while a load or
        // expansion that is still pending or running is cancelled.
        if(this.status != LoadStatus.SAVING && store != null && (store.isPending() || store.isRunning()))
            store.state = TaskState.CANCELLED;
        
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if(intent == null) return;
        
        final String action = intent.getAction();
        
        if("torretro.music.classikya.Audio66828.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is persisted before any check, so isLoadingOrExpanding stays true for the
            // whole request.
            setStatus(LoadStatus.LOADING);
            final String filename = intent.getStringExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME");
            // Defaults to one day; zero or a negative value turns off the age check in
            // loadPlaylist.
            long max_age_millisec = intent.getLongExtra("torretro.music.classikya.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            
            if(filename == null || "".equals(filename))
            {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            Playlist playlist = loadPlaylist(filename, max_age_millisec);
            
            // Checked after loadPlaylist returns, so a CANCEL that arrived during the read
            // overrides any status loadPlaylist set.
            if(cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            if(playlist != null)
            {
                if(playlist != null)
                {
                    Intent bi = new Intent();
                    bi.setAction("torretro.music.classikya.Audio66828.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before the broadcast goes out, so a receiver that
                    // calls getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    bi.putExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(bi);
                }
            }
            else
            {
                Intent bi = new Intent();
                bi.setAction("torretro.music.classikya.Audio66828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here explains why nothing was loaded: NOT_FOUND, STALE or
                // ERROR_LOADING.
                bi.putExtra("torretro.music.classikya.PlaylistManager.extra.STATUS", status.name());
                bi.putExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(bi);
            }
        }
        else if("torretro.music.classikya.Audio66828.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(LoadStatus.EXPANDING);
            Playlist playlist = null;
            // Local copy of the shared playlist, so the whole expansion uses one playlist even if
            // setCurrentPlaylist replaces it meanwhile.
            Playlist current_playlist = currentPlaylist;
            
            if(current_playlist == null)
            {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String current_playlist_id = current_playlist.getId();
            // Each id defaults to 0 when the extra is missing. getStringArray then throws
            // Resources.NotFoundException, which is caught below and ends as ERROR_EXPANDING.
            int files_resid = intent.getIntExtra("torretro.music.classikya.PlaylistManager.extra.FILES_RES_ID", 0);
            int titles_resid = intent.getIntExtra("torretro.music.classikya.PlaylistManager.extra.TITLES_RES_ID", 0);
            int desc_resid = intent.getIntExtra("torretro.music.classikya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int types_resid = intent.getIntExtra("torretro.music.classikya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME");
            boolean save_after_expanding = false;

            // A null filename passes this test, so the save is still tried and savePlaylist
            // reports ERROR_SAVING; only an empty filename skips the save.
            if(!"".equals(filename) && intent.getBooleanExtra("torretro.music.classikya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                save_after_expanding = true;

            // On cancellation no expansion runs, and only CANCELLED_EXPANDING is reported.
            if(cancelled)
            {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, current_playlist.getId());
                return;
            }
            else if(current_playlist != null)
            {
                Resources res = getResources();

                if(res != null)
                {
                    // The expander starts from the current id and title. The chain below copies
                    // the description, type, tracks and position, appends tracks from the four
                    // resource arrays, and builds the new playlist.
                    expander = new PlaylistExpander(current_playlist.getId(), current_playlist.getTitle());

                    if(expander != null) try
                    {
                        String[] files = res.getStringArray(files_resid);
                        String[] titles = res.getStringArray(titles_resid);
                        String[] descriptions = res.getStringArray(desc_resid);
                        String[] track_types = res.getStringArray(types_resid);

                        playlist = expander.withDescription(current_playlist.getDescription()).withType(current_playlist.getType()).withTracks(current_playlist.getTracks())
                                    .withPosition(current_playlist.getPosition()).addTracks(files, titles, descriptions, track_types).build();
                    }
                    catch(Resources.NotFoundException nfe)
                    {
                        nfe.printStackTrace();
                    }
                }
            }

            // Checked first, so a cancel during the build wins even if build returned a playlist.
            if(expander != null && expander.isCancelled())
            {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, current_playlist_id);
            }
            else if(playlist != null)
            {
                setStatus(LoadStatus.EXPANDED);

                if(playlist != null)
                {
                    Intent bi = new Intent();
                    bi.setAction("torretro.music.classikya.Audio66828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers can read the expanded playlist
                    // at once.
                    currentPlaylist = playlist;
                    bi.putExtra("torretro.music.classikya.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                    sendBroadcast(bi);
                }

                // Saving runs only after PLAYLIST_EXPANDED is sent, so receivers get that
                // broadcast first and then PLAYLIST_SAVED or ERROR.
                if(save_after_expanding)
                    savePlaylist(playlist, filename);
            }
            else
            {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, current_playlist_id);
                return;
            }
        }
        else if("torretro.music.classikya.Audio66828.PlaylistManager.action.SAVE".equals(action))
        {
            // savePlaylist sets SAVING again when its inputs are valid, and ERROR_SAVING
            // otherwise, for example when no playlist has been loaded yet.
            setStatus(LoadStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("torretro.music.classikya.PlaylistManager.extra.FILENAME"));
        }
        else if("torretro.music.classikya.Audio66828.PlaylistManager.action.CANCEL".equals(action))
        {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is still busy with an earlier request.
        if(intent != null && "torretro.music.classikya.Audio66828.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            
            if(store != null) store.state = TaskState.CANCELLED;
            if(expander != null) expander.cancel();
            
            // stopSelf ends the service, which leads to onDestroy.
            stopSelf();
        }
        
        // The CANCEL intent is still passed on and reaches the empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
