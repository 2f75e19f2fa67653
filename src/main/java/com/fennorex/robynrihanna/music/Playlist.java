package com.fennorex.robynrihanna.music;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio items with its play modes and current position. Two playlists are
 * the same playlist when their ids match; the id is the key unless one was given.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum PlaylistMode { AUTOMATIC, MANUAL }
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	// fields
	public String id, key, name, title, author, description, category, className;
	// asset items are opened from this folder under assets/
	public String audioFolder = "audio";
	public PlaylistBuilder.Source source = PlaylistBuilder.Source.FROM_STATIC_RESOURCES;
	public PlaylistMode playlistMode = PlaylistMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public List<AudioItem> items = new ArrayList<>();
	public List<Integer> shuffledOrder = new ArrayList<>();
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	private int currentIndex = -1;
	private static Random random;

	private Playlist() {
	}

	/**
	 * Rebuilds a playlist from a loaded store (or a copy of the playlist a store was made from).
	 *
	 * @param flags reserved, pass 0
	 */
	public Playlist(PlaylistStore store, Context context, byte flags) {
		if (store != null) {
			try {
				// Stored JSON is preferred. Otherwise the store's playlist is serialized and read
				// back, so the new playlist shares no lists or items with it.
				JSONObject o = store.json != null ? store.json : store.playlist != null ? store.playlist.toJson() : null;
				if (o != null) {
					// A null store means the read never stops early for cancellation.
					read(o, null);
				}
			} catch (JSONException e) {
				// a loaded store has already read this JSON once
				throw new IllegalArgumentException(e);
			}
		}
	}

	// sets up the shared random source used by shuffle
	public static synchronized void prepare() {
		if (random == null) {
			random = new Random();
		}
	}

	// true when this app keeps the playlist in a file (R.bool.playlist_has_saved_state)
	public static boolean hasSavedState(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_has_saved_state);
	}

	public int size() {
		return items == null ? 0 : items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	// a row can be played: it holds an item with a url
	public boolean isSelectable(int index) {
		AudioItem item = itemAt(index);
		return item != null && item.url != null && item.url.length() > 0;
	}

	public AudioItem itemAt(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String uriAt(int index) {
		AudioItem item = itemAt(index);
		return item == null ? null : item.url;
	}

	public int currentIndex() {
		// currentIndex can fall out of range when items change; such a value reads as -1.
		return isValidIndex(currentIndex) ? currentIndex : -1;
	}

	// invalid indexes other than -1 are ignored
	public void setCurrentIndex(int index) {
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public AudioItem currentItem() {
		return itemAt(currentIndex());
	}

	public boolean isSameAs(Playlist other) {
		// A null id never matches anything, not even another null id.
		return other != null && id != null && id.equals(other.id);
	}

	public void shuffle() {
		prepare();
		List<Integer> order = sequence();
		Collections.shuffle(order, random);
		shuffledOrder = order;
	}

	/**
	 * Moves to the next track in play order and returns its index, or -1 when playback must stop
	 * (repeat off after the last track, which stays current).
	 */
	public int advance(AdvanceReason reason) {
		List<Integer> order = playOrder();
		// pos is -1 when there is no current track or it is missing from the order.
		int n = order.size(), pos = order.indexOf(currentIndex());
		if (n == 0) {
			return -1;
		}
		if (pos < 0) {
			// Without a position, play starts at the first entry of the order, whatever the repeat
			// mode.
			currentIndex = order.get(0);
		} else if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
			// the same track again
		} else if (pos + 1 < n) {
			currentIndex = order.get(pos + 1);
		} else if (repeatMode == RepeatMode.OFF) {
			return -1;
		} else {
			currentIndex = order.get(0);
		}
		return currentIndex;
	}

	// moves to the previous track in play order; wraps only when repeating all tracks
	public int skipPrevious() {
		List<Integer> order = playOrder();
		int n = order.size(), pos = order.indexOf(currentIndex());
		if (n == 0) {
			return -1;
		}
		if (pos > 0) {
			currentIndex = order.get(pos - 1);
		} else if (pos == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = order.get(n - 1);
		} else {
			// No position, or the first track without ALL_TRACKS: go to or stay on the first
			// entry.
			currentIndex = order.get(0);
		}
		return currentIndex;
	}

	private List<Integer> sequence() {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		return order;
	}

	// the shuffled order when shuffling (made anew if it no longer fits the items)
	private List<Integer> playOrder() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return sequence();
		}
		// containsAll rejects an order that has the right size but wrong entries, such as [0,0,2]
		// read from a file. It also covers a null order left by a load.
		if (shuffledOrder == null || shuffledOrder.size() != size() || !shuffledOrder.containsAll(sequence())) {
			shuffle();
		}
		return shuffledOrder;
	}

	// *****************************
	// JSON
	// *****************************

	private JSONObject toJson() throws JSONException {
		JSONObject o = new JSONObject();
		// org.json drops a key whose value is null. str and en read a missing key as null, so null
		// fields survive a round trip. read still requires id, items and currentIndex.
		o.put("id", id).put("key", key).put("name", name).put("title", title).put("author", author)
				.put("description", description).put("category", category).put("className", className)
				.put("audioFolder", audioFolder).put("source", name(source)).put("playlistMode", name(playlistMode))
				.put("shuffleMode", name(shuffleMode)).put("repeatMode", name(repeatMode)).put("playerState", name(playerState))
				.put("currentIndex", currentIndex());
		JSONArray a = new JSONArray();
		// copies, since the player may change the lists meanwhile
		for (AudioItem item : new ArrayList<>(items != null ? items : new ArrayList<AudioItem>())) {
			a.put(new JSONObject().put("url", item.url).put("title", item.title).put("description", item.description)
					.put("album", item.album).put("artist", item.artist).put("year", item.year).put("source", name(item.source)));
		}
		o.put("items", a);
		if (shuffledOrder != null) {
			o.put("shuffledOrder", new JSONArray(new ArrayList<>(shuffledOrder)));
		}
		return o;
	}

	// fills this playlist from JSON, stopping early when the store is cancelled
	private void read(JSONObject o, PlaylistStore store) throws JSONException {
		id = o.getString("id");
		key = str(o, "key");
		name = str(o, "name");
		title = str(o, "title");
		author = str(o, "author");
		description = str(o, "description");
		category = str(o, "category");
		className = str(o, "className");
		audioFolder = str(o, "audioFolder");
		source = en(o, "source", PlaylistBuilder.Source.class);
		playlistMode = en(o, "playlistMode", PlaylistMode.class);
		shuffleMode = en(o, "shuffleMode", ShuffleMode.class);
		repeatMode = en(o, "repeatMode", RepeatMode.class);
		playerState = en(o, "playerState", AudioService.PlayerState.class);
		JSONArray a = o.getJSONArray("items");
		items = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			// A cancelled read leaves items partly filled, with shuffledOrder and currentIndex
			// unread. load discards such a playlist.
			if (store != null && store.isCancelled()) {
				return;
			}
			JSONObject j = a.getJSONObject(i);
			AudioItem item = new AudioItem(str(j, "url"), str(j, "title"), str(j, "description"), en(j, "source", AudioItem.Source.class));
			item.album = str(j, "album");
			item.artist = str(j, "artist");
			item.year = str(j, "year");
			items.add(item);
		}
		a = o.optJSONArray("shuffledOrder");
		shuffledOrder = a == null ? null : new ArrayList<Integer>();
		for (int i = 0; a != null && i < a.length(); i++) {
			shuffledOrder.add(a.getInt(i));
		}
		// This is read after the items, so the index is checked against them. An out-of-range
		// value is ignored and leaves -1.
		setCurrentIndex(o.getInt("currentIndex"));
	}

	private static String str(JSONObject o, String name) {
		// A missing key and JSON null both read as null.
		return o.isNull(name) ? null : o.optString(name);
	}

	// enums are stored by name; a bad name throws IllegalArgumentException
	private static <E extends Enum<E>> E en(JSONObject o, String name, Class<E> type) {
		// An empty or unknown name throws IllegalArgumentException, which load turns into an
		// IOException.
		return o.isNull(name) ? null : Enum.valueOf(type, o.optString(name));
	}

	private static String name(Enum<?> e) {
		return e == null ? null : e.name();
	}

	// *****************************
	// BEGIN PlaylistBuilder class
	// *****************************

	/**
	 * Builds a playlist from resource arrays. Can be cancelled from another thread; the check is
	 * made between items.
	 */
	public static class PlaylistBuilder {
		public enum Source { FROM_STATIC_RESOURCES, FROM_STORE }
		public enum BuildState { PENDING, RUNNING, DONE, CANCELLED }

		// fields
		public String key, className, title, author, description, category, audioFolder = "audio";
		public Source source = Source.FROM_STATIC_RESOURCES;
		public PlaylistMode playlistMode = PlaylistMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public volatile BuildState state = BuildState.PENDING;
		private volatile boolean cancelled;
		private final String id, name;
		private final List<String[][]> tracks = new ArrayList<>();

		/**
		 * Constructor for a new playlist, whose id will be its key.
		 */
		public PlaylistBuilder(Context context) {
			this(null, null);
		}

		/**
		 * Constructor for a playlist with a known id (also used as its key).
		 */
		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
			// key starts as the id but may be changed before build. build takes id, then key, then
			// a generated id: with id null and key "rock", the id is "rock".
			this.key = id;
		}

		// queues one track a file; types are "asset", "file" or "live" (see AudioItem.Source.fromType)
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (files != null) {
				// Rows follow the files array. Shorter title, description or type arrays give null
				// for the missing rows.
				tracks.add(new String[][] {files, titles, descriptions, types});
			}
			return this;
		}

		// returns the playlist, or null when cancelled
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			state = BuildState.RUNNING;
			Playlist p = new Playlist();
			p.id = id != null ? id : key != null ? key : "playlist_" + IdGenerator.nextId();
			p.key = key;
			p.name = name;
			p.title = title;
			p.author = author;
			p.description = description;
			p.category = category;
			p.className = className;
			p.audioFolder = audioFolder;
			p.source = source;
			p.playlistMode = playlistMode;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			for (String[][] t : tracks) {
				for (int i = 0; i < t[0].length; i++) {
					// Cancellation from another thread is seen here, between items, and build
					// returns null.
					if (isCancelled()) {
						state = BuildState.CANCELLED;
						return null;
					}
					p.items.add(new AudioItem(t[0][i], at(t[1], i), at(t[2], i), AudioItem.Source.fromType(at(t[3], i))));
				}
			}
			if (p.size() > 0) {
				// The first item becomes current even when shuffling, wherever it lands in the
				// shuffled order.
				p.currentIndex = 0;
			}
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				p.shuffle();
			}
			state = isCancelled() ? BuildState.CANCELLED : BuildState.DONE;
			// A cancel that arrives after the loop still yields null.
			return isCancelled() ? null : p;
		}

		public void cancel() {
			cancelled = true;
			state = BuildState.CANCELLED;
		}

		public boolean isCancelled() {
			return cancelled || state == BuildState.CANCELLED;
		}

		private static String at(String[] a, int i) {
			return a != null && i < a.length ? a[i] : null;
		}
	}

	// *****************************
	// BEGIN PlaylistStore class
	// *****************************

	/**
	 * Saves a playlist as JSON in the app's files directory, and loads it back. The manager
	 * cancels a load by setting state to CANCELLED; the check is made between items.
	 */
	public static class PlaylistStore {
		public enum LoadState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

		// fields
		public volatile LoadState state = LoadState.PENDING;
		// when the playlist was saved
		public long timestampMillis;
		private Playlist playlist;
		private JSONObject json;

		/**
		 * Constructor for loading
		 */
		public PlaylistStore() {
		}

		/**
		 * Constructor for saving
		 */
		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		// writes to a temporary file first, so a failed write leaves the old file whole
		public void save(Context context, String filename) throws IOException {
			// Only a store made with a playlist can save.
			if (playlist == null) {
				throw new IOException("nothing to save");
			}
			File file = context.getFileStreamPath(filename);
			File tmp = new File(file.getPath() + ".tmp");
			try {
				long now = System.currentTimeMillis();
				// load requires timestampMillis, so every saved file carries it.
				JSONObject o = playlist.toJson().put("timestampMillis", now);
				try (OutputStream out = new FileOutputStream(tmp)) {
					out.write(o.toString().getBytes("UTF-8"));
				}
				// This is set only once the temporary file is fully written.
				timestampMillis = now;
			} catch (JSONException | RuntimeException e) {
				throw new IOException(e);
			}
			// If the rename fails, the temporary file is removed and the old file stays as it was.
			if (!tmp.renameTo(file)) {
				tmp.delete();
				throw new IOException("cannot write " + file);
			}
		}

		// throws FileNotFoundException when there is no file, IOException when it cannot be read
		public void load(Context context, String filename) throws IOException {
			File file = context.getFileStreamPath(filename);
			// The missing-file check runs before the cancel check and leaves state unchanged.
			if (!file.isFile()) {
				throw new FileNotFoundException(file.getPath());
			}
			// A load cancelled before it starts returns without reading and keeps CANCELLED.
			if (isCancelled()) {
				return;
			}
			state = LoadState.RUNNING;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream in = new FileInputStream(file)) {
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0; ) {
						bytes.write(buf, 0, n);
					}
				}
				JSONObject o = new JSONObject(bytes.toString("UTF-8"));
				long stamp = o.getLong("timestampMillis");
				// a full read checks every field, and the items one by one for cancellation
				new Playlist().read(o, this);
				if (isCancelled()) {
					return;
				}
				// json and timestamp are set only after a full, uncancelled read.
				json = o;
				timestampMillis = stamp;
				state = LoadState.DONE;
			} catch (JSONException | RuntimeException | IOException e) {
				// CANCELLED is kept when a cancel races with a failure.
				if (!isCancelled()) {
					state = LoadState.FAILED;
				}
				// IOExceptions pass through unwrapped; JSON and runtime errors are wrapped.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}
	}
}
