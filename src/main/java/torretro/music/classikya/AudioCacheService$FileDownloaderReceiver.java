package torretro.music.classikya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mirrors FileDownloader progress into the cache; broadcasts for urls the current cache no longer
 * contains, for instance after loading another file, are ignored.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}
	@SuppressWarnings("synthetic-access")
	@Override
	public void onReceive(Context context, Intent intent) {
	    final String action = intent.getAction();
	    if ("torretro.music.classikya.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String from_uri = intent.getStringExtra("torretro.music.classikya.extra.FROM_URI");
		    // Assumes service.cache is non-null; the receiver is unregistered in onDestroy before
		    // cache is cleared.
		    if (from_uri != null && from_uri.length() > 0 && service.cache.contains(from_uri)) {
		    	String path = intent.getStringExtra("torretro.music.classikya.extra.TO_PATH");
		    	// set downloading status to cache
		    	service.cache.setStatus(from_uri, CacheStatus.DOWNLOADING);
		    	// broadcast resulting info
		    	service.broadcastDownloading(from_uri, path);
		    }
	    }
	    // Not an else-if, but DOWNLOADING and DOWNLOADED are distinct actions so only one branch
	    // runs.
	    if ("torretro.music.classikya.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
	    	// a file has been downloaded to cache
			String from_uri = intent.getStringExtra("torretro.music.classikya.extra.FROM_URI");
		    if (from_uri != null && from_uri.length() > 0 && service.cache.contains(from_uri)) {
		    	String path = intent.getStringExtra("torretro.music.classikya.extra.TO_PATH");
		    	// set downloaded status to cache
		    	service.cache.setCached(from_uri, true);
		    	service.cache.setStatus(from_uri, CacheStatus.DOWNLOADED);
		    	boolean autoplay = intent.getBooleanExtra("torretro.music.classikya.extra.AUTOPLAY", false);
		    	// broadcast resulting info
		    	service.broadcastDownloaded(from_uri, path, autoplay);
		    }
	    } else if ("torretro.music.classikya.FileDownloader.broadcast.CANCELLED".equals(action)) {
		    // a download has been cancelled
		    String from_uri = intent.getStringExtra("torretro.music.classikya.extra.FROM_URI");
		    if (from_uri != null && from_uri.length() > 0 && service.cache.contains(from_uri)) {
		    	// Cancellation only updates the status; no broadcast is sent to activities from
		    	// here.
		    	service.cache.setStatus(from_uri, CacheStatus.CANCELLED);
		    }
		} else if ("torretro.music.classikya.FileDownloader.broadcast.ERROR".equals(action)) {
		    // an error occurred with a file being cached 
		    String from_uri = intent.getStringExtra("torretro.music.classikya.extra.FROM_URI");
		    if (from_uri != null && from_uri.length() > 0 && service.cache.contains(from_uri)) {
		    	service.cache.setStatus(from_uri, CacheStatus.ERROR);
		    	String error_message = intent.getStringExtra("torretro.music.classikya.extra.ERROR_MESSAGE");
		    	if (error_message != null && error_message.length() > 0) {
			    	// The error message is sent with the url in the FILE extra; without a message
			    	// a generic error with an empty FILE is sent.
			    	service.broadcastErrorMessage(from_uri, error_message);		    		
		    	} else {
			    	service.broadcastError();
		    	}
		    }
		}   	
	}

}
