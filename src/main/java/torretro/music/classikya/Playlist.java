/*
 * Holds one playlist's data as package-visible fields. PlaylistExpander sets them while building,
 * and PlaylistFileStore sets them while reading and saves them while writing; outside the package
 * they are read through getters. Several getters are aliases, and the time fields are kept as
 * epoch milliseconds, wrapped as Date or Instant on request.
 */
package torretro.music.classikya;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The playlist the managers share. PlaylistExpander and PlaylistFileStore fill it in; the
 * properties have distinct types, so PlaylistExpander.with(...) can tell them apart.
 */
public class Playlist {
    /** One track: its audio file, title, description and type. */
    public static class Track {
        /**
         * A Track is immutable once built; its four fields are stored as given.
         */
        private final String file;
        private final String title;
        private final String description;
        private final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }

        public String getFile() { return file; }

        public String getTitle() { return title; }

        public String getDescription() { return description; }

        public String getType() { return type; }
    }

    /**
     * id and name are fixed at construction. The other fields start as empty values, zero or
     * Locale.ROOT, and are filled in later.
     */
    final String id;
    final String name;
    String description = "";
    List<Track> tracks = new ArrayList<Track>();
    int type;
    int position;
    CharSequence category = "";
    String[] trackTypes = {};
    /** Epoch milliseconds. */
    long creationTime;
    /** Epoch milliseconds of the last change. */
    long timestamp;
    String[] tags = {};
    String genre = "";
    Locale language = Locale.ROOT;
    long version;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public String getTitle() { return getName(); }

    public String getDescription() { return description; }

    /**
     * Returns the live list, not a copy, so a caller's changes show in this playlist.
     */
    public List<Track> getTracks() { return tracks; }

    public int getType() { return type; }

    public int getPosition() { return position; }

    public CharSequence getCategory() { return category; }

    public String[] getTrackTypes() { return trackTypes; }

    public long getCreationTime() { return creationTime; }

    public long getCreatedTime() { return getCreationTime(); }

    /**
     * A new Date on each call.
     */
    public Date getCreatedAt() { return new Date(getCreationTime()); }

    public long getTimestamp() { return timestamp; }

    public Instant getUpdatedAt() { return Instant.ofEpochMilli(getTimestamp()); }

    public String[] getTags() { return tags; }

    public String getGenre() { return genre; }

    public Locale getLanguage() { return language; }

    public long getVersion() { return version; }
}
