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
		final Audio618719 activity;
		
		/**
		 * Constructor
		 * @param activity the enclosing activity
		 * @param item the audio item
		 */			
		Audio618719RefreshRunnable(Audio618719 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void run() {
			activity.removeDialog(Audio618719.DIALOG_GETTING_TRACK_INFO);
			activity.showTrackInfoPanel();
			
			// just update metadata (if possible) from the current audio item
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = ""; 
			activity.trackInfoAlbum = ""; 
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = ""; 
			activity.trackInfoDescription = item.description;
			activity.showingTrackInfo = true;
			activity.prepareTrackInfoDialog();
			activity.showDialog(Audio618719.DIALOG_TRACK_INFO);
		}
	
		// *****************************
		// END RefreshRunnable class
		// *****************************		
	}
