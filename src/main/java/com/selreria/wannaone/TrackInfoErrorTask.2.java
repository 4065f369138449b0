package com.selreria.wannaone;

import android.widget.Toast;

/**
 * Used when track info cannot be fetched. It removes dialog 3 and shows a long toast instead.
 */
final class TrackInfoErrorTask implements Runnable {
   private final Audio397051 owner;

   TrackInfoErrorTask(Audio397051 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
   }
}
