package com.selreria.wannaone;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast.
 */
final class TrackInfoErrorTask implements Runnable {
	Audio397049 owner;
	TrackInfoErrorTask(Audio397049 owner) {
		super();
		this.owner = owner;
	}
	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
