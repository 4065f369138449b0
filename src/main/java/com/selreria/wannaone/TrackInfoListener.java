package com.selreria.wannaone;

/**
 * Forwards fetched metadata for item i to the activity; errors only record the message.
 */
final class TrackInfoListener implements TrackMetadataFetcher.ResultListener {
	
	final Audio396905 act;
	final AudioItem i;

	TrackInfoListener(Audio396905 act, AudioItem i) {
        this.act = act;
        this.i = i;
    }

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		act.showTrackInfo(i, metadata);
	}

	@Override
	public final void onError(String msg, int errorCode) {
        // the message is kept only for error codes -3 and -1
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        act.lastBadHtml = msg;
	}
	
}
