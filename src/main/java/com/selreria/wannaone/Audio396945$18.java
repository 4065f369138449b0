package com.selreria.wannaone;

final class Audio396945$18
		implements Runnable {
	final Audio396945 outer;
	final AudioItem item;

	Audio396945$18(Audio396945 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopTrackInfoLoading();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
