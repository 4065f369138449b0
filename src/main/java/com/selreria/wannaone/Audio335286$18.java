package com.selreria.wannaone;

/**
 * Shows the track info dialog with only the item's title and description; the other fields are
 * cleared.
 */
final class Audio335286$18 implements Runnable {
    final /* synthetic */ com.selreria.wannaone.Audio335286 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio335286$18(com.selreria.wannaone.Audio335286 audio335286, AudioItem item) {
        this.this$0 = audio335286;
        this.val$item = item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        com.selreria.wannaone.Audio335286.access$5300(this.this$0);
        com.selreria.wannaone.Audio335286.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        com.selreria.wannaone.Audio335286.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2); // call onPrepareDialog
    }
}
