package com.fennorex.robynrihanna.music;

	/**
	 * Receives the result of a track info lookup; a null info means nothing was found.
	 */
	interface InfoListener {
		void onTrackInfo(TrackInfo info);
	}
