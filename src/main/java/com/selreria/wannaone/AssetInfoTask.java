/*
 * Feeds an asset's byte range (descriptor, start offset and length) to a MediaMetadataRetriever
 * for TagInfoTask; try-with-resources closes the descriptor once the data source is set, even if
 * that throws.
 */
package com.selreria.wannaone;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset file; the task closes the descriptor it is given.
 */
public class AssetInfoTask extends TagInfoTask<AssetFileDescriptor> {

	public AssetInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws Exception {
		try (AssetFileDescriptor asset = fd) {
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		}
	}

	@Override
	String nameOf(AssetFileDescriptor fd) {
		return String.valueOf(fd);
	}
}
