package com.selreria.wannaone;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * blanked.
 */
final class Audio335446FallbackRunnable implements Runnable {

	Audio335446FallbackRunnable(final Audio335446 outer, final AudioItem item) {
	    this.outer = outer;
	    
		this.item = item;
	}

	final Audio335446 outer;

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
