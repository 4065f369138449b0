package com.selreria.wannaone;

final class Audio396945$16
		implements TrackMetadataFetcher.ResultListener {
	final Audio396945 outer;
	final AudioItem item;

	Audio396945$16(Audio396945 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the URL. Any other error code is dropped without effect.
		if (code == -3 || code == -1) {
			outer.lastBadHtml = url;
		}
	}
}
