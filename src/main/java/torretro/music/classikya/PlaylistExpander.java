/*
 * Assembles a Playlist through chained setters, each writing straight into one playlist object and
 * returning the expander, plus aliases and with(...) overloads picked by argument type. build()
 * then appends tracks taken index by index from four parallel arrays and hands back that same
 * object. The state field is shared with cancel(), which may run on another thread. moveTo and
 * cancel are synchronized and state is volatile, so the loop sees a cancel at its next check.
 */
package torretro.music.classikya;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Builds a new playlist: each step copies a property of the source playlist, then build() appends
 * one track per index of the four resource arrays after the copied tracks. cancel() may come from
 * another thread while build() runs; build() then stops and returns null.
 */
public class PlaylistExpander {
    private final Playlist playlist;
    private String[] files = {};
    private String[] titles = {};
    private String[] descriptions = {};
    private String[] types = {};
    /**
     * PENDING until build() starts, then BUILDING and FINISHED, unless a cancel pins it at
     * CANCELLED.
     */
    private volatile TaskState state = TaskState.PENDING;

    public PlaylistExpander(String id, String name) {
        playlist = new Playlist(id, name);
    }

    public PlaylistExpander withDescription(String description) {
        playlist.description = description;
        return this;
    }

    public PlaylistExpander setDescription(String description) { return withDescription(description); }

    /**
     * Overloads are chosen at compile time: a String goes to the description. Setting the category
     * from a String therefore needs withCategory or a cast to CharSequence.
     */
    public PlaylistExpander with(String description) { return withDescription(description); }

    public PlaylistExpander withTracks(List<Playlist.Track> tracks) {
        // The list is copied, so build() appends to this copy and the caller's list is left as it
        // was.
        playlist.tracks = new ArrayList<Playlist.Track>(tracks);
        return this;
    }

    public PlaylistExpander setTracks(List<Playlist.Track> tracks) { return withTracks(tracks); }

    public PlaylistExpander with(List<Playlist.Track> tracks) { return withTracks(tracks); }

    public PlaylistExpander withType(int type) {
        playlist.type = type;
        return this;
    }

    /**
     * An int argument sets the type and a long sets the version: with(3) sets type 3, with(3L)
     * sets version 3.
     */
    public PlaylistExpander with(int type) { return withType(type); }

    public PlaylistExpander withPosition(int position) {
        playlist.position = position;
        return this;
    }

    public PlaylistExpander withCategory(CharSequence category) {
        playlist.category = category;
        return this;
    }

    public PlaylistExpander setCategory(CharSequence category) { return withCategory(category); }

    public PlaylistExpander with(CharSequence category) { return withCategory(category); }

    public PlaylistExpander withTrackTypes(String[] trackTypes) {
        // The array itself is kept, not copied; the same holds for the tags and for the arrays
        // given to addTracks.
        playlist.trackTypes = trackTypes;
        return this;
    }

    public PlaylistExpander setCreationTime(long creationTime) {
        playlist.creationTime = creationTime;
        return this;
    }

    public PlaylistExpander setCreatedTime(long createdTime) { return setCreationTime(createdTime); }

    public PlaylistExpander with(Date createdAt) { return setCreationTime(createdAt.getTime()); }

    public PlaylistExpander setTimestamp(long timestamp) {
        playlist.timestamp = timestamp;
        return this;
    }

    public PlaylistExpander with(Instant updatedAt) { return setTimestamp(updatedAt.toEpochMilli()); }

    public PlaylistExpander with(String[] tags) {
        playlist.tags = tags;
        return this;
    }

    public PlaylistExpander setGenre(String genre) {
        playlist.genre = genre;
        return this;
    }

    public PlaylistExpander with(Locale language) {
        playlist.language = language;
        return this;
    }

    public PlaylistExpander setVersion(long version) {
        playlist.version = version;
        return this;
    }

    public PlaylistExpander with(long version) { return setVersion(version); }

    /** The four parallel arrays of the new tracks; build() stops at the end of the shortest. */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    public PlaylistExpander expandFromResources(String[] files, String[] titles, String[] descriptions, String[] types) {
        return addTracks(files, titles, descriptions, types);
    }

    public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        return addTracks(files, titles, descriptions, types);
    }

    /** The new playlist, or null when cancelled. */
    public Playlist build() {
        moveTo(TaskState.BUILDING);
        // Example: arrays of lengths 5, 5, 4 and 5 give a count of 4, and index 4 of the longer
        // arrays is ignored.
        int count = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, types.length));
        // The cancel check runs before each track, so a cancel leaves the tracks added so far in
        // the playlist, but build() still returns null.
        for (int i = 0; i < count && !isCancelled(); i++) {
            playlist.tracks.add(new Playlist.Track(files[i], titles[i], descriptions[i], types[i]));
        }
        moveTo(TaskState.FINISHED);
        // Each call appends to the same playlist, so calling build() twice adds the array tracks
        // twice.
        return isCancelled() ? null : playlist;
    }

    public Playlist expand() { return build(); }

    /** A cancel is never overwritten by a later state. */
    private synchronized void moveTo(TaskState next) {
        if (state != TaskState.CANCELLED) {
            state = next;
        }
    }

    public synchronized void cancel() {
        state = TaskState.CANCELLED;
    }

    public boolean isCancelled() { return state == TaskState.CANCELLED; }

    public boolean isPending() { return state == TaskState.PENDING; }

    public boolean isRunning() { return state == TaskState.BUILDING; }

    /** Still gathering its input, before build() starts. */
    public boolean isReading() { return isPending(); }

    public boolean isBuilding() { return isRunning(); }
}
