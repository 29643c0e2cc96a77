/*
 * Persists an AudioCacheMap handed over in an intent extra, as a properties text file that
 * AudioCacheLoader can read back. It then broadcasts the outcome with the file name, handling
 * intents one at a time on the IntentService worker thread.
 */
package torretro.music.classikya;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AudioCacheMap of each intent to the named file in the app's private files and
 * broadcasts SAVED or ERROR with that file name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("torretro.music.classikya.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("torretro.music.classikya.extra.AUDIO_CACHE");
        // Stays ERROR unless both extras are present and the write completes, so a missing map or
        // name is reported like a failed write.
        String outcome = "ERROR";
        if (map != null && filename != null) {
            // MODE_PRIVATE replaces any earlier file of that name.
            try (Writer writer = new OutputStreamWriter(openFileOutput(filename, MODE_PRIVATE), StandardCharsets.UTF_8)) {
                map.store(writer);
                outcome = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("torretro.music.classikya.AudioCacheSaver.broadcast." + outcome);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("torretro.music.classikya.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }
}
