/*
 * Gives the screens static ad hooks; both methods have empty bodies, so nothing loads and any
 * container passed in, null or not, is left untouched.
 */
package com.selreria.wannaone;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad service, which this app does not include: it shows no ad and leaves the ad
 * container empty.
 */
public final class AdManager {

	private AdManager() {
	}

	/** Would load a content ad into the container (which may be null); shows none. */
	public static void loadContentAd(Activity activity, LinearLayout container) {
	}

	/** Would drop the loaded ad so the next load fetches a new one; there is none. */
	public static void refresh() {
	}
}
