/*
 * Drives the audio cache end to end under Robolectric: Host creates and binds the services, the
 * screen is launched, and row 3's URL is pointed at a local HttpServer. The server records each
 * request's Accept header and answers with a content type and status the test can change. With two
 * latches it can also pause after its first 1000 bytes, so a cancel lands mid-download. A local
 * broadcast receiver gathers the short names of the cache and downloader broadcasts, keeps the
 * last error intent and records the download notification's progress. Statics are cleared before
 * and after each test because they outlive a Robolectric test.
 */
package com.fennorex.robynrihanna.music;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.fennorex.robynrihanna.music.CacheItem.CacheItemStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache through the screen's context menu and the cache service's intents, with a
 * local HTTP server standing in for the track's host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String ACTION = "com.fennorex.robynrihanna.music.AudioCache.action.";
	private static final String EXTRA = "com.fennorex.robynrihanna.music.extra.";
	/**
	 * 40000 bytes of 7, so a downloaded file can be compared byte for byte and its exact length
	 * checked.
	 */
	private static final byte[] BODY = new byte[40000];

	static {
		Arrays.fill(BODY, (byte) 7);
	}

	private HttpServer server;
	/**
	 * These fields are volatile because the server's handler thread reads them while the test
	 * thread changes them.
	 */
	private volatile String type = "audio/mpeg";
	private volatile int code = 200;
	private volatile CountDownLatch held, hold;
	/**
	 * Synchronized because the handler thread appends to it, while heard and progress are written
	 * only by the receiver.
	 */
	private final List<String> accepts = Collections.synchronizedList(new ArrayList<>());
	private final List<String> heard = new ArrayList<>();
	private String progress;
	private Intent error;

	private Host host;
	private ActivityController<Audio618719> controller;
	private Audio618719 a;
	private AudioCacheService cache;
	private AudioService player;
	private String url;

	@Before
	public void setUp() throws IOException {
		// Cleared here as well, in case an earlier test left its playlist or cache registry
		// behind.
		resetStatics();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, which is read back when building the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			accepts.add(ex.getRequestHeaders().getFirst("Accept"));
			ex.getResponseHeaders().set("Content-Type", type);
			// A 200 answer declares the full length; -1 sends headers only, with no body.
			ex.sendResponseHeaders(code, code == 200 ? BODY.length : -1);
			try (OutputStream out = ex.getResponseBody()) {
				if (code == 200) {
					// The first 1000 bytes are flushed so the client is already reading before any
					// hold.
					out.write(BODY, 0, 1000);
					out.flush();
					// Only the cancel test sets hold. held tells the test the download is under
					// way, and the handler then waits up to 10 s for hold.
					if (hold != null) {
						held.countDown();
						hold.await(10, TimeUnit.SECONDS);
					}
					out.write(BODY, 1000, BODY.length - 1000);
				}
			} catch (InterruptedException | IOException e) {
				// the client went away
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote_tone.mp3";
	}

	@After
	public void tearDown() {
		// Releases a handler still waiting on hold, so its thread does not sit out the rest of its
		// 10 s.
		if (hold != null) {
			hold.countDown();
		}
		server.stop(0);
		resetStatics();
	}

	private static void resetStatics() {
		Audio618719_PlaylistManager.setCurrentPlaylist(null);
		try {
			// cacheRegistry is a private static, set back to null by reflection.
			java.lang.reflect.Field registry = AudioCacheService.class.getDeclaredField("cacheRegistry");
			registry.setAccessible(true);
			registry.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the screen with the remote row (3) pointed at the local server. */
	private void launch() {
		host = new Host();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
			filter.addAction("com.fennorex.robynrihanna.music.AudioCache.broadcast." + action);
		}
		filter.addAction(FileDownloader.BROADCAST_CANCELLED);
		filter.addAction(FileDownloader.BROADCAST_PROGRESS);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered on the application before the activity is built, so the broadcasts sent at
		// startup are heard too.
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Keeps the text after "music.", which is 6 characters long; for example the
				// DOWNLOADED broadcast becomes "AudioCache.broadcast.DOWNLOADED".
				heard.add(action.substring(action.indexOf("music.") + 6));
				if (action.endsWith("AudioCache.broadcast.ERROR")) {
					error = intent;
				}
				if (FileDownloader.BROADCAST_PROGRESS.equals(action)) {
					// registered after the cache service's receiver, so its notification is up
					Notification n = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
							.getNotification(R.id.audio_download_notification);
					// Each progress broadcast overwrites this, so after a complete download it
					// reads "40000/40000"; it is null when no notification is up.
					progress = n == null ? null : n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
				}
			}
		}, filter);
		controller = Robolectric.buildActivity(Audio618719.class).setup();
		a = controller.get();
		host.idle();
		// Host already created the services while binding, so these calls return those same
		// instances, and the null intent is not used.
		cache = host.service(AudioCacheService.class, null);
		player = host.service(AudioService.class, null);
		player.getPlaylist().itemAt(3).url = url;
	}

	private void menu(int group, int row) {
		// The item id is the row and the group picks the action, as onContextItemSelected reads
		// them.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		// The screen must report that it handled the item.
		assertTrue(a.onContextItemSelected(item));
	}

	private void start(String action, String fromUri) {
		host.app.startService(new Intent(ACTION + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", fromUri));
		host.idle();
	}

	/** Gives the service a cached file for the URI. */
	private File seedCached(String uri, String name) throws IOException {
		// The directory may not exist yet on fresh storage, hence mkdirs.
		File file = new File(cache.getCachePath(name));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), BODY);
		// The map gets both a path and the cached flag, as a finished download would leave it.
		cache.currentCache.setPath(uri, file.getPath());
		cache.setCached(uri, true);
		return file;
	}

	/** Leaves and comes back to the screen: it binds the cache again, which runs the sync task. */
	private void resync() {
		controller.pause().stop().restart().resume();
		host.idle();
	}

	/** Hands the started intents to their services without waiting for the workers. */
	private void deliverStarted() {
		for (Intent i; (i = host.shadowApp.getNextStartedService()) != null; ) {
			// A fixed start id is used; the point is to deliver the start without Host.idle.
			host.service(i).onStartCommand(i, 0, 1);
		}
	}

	@Test
	public void downloadFetchesTheTrackIntoTheCacheFolder() throws IOException {
		launch();
		menu(12, 3);
		host.idle();

		File file = new File(cache.getFilePath(url));
		// The file must sit directly in the cache directory, and that directory must be on
		// external storage.
		assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
		assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
		assertTrue(cache.isCached(url));
		assertEquals(DOWNLOADED, cache.getItem(url).status);
		assertEquals(Arrays.asList("audio/*"), accepts);
		assertTrue(heard.containsAll(Arrays.asList("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED")));
		assertEquals(BODY.length + "/" + BODY.length, progress);
	}

	@Test
	public void longPressOffersTheCacheAndDownloadAndPlayPlaysACachedFile() throws IOException {
		launch();
		seedCached(url, "remote_tone.mp3");
		List<String> entries = new ArrayList<>();
		// The list is filled with the labels of the long-press dialog, which are compared below.
		AlertDialog dialog = ScreenTest.longPress(a, 3, entries);
		assertEquals("[Track info, Set as ringtone, Set as notification sound, Set as alarm, Share, Download, Download and play,"
				+ " Cancel download, Delete from cache, Play, Pause, Stop, Reset]", entries.toString());
		// Clicks by position, found from the label.
		shadowOf(dialog).clickOnItem(entries.indexOf("Download and play"));
		host.idle();

		assertTrue(heard.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
		// No request reached the server, so playback used the seeded file.
		assertTrue(accepts.isEmpty());
		assertEquals(url, player.getCurrentItem().url);
		assertTrue(player.isPlaying());
		// The player runs from the file rather than streaming.
		assertFalse(player.isStreaming());
	}

	@Test
	public void downloadAndPlayPlaysTheTrackFromItsFile() {
		launch();
		menu(11, 3);
		host.idle();

		assertTrue(cache.isCached(url));
		assertEquals(url, player.getCurrentItem().url);
		assertTrue(player.isPlaying());
		assertFalse(player.isStreaming());
	}

	@Test
	public void downloadOfACachedFileAnswersAlreadyInCache() throws IOException {
		launch();
		File file = seedCached(url, "remote_tone.mp3");
		start("DOWNLOAD", url);

		assertTrue(heard.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
		assertTrue(accepts.isEmpty());
		assertTrue(file.exists());
		assertTrue(cache.isCached(url));
		// the answer from the cache starts no download, so the next one ends the foreground
		start("DOWNLOAD", url + "?x");
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFile() throws IOException {
		launch();
		File file = seedCached(url, "remote_tone.mp3");
		menu(19, 3);
		host.idle();

		assertFalse(file.exists());
		assertFalse(cache.isCached(url));
		assertTrue(heard.contains("AudioCache.broadcast.DELETED"));

		// with no network too
		file = seedCached(url, "remote_tone.mp3");
		// With no active network, deleting must still remove the file.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		menu(19, 3);
		host.idle();
		assertFalse(file.exists());
		assertFalse(cache.isCached(url));
	}

	@Test
	public void resetClearsTheSavedProgress() {
		launch();
		cache.setProgress(url, 1234);
		// No idle follows, so the reset takes effect inside the menu call itself.
		menu(18, 3);

		assertEquals(0, cache.getItem(url).progress);
	}

	@Test
	public void cancelStopsTheDownloadAndLeavesNoFile() throws InterruptedException {
		launch();
		held = new CountDownLatch(1);
		hold = new CountDownLatch(1);
		menu(12, 3);
		// Only delivers the start intents. The server holds its answer until the cancel is in, so
		// waiting for rest here does not fit.
		deliverStarted();
		// Waits until the first 1000 bytes are out, so the cancel hits a download that is under
		// way.
		assertTrue(held.await(10, TimeUnit.SECONDS));
		menu(13, 3);
		deliverStarted();
		// Lets the held answer finish, so the download ends and its broadcasts arrive.
		hold.countDown();
		host.idle();

		assertTrue(heard.contains("FileDownloader.broadcast.CANCELLED"));
		assertFalse(heard.contains("AudioCache.broadcast.DOWNLOADED"));
		assertEquals(CANCELLED, cache.getItem(url).status);
		assertFalse(cache.isCached(url));
		assertFalse(new File(cache.getFilePath(url)).exists());
	}

	@Test
	public void saveAndLoadKeepEveryItem() {
		launch();
		// no "Audio618719_cache.dat" to merge: it is marked not found
		assertTrue(AudioCacheService.isNotFound(a, "Audio618719_cache.dat"));
		// Kept so the test can check afterwards that loading replaced the map object.
		AudioCacheMap saved = cache.currentCache;
		saved.setPath(url, "dir/a.mp3");
		saved.setCached(url, true);
		saved.setPinned(url, true);
		saved.setProgressAndStatus(url, 500, DOWNLOADED);
		saved.setProgressAndStatus("http://host/b.mp3", 7, QUEUED);
		start("SAVE_CACHE", null);
		assertTrue(heard.contains("AudioCache.broadcast.SAVED"));
		assertTrue(a.getFileStreamPath("audio_cache.dat").exists());

		// Changes made after saving, which the load must discard.
		saved.setProgress(url, 1);
		saved.setProgress("http://host/b.mp3", 2);
		start("LOAD_CACHE", null);

		assertTrue(heard.contains("AudioCache.broadcast.LOADED"));
		assertNotSame(saved, cache.currentCache);
		CacheItem item = cache.getItem(url);
		// The stored path "dir/a.mp3" comes back as the file name "a.mp3"; every other field keeps
		// its saved value.
		assertEquals(Arrays.asList("a.mp3", DOWNLOADED, true, 500, true), Arrays.asList(item.fileName, item.status, item.pinned, item.progress, item.cached));
		assertEquals(7, cache.getItem("http://host/b.mp3").progress);
		assertEquals(QUEUED, cache.getItem("http://host/b.mp3").status);
	}

	@Test
	public void bindMergesTheScreensCacheFileAndDeletesIt() throws IOException {
		// Written before launch, so binding finds the screen's own cache file and merges it.
		File file = org.robolectric.RuntimeEnvironment.getApplication().getFileStreamPath("Audio618719_cache.dat");
		AudioCacheMap old = new AudioCacheMap(8, null);
		old.setPath("http://host/old.mp3", "old.mp3");
		old.setCached("http://host/old.mp3", true);
		old.setStatus("http://host/old.mp3", DOWNLOADED);
		old.save(file);
		launch();

		assertEquals("audio_cache.dat", cache.currentCacheName);
		assertTrue(cache.isCached("http://host/old.mp3"));
		assertEquals("old.mp3", cache.getFileName("http://host/old.mp3"));
		assertSame(cache.currentCache, AudioCacheService.getCache("audio_cache.dat"));
		assertNull(AudioCacheService.getCache("Audio618719_cache.dat"));
		assertFalse(file.exists());
		// Marked not found, so a later bind does not look for this file again.
		assertTrue(AudioCacheService.isNotFound(a, "Audio618719_cache.dat"));
	}

	@Test
	public void anotherCachesDownloadIsWrittenIntoItsFile() throws IOException {
		launch();
		String path = cache.getCachePath("other.mp3");
		// Starts the downloader directly with a different cache file name, so the result is
		// recorded there instead of in the current cache.
		host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url)
				.putExtra(EXTRA + "TO_PATH", path).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other_cache.dat"));
		host.idle();

		AudioCacheMap other = AudioCacheMap.load(a.getFileStreamPath("other_cache.dat"), 8, null);
		assertTrue(other.isCached(url));
		assertEquals(DOWNLOADED, other.getStatus(url));
		assertEquals(path, other.getFilePath(url));
		assertTrue(new File(path).exists());
		// The current cache has no entry for the URL at all.
		assertFalse(cache.isTracked(url));
		assertTrue(heard.contains("AudioCache.broadcast.DOWNLOADED"));

		// loading that file makes it the current cache
		host.app.startService(new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "other_cache.dat"));
		host.idle();
		assertEquals("other_cache.dat", cache.currentCacheName);
		assertTrue(cache.isCached(url));
	}

	@Test
	public void cacheHoldsItsCapacityDroppingTheLeastRecentlyUsed() throws IOException {
		List<String> removed = new ArrayList<>();
		// Capacity 2; the listener records the URI, file name and result of each removal.
		AudioCacheMap map = new AudioCacheMap(2, (uri, path, result) -> removed.add(uri + " " + new File(path).getName() + " " + result));
		File dir = new File(map.getDirectory());
		dir.mkdirs();
		for (String name : new String[] {"a", "b", "c"}) {
			new File(dir, name).createNewFile();
			map.setPath("u:" + name, name);
			// Reading "u:a" after each insert keeps it the most recently used. Once "u:c" makes
			// three entries, "u:b" is the least recently used, so it is dropped and its file
			// deleted.
			map.getItem("u:a");
		}

		assertEquals(Arrays.asList("u:b b true"), removed);
		assertFalse(new File(dir, "b").exists());
		assertTrue(new File(dir, "a").exists());
		assertFalse(map.contains("u:b"));
	}

	@Test
	public void htmlAnswersAndHttpErrorsGiveErrorAndNoFile() {
		launch();
		type = "text/html; charset=utf-8";
		start("DOWNLOAD", url);
		assertEquals(ERROR, cache.getItem(url).status);
		assertFalse(new File(cache.getFilePath(url)).exists());
		// The error broadcast carries the URL and a message naming the rejected type.
		assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("Unacceptable content type text/html"));

		type = "audio/mpeg";
		code = 404;
		// Status goes back to NONE so that the second ERROR comes from the 404 alone.
		cache.setStatus(url, NONE);
		start("DOWNLOAD", url);
		assertEquals(ERROR, cache.getItem(url).status);
		assertFalse(new File(cache.getFilePath(url)).exists());
		assertFalse(cache.isCached(url));
		// One request per attempt, and no file either time.
		assertEquals(2, accepts.size());
	}

	@Test
	public void syncTaskChecksFilesAndDownloadsQueuedItemsOnWifi() throws IOException {
		launch();
		int[] refreshes = {0};
		((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				refreshes[0]++;
			}
		});
		// A sync with nothing changed sets the baseline count of refreshes.
		resync();
		int unchanged = refreshes[0];

		AudioCacheMap map = cache.currentCache;
		// Row 0 is pinned with a missing file and a PLAYING status, row 1 has a real file, row 2
		// is DOWNLOADED with a missing file, and the remote URL is QUEUED.
		String[] rows = {"tone_a.wav", "tone_c.wav", "tone_e.wav"};
		map.setPinned(rows[0], true);
		map.setPath(rows[0], "gone.mp3");
		map.setStatus(rows[0], PLAYING);
		seedCached(rows[1], "c.mp3");
		map.setStatus(rows[1], DOWNLOADED);
		map.setPath(rows[2], "lost.mp3");
		map.setStatus(rows[2], DOWNLOADED);
		map.setStatus(url, QUEUED);
		resync();

		// The second sync refreshes once more than the baseline sync did.
		assertEquals(2 * unchanged + 1, refreshes[0]);
		// A missing file loses its pin, and a PLAYING status with nothing playing becomes STOPPED.
		// A DOWNLOADED row without its file falls back to NONE.
		assertFalse(map.getItem(rows[0]).pinned);
		assertEquals(STOPPED, map.getStatus(rows[0]));
		assertTrue(map.getItem(rows[1]).pinned);
		assertEquals(NONE, map.getStatus(rows[2]));
		// not on a mobile network
		assertEquals(QUEUED, map.getStatus(url));
		assertTrue(accepts.isEmpty());

		// Once Wi-Fi is connected, the queued item is downloaded by the sync.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// A stale STREAMING status is also put back to STOPPED.
		map.setStatus(rows[0], STREAMING);
		resync();

		assertEquals(STOPPED, map.getStatus(rows[0]));
		assertEquals(DOWNLOADED, map.getStatus(url));
		assertTrue(new File(map.getFilePath(url)).exists());
	}

	@Test
	public void syncTaskGivesThePlayingRowThePlayersState() {
		launch();
		menu(14, 3);
		host.idle();
		resync();
		// After row 3 is started from the menu, the sync records that the player is streaming it.
		assertEquals(STREAMING, cache.currentCache.getStatus(url));

		menu(14, 0);
		host.idle();
		resync();
		// Starting row 0 moves PLAYING to that row and marks the remote row STOPPED.
		assertEquals(PLAYING, cache.currentCache.getStatus("tone_a.wav"));
		assertEquals(STOPPED, cache.currentCache.getStatus(url));

		menu(16, 0);
		host.idle();
		resync();
		// The player's paused state carries through to the row's status.
		assertEquals(PAUSED, cache.currentCache.getStatus("tone_a.wav"));
	}
}
