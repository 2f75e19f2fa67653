package com.fennorex.robynrihanna.music;

	/**
	 * Forwards the outcome of a track download to the enclosing activity, bound to one audio item.
	 */
	final class Audio618719ResultListener implements DownloadListener.ResultListener {
		// *****************************
		// BEGIN ResultListener class
		// *****************************
		
		// fields
		final AudioItem item;
		final Audio618719 activity;
		
		/**
		 * Constructor
		 * @param activity the enclosing activity
		 * @param item the audio item
		 */			
		Audio618719ResultListener(Audio618719 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void onResult(Track track) {
			// The item captured at construction is passed along, so the activity knows which entry
			// the track belongs to.
			activity.onTrackResult(item, track);
		}
		
		@Override
		public final void onFailure(String htmlUrl, int code) {
			// keeps the text reported with failure codes -3 and -1
			switch (code) {
				case -3:
				case -1:
					// Only the text of these two codes is kept, overwriting any earlier value.
					activity.lastBadHtml = htmlUrl;
					break; 
				
				// all other failure codes do nothing 
				default:
					break;					
			}
		}
	
		// *****************************
		// END ResultListener class
		// *****************************		
	}
