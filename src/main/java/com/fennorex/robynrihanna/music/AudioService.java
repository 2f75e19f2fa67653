package com.fennorex.robynrihanna.music;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Commands arrive as started intents, the
 * state goes out as local broadcasts, and a bound client reads the rest through the getters.
 * Everything runs on the main thread; the static playlist hooks hop there first.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.exampledev.robynrihanna.music.";
	public static final String ACTION_START = PREFIX + "audio.action.START";
	public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	public static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = PREFIX + "extra.STATE";
	public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	// the cache that the bound activity makes current
	private static final String CACHE_FILENAME = "audio_cache.dat";

	// the live instance, for the static playlist hooks
	private static volatile AudioService instance;

	// index setPlaylist starts at when auto-start is on, and a PLAY without a usable index
	public int startIndex;
	private boolean autoStart;
	private Playlist playlist;
	private MediaPlayer player;
	private boolean prepared;
	private boolean streaming;
	private PlayerState state = PlayerState.Stopped;
	private AudioItem currentItem;
	// index of currentItem in the playlist, -1 when the track is not part of it
	private int currentIndex = -1;
	// the TITLE a PLAY gave for the current track, used when the item has no title
	private String titleExtra;
	private int playerType;
	// a PLAY that waits for its playlist to be loaded
	private String waitingPlaylistId;
	private int waitingIndex = -1;
	private String waitingTitle;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Clear only our own reference, so the static hooks keep reaching a newer instance created
		// before this one is destroyed.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (intent != null) {
			// A bind without the extra keeps the current player type.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		}
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		// A null intent or one without an action does nothing, and START_NOT_STICKY keeps the
		// system from restarting the service for it.
		if (action == null) {
			return START_NOT_STICKY;
		}
		// Any command may change the player type; every later state broadcast carries it.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_PLAY.equals(action)) {
			onPlayIntent(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			// Dropping the waiting PLAY keeps a playlist that loads later from starting playback
			// after the stop.
			waitingPlaylistId = null;
			stop();
			// This stops the service only if no newer start request has arrived since this one.
			stopSelf(startId);
		} else if (ACTION_PREV.equals(action)) {
			if (playlist != null) {
				// Move the playlist to the playing track first, so the skip counts from it.
				syncPlaylistIndex();
				startTrack(playlist.skipPrevious(), null);
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				syncPlaylistIndex();
				int next = playlist.advance(Playlist.AdvanceReason.MANUAL);
				// When advance gives -1 the next command ends playback rather than starting a
				// track.
				if (next == -1) {
					stop();
				} else {
					startTrack(next, null);
				}
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * A PLAY that names a playlist this service does not hold asks for it to be loaded and waits;
	 * onPlaylistLoaded or onPlaylistExpanded then plays it.
	 */
	private void onPlayIntent(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String title = intent.getStringExtra(EXTRA_TITLE);
		String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// Without a playlist id the PLAY uses the playlist already held.
		if (id != null && (playlist == null || !id.equals(playlist.key))) {
			waitingPlaylistId = id;
			waitingIndex = index;
			waitingTitle = title;
			PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (load != null) {
				try {
					// If the request is cancelled, nothing will load the playlist, so the wait is
					// dropped.
					load.send();
				} catch (PendingIntent.CanceledException e) {
					waitingPlaylistId = null;
				}
			}
			return;
		}
		waitingPlaylistId = null;
		play(index, title);
	}

	private void play(int index, String title) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// An invalid index falls back to the playlist's current index, then to startIndex; if
			// that finds no item either, nothing changes.
			index = playlist.isValidIndex(playlist.currentIndex()) ? playlist.currentIndex() : startIndex;
		}
		AudioItem item = playlist.itemAt(index);
		if (item == null) {
			return;
		}
		// The same track that is not stopped is never restarted; Preparing goes on, and Paused
		// resumes.
		if (index == currentIndex && AudioItem.sameItem(item, currentItem) && state != PlayerState.Stopped) {
			// the current track goes on, or resumes when paused
			if (state == PlayerState.Paused) {
				resume();
			}
			return;
		}
		startTrack(index, title);
	}

	private void startTrack(int index, String title) {
		AudioItem item = playlist != null ? playlist.itemAt(index) : null;
		if (item == null) {
			stop();
			return;
		}
		// This must be worked out before currentIndex and currentItem are overwritten below.
		boolean changed = index != currentIndex || !AudioItem.sameItem(item, currentItem);
		// Releasing first makes callbacks of the old player fail the mp != player checks.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentIndex = index;
		currentItem = item;
		titleExtra = title;
		// Preparing is set before the player exists, so a pause before onPrepared turns it into
		// Paused and the track stays unstarted.
		setState(PlayerState.Preparing);
		sendText(BROADCAST_NOW_PLAYING_TEXT_CHANGED, EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
		if (changed) {
			broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
		}
		MediaPlayer mp = new MediaPlayer();
		player = mp;
		mp.setOnPreparedListener(this);
		mp.setOnCompletionListener(this);
		mp.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.audioFolder;
				// For example folder "songs" and url "a.mp3" give "songs/a.mp3"; a null or empty
				// folder uses the url alone.
				String name = folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url;
				AssetFileDescriptor afd = getAssets().openFd(name);
				try {
					mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else {
				String path = cachedPath(item.url);
				// Streaming only when no cached file exists; the url is then handed to the player
				// as is.
				streaming = path == null;
				mp.setDataSource(path != null ? path : item.url);
			}
			mp.prepareAsync();
		} catch (Exception e) {
			// Any setup failure, such as a missing asset, goes out as Stopped followed by an
			// error.
			fail();
		}
	}

	private static String cachedPath(String url) {
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
		// A cache entry whose file is gone from disk is treated as not cached.
		if (cache != null && url != null && cache.isCached(url)) {
			String path = cache.getFilePath(url);
			if (path != null && new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Callbacks from a player that was released and replaced are ignored.
		if (mp != player) {
			return;
		}
		prepared = true;
		// a pause while preparing leaves the prepared track paused
		if (state == PlayerState.Preparing) {
			mp.start();
			setState(PlayerState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		int next = -1;
		// A track outside the playlist (index -1) just stops at its end.
		if (playlist != null && currentIndex != -1) {
			syncPlaylistIndex();
			next = playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
		}
		if (next == -1) {
			stop();
		} else {
			// ONE_TRACK gives the same index, which starts the track again
			startTrack(next, next == currentIndex ? titleExtra : null);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so the player does not also call
		// onCompletion.
		if (mp == player) {
			fail();
		}
		return true;
	}

	/**
	 * Stopped goes out before the error, because the screen clears its status line on Stopped and
	 * then shows the message.
	 */
	private void fail() {
		String title = getTrackTitle();
		releasePlayer();
		setState(PlayerState.Stopped);
		sendText(BROADCAST_ERROR, EXTRA_ERROR_MESSAGE, getString(R.string.player_unable_to_play, title));
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		} else if (state == PlayerState.Preparing) {
			// Nothing to pause on the player yet; onPrepared sees Paused and does not start it.
			setState(PlayerState.Paused);
		}
	}

	private void resume() {
		// Still preparing: Preparing again lets onPrepared start it.
		if (prepared) {
			player.start();
			setState(PlayerState.Playing);
		} else {
			setState(PlayerState.Preparing);
		}
	}

	private void stop() {
		releasePlayer();
		// Avoids a repeated Stopped broadcast.
		if (state != PlayerState.Stopped) {
			setState(PlayerState.Stopped);
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// With prepared false, the getters and seekTo never touch a released player.
		prepared = false;
		streaming = false;
	}

	// the playlist's index follows the playing track, so prev, next and the track's end move on from it
	private void syncPlaylistIndex() {
		// When stopped, the playlist keeps its own index.
		if (state != PlayerState.Stopped && playlist.isValidIndex(currentIndex)) {
			playlist.setCurrentIndex(currentIndex);
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendText(String action, String extra, String text) {
		broadcastManager.sendBroadcast(new Intent(action).putExtra(extra, text));
	}

	public PlayerState getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Another instance of the playlist being played replaces it and keeps the current track; any
	 * other playlist replaces it, while the current track plays to its end. With auto-start on,
	 * playback then starts at startIndex.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		if (newPlaylist != playlist) {
			// Must be decided against the old playlist before it is replaced.
			boolean same = newPlaylist != null && newPlaylist.isSameAs(playlist);
			playlist = newPlaylist;
			// The current track is looked up in the new instance at its old index, then by search;
			// for another playlist it is outside the list (-1).
			currentIndex = same ? indexOfCurrent(newPlaylist) : -1;
			if (newPlaylist != null) {
				if (state != PlayerState.Stopped && currentIndex != -1) {
					newPlaylist.setCurrentIndex(currentIndex);
				}
				newPlaylist.playerState = state;
			}
		}
		// Runs even when the same playlist object is passed again.
		if (autoStart && playlist != null) {
			play(startIndex, null);
		}
	}

	private int indexOfCurrent(Playlist p) {
		if (currentItem == null) {
			return -1;
		}
		if (AudioItem.sameItem(p.itemAt(currentIndex), currentItem)) {
			return currentIndex;
		}
		for (int i = 0; i < p.size(); i++) {
			if (AudioItem.sameItem(p.itemAt(i), currentItem)) {
				return i;
			}
		}
		return -1;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean hasTrack() {
		return currentItem != null && state != PlayerState.Stopped;
	}

	public String getTrackTitle() {
		if (currentItem == null) {
			return "";
		}
		if (currentItem.title != null && currentItem.title.length() > 0) {
			return currentItem.title;
		}
		if (titleExtra != null && titleExtra.length() > 0) {
			return titleExtra;
		}
		return currentItem.url != null ? currentItem.url : "";
	}

	// milliseconds, -1 when there is no prepared track
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	// milliseconds, -1 when unknown (nothing prepared, or a live stream)
	public int getDuration() {
		int duration = prepared ? player.getDuration() : -1;
		// Negative durations from the player are reported as -1.
		return duration < 0 ? -1 : duration;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isActive() {
		return state == PlayerState.Preparing || state == PlayerState.Playing;
	}

	public boolean isStreaming() {
		return streaming;
	}

	public void seekTo(int millis) {
		if (prepared) {
			// Without a prepared track the seek is dropped and nothing is broadcast.
			player.seekTo(millis);
			broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/**
	 * Called by the playlist manager, on its worker thread, when a playlist has been loaded.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		deliver(playlist);
	}

	/**
	 * Called by the playlist manager, on its worker thread, when a playlist has been expanded.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		deliver(playlist);
	}

	private static void deliver(final Playlist loaded) {
		if (loaded == null) {
			return;
		}
		Runnable task = new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null) {
					service.adopt(loaded);
				}
			}
		};
		// The task reads instance when it runs on the main thread, so a service destroyed in
		// between gets nothing.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			new Handler(Looper.getMainLooper()).post(task);
		}
	}

	private void adopt(Playlist loaded) {
		// A load matches a waiting PLAY by the playlist key.
		boolean waited = waitingPlaylistId != null && waitingPlaylistId.equals(loaded.key);
		if (waited || loaded.isSameAs(playlist)) {
			boolean auto = autoStart;
			// Auto-start is held off so adopting a playlist never jumps to startIndex; a waiting
			// PLAY plays its own index below.
			autoStart = false;
			setPlaylist(loaded);
			autoStart = auto;
		}
		if (waited) {
			waitingPlaylistId = null;
			// An invalid waiting index falls back as in play.
			play(waitingIndex, waitingTitle);
		}
	}
}
