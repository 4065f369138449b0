/*
 * Subclasses decide how the retriever reaches the file and how the file is named in failure
 * reports. The shared doInBackground reads four tags, turns any exception into ERROR_BAD_ANSWER
 * and always releases the retriever.
 */
package com.selreria.wannaone;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a file through MediaMetadataRetriever: title, artist, album and year.
 */
abstract class TagInfoTask<P> extends InfoTask<P> {

	TagInfoTask(Listener listener) {
		super(listener);
	}

	/** Points the retriever at the file. */
	abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws Exception;

	/** A name of the file for the failure report. */
	abstract String nameOf(P source);

	@SafeVarargs
	@Override
	protected final TrackMetadata doInBackground(P... sources) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first source is read; any others are ignored.
			setDataSource(retriever, sources[0]);
			TrackMetadata tags = new TrackMetadata();
			// extractMetadata returns null for a tag the file lacks, so any of these fields may
			// stay null.
			tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return tags;
		} catch (Exception e) {
			return fail(nameOf(sources[0]), ERROR_BAD_ANSWER);
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// Released already.
			}
		}
	}
}
