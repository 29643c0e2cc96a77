package torretro.music.classikya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results; every outcome clears the saving state and then starts any
 * pending load, so a failed save never blocks switching files.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

final AudioCacheService service;
	
	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}
	
	@SuppressWarnings("synthetic-access")
	@Override
	public void onReceive(Context context, Intent intent) {
	    final String action = intent.getAction();
		if ("torretro.music.classikya.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			// receive broadcast that saving is finished
			String filename = intent.getStringExtra("torretro.music.classikya.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFile)) {
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFile = "";
				// if there is a pending load of another cache, proceed to it
				if (service.pendingLoad != null && service.pendingLoad.length() > 0) {
					service.startLoad(service.pendingLoad);
					service.pendingLoad = "";
				}
			}
		} else if ("torretro.music.classikya.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			// receive broadcast that saving has been cancelled
			String filename = intent.getStringExtra("torretro.music.classikya.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFile)) {
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFile = "";
				// if there is a pending load of another cache, proceed to it
				if (service.pendingLoad != null && service.pendingLoad.length() > 0) {
					service.startLoad(service.pendingLoad);
					service.pendingLoad = "";
				}
			}
		} else if ("torretro.music.classikya.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("torretro.music.classikya.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFile)) {
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				// if there is a pending load of another cache, proceed to it
				if (service.pendingLoad != null && service.pendingLoad.length() > 0) {
					service.startLoad(service.pendingLoad);
					service.pendingLoad = "";
				}
			}
		}
	}

}
