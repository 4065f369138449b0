/*
 * Receives a track info result on the main thread and copies the item's title and description,
 * plus the fetched artist, album and year, into the activity's track info fields. It then resets
 * the scroll and swaps the progress dialog for the track info dialog.
 */
package com.selreria.wannaone;

/** Fills in the track info fields from the received track info and
 * shows the track info dialog. */
final class LocalInfoCallback implements InfoTask.Listener {
	final Audio396905 activity;
	final AudioItem item;
	LocalInfoCallback(Audio396905 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
	@Override
	public final void onInfoAvailable(TrackMetadata trackInfo) {
		activity.removeDialog(3);  // progress dialog
		activity.infoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// A file has no Shoutcast info, so this field is always cleared.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// The flag is set before showDialog, so it is already true when the dialog is created.
		activity.showingTrackInfo = true;
		activity.showDialog(2);  // track info dialog
	}
}
