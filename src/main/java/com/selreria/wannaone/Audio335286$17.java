package com.selreria.wannaone;

final class Audio335286$17 implements TrackInfoCallback {
    final /* synthetic */ com.selreria.wannaone.Audio335286 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio335286$17(com.selreria.wannaone.Audio335286 audio335286, AudioItem item) {
        this.this$0 = audio335286;
        this.val$item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before the track info fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        com.selreria.wannaone.Audio335286.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result clears artist, album and year, so values from an earlier track never show.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for this item.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        com.selreria.wannaone.Audio335286.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        com.selreria.wannaone.Audio335286.access$5500(this.this$0);
        this.this$0.showDialog(2); // call onPrepareDialog
    }
}
