/*
 * A mutable record of one track's download: file name, path, downloaded flag, state and stored
 * progress. Every field starts unset, with state NONE, and empty() returns the same shared
 * instance on every call.
 */
package com.selreria.wannaone;

/**
 * One entry of a cache map: the download of a remote track, keyed by its uri.
 */
public class CacheItem {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	/** The name of the downloaded file in the cache directory, null before a download. */
	public String fileName;
	/** The full path of the downloaded file. */
	public String path;
	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	/** The stored progress, in percent. */
	public int progress;

	public static CacheItem empty() {
		return EMPTY;
	}
}
