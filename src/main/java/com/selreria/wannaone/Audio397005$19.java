package com.selreria.wannaone;

import android.widget.Toast;

final class Audio397005$19 implements Runnable {
	final Audio397005			audio;

	 Audio397005$19(Audio397005 audio) {
		this.audio = audio;
	}
	/**
	 * Dismisses dialog 3 and reports the failure with a long toast.
	 */
	@Override public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
