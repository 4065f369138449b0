package com.selreria.wannaone;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * blanked.
 */
final class Audio356697FallbackRunnable implements Runnable {

	Audio356697FallbackRunnable(final Audio356697 outer, final AudioItem item) {
	    this.outer = outer;
	    
		this.item = item;
	}

	final Audio356697 outer;

	final AudioItem item;
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearSelectedTrackMetadata();
		outer.resetTrackInfoViews();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.removeTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
}
