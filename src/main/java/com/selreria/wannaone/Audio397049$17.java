package com.selreria.wannaone;

/**
 * Closes dialog 3 and shows dialog 2 for the item. A null result blanks artist, album and year
 * instead of keeping earlier values.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
	Audio397049 owner;
	AudioItem item;
	TrackInfoReadyCallback(Audio397049 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	@Override
	public void onTrackInfo(final TrackInfo result) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackTitle = item.name;
		if (result != null) {
			owner.trackArtist = result.artist;
			owner.trackAlbum = result.album;
			owner.trackYear = result.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfo();
		owner.showDialog(2);
	}
}
