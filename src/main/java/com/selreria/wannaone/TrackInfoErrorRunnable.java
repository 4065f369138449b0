package com.selreria.wannaone;

import android.widget.Toast;

/**
 * Shows an error message when the track info could not be obtained.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio396905 act;

    TrackInfoErrorRunnable(Audio396905 act) {
        this.act = act;
    }

    @Override
    public final void run() {
        act.removeDialog(3);  // progress dialog
        Toast.makeText(act,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
