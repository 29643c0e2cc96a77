/*
 * Runs one parameterized test set against each Audio<number>_PlaylistManager class, looked up by
 * name. Each manager is driven only by intents, and results are read from broadcasts and from
 * static status and playlist accessors found by reflection. designs() pairs each number with the
 * Playlist fields that design's EXPAND copies; both managers in a row share that list. sent()
 * remembers how many broadcasts it has already checked, so each check sees only those sent since
 * the previous one. setUp sets the current playlist to null through the static setter, so every
 * test starts without one.
 */
package torretro.music.classikya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** LOAD, SAVE, EXPAND and CANCEL of all 18 playlist managers, through intents and broadcasts. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extras use this prefix for every design, while actions and broadcasts carry the design
     * number.
     */
    private static final String EXTRA = "torretro.music.classikya.PlaylistManager.extra.";
    /**
     * Maximum age of a saved file in milliseconds; the tests expect 1000 to reject an hour-old
     * file and 0 to accept one saved moments earlier.
     */
    private static final String AGE = EXTRA + "MAX_AGE_MILLISECS";

    @Parameters(name = "{0}")
    public static Collection<Object[]> designs() {
        // Each row holds two design numbers and the space-separated Playlist fields that both
        // designs' EXPAND copies from the source; nine rows give the 18 managers.
        String[][] pairs = {
            {"66822", "66828", "description type tracks position"},
            {"66841", "66846", "description tracks category trackTypes"},
            {"66847", "66850", "creationTime description tracks tags"},
            {"66860", "66890", "description timestamp category tracks"},
            {"66929", "66931", "description genre creationTime tracks"},
            {"66934", "66936", "description language category version"},
            {"66954", "66956", "description category type tags"},
            {"66957", "66963", "tracks description creationTime timestamp"},
            {"66964", "66978", "description category version creationTime"},
        };
        List<Object[]> designs = new ArrayList<>();
        for (String[] pair : pairs) {
            // Each number becomes its own parameter set, and the "{0}" name puts it in the test
            // name.
            designs.add(new Object[] {pair[0], Arrays.asList(pair[2].split(" "))});
            designs.add(new Object[] {pair[1], Arrays.asList(pair[2].split(" "))});
        }
        return designs;
    }

    private final String number;
    private final List<String> copied;
    private final Host host = new Host();
    private Class<?> service;
    /**
     * Count of broadcasts already checked by sent().
     */
    private int seen;

    public PlaylistManagersTest(String number, List<String> copied) {
        this.number = number;
        this.copied = copied;
    }

    @Before
    public void setUp() throws Exception {
        // For "66822" this loads torretro.music.classikya.Audio66822_PlaylistManager; a number
        // without such a class fails setUp with ClassNotFoundException.
        service = Class.forName("torretro.music.classikya.Audio" + number + "_PlaylistManager");
        setCurrent(null);
    }

    @Test
    public void saveThenLoadRestoresEveryProperty() throws Exception {
        Playlist saved = sample();
        setCurrent(saved);
        run(file("SAVE", "list.pl"));
        assertEquals("list.pl", sent("PLAYLIST_SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // A successful save leaves status SAVED, and the later load leaves FRESH.
        assertEquals(LoadStatus.SAVED, status());

        setCurrent(null);
        run(file("LOAD", "list.pl"));
        sent("PLAYLIST_LOADED");
        assertEquals(LoadStatus.FRESH, status());
        assertPlaylist(saved, current());
    }

    @Test
    public void loadFailuresReportWhy() throws Exception {
        // The saved= header is one hour old, so with a maximum age of 1000 ms the load is rejected
        // as STALE.
        write("old.pl", "saved=" + (System.currentTimeMillis() - 3600000L) + "\nid=p\nname=P\n");
        run(file("LOAD", "old.pl").putExtra(AGE, 1000L));
        assertSent("PLAYLIST_NOT_LOADED", LoadStatus.STALE);

        run(file("LOAD", "missing.pl"));
        assertSent("PLAYLIST_NOT_LOADED", LoadStatus.NOT_FOUND);

        // A file without a saved= line cannot be read as a playlist, which gives ERROR_LOADING
        // rather than NOT_FOUND.
        write("notes.txt", "just some notes\nwithout a save time\n");
        run(file("LOAD", "notes.txt"));
        assertSent("PLAYLIST_NOT_LOADED", LoadStatus.ERROR_LOADING);

        // An empty file name gives ERROR instead of PLAYLIST_NOT_LOADED, still with status
        // ERROR_LOADING, and no playlist becomes current.
        run(file("LOAD", ""));
        assertSent("ERROR", LoadStatus.ERROR_LOADING);
        assertNull(current());
    }

    @Test
    public void saveWithoutPlaylistIsAnError() throws Exception {
        run(file("SAVE", "list.pl"));
        assertSent("ERROR", LoadStatus.ERROR_SAVING);
    }

    @Test
    public void cancelDuringLoadCancelsItAndQueuedExpand() throws Exception {
        setCurrent(sample());
        // A named pipe made with mkfifo, which the host must provide, blocks the manager's read
        // until the test opens it for writing, holding the load in LOADING.
        File pipe = new File(host.app.getFilesDir(), "pipe.pl");
        pipe.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // Started without idling; the status still reaches LOADING while the test thread polls, so
        // the read runs on another thread.
        host.start(file("LOAD", "pipe.pl").putExtra(AGE, 0L));
        for (long end = System.currentTimeMillis() + 10000; status() != LoadStatus.LOADING; Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                fail("status never became LOADING but " + status());
            }
        }
        // The EXPAND queues behind the blocked load, and the CANCEL arrives while both are
        // pending.
        host.start(expand());
        host.start(intent("CANCEL"));
        // Writing a valid, fresh file unblocks the read, so only the cancel can stop the load.
        try (OutputStream out = new FileOutputStream(pipe)) {
            out.write(("saved=" + System.currentTimeMillis() + "\nid=p\nname=P\n").getBytes(StandardCharsets.UTF_8));
        }
        host.idle();
        // Exactly two ERROR broadcasts: the load is cancelled first, then the queued expand.
        List<Intent> errors = sent("ERROR", "ERROR");
        assertEquals(LoadStatus.CANCELLED_LOADING.name(), errors.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.CANCELLED_EXPANDING.name(), errors.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.CANCELLED_EXPANDING, status());
        // The current playlist keeps the sample's two tracks, so neither the load nor the expand
        // changed it.
        assertEquals(2, current().getTracks().size());
    }

    @Test
    public void expandCopiesDesignPropertiesAndAppendsResourceTracks() throws Exception {
        Playlist source = sample();
        setCurrent(source);
        run(expand());
        // PLAYLIST_ID carries the source's id, "p1".
        assertEquals("p1", sent("PLAYLIST_EXPANDED").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(LoadStatus.EXPANDED, status());
        assertPlaylist(expanded(source), current());
    }

    @Test
    public void expandWithSaveWritesPlaylistThatLoadsBack() throws Exception {
        Playlist source = sample();
        setCurrent(source);
        // With SAVE_AFTER_EXPANDING and a FILENAME, PLAYLIST_EXPANDED must be followed by
        // PLAYLIST_SAVED naming that file.
        run(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "big.pl"));
        assertEquals("big.pl", sent("PLAYLIST_EXPANDED", "PLAYLIST_SAVED").get(1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(LoadStatus.SAVED, status());

        setCurrent(null);
        // Reloading the saved file must reproduce the expanded playlist, appended tracks included.
        run(file("LOAD", "big.pl").putExtra(AGE, 0L));
        sent("PLAYLIST_LOADED");
        assertPlaylist(expanded(source), current());
    }

    @Test
    public void expandWithoutPlaylistOrArrayIsAnError() throws Exception {
        run(expand());
        assertSent("ERROR", LoadStatus.ERROR_EXPANDING);
        assertNull(current());

        setCurrent(sample());
        // 0 is never a valid resource id, so the track type array cannot be read and the expand
        // fails.
        run(expand().putExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));
        assertSent("ERROR", LoadStatus.ERROR_EXPANDING);
    }

    private Intent intent(String action) {
        return new Intent("torretro.music.classikya.Audio" + number + ".PlaylistManager.action." + action)
                .setComponent(new ComponentName(host.app, service));
    }

    private Intent file(String action, String name) {
        return intent(action).putExtra(EXTRA + "FILENAME", name);
    }

    private Intent expand() {
        // Framework string arrays that any app can read, so the test needs no resources of its
        // own; expanded() builds its expected tracks from the same four arrays.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.imProtocols);
    }

    private void run(Intent intent) {
        host.start(intent);
        host.idle();
    }

    /** Asserts the broadcasts sent since the last call are exactly these, in order, and returns them. */
    private List<Intent> sent(String... kinds) {
        List<Intent> all = host.broadcasts();
        // Copied because subList is a view of the recorded list, which grows as later broadcasts
        // arrive.
        List<Intent> fresh = new ArrayList<>(all.subList(seen, all.size()));
        seen = all.size();
        List<String> expected = new ArrayList<>();
        List<String> actual = new ArrayList<>();
        for (String kind : kinds) {
            expected.add("torretro.music.classikya.Audio" + number + ".PlaylistManager.broadcast." + kind);
        }
        fresh.forEach(intent -> actual.add(intent.getAction()));
        assertEquals(expected, actual);
        return fresh;
    }

    private void assertSent(String kind, LoadStatus expected) throws Exception {
        assertEquals(expected.name(), sent(kind).get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(expected, status());
    }

    private void write(String name, String text) throws Exception {
        try (OutputStream out = host.app.openFileOutput(name, 0)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Designs name their accessors differently, so each name is tried in turn and the first static
     * method with the given parameter types wins; a non-static match is skipped, and setAccessible
     * allows private ones.
     */
    private Method method(String[] names, Class<?>... params) {
        for (String name : names) {
            try {
                Method method = service.getDeclaredMethod(name, params);
                if (Modifier.isStatic(method.getModifiers())) {
                    method.setAccessible(true);
                    return method;
                }
            } catch (NoSuchMethodException tryNextName) {
            }
        }
        throw new AssertionError("no static " + Arrays.toString(names) + " in " + service.getSimpleName());
    }

    private LoadStatus status() throws Exception {
        // The status accessor takes a ContextWrapper, which the Application is.
        return (LoadStatus) method(new String[] {"getStatus", "readStatus"}, ContextWrapper.class).invoke(null, host.app);
    }

    private Playlist current() throws Exception {
        return (Playlist) method(new String[] {"getCurrentPlaylist", "getPlaylist", "getLoadedPlaylist"}).invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        method(new String[] {"setCurrentPlaylist", "setPlaylist", "setLoadedPlaylist"}, Playlist.class).invoke(null, playlist);
    }

    /** A playlist with every property away from its default and two tracks. */
    private static Playlist sample() {
        Playlist p = new Playlist("p1", "Baroque");
        p.description = "Concertos";
        p.tracks.add(new Playlist.Track("spring.mp3", "Spring", "First", "concerto"));
        p.tracks.add(new Playlist.Track("summer.mp3", "Summer", "Second", "sonata"));
        p.type = 3;
        p.position = 1;
        p.category = "Classical";
        p.trackTypes = new String[] {"concerto", "sonata"};
        // Fixed times, so the round trip can compare exact values.
        p.creationTime = 1765400000000L;
        p.timestamp = 1765450000000L;
        p.tags = new String[] {"strings", "italian"};
        p.genre = "Baroque";
        p.language = Locale.forLanguageTag("it-IT");
        p.version = 7;
        return p;
    }

    /** What this design's EXPAND makes of the source with the four framework arrays. */
    private Playlist expanded(Playlist source) throws Exception {
        // Starts from id and name only; every other field keeps its default unless the design
        // copies it.
        Playlist p = new Playlist(source.id, source.name);
        for (String property : copied) {
            Field field = Playlist.class.getDeclaredField(property);
            // Copies the field value as it stands, so a copied tracks list or array is the
            // source's own object.
            field.set(p, field.get(source));
        }
        // Gives p its own track list, so the appends below never change the source when "tracks"
        // was copied.
        p.tracks = new ArrayList<>(p.tracks);
        Resources r = host.app.getResources();
        String[] files = r.getStringArray(android.R.array.phoneTypes);
        String[] titles = r.getStringArray(android.R.array.emailAddressTypes);
        String[] descriptions = r.getStringArray(android.R.array.postalAddressTypes);
        String[] types = r.getStringArray(android.R.array.imProtocols);
        // Only as many tracks as the shortest array are added; with lengths 3, 4, 5 and 6 the
        // count is 3, and the longer arrays' extra entries are ignored.
        int count = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, types.length));
        for (int i = 0; i < count; i++) {
            p.tracks.add(new Playlist.Track(files[i], titles[i], descriptions[i], types[i]));
        }
        return p;
    }

    private static void assertPlaylist(Playlist expected, Playlist actual) {
        assertEquals(expected.getId(), actual.getId());
        assertEquals(expected.getName(), actual.getName());
        assertEquals(expected.getDescription(), actual.getDescription());
        assertEquals(expected.getType(), actual.getType());
        assertEquals(expected.getPosition(), actual.getPosition());
        // Category is compared by its text through toString.
        assertEquals(expected.getCategory().toString(), actual.getCategory().toString());
        assertArrayEquals(expected.getTrackTypes(), actual.getTrackTypes());
        assertEquals(expected.getCreationTime(), actual.getCreationTime());
        assertEquals(expected.getTimestamp(), actual.getTimestamp());
        assertArrayEquals(expected.getTags(), actual.getTags());
        assertEquals(expected.getGenre(), actual.getGenre());
        assertEquals(expected.getLanguage(), actual.getLanguage());
        assertEquals(expected.getVersion(), actual.getVersion());
        assertEquals("track count", expected.getTracks().size(), actual.getTracks().size());
        for (int i = 0; i < expected.getTracks().size(); i++) {
            Playlist.Track e = expected.getTracks().get(i);
            Playlist.Track a = actual.getTracks().get(i);
            // Tracks are compared in order by file, title, description and type.
            assertEquals(Arrays.asList(e.getFile(), e.getTitle(), e.getDescription(), e.getType()),
                    Arrays.asList(a.getFile(), a.getTitle(), a.getDescription(), a.getType()));
        }
    }
}
