/*
 * Base activity that runs each screen's setup in a fixed order. onCreate lets the subclass set its
 * layout, then hides the action bar or enables Up when a parent class resolves. onPostCreate
 * reports the theme's primary colour as the toolbar swatch and posts the delayed ad load. Up opens
 * the first loadable parent class with CLEAR_TOP and finishes this screen.
 */
package com.selreria.wannaone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the content view and the action bar up, gives Up to the
 * first parent screen that exists, and calls the screen's hooks once its onCreate has finished.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether the app's theme belongs to a theme family. */
	public static class ThemeChecker {

		/** The app's AppCompat themes are the "material" family. */
		public boolean isThemeSupported(Context context, String themeName) {
			// Only the exact lower-case name matches; the context is not read, so every other
			// name, including null, gives false.
			return "material".equals(themeName);
		}
	}

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Whether the screen colours its window itself. */
	protected abstract boolean getHandleCustomWindowColor();

	/** The class names of the screens that Up may lead to, the first that exists first. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Loads ads that wait for the screen to be shown. */
	public void onDelayedAdLoad() {
	}

	/** The toolbar's colour and its text colour are known; -1 is an unknown colour. */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) actionBar.hide();
			// Up shows only when the screen says its parent is reachable and one of the named
			// parent classes loads, which is the same lookup onOptionsItemSelected uses to open
			// it.
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && parentClass() != null);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The text colour is passed as -1, the unknown colour of the hook's contract.
		onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
		// Posting runs the ad load after the current message, which includes the rest of this
		// create pass; the isFinishing check skips it for a screen that is already closing by
		// then.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/** Shows the menu the screen has filled; the base adds no items of its own. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = parentClass();
			if (parent != null) {
				// CLEAR_TOP reuses an existing parent instance in the task and drops the screens
				// above it. finish runs even when no parent resolves, so Up always closes this
				// screen.
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private Class<?> parentClass() {
		String[] names = getParentClassNamesArray();
		for (int i = 0; names != null && i < names.length; i++) {
			try {
				// The first name that loads wins; a name that fails to load is skipped, and a null
				// or empty array gives null.
				return Class.forName(names[i]);
			} catch (ClassNotFoundException e) {
				// The next one.
			}
		}
		return null;
	}
}
