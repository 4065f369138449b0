package com.selreria.wannaone;

/**
 * Shows dialog 2 with only the item's name and description. All other track fields are reset to
 * empty strings.
 */
final class ShowTrackInfoTask implements Runnable {
	Audio397049 owner;
	AudioItem item;
	ShowTrackInfoTask(Audio397049 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	@Override
	public void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfo();
		owner.trackTitle = item.name;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
