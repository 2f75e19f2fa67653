package com.fennorex.robynrihanna.music;

	/**
	 * Listener statistics and stream name of a live stream, as read from its status page.
	 */
	final class Track {
		// The one "no stream data" instance; callers compare against it by reference.
		private static final Track EMPTY = new Track(0, 0, 0, 0, 0, 0, "");
		
		// fields
		int onlineStatus;
		/**
		 * These counters are not final, so writes to EMPTY's fields would change every "empty"
		 * Track.
		 */
		int currentListeners;
		int totalListeners;
		int peakListeners;
		int maxListeners;
		int bitrate;
		private final String streamName;
		
		Track(int onlineStatus, int currentListeners, int totalListeners, int peakListeners, int maxListeners, int bitrate, String streamName) {
			this.onlineStatus = onlineStatus;
			this.currentListeners = currentListeners;
			this.totalListeners = totalListeners;
			this.peakListeners = peakListeners;
			this.maxListeners = maxListeners;
			this.bitrate = bitrate;
			// A null name becomes "", so getStreamName never returns null.
			this.streamName = streamName != null ? streamName : "";
		}
		
		static Track empty() {
			// The same instance every time, so an identity check (==) tells "no data".
			return EMPTY;
		}
		
		/**
		 * @return the stream's current song title, or "" when there is none (never null)
		 */
		String getStreamName() {
			return streamName;
		}
	}
