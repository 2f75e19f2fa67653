// Stands in for the ad network's banner helper: ads are not rebuilt, so it shows nothing.
package com.fennorex.robynrihanna.music;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
	private AdHelper() {
	}

	public static void loadBanner(Activity activity, LinearLayout layout) {
	}

	public static void resume() {
	}
}
