package com.selreria.wannaone;

final class Audio397005$18 implements Runnable {
	final Audio397005			audio;
	final AudioItem					item;

	 Audio397005$18(Audio397005 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	/**
	 * Fallback when no track info is available: only the item's title and description are filled,
	 * and the rest are blank.
	 */
	@Override public final void run() {
		audio.removeDialog(3);
		Audio397005.clearTrackInfo(audio);
		Audio397005.prepareTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio397005.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
