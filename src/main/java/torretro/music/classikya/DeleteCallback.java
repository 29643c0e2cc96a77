package torretro.music.classikya;

/**
 * Told by FileDeleteTask whether the cached file of url was deleted; updates the cache and
 * broadcasts the outcome through the service.
 */
public class DeleteCallback {
    private final AudioCacheService service;
    private final String url;
    private final String path;

    public DeleteCallback(AudioCacheService service, String url, String path) {
        this.service = service;
        this.url = url;
        this.path = path;
    }

    void onDeleted(boolean deleted) {
        // Only a deleted file clears cached and sets READY; on failure the entry is left
        // unchanged.
        if (deleted) {
            service.setCached(url, false);
            service.setStatus(url, CacheStatus.READY);
            service.broadcastDeleted(url, path);
        } else {
            service.broadcastErrorMessage(url, "Could not delete " + path);
        }
    }
}
