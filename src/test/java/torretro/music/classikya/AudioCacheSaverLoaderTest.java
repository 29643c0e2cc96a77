/*
 * Checks that the service's cache map survives a save to a file in the app's files directory and a
 * load into a later service instance, and what happens to the loaded file when another is loaded
 * or a load fails. Tests drive the service with start intents carrying a FILENAME extra and let
 * Host run it until idle. They then check broadcasts through helpers shared with
 * AudioCacheServiceTest, the service's getters, or the file itself read back with
 * AudioCacheMap.load.
 */
package torretro.music.classikya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static torretro.music.classikya.AudioCacheServiceTest.actions;
import static torretro.music.classikya.AudioCacheServiceTest.intent;
import static torretro.music.classikya.AudioCacheServiceTest.last;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Saving the cache through AudioCacheSaver and loading it through AudioCacheLoader. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheSaverLoaderTest {
    private static final String SONG = "http://127.0.0.1/song.mp3";
    private static final String OTHER = "http://127.0.0.1/other.mp3";

    private final Host host = new Host();

    /**
     * Host keeps one instance per service class, so repeated calls return the same object until
     * stopAll destroys it; filename is null for ACTION_START, which needs no file.
     */
    private AudioCacheService start(String action, String filename) {
        AudioCacheService service = (AudioCacheService) host.start(intent(action).putExtra("torretro.music.classikya.extra.FILENAME", filename));
        host.idle();
        return service;
    }

    /**
     * Parses the file directly, without any service, so the assertions see exactly what was
     * written to disk.
     */
    private AudioCacheMap read(String filename) throws IOException {
        try (Reader reader = new FileReader(host.app.getFileStreamPath(filename))) {
            return AudioCacheMap.load(reader);
        }
    }

    @Test
    public void savedCacheLoadsIntoANewServiceAndIsSavedAgainWhenItEnds() throws IOException {
        AudioCacheService service = start(AudioCacheService.ACTION_START, null);
        String path = service.generatePath(SONG);
        service.setPath(SONG, path);
        service.setCached(SONG, true);
        service.setProgress(SONG, 100, CacheStatus.DOWNLOADED);
        start(AudioCacheService.ACTION_SAVE_CACHE, "a.dat");
        assertEquals("a.dat", last(host, AudioCacheService.BROADCAST_SAVED).getStringExtra("torretro.music.classikya.extra.FILENAME"));
        // Destroying every service means the next start builds a fresh instance whose only way to
        // know SONG is by loading a.dat.
        host.stopAll();

        AudioCacheService loaded = start(AudioCacheService.ACTION_LOAD_CACHE, "a.dat");

        assertNotNull(last(host, AudioCacheService.BROADCAST_LOADED));
        assertTrue(loaded.isCached(SONG));
        assertEquals(CacheStatus.DOWNLOADED, loaded.getStatus(SONG));
        // The load must restore progress, status, cached flag and generated path, not just the
        // keys.
        assertEquals(100, loaded.getItem(SONG).progress);
        assertEquals(path, loaded.getFilePath(SONG));
        loaded.setStatus(OTHER, CacheStatus.QUEUED);
        host.idle();
        // A change made after loading still reaches the STATUS_CHANGE broadcast, so the loaded map
        // is wired to the service's listeners.
        assertEquals(OTHER, last(host, AudioCacheService.BROADCAST_STATUS_CHANGE).getStringExtra("torretro.music.classikya.extra.FILE"));

        // Ending the service saves the loaded file again: the QUEUED status set after loading is
        // then found in a.dat.
        host.stopAll();
        assertEquals(CacheStatus.QUEUED, read("a.dat").getStatus(OTHER));
    }

    @Test
    public void loadingAnotherFileSavesTheLoadedOneFirst() throws IOException {
        AudioCacheMap other = new AudioCacheMap();
        other.setStatus(OTHER, CacheStatus.READY);
        // b.dat is written straight from a map holding one READY entry, independent of any
        // service.
        try (Writer writer = new FileWriter(host.app.getFileStreamPath("b.dat"))) {
            other.store(writer);
        }
        AudioCacheService service = start(AudioCacheService.ACTION_START, null);
        service.setStatus(SONG, CacheStatus.QUEUED);
        start(AudioCacheService.ACTION_SAVE_CACHE, "a.dat");
        // After saving and loading a.dat it is the loaded file; the cached flag set next exists
        // only in memory until a.dat is saved again.
        start(AudioCacheService.ACTION_LOAD_CACHE, "a.dat");
        service.setCached(SONG, true);
        // Clears the recorded broadcasts so the list below holds only what load("b.dat") causes.
        host.broadcasts().clear();

        service.load("b.dat");
        host.idle();

        List<String> actions = actions(host);
        actions.removeIf(action -> !action.startsWith("torretro.music.classikya.AudioCache.broadcast."));
        // Only broadcasts carrying the service's broadcast prefix are compared; the first two must
        // be SAVED then LOADED, meaning a.dat is written before b.dat replaces the map.
        assertEquals(List.of(AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED), actions.subList(0, 2));
        assertEquals(CacheStatus.READY, service.getStatus(OTHER));
        assertFalse(service.contains(SONG));
        // SONG is gone from memory because b.dat replaced the map, yet a.dat on disk carries the
        // cached flag set after loading, which proves the save happened.
        assertTrue(read("a.dat").isCached(SONG));
    }

    @Test
    public void loadingAMissingFileGivesAnErrorAndKeepsTheCache() {
        AudioCacheService service = start(AudioCacheService.ACTION_START, null);
        service.setStatus(SONG, CacheStatus.QUEUED);

        start(AudioCacheService.ACTION_LOAD_CACHE, "missing.dat");

        assertNotNull(last(host, AudioCacheService.BROADCAST_ERROR));
        // A failed load leaves the current map untouched, so SONG is still QUEUED.
        assertEquals(CacheStatus.QUEUED, service.getStatus(SONG));
    }
}
