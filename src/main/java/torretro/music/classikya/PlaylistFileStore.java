/*
 * Moves a Playlist to and from a Properties text file in the app's private files. Reading takes
 * two calls in order: readHeader loads the whole file into the properties field and checks its
 * save time, then readPlaylist builds a new Playlist from those properties without touching the
 * file again. Writing uses the playlist given to the constructor and records the new save time in
 * the three timestamp fields. Each step reports through the volatile state field, which a caller
 * on another thread can set to CANCELLED to stop a step at its next check.
 */
package torretro.music.classikya;

import android.content.Context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Reads or writes a playlist file in the app's private files, as plain key=value lines:
 * <pre>
 * saved=1765500000000
 * id=baroque
 * name=Baroque
 * description=Concertos
 * type=1
 * position=0
 * category=Classical
 * genre=Baroque
 * language=en
 * version=2
 * creationTime=1765400000000
 * timestamp=1765450000000
 * tag.0=strings
 * trackType.0=concerto
 * track.0.file=spring.mp3
 * track.0.title=Spring
 * track.0.description=First movement
 * track.0.type=concerto
 * </pre>
 * saved is the time of saving in epoch milliseconds and the only key required. Each step checks
 * state, which another thread may set to CANCELLED.
 */
public class PlaylistFileStore {
    volatile TaskState state = TaskState.PENDING;
    /** When the file read by the header step was saved, in epoch milliseconds, under each name the managers read. */
    long timestamp;
    /**
     * Zero until a header read or a write succeeds; a failed step leaves the previous value.
     */
    long lastModified;
    long savedTimeMillis;
    private final Playlist playlist;
    /**
     * Null until readHeader succeeds; readPlaylist reads only this, so it must follow a successful
     * readHeader.
     */
    private Properties properties;

    public PlaylistFileStore() {
        this(null);
    }

    public PlaylistFileStore(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Header step: reads the file and its save time; FileNotFoundException when it is missing,
     * IOException when it is not a playlist file.
     */
    public void readHeader(Context context, String filename) throws IOException {
        moveTo(TaskState.READING);
        Properties read = new Properties();
        try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
            read.load(reader);
            // A missing saved key gives Long.parseLong(null), whose NumberFormatException is an
            // IllegalArgumentException. That becomes the not-a-playlist-file IOException below, as
            // does a malformed escape rejected by Properties.load.
            timestamp = lastModified = savedTimeMillis = Long.parseLong(read.getProperty("saved"));
        } catch (IOException e) {
            moveTo(TaskState.FAILED);
            throw e;
        } catch (IllegalArgumentException e) {
            moveTo(TaskState.FAILED);
            throw new IOException("Not a playlist file: " + filename, e);
        }
        // Set only after the save time parsed, so a failed read leaves the earlier properties in
        // place.
        properties = read;
        moveTo(TaskState.FINISHED);
    }

    public void open(Context context, String filename) throws IOException { readHeader(context, filename); }

    public void load(Context context, String filename) throws IOException { readHeader(context, filename); }

    public void read(Context context, String filename) throws IOException { readHeader(context, filename); }

    /** Body step, after the header step: the playlist, or null when cancelled. */
    public Playlist readPlaylist(Context context) throws IOException {
        moveTo(TaskState.READING);
        // Missing text keys read as empty strings and missing numbers as zero. A file holding only
        // saved therefore gives a playlist with empty id and name and no tracks.
        Playlist read = new Playlist(text("id"), text("name"));
        try {
            read.description = text("description");
            read.type = Integer.parseInt(properties.getProperty("type", "0"));
            read.position = Integer.parseInt(properties.getProperty("position", "0"));
            read.category = text("category");
            read.genre = text("genre");
            // The tag written by toLanguageTag is parsed back, so Locale.ROOT, saved as und,
            // returns as Locale.ROOT.
            read.language = Locale.forLanguageTag(text("language"));
            read.version = Long.parseLong(properties.getProperty("version", "0"));
            read.creationTime = Long.parseLong(properties.getProperty("creationTime", "0"));
            read.timestamp = Long.parseLong(properties.getProperty("timestamp", "0"));
        } catch (NumberFormatException e) {
            moveTo(TaskState.FAILED);
            throw new IOException("Bad number in playlist file", e);
        }
        // Numbering must be contiguous: with tag.0 and tag.2 but no tag.1, only tag.0 is read.
        read.tags = list("tag.").toArray(new String[0]);
        read.trackTypes = list("trackType.").toArray(new String[0]);
        // A track exists while its file key does. A missing title, description or type reads as
        // empty, and a cancel stops the loop before the next track.
        for (int i = 0; properties.containsKey("track." + i + ".file") && !isCancelled(); i++) {
            String prefix = "track." + i + ".";
            read.tracks.add(new Playlist.Track(text(prefix + "file"), text(prefix + "title"),
                    text(prefix + "description"), text(prefix + "type")));
        }
        moveTo(TaskState.FINISHED);
        return isCancelled() ? null : read;
    }

    public Playlist getPlaylist(Context context) throws IOException { return readPlaylist(context); }

    public Playlist toPlaylist(Context context) throws IOException { return readPlaylist(context); }

    private String text(String key) {
        return properties.getProperty(key, "");
    }

    private List<String> list(String prefix) {
        List<String> values = new ArrayList<String>();
        for (int i = 0; properties.containsKey(prefix + i); i++) {
            values.add(properties.getProperty(prefix + i));
        }
        return values;
    }

    /** Writes the playlist and the time of saving; IOException when it fails or is cancelled. */
    public void writePlaylist(Context context, String filename) throws IOException {
        moveTo(TaskState.WRITING);
        // Taken before the properties are built, so the recorded save time is when the write
        // began.
        long saved = System.currentTimeMillis();
        Properties written = new Properties();
        written.setProperty("saved", String.valueOf(saved));
        written.setProperty("id", playlist.id);
        written.setProperty("name", playlist.name);
        written.setProperty("description", playlist.description);
        written.setProperty("type", String.valueOf(playlist.type));
        written.setProperty("position", String.valueOf(playlist.position));
        written.setProperty("category", playlist.category.toString());
        written.setProperty("genre", playlist.genre);
        written.setProperty("language", playlist.language.toLanguageTag());
        written.setProperty("version", String.valueOf(playlist.version));
        written.setProperty("creationTime", String.valueOf(playlist.creationTime));
        written.setProperty("timestamp", String.valueOf(playlist.timestamp));
        for (int i = 0; i < playlist.tags.length; i++) {
            written.setProperty("tag." + i, playlist.tags[i]);
        }
        for (int i = 0; i < playlist.trackTypes.length; i++) {
            written.setProperty("trackType." + i, playlist.trackTypes[i]);
        }
        for (int i = 0; i < playlist.tracks.size(); i++) {
            Playlist.Track track = playlist.tracks.get(i);
            written.setProperty("track." + i + ".file", track.getFile());
            written.setProperty("track." + i + ".title", track.getTitle());
            written.setProperty("track." + i + ".description", track.getDescription());
            written.setProperty("track." + i + ".type", track.getType());
        }
        // The only cancel check, before the file is opened. A cancel here leaves any existing file
        // untouched; a cancel after it lets the write finish, with state staying CANCELLED.
        if (isCancelled()) {
            throw new IOException("Save of " + filename + " cancelled");
        }
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            // Properties.store adds comment and date lines and writes keys in no fixed order. The
            // reader looks each key up by name, so the order does not matter.
            written.store(writer, "playlist");
        } catch (IOException e) {
            moveTo(TaskState.FAILED);
            throw e;
        }
        // Updated only after the store completes, so a failed write, or one cancelled before the
        // file opened, keeps the earlier save time.
        timestamp = lastModified = savedTimeMillis = saved;
        moveTo(TaskState.FINISHED);
    }

    public void write(Context context, String filename) throws IOException { writePlaylist(context, filename); }

    public void save(Context context, String filename) throws IOException { writePlaylist(context, filename); }

    /** A cancel set from another thread is never overwritten by a later state. */
    private void moveTo(TaskState next) {
        if (state != TaskState.CANCELLED) {
            state = next;
        }
    }

    public boolean isCancelled() { return state == TaskState.CANCELLED; }

    public boolean hasFailed() { return state == TaskState.FAILED; }

    public boolean isFailed() { return hasFailed(); }

    public boolean isPending() { return state == TaskState.PENDING; }

    public boolean isReading() { return state == TaskState.READING; }

    public boolean isWriting() { return state == TaskState.WRITING; }

    /**
     * PENDING, FINISHED, FAILED and CANCELLED all count as not running.
     */
    public boolean isRunning() { return isReading() || isWriting(); }
}
