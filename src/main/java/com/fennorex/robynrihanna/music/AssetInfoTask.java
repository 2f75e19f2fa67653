package com.fennorex.robynrihanna.music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

	/**
	 * Reads the tags of an asset track in the background. The result is null when the file cannot
	 * be read or carries no tags.
	 */
	final class AssetInfoTask extends ProgressUpdater<AssetFileDescriptor, Void, AudioMetaData> {
		// *****************************
		// BEGIN AssetInfoTask class
		// *****************************
		
		/**
		 * Results of a tag lookup, called on the UI thread. Also used by StreamInfoTask.
		 */
		interface AudioInfoResultProcessor {
			void onCancelled(String uri);
			
			void onPostExecute(String uri, AudioMetaData metaData);
		}
		
		// fields
		private final AudioInfoResultProcessor processor;
		/**
		 * This is written by doInBackground and read by the callbacks, which may run on another
		 * thread. It is still null when the task is cancelled before doInBackground runs.
		 */
		private volatile String uri;
		
		AssetInfoTask(AudioInfoResultProcessor p) {
			processor = p;
		}
		
		@Override
		protected AudioMetaData doInBackground(AssetFileDescriptor... files) {
			AssetFileDescriptor file = files[0];
			// This is the descriptor's text form, not a path; it only tells the processor which
			// request this was.
			uri = String.valueOf(file);
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				// The offset and length are needed because an asset descriptor points at a slice
				// of a larger file.
				retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				return AudioMetaData.from(retriever);
			} catch (RuntimeException e) {
				return null;
			} finally {
				// This runs on every path, so the retriever and the descriptor are released even
				// when reading fails.
				AudioMetaData.release(retriever);
				try {
					file.close();
				} catch (IOException e) {
					// already closed
				}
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
		// END AssetInfoTask class
		// *****************************		
	}
