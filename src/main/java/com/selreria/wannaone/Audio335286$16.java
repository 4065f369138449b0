package com.selreria.wannaone;

/**
 * Forwards fetched metadata for this item to the outer activity.
 */
final class Audio335286$16 implements TrackMetadataFetcher.ResultListener {
    final /* synthetic */ com.selreria.wannaone.Audio335286 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio335286$16(com.selreria.wannaone.Audio335286 audio335286, AudioItem item) {
        this.this$0 = audio335286;
        this.val$item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        com.selreria.wannaone.Audio335286.access$3300(this.this$0, this.val$item, metadata);
    }
    
    @Override
    public final void onError(String badHtml, int status) {
        // Only statuses -3 and -1 keep the returned HTML; other errors are dropped silently.
        if (status == -3 || status == -1) {
            this.this$0.lastBadHtml = badHtml;
        }
    }
}
