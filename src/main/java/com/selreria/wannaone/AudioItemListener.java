package com.selreria.wannaone;

/**
 * Forwards the stream info result for one item to the owning Audio397051.
 */
final class AudioItemListener implements StreamInfoTask.ResultListener {
   final Audio397051 owner;
   final AudioItem item;

   AudioItemListener(Audio397051 audio397051, AudioItem item) {
      owner = audio397051;
      this.item = item;
   }

   @Override
   public final void onResult(TrackMetadata result) {
      owner.setItemMetadata(item, result);
   }

   @Override
   public final void onFailure(String html, int qualifier) {
      // Only these two failure codes keep the returned text
      if (qualifier == -3
            || qualifier == -1) {
         owner.lastFailedHtml = html;
      }
   }
}
