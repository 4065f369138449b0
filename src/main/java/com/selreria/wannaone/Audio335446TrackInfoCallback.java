package com.selreria.wannaone;

/**
 * Fills the activity's track-info fields from the item and the lookup result, then shows dialog 2.
 */
final class Audio335446TrackInfoCallback implements TrackInfoCallback {

	Audio335446TrackInfoCallback(final Audio335446 outer, final AudioItem item) {
	    this.outer = outer;
	    
		this.item = item;
	}

	final Audio335446 outer;

	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.clearSelectedTrackMetadata();
		
		outer.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		

		// The old track-info dialog is removed before showingTrackInfo is set and dialog 2 is
		// shown again.
		outer.removeTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.resetTrackInfoViews();
		outer.showDialog(2);
	}
	
}
