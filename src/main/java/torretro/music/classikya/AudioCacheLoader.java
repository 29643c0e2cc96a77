/*
 * Loads a saved audio cache off the main thread. Each intent names a file in the app's private
 * files, and its text is parsed into an AudioCacheMap. The result goes out by broadcast with the
 * file name, so a receiver can tell which load answered.
 */
package torretro.music.classikya;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the AudioCacheMap from the named file in the app's private files and broadcasts LOADED
 * with it, or ERROR, with that file name.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("torretro.music.classikya.extra.FILENAME");
        // The intent starts as ERROR and becomes LOADED only after the map is parsed and attached.
        // A missing name, a missing file or a bad file therefore all report ERROR.
        Intent broadcastIntent = new Intent("torretro.music.classikya.AudioCacheLoader.broadcast.ERROR");
        if (filename != null) {
            try (Reader reader = new InputStreamReader(openFileInput(filename), StandardCharsets.UTF_8)) {
                broadcastIntent.putExtra("torretro.music.classikya.extra.AUDIO_CACHE", AudioCacheMap.load(reader));
                broadcastIntent.setAction("torretro.music.classikya.AudioCacheLoader.broadcast.LOADED");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("torretro.music.classikya.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }
}
