/*
 * Gives the app's label for the share text: from its string resource when the label has a resource
 * id, otherwise the label loaded through the package manager.
 */
package com.selreria.wannaone;

import android.content.Context;

/**
 * The app's name, for the share text when nothing plays.
 */
public final class AppNameResolver {

	private AppNameResolver() {
	}

	/** The resource id of the app's label, 0 when the label is not a resource. */
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int resId) {
		return resId > 0 ? context.getString(resId)
				: context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
