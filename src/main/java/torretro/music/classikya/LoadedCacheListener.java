package torretro.music.classikya;

/**
 * The listener of a cache map the loader brought back: it reaches the service through the
 * receiver that took the map.
 */
public class LoadedCacheListener extends ServiceCacheListener {
    public LoadedCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        // The receiver's service is taken once here, not each time a status changes.
        super(receiver.service);
    }
}
