package torretro.music.classikya;

/**
 * Passes a status change of the cache to the service's STATUS_CHANGE broadcast and to the
 * listener a bound client set on the service.
 */
public class ServiceCacheListener implements CacheListener {
    private final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String key, CacheStatus status) {
        service.broadcastStatusChange(key, status);
        // The listener is optional: with no bound client, only the broadcast is sent.
        if (service.listener != null) {
            service.listener.onStatusChanged(key, status);
        }
    }
}
