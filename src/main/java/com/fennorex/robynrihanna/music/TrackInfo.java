package com.fennorex.robynrihanna.music;

	/**
	 * Artist, album and year of a track, handed to an InfoListener.
	 */
	final class TrackInfo {
		// fields
		final String artist;
		final String album;
		final String year;
		
		/**
		 * Values are kept as given: unlike Track's name, null is not replaced here.
		 */
		TrackInfo(String artist, String album, String year) {
			this.artist = artist;
			this.album = album;
			this.year = year;
		}
	}
