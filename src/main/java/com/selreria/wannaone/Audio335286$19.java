package com.selreria.wannaone;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio335286$19 implements Runnable {
    final /* synthetic */ com.selreria.wannaone.Audio335286 this$0;
    
    Audio335286$19(com.selreria.wannaone.Audio335286 audio335286) {
        this.this$0 = audio335286;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
