package com.fennorex.robynrihanna.music;

	/**
	 * Callbacks of a status download.
	 */
	interface DownloadListener {
		
		/**
		 * Outcome of one download: the parsed track, or the failed address and a failure code.
		 */
		interface ResultListener {
			void onResult(Track track);
			
			void onFailure(String htmlUrl, int code);
		}
	}
