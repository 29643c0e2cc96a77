package torretro.music.classikya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torretro.music.classikya.AudioCacheServiceTest.actions;
import static torretro.music.classikya.AudioCacheServiceTest.intent;
import static torretro.music.classikya.AudioCacheServiceTest.last;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Downloads through AudioCacheService and FileDownloader from a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Arbitrary bytes; the tests only compare the saved file with them byte for byte.
     */
    private static final byte[] SONG = "not really an mp3".getBytes();

    private final Host host = new Host();
    /**
     * Holds /slow.mp3 in the middle of its body; stopServer also counts it down so the handler
     * never waits out its 10 s timeout after a test.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String accept;
    private AudioCacheService service;

    @Before
    public void startServerAndService() throws Exception {
        // Port 0 asks the OS for a free port; url() reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Length 0 makes the body chunked with no known end, so the client keeps reading after
            // the first chunk until the second write and close.
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            try {
                body.write(SONG);
                body.flush();
                slowRelease.await(10, TimeUnit.SECONDS);
                body.write(SONG);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        server.start();
        service = (AudioCacheService) host.start(intent(AudioCacheService.ACTION_START));
    }

    @After
    public void stopServer() {
        slowRelease.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void download(String url) {
        host.start(intent(AudioCacheService.ACTION_DOWNLOAD).putExtra("torretro.music.classikya.extra.FROM_URI", url)
                .putExtra("torretro.music.classikya.extra.AUTOPLAY", true));
    }

    @Test
    public void downloadCachesTheFileAndASecondRequestFindsItInTheCache() throws Exception {
        String url = url("/song.mp3");
        download(url);
        host.idle();

        List<String> actions = actions(host);
        // DOWNLOADING must come before DOWNLOADED; since indexOf gives -1 for a missing action,
        // the next line checks that DOWNLOADING was sent at all.
        assertTrue(actions.indexOf(AudioCacheService.BROADCAST_DOWNLOADING) < actions.indexOf(AudioCacheService.BROADCAST_DOWNLOADED));
        assertTrue(actions.contains(AudioCacheService.BROADCAST_DOWNLOADING));
        Intent downloaded = last(host, AudioCacheService.BROADCAST_DOWNLOADED);
        assertEquals(url, downloaded.getStringExtra("torretro.music.classikya.extra.FROM_URI"));
        // The AUTOPLAY flag from the request comes back on DOWNLOADED.
        assertTrue(downloaded.getBooleanExtra("torretro.music.classikya.extra.AUTOPLAY", false));
        String path = downloaded.getStringExtra("torretro.music.classikya.extra.TO_PATH");
        assertEquals(service.getFilePath(url), path);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accept);
        assertTrue(service.isCached(url));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(url));

        download(url);
        host.idle();

        assertEquals(path, last(host, AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra("torretro.music.classikya.extra.TO_PATH"));
        // The second request finds the file in the cache, reports the same path and leaves the
        // status READY instead of downloading again.
        assertEquals(CacheStatus.READY, service.getStatus(url));
    }

    @Test
    public void htmlAnswersAndHttpErrorsGiveAnErrorAndNoFile() {
        // /page.mp3 answers 200 but as text/html and /missing.mp3 answers 404; both must end in
        // ERROR, with no cached flag and no file at the path.
        for (String url : new String[] {url("/page.mp3"), url("/missing.mp3")}) {
            download(url);
            host.idle();

            Intent error = last(host, AudioCacheService.BROADCAST_ERROR);
            assertEquals(url, error.getStringExtra("torretro.music.classikya.extra.FILE"));
            assertTrue(error.hasExtra("torretro.music.classikya.extra.ERROR_MESSAGE"));
            assertEquals(CacheStatus.ERROR, service.getStatus(url));
            assertFalse(service.isCached(url));
            assertFalse(new File(service.getFilePath(url)).exists());
        }
    }

    @Test
    public void cancellingARunningDownloadStopsItAndLeavesNoFile() throws Exception {
        String url = url("/slow.mp3");
        download(url);
        // Uses await rather than idle because the transfer blocks while the server holds the body,
        // so only the main looper runs while the status is polled.
        host.await(() -> service.getStatus(url) == CacheStatus.DOWNLOADING);

        service.cancelDownload(url);
        // Waits until every service intent the cancel caused has been handed on by Host, so
        // nothing is left pending.
        host.await(() -> shadowOf(host.app).peekNextStartedService() == null);
        // The server is released only after the cancel, so the download is still mid-body when
        // cancelled; it must then reach CANCELLED and leave neither a file nor a cached flag.
        slowRelease.countDown();
        host.await(() -> service.getStatus(url) == CacheStatus.CANCELLED);

        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(service.isCached(url));
    }
}
