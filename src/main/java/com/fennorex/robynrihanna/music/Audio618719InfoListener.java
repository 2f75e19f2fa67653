package com.fennorex.robynrihanna.music;

	/**
	 * Fills the activity's track-info fields from a lookup result and shows the track info dialog.
	 */
	final class Audio618719InfoListener implements InfoListener {
		// *****************************
		// BEGIN InfoListener class
		// *****************************
		
		// fields
		final AudioItem item;
		final Audio618719 activity;
		
		/**
		 * Constructor
		 * @param activity the enclosing activity
		 * @param item the audio item
		 */			
		Audio618719InfoListener(Audio618719 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfo(TrackInfo info) {
			// The progress dialog is dismissed before the track info dialog is shown, so both are
			// never displayed together.
			activity.removeDialog(Audio618719.DIALOG_GETTING_TRACK_INFO);
			activity.showTrackInfoPanel();
			
			activity.trackInfoTitle = item.title;
			
			// A null result still shows the dialog, with blank artist, album and year.
			if (info != null) {
				activity.trackInfoArtist = info.artist;
				activity.trackInfoAlbum = info.album;
				activity.trackInfoYear = info.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			
			activity.trackInfoShoutcast = ""; 
			activity.trackInfoDescription = item.description;
			// The fields and flag are set before prepareTrackInfoDialog and showDialog so the
			// dialog reads the new values.
			activity.showingTrackInfo = true;
			activity.prepareTrackInfoDialog();
			activity.showDialog(Audio618719.DIALOG_TRACK_INFO);
		}
	
		// *****************************
		// END InfoListener class
		// *****************************		
	}
