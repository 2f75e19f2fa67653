package com.fennorex.robynrihanna.music;

import android.widget.Toast;

	/**
	 * Dismisses the progress dialog and reports that track info could not be obtained.
	 */
	final class Audio618719ErrorRunnable implements Runnable {
		// *****************************
		// BEGIN ErrorRunnable class
		// *****************************
		
		// fields
		final Audio618719 activity;
		
		/**
		 * Constructor
		 * @param activity the enclosing activity
		 */			
		Audio618719ErrorRunnable(Audio618719 activity) {  
			this.activity = activity;
		}
		
		@Override
		public final void run() {
			activity.removeDialog(Audio618719.DIALOG_GETTING_TRACK_INFO);
			// The activity is used as the toast context, so this should run on the UI thread.
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	
		// *****************************
		// END ErrorRunnable class
		// *****************************		
	}
