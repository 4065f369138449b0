package com.selreria.wannaone;

/**
 * Fills the track info fields on the owner and then shows the dialog. A null result leaves artist,
 * album and year empty.
 */
final class TrackInfoCallbackImpl implements TrackInfoCallback {
   private final Audio397051 owner;
   private final AudioItem item;

   TrackInfoCallbackImpl(Audio397051 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo result) {
      owner.removeDialog(3);
      owner.loadTrackInfoIcon();
      owner.trackInfoTitle = item.title;
      // A null result still shows the dialog, with only the item's title and description.
      if (result != null) {
         owner.trackInfoArtist = result.artist;
         owner.trackInfoAlbum = result.album;
         owner.trackInfoYear = result.year;
      } else {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      // Runs after all fields are assigned because it reads them to set styles and visibility.
      owner.updateTrackInfoTextStylesAndVisibility();
      owner.showingTrackInfo = true;
      owner.positionTrackInfoDialog();
      owner.showDialog(2);
   }
}
