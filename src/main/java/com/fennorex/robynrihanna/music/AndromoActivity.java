package com.fennorex.robynrihanna.music;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.Window;
import android.widget.Toolbar;

/**
 * Base of the app's screens. The subclass gives the layout through setContentView(), the layout's
 * toolbar becomes the action bar, and once the subclass's onCreate is done the theme's colours are
 * handed to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends Activity {

	/**
	 * Tells whether an activity can go up: only a parent listed by getParentClassNamesArray that
	 * exists and is not the activity itself counts.
	 */
	public static class ParentChecker {
		// the style names the look that asks; every look checks the same list
		public boolean isReachable(Activity activity, String style) {
			// Only this base class has getParentClassNamesArray, so any other activity is treated
			// as having no parent.
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
			if (names == null) {
				return false;
			}
			String me = activity.getClass().getName();
			// the list holds names below the package, as R.array.activity_000_classes does
			String prefix = activity.getClass().getPackage().getName() + ".";
			for (String name : names) {
				if (name == null || name.length() == 0) {
					continue;
				}
				// A name with a dot after its first character counts as fully qualified. "Player"
				// and ".Player" both become "com.fennorex.robynrihanna.music.Player" when the
				// activity lives in that package.
				String className = name.indexOf('.') > 0 ? name : prefix + name.replaceFirst("^\\.", "");
				if (className.equals(me)) {
					continue;
				}
				try {
					// Passing false only checks that the class can be found, without running its
					// static initialisers.
					Class.forName(className, false, activity.getClassLoader());
					// The first parent that exists is enough, so later names are not looked at.
					return true;
				} catch (ClassNotFoundException e) {
					// not part of this app
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the layout is in place before the subclass's onCreate looks its views up
		setContentView();

		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			// a theme with a window action bar keeps it, and the toolbar stays a plain view
			if (toolbar != null && !getWindow().hasFeature(Window.FEATURE_ACTION_BAR)) {
				setActionBar(toolbar);
			}
		}
		// This is read after setActionBar, so when the toolbar was installed the up arrow goes on
		// the toolbar.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// after the subclass's onCreate, so the views it colours are in place: the toolbar's colour
		// is colorPrimary, the colour drawn on it the toolbar theme's text; -1 where the theme has none
		int toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
		int windowColor = -1;
		int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			windowColor = ThemeUtils.toDisplayColor(ThemeUtils.loadThemeStyle(this, toolbarThemeId));
		}
		// A subclass that returns true from getHandleCustomWindowColor keeps its own status bar
		// colour. The hook below still gets both colours, including -1.
		if (toolbarColor != -1 && !getHandleCustomWindowColor()) {
			getWindow().setStatusBarColor(toolbarColor);
		}
		onToolbarSwatchReady(toolbarColor, windowColor);
	}

	// shows the title in the action bar (the toolbar) and as the activity's own title
	protected void setToolbarTitle(int resId) {
		setTitle(resId);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	/**
	 * Ends a subclass's onCreateOptionsMenu once it has filled the menu: the menu shows unless
	 * hidden is set.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hidden) {
		// The base Activity handling runs first. Returning false keeps the menu from showing.
		super.onCreateOptionsMenu(menu);
		return !hidden;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final Object onRetainNonConfigurationInstance() {
		// This is final, so subclasses keep state through onRetainCustomNonConfigurationInstance
		// instead. Its return value is what the next instance gets from
		// getLastNonConfigurationInstance.
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	// sets the layout with setContentView(int)
	protected abstract void setContentView();

	protected boolean isToolbarEnabled() {
		return true;
	}

	// toolbarColor is the toolbar's colour, windowColor the colour drawn on it; -1 where none
	protected void onToolbarSwatchReady(int toolbarColor, int windowColor) {
	}

	protected String getActivityTitleForAnalytics() {
		// A null title gives the text "null", not null.
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	// true when the subclass colours the window (status bar) itself
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		// No style is passed, because the checker reads the same list for every look.
		return new ParentChecker().isReachable(this, null);
	}

	// class names of the activities this one may go up to
	public String[] getParentClassNamesArray() {
		// An empty array means no parent, so the up arrow stays hidden.
		return new String[0];
	}

	// called when ads may load after the screen is up; the ad stand-in never asks
	public void onDelayedAdLoad() {
	}
}
