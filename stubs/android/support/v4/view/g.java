// Stands in for the support library's menu item helper under its shrunk name g: b puts a spinning
// progress in place of a menu item (the refresh action while the playlist loads), a takes it away.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
	private g() {
	}

	public static void b(MenuItem item) {
		// inflated with the menu's own context
		item.setActionView(com.fennorex.robynrihanna.music.R.layout.refresh_progress);
	}

	public static void a(MenuItem item) {
		item.setActionView(null);
	}
}
