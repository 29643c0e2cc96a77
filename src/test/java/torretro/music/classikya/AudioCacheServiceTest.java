/*
 * Tests AudioCacheService's start intents, its binder and its cache map, and provides static
 * helpers that the other cache tests import. Before each test the service is started with
 * ACTION_START and Host runs it until idle, so the service field holds the one running instance
 * that later intents reach. Outcomes are checked through the broadcasts Robolectric records, the
 * service's getters and files in the cache directory.
 */
package torretro.music.classikya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String URL = "http://127.0.0.1/a/song.mp3";

    private final Host host = new Host();
    private AudioCacheService service;

    @Before
    public void startService() {
        service = (AudioCacheService) host.start(intent(AudioCacheService.ACTION_START));
        host.idle();
    }

    /**
     * The explicit component lets Host find the service in the manifest; action may be null, as
     * for the onBind intent.
     */
    static Intent intent(String action) {
        return new Intent(action).setComponent(new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class));
    }

    /**
     * Actions in the order they were sent, duplicates kept.
     */
    static List<String> actions(Host host) {
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : host.broadcasts()) {
            actions.add(broadcast.getAction());
        }
        return actions;
    }

    /**
     * Returns the latest broadcast with that action or null when there is none; callers that read
     * an extra from a null result fail with NullPointerException, which still fails the test.
     */
    static Intent last(Host host, String action) {
        Intent found = null;
        for (Intent broadcast : host.broadcasts()) {
            if (action.equals(broadcast.getAction())) {
                found = broadcast;
            }
        }
        return found;
    }

    @Test
    public void boundClientQueriesItemsAndHearsStatusChanges() {
        // The binder must hand back the very instance that the start intents reach, not a copy.
        AudioCacheService bound = ((AudioCacheBinder) service.onBind(intent(null))).getService();
        assertSame(service, bound);
        List<String> heard = new ArrayList<>();
        bound.setListener((key, status) -> heard.add(key + " " + status));

        bound.setStatus(URL, CacheStatus.QUEUED);
        host.idle();

        assertEquals(CacheStatus.QUEUED, bound.getItem(URL).status);
        // An unknown key yields an item with status NONE rather than null.
        assertEquals(CacheStatus.NONE, bound.getItem("http://127.0.0.1/other.mp3").status);
        // The bound listener hears the change exactly once, alongside the STATUS_CHANGE broadcast
        // checked below.
        assertEquals(List.of(URL + " QUEUED"), heard);
        Intent change = last(host, AudioCacheService.BROADCAST_STATUS_CHANGE);
        assertEquals(URL, change.getStringExtra("torretro.music.classikya.extra.FILE"));
        assertEquals("QUEUED", change.getStringExtra("torretro.music.classikya.extra.STATUS"));
    }

    @Test
    public void deleteRemovesTheCachedFileAndBroadcastsDeleted() throws Exception {
        File file = cachedFile();
        // Writes real bytes so a file exists at the cached path for ACTION_DELETE to remove.
        Files.write(file.toPath(), new byte[] {1, 2, 3});

        host.start(intent(AudioCacheService.ACTION_DELETE).putExtra("torretro.music.classikya.extra.FROM_URI", URL));
        host.idle();

        assertFalse(file.exists());
        assertFalse(service.isCached(URL));
        assertEquals(file.getPath(), last(host, AudioCacheService.BROADCAST_DELETED).getStringExtra("torretro.music.classikya.extra.TO_PATH"));
    }

    @Test
    public void deleteOfAnEntryWhoseFileIsGoneOnlyUpdatesTheCache() {
        // Marks URL cached without creating its file, so the delete finds nothing on disk.
        cachedFile();

        host.start(intent(AudioCacheService.ACTION_DELETE).putExtra("torretro.music.classikya.extra.FROM_URI", URL));
        host.idle();

        assertFalse(service.isCached(URL));
        assertEquals(CacheStatus.READY, service.getStatus(URL));
        // With no file to remove the entry drops to READY, and DELETED is never sent.
        assertFalse(actions(host).contains(AudioCacheService.BROADCAST_DELETED));
    }

    @Test
    public void deleteThatFailsBroadcastsAnErrorAndKeepsTheEntry() throws Exception {
        File file = cachedFile();
        // Turning the cached path into a directory with a child means it cannot be deleted as a
        // plain file, so the delete fails.
        Files.createDirectories(file.toPath().resolve("inside"));

        host.start(intent(AudioCacheService.ACTION_DELETE).putExtra("torretro.music.classikya.extra.FROM_URI", URL));
        host.idle();

        Intent error = last(host, AudioCacheService.BROADCAST_ERROR);
        assertEquals(URL, error.getStringExtra("torretro.music.classikya.extra.FILE"));
        assertTrue(error.hasExtra("torretro.music.classikya.extra.ERROR_MESSAGE"));
        // After the failed delete the entry stays cached, with an ERROR broadcast naming the URL
        // and carrying a message.
        assertTrue(service.isCached(URL));
    }

    @Test
    public void withoutConnectivityNothingIsDownloaded() {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the shadowed ConnectivityManager report no connection.
        shadowOf(manager).setActiveNetworkInfo(null);

        host.start(intent(AudioCacheService.ACTION_DOWNLOAD).putExtra("torretro.music.classikya.extra.FROM_URI", URL));
        host.idle();

        assertFalse(service.contains(URL));
        // Without a connection the download is dropped entirely: no cache entry is made and no
        // broadcast at all is sent.
        assertEquals(List.of(), actions(host));
    }

    @Test
    public void mapSurvivesAParcelRoundTrip() {
        AudioCacheMap map = new AudioCacheMap();
        map.setProgress(URL, 40, CacheStatus.DOWNLOADING);
        map.setPath(URL, map.generatePath(URL));
        map.setCached("http://127.0.0.1/b.mp3", true);

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds the parcel to its start; otherwise CREATOR would begin reading after the data
        // just written.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);

        assertEquals(map.getCacheDirectory(), copy.getCacheDirectory());
        assertEquals(CacheStatus.DOWNLOADING, copy.getStatus(URL));
        assertEquals(40, copy.getItem(URL).progress);
        assertEquals(map.getFilePath(URL), copy.getFilePath(URL));
        assertTrue(copy.isCached("http://127.0.0.1/b.mp3"));
        // URL has a path but was never marked cached, so the copy must keep cached separate from
        // having a path.
        assertFalse(copy.isCached(URL));
    }

    /** Marks URL cached at a generated path in the cache directory and returns that file. */
    private File cachedFile() {
        // Creates the cache directory so a test can put a file or directory at the generated path.
        new File(service.getCacheDirectory()).mkdirs();
        service.setPath(URL, service.generatePath(URL));
        service.setCached(URL, true);
        return new File(service.getFilePath(URL));
    }
}
