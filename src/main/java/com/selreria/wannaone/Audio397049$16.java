package com.selreria.wannaone;

/**
 * Forwards a fetch result for one item to the owner's track info display. Other error codes are
 * silently dropped.
 */
final class TrackMetadataListener implements TrackMetadataFetcher.ResultListener {
	Audio397049 owner;
	AudioItem item;
	TrackMetadataListener(Audio397049 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackMetadata result) {
		owner.showTrackInfo(item, result);
	}

	// Keeps the message only for error codes -3 and -1.
	@Override
	public void onError(String message, int errorCode) {
		if (errorCode == -3 || errorCode == -1)
			owner.lastBadHtml = message;
	}
}
