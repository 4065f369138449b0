package com.selreria.wannaone;

final class ShowTrackInfoTask implements Runnable {

	final Audio361285 owner;

	final AudioItem item;

	ShowTrackInfoTask(Audio361285 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	
	@Override
	public final void run() {
		// Shows dialog 2 with only the item's own title and description. All fetched fields are
		// blanked.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Called before the fields are filled, unlike TrackInfoReadyCallback.
		owner.updateTrackInfoState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
