/*
 * Ties one item to the activity for a single info request, so the metadata callback knows which
 * item it belongs to; other error codes leave the activity untouched.
 */
package com.selreria.wannaone;

/**
 * Forwards fetched metadata for an item to the activity; errors only record the stream's url.
 */
final class StreamInfoCallback implements InfoTask.Listener {
	
	final Audio396905 activity;
	final AudioItem item;

	StreamInfoCallback(Audio396905 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void onInfoAvailable(TrackMetadata metadata) {
		// Passes along the item captured at construction, since the metadata itself does not name
		// it.
		activity.showTrackInfoAsync(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
        // the url is kept only for ERROR_BAD_ANSWER and ERROR_UNREACHABLE, so that stream is not asked again
        if (errorCode != InfoTask.ERROR_BAD_ANSWER && errorCode != InfoTask.ERROR_UNREACHABLE) {
            return;
        }
        activity.lastBadHtml = url;
	}
	
}
