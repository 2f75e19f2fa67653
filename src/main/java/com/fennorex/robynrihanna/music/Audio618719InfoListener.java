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
		final Audio618719 outer;
		
		/**
		 * Constructor
		 * @param o the enclosing activity
		 * @param i the audio item
		 */			
		Audio618719InfoListener(Audio618719 o, AudioItem i) {
			outer = o;
			item = i;
		}
		
		@Override
		public final void onTrackInfo(TrackInfo info) {
			// Dialog 3 is dismissed before dialog 2 is shown, so both are never displayed
			// together.
			outer.removeDialog(3);
			outer.showTrackInfoPanel();
			
			outer.trackInfoTitle = item.title;
			
			// A null result still shows the dialog, with blank artist, album and year.
			if (info != null) {
				outer.trackInfoArtist = info.artist;
				outer.trackInfoAlbum = info.album;
				outer.trackInfoYear = info.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			
			outer.trackInfoShoutcast = ""; 
			outer.trackInfoDescription = item.description;
			outer.getTrackInfoReferenceView();
			// The fields and flag are set before prepareTrackInfoDialog and showDialog so the
			// dialog reads the new values.
			outer.showingTrackInfo = true;
			outer.prepareTrackInfoDialog();
			outer.showDialog(2);
		}
	
		// *****************************
		// END InfoListener class
		// *****************************		
	}
