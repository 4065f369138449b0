package com.selreria.wannaone;

/**
 * Hands one item's stream metadata to the activity. On failure, only reasons -3 and -1 record the
 * HTML.
 */
final class Audio356697ResultListener implements StreamInfoTask.ResultListener {

	final AudioItem item;

	Audio356697ResultListener(final Audio356697 outer, final AudioItem item) {
	    this.outer = outer;
	    
		this.item = item;
	}
	
	@Override
	public final void onTrackMetadata(TrackMetadata track) {
		outer.showTrackInfo(item, track);
	}

	final Audio356697 outer;
	
	@Override
	public final void onFailure(String badHtml, int reason) {
		// Only these failure reasons keep the received HTML.
		switch (reason) {
		case -3: 
		case -1: {
			outer.lastBadHtml = badHtml;
			break;
		}
		}
	}

}
