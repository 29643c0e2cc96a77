package torretro.music.classikya;

/**
 * Status of a url in the audio cache.
 */
public enum CacheStatus {
    /**
     * The cache is stored by constant name, so renaming a constant breaks reading saved caches.
     */
    NONE,
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR
}
