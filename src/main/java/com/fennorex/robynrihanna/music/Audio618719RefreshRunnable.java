package com.fennorex.robynrihanna.music;

	/**
	 * Shows the track info dialog using only the item's own title and description, with all other
	 * metadata blanked.
	 */
	final class Audio618719RefreshRunnable implements Runnable {
		// *****************************
		// BEGIN RefreshRunnable class
		// *****************************
		
		// fields
		final AudioItem item;
		final Audio618719 outer;
		
		/**
		 * Constructor
		 * @param o the enclosing activity
		 * @param i the audio item
		 */			
		Audio618719RefreshRunnable(Audio618719 o, AudioItem i) {
			outer = o;
			item = i;
		}
		
		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.showTrackInfoPanel();
			
			// just update metadata (if possible) from the current audio item
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = ""; 
			outer.trackInfoAlbum = ""; 
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = ""; 
			outer.trackInfoDescription = item.description;
			outer.getTrackInfoReferenceView();
			outer.showingTrackInfo = true;
			outer.prepareTrackInfoDialog();
			outer.showDialog(2);
		}
	
		// *****************************
		// END RefreshRunnable class
		// *****************************		
	}
