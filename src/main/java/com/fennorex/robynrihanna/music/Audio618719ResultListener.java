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
		final Audio618719 outer;
		
		/**
		 * Constructor
		 * @param o the enclosing activity
		 * @param i the audio item
		 */			
		Audio618719ResultListener(Audio618719 o, AudioItem i) {
			outer = o;
			item = i;
		}
		
		@Override
		public final void onResult(Track t) {
			// The item captured at construction is passed along, so the activity knows which entry
			// the track belongs to.
			outer.onTrackResult(item, t);
		}
		
		@Override
		public final void onFailure(String s, int i) {
			// keeps the text reported with failure codes -3 and -1
			switch (i) {
				case -3:
				case -1:
					// Only the text of these two codes is kept, overwriting any earlier value.
					outer.lastBadHtml = s;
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
