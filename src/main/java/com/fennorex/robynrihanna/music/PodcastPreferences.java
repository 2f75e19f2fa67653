package com.fennorex.robynrihanna.music;

import android.content.Context;

public final class PodcastPreferences {
	// the app's default preferences file and the key that holds a StreamType name
	static final String PREF_STREAM_TYPE = "stream_type";

	private PodcastPreferences() {
	}

	public static StreamType getStreamType(Context context) {
		String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
				.getString(PREF_STREAM_TYPE, null);
		// Any value other than "DOWNLOAD", including a missing one, reads as STREAM.
		return StreamType.DOWNLOAD.name().equals(name) ? StreamType.DOWNLOAD : StreamType.STREAM;
	}
}
