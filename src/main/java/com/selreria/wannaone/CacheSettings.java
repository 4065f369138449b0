/*
 * Both switches are constants: each method returns true without reading any stored preference, so
 * nothing can turn caching or automatic downloads off while the app runs.
 */
package com.selreria.wannaone;

/**
 * The cache settings. The app has no settings screen: caching and automatic downloads are on.
 */
public final class CacheSettings {

	private CacheSettings() {
	}

	/** Whether downloaded files are kept and used. */
	public static boolean isCachingEnabled() {
		return true;
	}

	/** Whether queued downloads start by themselves. */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
