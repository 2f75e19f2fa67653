package com.fennorex.robynrihanna.music;

import android.content.Context;

public final class ActivityNames {
	private ActivityNames() {
	}

	/**
	 * The title of the activity at classIndex of R.array.activity_000_classes (from
	 * R.array.activity_000_titles), or the app's label when the index names none.
	 */
	public static String getTitle(Context context, int classIndex) {
		String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		// An index outside the titles array, such as -1 for a class missing from the list, falls
		// back to the app's label instead of throwing.
		if (classIndex >= 0 && classIndex < titles.length) {
			return titles[classIndex];
		}
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
