package com.selreria.wannaone;

/** Fills in the track info fields from the received track info and
 * shows the track info dialog. */
final class TrackInfoCallbackHandler implements TrackInfoCallback {
	final Audio396905 act;
	final AudioItem i;
	TrackInfoCallbackHandler(Audio396905 act, AudioItem i) {
        this.act = act;
        this.i = i;
    }
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		act.removeDialog(3);  // progress dialog
		act.resetTrackInfoState();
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
		// No Shoutcast info is available from TrackInfo, so this field is always cleared.
		act.trackInfoShoutcast = "";
		act.trackInfoDescription = i.description;
		act.refreshTrackInfoViews();
		act.showingTrackInfo = true;
		act.prepareTrackInfoDialog();
		act.showDialog(2);  // track info dialog
	}
}
