package com.selreria.wannaone;

/**
 * Forwards fetched metadata for item i to the activity; errors only record the stream's url.
 */
final class StreamInfoCallback implements InfoTask.Listener {
	
	final Audio396905 act;
	final AudioItem i;

	StreamInfoCallback(Audio396905 act, AudioItem i) {
        this.act = act;
        this.i = i;
    }

	@Override
	public final void onInfoAvailable(TrackMetadata metadata) {
		act.showTrackInfoAsync(i, metadata);
	}

	@Override
	public final void onError(String msg, int errorCode) {
        // the url is kept only for error codes -3 and -1, so that stream is not asked again
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        act.lastBadHtml = msg;
	}
	
}
