package com.fennorex.robynrihanna.music;

import android.os.AsyncTask;

	/**
	 * Base of the track info lookups, so the activity can hold whichever one is running in a single
	 * field and cancel it from the progress dialog or from onDestroy.
	 */
	abstract class ProgressUpdater<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	}
