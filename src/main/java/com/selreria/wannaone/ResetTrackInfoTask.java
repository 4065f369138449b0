package com.selreria.wannaone;

/**
 * Shows the track info dialog with only the item's title and description. It clears the other
 * fields so values from a previous item don't remain.
 */
final class ResetTrackInfoTask implements Runnable {
   private final Audio397051 owner;
   private final AudioItem item;

   ResetTrackInfoTask(Audio397051 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      owner.loadTrackInfoIcon();
      owner.positionTrackInfoDialog();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.updateTrackInfoTextStylesAndVisibility();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
