package com.fennorex.robynrihanna.music;

	/**
	 * Callbacks of a status download.
	 */
	interface DownloadListener {
		
		/**
		 * Outcome of one download: the parsed track, or a failure text and code.
		 */
		interface ResultListener {
			void onResult(Track t);
			
			void onFailure(String s, int i);
		}
	}
