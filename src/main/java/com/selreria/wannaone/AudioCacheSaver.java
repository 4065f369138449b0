/*
 * Worker that writes the cache map AudioCacheService holds under a file name to the private file
 * of that name, then broadcasts SAVED or ERROR with the name. A name with no registered map gives
 * ERROR. This service and the updater call startInForeground from onCreate, which on API 26 and
 * later first creates the low-importance channel the notification needs.
 */
package com.selreria.wannaone;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService holds under a file name to the private file of that
 * name, and reports SAVED or ERROR. It runs in the foreground, as it is started there.
 */
public class AudioCacheSaver extends IntentService {

	private static final String BROADCAST = "com.selreria.wannaone.AudioCacheSaver.broadcast.";
	static final String CHANNEL_ID = "audio_cache";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Puts a cache helper in the foreground, on the cache service's channel. */
	static void startInForeground(Service service) {
		// Notification channels exist only from API 26; creating the channel again on each start
		// is allowed and keeps its id.
		if (Build.VERSION.SDK_INT >= 26) {
			((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		// The saver and the updater use the same notification id, so while both run they show one
		// notification.
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel)).build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startInForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String key = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(key);
		String result = "ERROR";
		if (map != null) {
			try {
				File file = getFileStreamPath(key);
				// write holds the map's lock, so changes made by other threads wait until the file
				// is written.
				map.write(file);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
