/*
 * Keeps the audio cache as a map from url to a mutable CacheItem, in first-insertion order, plus
 * the directory where downloaded files go. Setters create an entry on first use; getters never do,
 * and answer a missing url with a fresh default item. The same state has two codings that must
 * stay in step with the fields: a Parcel form for intents, and a Properties text form written by
 * store and read by load. Only setStatus talks to the listener, and only when the status really
 * changes.
 */
package torretro.music.classikya;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The whole cache state: its directory and a map from url to CacheItem. It travels through intent
 * extras to AudioCacheSaver and back from AudioCacheLoader; the listener is not parcelled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /** Shared empty instance; AudioCacheService replaces it with a fresh map. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            // Fields are read in exactly the order writeToParcel writes them: directory, count,
            // then for each entry the url, status name, cached flag, path and progress. Changing
            // one side without the other corrupts every entry after it.
            AudioCacheMap map = new AudioCacheMap();
            map.directory = in.readString();
            // A count of zero or less reads no entries.
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.item(in.readString());
                item.status = CacheStatus.valueOf(in.readString());
                item.cached = in.readInt() != 0;
                item.path = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * LinkedHashMap keeps entries in the order they were first added, which fixes the numbering in
     * store and the order in a parcel.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    // The app's external cache folder, the one place Android offers without a Context.
    private String directory = new File(Environment.getExternalStorageDirectory(),
            "Android/data/torretro.music.classikya/cache/audio").getPath();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /** The entry for key, added when the map has none. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public String getCacheDirectory() {
        return directory;
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The default item is not stored, so changes made to it are lost; writes must go through
        // the setters.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    @Override
    public void setProgress(String key, int progress, CacheStatus status) {
        // Progress is set before the status, so a listener told of the new status already sees the
        // new progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    @Override
    public void setPath(String key, String path) {
        item(key).path = path;
    }

    @Override
    public void setStatus(String key, CacheStatus status) {
        CacheItem item = item(key);
        // Setting the same status again sends no callback. A new url set to NONE gets an entry but
        // no callback, since NONE is its default.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    @Override
    public void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    @Override
    public void setListener(CacheListener l) {
        listener = l;
    }

    @Override
    public boolean contains(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    @Override
    public CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getFileName(String uri) {
        // Example: "/music/cache/2_song.mp3" gives "2_song.mp3".
        return new File(getFilePath(uri)).getName();
    }

    /**
     * A path in the cache directory named after the url's last segment, numbered when that file
     * exists or another entry holds it.
     */
    @Override
    public String generatePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        File file = new File(directory, name);
        for (int i = 1; file.exists() || isPathOfOther(uri, file.getPath()); i++) {
            file = new File(directory, i + "_" + name);
        }
        return file.getPath();
    }

    private boolean isPathOfOther(String uri, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The url's own entry is skipped, so asking again for the same url may return the path
            // it already holds.
            if (!entry.getKey().equals(uri) && path.equals(entry.getValue().path)) {
                return true;
            }
        }
        return false;
    }

    /** Writes the directory and every entry as properties: item.N.url, .status, .cached, .path, .progress. */
    void store(Writer writer) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("directory", directory);
        int i = 0;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Entries are numbered from 0 with no gaps, which load relies on to find the end.
            String prefix = "item." + i++ + ".";
            CacheItem item = entry.getValue();
            properties.setProperty(prefix + "url", entry.getKey());
            properties.setProperty(prefix + "status", item.status.name());
            properties.setProperty(prefix + "cached", String.valueOf(item.cached));
            properties.setProperty(prefix + "path", item.path);
            properties.setProperty(prefix + "progress", String.valueOf(item.progress));
        }
        properties.store(writer, "audio cache");
    }

    /** Reads what store wrote. */
    static AudioCacheMap load(Reader reader) throws IOException {
        Properties properties = new Properties();
        properties.load(reader);
        AudioCacheMap map = new AudioCacheMap();
        // Keys missing from the file keep the default directory, status NONE, an empty path,
        // progress 0 and cached false.
        map.directory = properties.getProperty("directory", map.directory);
        try {
            // Reading stops at the first missing item.N.url. A url repeated under two numbers
            // merges into one entry, with the later values winning.
            for (int i = 0; properties.containsKey("item." + i + ".url"); i++) {
                String prefix = "item." + i + ".";
                CacheItem item = map.item(properties.getProperty(prefix + "url"));
                item.status = CacheStatus.valueOf(properties.getProperty(prefix + "status", "NONE"));
                item.cached = Boolean.parseBoolean(properties.getProperty(prefix + "cached"));
                item.path = properties.getProperty(prefix + "path", "");
                item.progress = Integer.parseInt(properties.getProperty(prefix + "progress", "0"));
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad audio cache file: " + e.getMessage(), e);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(directory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.status.name());
            out.writeInt(item.cached ? 1 : 0);
            out.writeString(item.path);
            out.writeInt(item.progress);
        }
    }
}
