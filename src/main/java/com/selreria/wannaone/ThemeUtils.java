/*
 * Resolves values from a context's theme: resource ids through resolveAttribute, colours through a
 * one-entry styled-attribute array, plus a half-opacity variant of any colour.
 */
package com.selreria.wannaone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and themes read from the current theme.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource a theme attribute points at, 0 when the theme does not set it. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references, so an attribute that points at another attribute ends
		// at the final resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The colour of a theme attribute, 0 when the theme does not set it. */
	public static int getAttrColor(Context context, int attr) {
		TypedArray array = context.obtainStyledAttributes(new int[] {attr});
		try {
			return array.getColor(0, 0);
		} finally {
			// The TypedArray is recycled even when getColor throws, which returns it to the shared
			// pool.
			array.recycle();
		}
	}

	public static Context createThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The theme's primary text colour, which active icons take. */
	public static int getPrimaryTextColor(Context context) {
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	/** The dimmer variant of an active colour: the same colour at half its opacity. */
	public static int getInactiveColor(Context context, int activeColor) {
		// Only the alpha is halved, with integer division, e.g. an opaque 255 becomes 127.
		return Color.argb(Color.alpha(activeColor) / 2, Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
	}
}
