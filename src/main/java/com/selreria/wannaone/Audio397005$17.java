package com.selreria.wannaone;

final class Audio397005$17 implements TrackInfoCallback {
	final Audio397005			audio;
	final AudioItem					item;

	 Audio397005$17(Audio397005 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed first and the old info cleared, so no earlier values survive into dialog
	 * 2.
	 */
	@Override public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio397005.clearTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		// A null info gives empty strings rather than nulls in the artist, album and year fields.
		if (info!=null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always blank on this path. The description comes from the item, not the info.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio397005.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		Audio397005.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
