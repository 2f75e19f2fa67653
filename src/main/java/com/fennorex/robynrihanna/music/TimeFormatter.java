package com.fennorex.robynrihanna.music;

import java.util.Locale;

public final class TimeFormatter {
	private TimeFormatter() {
	}

	// "m:ss", or "h:mm:ss" from one hour on; negative times show as "0:00"
	public static String formatMillis(int millis) {
		int secs = Math.max(millis, 0) / 1000;
		// For example, 3725000 ms is 3725 s: 1 h, 2 min, 5 s, giving "1:02:05".
		int hours = secs / 3600;
		int minutes = secs / 60 % 60;
		secs %= 60;
		if (hours > 0) {
			// Locale.US keeps ASCII digits whatever the device locale is.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}
}
