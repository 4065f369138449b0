package com.selreria.wannaone;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio361285 owner;

	TrackInfoErrorTask(Audio361285 owner) {
		this.owner = owner;
	}

	
	@Override
	public final void run() {
		// Removes dialog 3 so it does not remain open behind the error toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
