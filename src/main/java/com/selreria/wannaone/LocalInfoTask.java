/*
 * Gives TagInfoTask a string source: the retriever is pointed at the url with an empty header map,
 * and the url itself is returned as the name.
 */
package com.selreria.wannaone;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file, given by its URL.
 */
public class LocalInfoTask extends TagInfoTask<String> {

	public LocalInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String url) {
		retriever.setDataSource(url, new HashMap<String, String>());
	}

	@Override
	String nameOf(String url) {
		return url;
	}
}
