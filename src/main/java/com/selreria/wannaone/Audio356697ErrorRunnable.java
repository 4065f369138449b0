package com.selreria.wannaone;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast instead of opening the track dialog.
 */
final class Audio356697ErrorRunnable implements Runnable {

	Audio356697ErrorRunnable(final Audio356697 outer) {
	    this.outer = outer;
	}

	final Audio356697 outer;
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
	
}
