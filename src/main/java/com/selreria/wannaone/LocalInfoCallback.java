package com.selreria.wannaone;

/** Fills in the track info fields from the received track info and
 * shows the track info dialog. */
final class LocalInfoCallback implements InfoTask.Listener {
	final Audio396905 act;
	final AudioItem i;
	LocalInfoCallback(Audio396905 act, AudioItem i) {
        this.act = act;
        this.i = i;
    }
	@Override
	public final void onInfoAvailable(TrackMetadata trackInfo) {
		act.removeDialog(3);  // progress dialog
		act.loadTask = null;
		act.trackInfoItem = null;
		act.trackInfoTitle = i.title;
		// A null trackInfo still shows the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			act.trackInfoArtist = trackInfo.artist;
			act.trackInfoAlbum = trackInfo.album;
			act.trackInfoYear = trackInfo.year;
		} else {
			act.trackInfoArtist = "";
			act.trackInfoAlbum = "";
			act.trackInfoYear = "";
		}
		// A file has no Shoutcast info, so this field is always cleared.
		act.trackInfoShoutcast = "";
		act.trackInfoDescription = i.description;
		act.trackInfoScrollY = 0;
		act.showingTrackInfo = true;
		act.showDialog(2);  // track info dialog
	}
}
