package com.selreria.wannaone;

/**
 * Hands one item's stream metadata to the activity. On failure, only reasons -3 and -1 record the
 * HTML.
 */
final class Audio335446ResultListener implements StreamInfoTask.ResultListener {

	final AudioItem item;

	Audio335446ResultListener(final Audio335446 outer, final AudioItem item) {
	    this.outer = outer;
	    
		this.item = item;
	}
	
	@Override
	public final void onTrackMetadata(TrackMetadata track) {
		outer.showTrackInfo(item, track);
	}

	final Audio335446 outer;
	
	@Override
	public final void onFailure(String html, int reason) {
		// Only these failure reasons keep the received HTML.
		switch (reason) {
		case -3: 
		case -1: {
			outer.lastHtml = html;
			break;
		}
		}
	}

}
