package com.fennorex.robynrihanna.music;

// how remote tracks are played: streamed, or downloaded first
public enum StreamType {
	/**
	 * DOWNLOAD fetches the whole track before playing it.
	 */
	STREAM, DOWNLOAD
}
