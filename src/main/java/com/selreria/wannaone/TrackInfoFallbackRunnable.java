package com.selreria.wannaone;

/** Shows the track info dialog in the current Audio396905 Activity's UI
 * thread, with only the audio item's title and description filled in. */
final class TrackInfoFallbackRunnable implements Runnable {
	final Audio396905 act;
	final AudioItem i;

	/** Gets a reference to the Activity */
	TrackInfoFallbackRunnable(Audio396905 act, AudioItem i) {
        this.act = act;
        this.i = i;
    }

	/** Shows the "Track Info" dialog. */
	@Override
	public final void run() {
		act.removeDialog(3);  // progress dialog
		act.resetTrackInfoState();
		// Unlike TrackInfoCallbackHandler, the dialog is prepared before its fields are filled in.
		act.prepareTrackInfoDialog();
		act.trackInfoTitle = i.title;
		// No metadata is available here, so these fields are blanked.
		act.trackInfoArtist = "";
		act.trackInfoAlbum = "";
		act.trackInfoYear = "";
		act.trackInfoShoutcast = "";
		act.trackInfoDescription = i.description;
		act.refreshTrackInfoViews();
		act.showingTrackInfo = true;
		act.showDialog(2);  // track info dialog
	}
}
