package com.fennorex.robynrihanna.music;

import android.widget.Toast;

	/**
	 * Dismisses dialog 3 and reports that track info could not be obtained.
	 */
	final class Audio618719ErrorRunnable implements Runnable {
		// *****************************
		// BEGIN ErrorRunnable class
		// *****************************
		
		// fields
		final Audio618719 outer;
		
		/**
		 * Constructor
		 * @param o the enclosing activity
		 */			
		Audio618719ErrorRunnable(Audio618719 o) {  
			outer = o;
		}
		
		@Override
		public final void run() {
			outer.removeDialog(3);
			// The activity is used as the toast context, so this should run on the UI thread.
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	
		// *****************************
		// END ErrorRunnable class
		// *****************************		
	}
