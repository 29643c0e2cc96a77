package torretro.music.classikya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results to the service; broadcasts for a file other than loadingFile
 * are ignored as stale.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}
	@SuppressWarnings("synthetic-access")
	@Override
	public void onReceive(Context context, Intent intent) {
	    final String action = intent.getAction();
		if ("torretro.music.classikya.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			// receive broadcast that loading is finished, with data
			String filename = intent.getStringExtra("torretro.music.classikya.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFile)) {
				service.loadedFile = filename;
				// Replaces the whole store with the loaded map; the previous map's listener is not
				// carried over, so a new one is set just after.
				service.cache = (AudioCacheMap) intent.getParcelableExtra("torretro.music.classikya.extra.AUDIO_CACHE");
				if (filename.equals(service.pendingLoad)) {
					service.pendingLoad = "";
				}
				service.cache.setListener(new LoadedCacheListener(this));
				service.broadcastLoaded(filename);
				service.loading = false;
				service.loadingFile = "";
			}
		} else if ("torretro.music.classikya.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			// receive broadcast that loading has been cancelled
			String filename = intent.getStringExtra("torretro.music.classikya.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFile)) {
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFile = "";
			}
		} else if ("torretro.music.classikya.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("torretro.music.classikya.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFile)) {
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}
		}
	}
	
}
