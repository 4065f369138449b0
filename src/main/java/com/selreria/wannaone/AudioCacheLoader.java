/*
 * Worker that reads a saved cache map from the app's private files and registers it with
 * AudioCacheService. It then broadcasts the outcome locally under an action ending in LOADED,
 * FILE_NOT_FOUND or ERROR, with the file name and the merge-and-delete flag of the request.
 */
package com.selreria.wannaone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads the cache map saved under a file name and puts it in AudioCacheService's maps before it
 * reports LOADED; or FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

	private static final String BROADCAST = "com.selreria.wannaone.AudioCacheLoader.broadcast.";
	private static final String EXTRA_MERGE_AND_DELETE = "com.selreria.wannaone.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String key = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		File file = getFileStreamPath(key);
		String result;
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				// The map is registered before the broadcast goes out, so a receiver of LOADED can
				// already fetch it from AudioCacheService.
				AudioCacheService.putCacheMap(key, AudioCacheMap.read(file));
				result = "LOADED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, key);
		// The flag is passed back unread, and it is false when the request did not carry it.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
