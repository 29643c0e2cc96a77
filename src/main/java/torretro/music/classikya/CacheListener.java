package torretro.music.classikya;

/**
 * Told by an AudioCacheStore when the status of a url changes.
 */
public interface CacheListener {
    /**
     * AudioCacheMap calls this only when the status really changes.
     */
    void onStatusChanged(String key, CacheStatus status);
}
