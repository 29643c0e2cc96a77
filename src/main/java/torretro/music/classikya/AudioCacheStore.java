package torretro.music.classikya;

/**
 * The audio cache: one entry per url, with its status, path, progress and whether its file was
 * downloaded.
 */
public interface AudioCacheStore {
    String getCacheDirectory();

    /**
     * AudioCacheMap returns a default item, never null, for a url it has no entry for.
     */
    CacheItem getItem(String key);

    void setProgress(String key, int progress);

    void setProgress(String key, int progress, CacheStatus status);

    void setPath(String key, String path);

    void setStatus(String key, CacheStatus status);

    void setCached(String key, boolean cached);

    void setListener(CacheListener l);

    boolean contains(String key);

    boolean isCached(String key);

    CacheStatus getStatus(String key);

    String getFilePath(String uri);

    String getFileName(String uri);

    /**
     * In AudioCacheMap the path is held by no other entry and names no existing file.
     */
    String generatePath(String uri);
}
