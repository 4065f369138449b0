package com.selreria.wannaone;

import android.widget.Toast;

final class Audio396945$19
		implements Runnable {
	final Audio396945 outer;

	Audio396945$19(Audio396945 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay open
		// behind the message.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
