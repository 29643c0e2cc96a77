package torretro.music.classikya;

/**
 * One entry of the audio cache.
 */
public class CacheItem {
    CacheStatus status = CacheStatus.NONE;
    boolean cached;
    String path = "";
    int progress;

    /** The value for a url the cache has no entry for. */
    static CacheItem empty() {
        // Each call makes a new object, so changing it affects no other caller.
        return new CacheItem();
    }
}
