package com.fennorex.robynrihanna.music;

import android.media.MediaMetadataRetriever;

	/**
	 * Tags read from an audio file or stream. Any field may be null.
	 */
	final class AudioMetaData {
		// fields
		final String title;
		final String album;
		final String artist;
		final String year;
		
		AudioMetaData(String title, String album, String artist, String year) {
			this.title = title;
			this.album = album;
			this.artist = artist;
			this.year = year;
		}
		
		/**
		 * Reads the tags from a retriever whose data source is set.
		 * @return the tags, or null when the source has none of them
		 */
		static AudioMetaData from(MediaMetadataRetriever retriever) {
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// Null only when all four tags are null or blank; once one tag has text, the blank
			// ones are kept as they came, possibly "" or whitespace.
			if (isEmpty(title) && isEmpty(album) && isEmpty(artist) && isEmpty(year)) {
				return null;
			}
			return new AudioMetaData(title, album, artist, year);
		}
		
		/**
		 * Releases a retriever, ignoring the IOException newer platforms declare.
		 */
		static void release(MediaMetadataRetriever retriever) {
			try {
				retriever.release();
			} catch (Exception e) {
				// nothing more to free
			}
		}
		
		private static boolean isEmpty(String s) {
			// Whitespace counts as empty, so a title of "  " does not keep the tags alive.
			return s == null || s.trim().length() == 0;
		}
	}
