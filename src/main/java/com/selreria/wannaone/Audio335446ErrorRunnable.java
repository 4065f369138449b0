package com.selreria.wannaone;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast instead of opening the track dialog.
 */
final class Audio335446ErrorRunnable implements Runnable {

	Audio335446ErrorRunnable(final Audio335446 outer) {
	    this.outer = outer;
	}

	final Audio335446 outer;
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
	
}
