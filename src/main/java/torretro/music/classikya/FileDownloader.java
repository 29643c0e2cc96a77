/*
 * Downloads audio over HTTP into a cache file, one request intent at a time on the IntentService
 * worker thread. Each stage is reported by broadcast carrying the url, the target path and the
 * autoplay flag. A cancel intent is caught in onStartCommand on the main thread, where it sets a
 * volatile flag that the copy loop of the running download reads. currentUrl is the shared state
 * that ties a cancel to the download actually running.
 */
package torretro.music.classikya;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads one url per intent into a file, reporting DOWNLOADING, then DOWNLOADED, CANCELLED or
 * ERROR by broadcast; a cancelled or failed download leaves no file behind.
 */
public class FileDownloader extends IntentService {
    /**
     * Intents with this action are only cancels; download requests carry no action at all.
     */
    public static final String ACTION_CANCEL = "torretro.music.classikya.FileDownloader.action.CANCEL";

    private volatile String currentUrl;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel is taken on the main thread, so it reaches the download that is running. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra("torretro.music.classikya.extra.FROM_URI");
            // A cancel for a url that is only queued, or already finished, does nothing, since
            // only the running download's url matches.
            if (url != null && url.equals(currentUrl)) {
                cancelled = true;
            }
        }
        // Passing the cancel on still queues it behind the running download, and onHandleIntent
        // drops it later because it has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String url = intent.getStringExtra("torretro.music.classikya.extra.FROM_URI");
        String path = intent.getStringExtra("torretro.music.classikya.extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra("torretro.music.classikya.extra.AUTOPLAY", false);
        File file = new File(path);
        // Without OVERWRITE, an existing file counts as already downloaded and no connection is
        // made.
        if (!intent.getBooleanExtra("torretro.music.classikya.extra.OVERWRITE", false) && file.exists()) {
            broadcast("DOWNLOADED", url, path, autoplay, null);
            return;
        }
        // The flag is reset before currentUrl is set, so a cancel aimed at an earlier download
        // cannot carry over into this one.
        cancelled = false;
        currentUrl = url;
        broadcast("DOWNLOADING", url, path, autoplay, null);
        try {
            download(url, file, intent.getStringExtra("torretro.music.classikya.extra.ACCEPT_HEADER"),
                    intent.getStringArrayListExtra("torretro.music.classikya.extra.UNACCEPTABLE_MIME_TYPES"));
            // A cancel that comes after this no longer matches the url
            currentUrl = null;
            if (cancelled) {
                file.delete();
                broadcast("CANCELLED", url, path, autoplay, null);
            } else {
                broadcast("DOWNLOADED", url, path, autoplay, null);
            }
        } catch (IOException e) {
            currentUrl = null;
            broadcast("ERROR", url, path, autoplay, e.getMessage());
        }
    }

    /** Stops early, leaving the partial file, when the download is cancelled. */
    private void download(String url, File file, String accept, List<String> unacceptable) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails before the output file is opened, so no file is
            // created.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Only the media type before any parameters is compared, lowercased: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg". Entries in the list must therefore be lowercase to
            // match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable MIME type " + type);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The flag is checked before each read, so a cancel stops the copy after at most
                // one more 8192-byte buffer, or once a blocked read returns.
                for (int n; !cancelled && (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                file.delete();
                throw e;
            }
        } finally {
            connection.disconnect();
        }
    }

    private void broadcast(String what, String url, String path, boolean autoplay, String errorMessage) {
        Intent broadcastIntent = new Intent("torretro.music.classikya.FileDownloader.broadcast." + what);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("torretro.music.classikya.extra.FROM_URI", url);
        broadcastIntent.putExtra("torretro.music.classikya.extra.TO_PATH", path);
        broadcastIntent.putExtra("torretro.music.classikya.extra.AUTOPLAY", autoplay);
        if (errorMessage != null) {
            broadcastIntent.putExtra("torretro.music.classikya.extra.ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(broadcastIntent);
    }
}
