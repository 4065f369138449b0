/*
 * Declares the cache contract: choosing the current cache map by its file name, and a listener for
 * each change of an entry's state.
 */
package com.selreria.wannaone;

/**
 * A cache of downloaded audio files, kept in cache maps that are saved under file names.
 */
public interface AudioCache {

	/** Hears each change of an entry's state. */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}

	/** Makes the cache map saved under this file name the current one. */
	void selectCache(String key);
}
