/*
 * Worker that marks one key as downloaded at a given path in a named cache map that may not be
 * loaded yet. It uses AudioCacheService's map when there is one, else reads the file, else starts
 * an empty map. It then writes and registers the map and broadcasts SAVED or ERROR with all the
 * extras of the request.
 */
package com.selreria.wannaone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download in a cache map other than the current one: it takes that map from
 * AudioCacheService's maps, or loads it from its file, or starts it; marks the key downloaded at
 * its path; saves the map; and reports SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String ACTION_SET_DOWNLOADED = "com.selreria.wannaone.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST = "com.selreria.wannaone.AudioCacheUpdater.broadcast.";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.selreria.wannaone.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.selreria.wannaone.extra.KEY";
	private static final String EXTRA_PATH = "com.selreria.wannaone.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startInForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents with any other action are dropped with no broadcast.
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
		String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String result = "ERROR";
		try {
			File file = getFileStreamPath(fileName);
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			// A file that does not parse throws IOException and gives ERROR, and the registered
			// maps are left unchanged.
			if (map == null) map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
			map.setPath(key, intent.getStringExtra(EXTRA_PATH));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			// The map is written before it is registered, so when the write fails, a map read from
			// the file is not registered.
			map.write(file);
			AudioCacheService.putCacheMap(fileName, map);
			result = "SAVED";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request is copied, so the receiver gets back the cache file name, key
		// and path it sent.
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
