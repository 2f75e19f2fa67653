package com.fennorex.robynrihanna.music;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.Map;

	/**
	 * Reads the tags of a remote file from its URL in the background. The result is null when the
	 * file cannot be read or carries no tags.
	 */
	final class StreamInfoTask extends ProgressUpdater<String, Void, AudioMetaData> {
		// *****************************
		// BEGIN StreamInfoTask class
		// *****************************
		
		// fields
		private final AssetInfoTask.AudioInfoResultProcessor processor;
		private volatile String uri;
		
		StreamInfoTask(AssetInfoTask.AudioInfoResultProcessor p) {
			processor = p;
		}
		
		@Override
		protected AudioMetaData doInBackground(String... urls) {
			// Stored for the callbacks, which run on the UI thread.
			uri = urls[0];
			Map<String, String> headers = new HashMap<String, String>();
			// The same browser agent as the status page lookup, for servers that answer browsers
			// only.
			headers.put("User-Agent", InfoLoaderTask.USER_AGENT);
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(uri, headers);
				return AudioMetaData.from(retriever);
			} catch (RuntimeException e) {
				return null;
			} finally {
				// The retriever is released on success and failure alike.
				AudioMetaData.release(retriever);
			}
		}
		
		@Override
		protected void onPostExecute(AudioMetaData metaData) {
			processor.onPostExecute(uri, metaData);
		}
		
		@Override
		protected void onCancelled() {
			processor.onCancelled(uri);
		}
	
		// *****************************
		// END StreamInfoTask class
		// *****************************		
	}
