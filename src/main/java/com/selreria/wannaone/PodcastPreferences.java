/*
 * Reads the stored player type from the app's private preferences, falling back to STREAM when
 * nothing is stored.
 */
package com.selreria.wannaone;

import android.content.Context;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The player type stored under "playerType", STREAM when none is stored. */
	public static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences("com.selreria.wannaone.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("playerType", PlayerType.STREAM.name());
		// valueOf throws IllegalArgumentException when the stored name matches no PlayerType
		// constant.
		return PlayerType.valueOf(name);
	}
}
