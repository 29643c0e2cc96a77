package torretro.music.classikya;

import android.os.Binder;

/**
 * What AudioCacheService.onBind returns: it gives a bound client the service.
 */
public class AudioCacheBinder extends Binder {
    private final AudioCacheService service;

    public AudioCacheBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
