/*
 * Tests the playlist manager and the Playlist model. On a first start the track resource arrays
 * are expanded into a playlist, shown and saved as JSON. Later starts load that file, while stale
 * or unreadable files are expanded again. Refresh and cancel are covered, as are the store
 * round-trip, shuffle, and how advance and skip follow the repeat and shuffle modes. The manager's
 * local broadcasts are logged as "NAME STATUS" strings, and assertLog compares and then clears the
 * log, so each check sees only what happened since the previous one.
 */
package com.fennorex.robynrihanna.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3: the playlist is built, loaded, expanded, saved and refreshed. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * The saved playlist's name in the app's files directory, read and rewritten by the tests to
	 * fake earlier runs.
	 */
	private static final String FILE = "Audio618719_playlist.json";
	private final List<String> log = new ArrayList<>();
	private Host host;

	@Before
	public void setUp() {
		// The current playlist is static and outlives a test, so it is cleared before each one;
		// otherwise a playlist left by an earlier test would be found instead of loaded.
		Audio618719_PlaylistManager.setCurrentPlaylist(null);
		newHost();
	}

	/** A new process: new services and broadcast manager; the manager's broadcasts are logged. */
	private void newHost() {
		host = new Host();
		IntentFilter filter = new IntentFilter();
		// Each action is the manager's key prefix plus "broadcast." plus a name, so only the
		// manager's own broadcasts are logged.
		for (String s : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(Audio618719_PlaylistManager.getKeyPrefix() + "broadcast." + s);
		}
		// An intent only matches a filter that holds every category the intent carries, so the
		// default category is added here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the part after the last dot, e.g. "...broadcast.PLAYLIST_SAVED" becomes
				// "PLAYLIST_SAVED".
				String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				String status = intent.getStringExtra("com.example.robynrihanna.music.PlaylistManager.extra.STATUS");
				// the manager is idle when this arrives: its status is the load's
				if (name.equals("PLAYLIST_LOADED")) {
					// The loaded broadcast's status is read from the manager instead of the extra,
					// giving entries such as "PLAYLIST_LOADED FRESH".
					status = Audio618719_PlaylistManager.getStatus(host.app).name();
				}
				// Broadcasts without a status are logged by name alone, e.g. "PLAYLIST_EXPANDED".
				log.add(status == null ? name : name + " " + status);
			}
		}, filter);
	}

	private ActivityController<Audio618719> launch() {
		// setup() takes the screen through creation and resume, and the idle lets the load or
		// expansion it requests run to the end.
		ActivityController<Audio618719> c = Robolectric.buildActivity(Audio618719.class).setup();
		host.idle();
		return c;
	}

	private void close(ActivityController<Audio618719> c) {
		c.pause().stop().destroy();
		host.idle();
		// Clearing the log here means the next launch's assertions see only that launch's
		// broadcasts.
		log.clear();
	}

	private void assertLog(String... expected) {
		assertEquals(Arrays.asList(expected), log);
		log.clear();
	}

	private File file() {
		return host.app.getFileStreamPath(FILE);
	}

	private JSONObject readFile() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
	}

	private void writeFile(String text) throws Exception {
		Files.write(file().toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String row(Activity a, int i) {
		// The window is laid out first, because a view holder exists only for rows that are laid
		// out.
		AppStart.layOut(a.getWindow().getDecorView());
		RecyclerView list = a.findViewById(R.id.recycler);
		return AppStart.texts(list.findViewHolderForAdapterPosition(i).itemView);
	}

	private String[] array(int id) {
		return host.app.getResources().getStringArray(id);
	}

	@Test
	public void firstStartExpandsTheArraysShowsAndSavesThem() throws Exception {
		Audio618719 a = launch().get();

		// With no file the load reports NOT_FOUND, which leads to an expansion from the arrays and
		// then a save.
		assertLog("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, Audio618719_PlaylistManager.getStatus(a));
		String[] files = array(R.array.Audio618719_track_files), titles = array(R.array.Audio618719_track_titles);
		String[] descriptions = array(R.array.Audio618719_track_descriptions), types = array(R.array.Audio618719_track_types);
		Playlist p = Audio618719_PlaylistManager.getCurrentPlaylist();
		// the same playlist as the one the screen asked to expand
		assertEquals("Audio618719/playlist_1065413_872899_618719", p.id);
		assertEquals(files.length, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
		for (int i = 0; i < files.length; i++) {
			AudioItem item = p.itemAt(i);
			assertEquals(files[i], item.url);
			assertEquals(titles[i], item.title);
			assertEquals(descriptions[i], item.description);
			assertEquals(AudioItem.Source.fromType(types[i]), item.source);
			// Opening an asset throws when it is missing, so this checks that every asset row
			// resolves under the playlist's audio folder.
			if (item.isAsset()) {
				a.getAssets().open(p.audioFolder + "/" + item.url).close();
			}
		}
		assertEquals(titles[0] + " | " + descriptions[0], row(a, 0));
		// The saved JSON keeps the items in row order, so item 3 holds the fourth title.
		assertEquals(titles[3], readFile().getJSONArray("items").getJSONObject(3).getString("title"));
	}

	@Test
	public void nextStartShowsTheSavedFile() throws Exception {
		close(launch());
		JSONObject saved = readFile();
		saved.getJSONArray("items").getJSONObject(1).put("title", "Edited");
		// The edited title proves the next start shows the file's contents and not freshly
		// expanded arrays.
		writeFile(saved.toString());

		Audio618719 a = launch().get();

		// A fresh file is loaded without expanding and is then saved again.
		assertLog("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED");
		assertEquals("Edited | " + array(R.array.Audio618719_track_descriptions)[1], row(a, 1));
	}

	@Test
	public void refreshExpandsAgainShowingProgressUntilTheManagerAnswers() throws Exception {
		ActivityController<Audio618719> c = launch();
		Audio618719 a = c.get();
		log.clear();
		MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
		// No action view means no progress indicator; selecting refresh sets one until the manager
		// answers.
		assertNull(refresh.getActionView());
		Playlist before = Audio618719_PlaylistManager.getCurrentPlaylist();
		// The in-memory edit should be replaced by the array title once the refresh re-expands.
		before.items.get(0).title = "Edited";

		assertTrue(a.onOptionsItemSelected(refresh));
		assertNotNull(refresh.getActionView());
		host.idle();

		assertLog("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		assertNull(refresh.getActionView());
		// The refreshed playlist is still judged the same as before, yet row 0 shows the array
		// title again instead of the edit.
		assertTrue(before.isSameAs(Audio618719_PlaylistManager.getCurrentPlaylist()));
		assertEquals(array(R.array.Audio618719_track_titles)[0], row(a, 0).split(" \\| ")[0]);

		// one that ends after the screen has gone reaches the player all the same
		AudioService player = host.service(AudioService.class, null);
		player.getPlaylist().items.get(3).title = "Edited";
		assertTrue(a.onOptionsItemSelected(refresh));
		// The screen pauses and stops before the idle, so the expansion finishes after the screen
		// is gone and must still update the player.
		c.pause().stop();
		host.idle();
		assertEquals(array(R.array.Audio618719_track_titles)[3], player.getPlaylist().itemAt(3).title);
	}

	@Test
	public void staleOrUnreadableFilesAreExpandedAgain() throws Exception {
		close(launch());
		JSONObject stale = readFile();
		// The timestamp is set two days back (now minus 172,800,000 ms), making the file count as
		// stale on load.
		stale.put("timestampMillis", System.currentTimeMillis() - 2 * 86400000L);
		stale.getJSONArray("items").getJSONObject(0).put("title", "Edited");
		// The second content is cut off mid-array, so parsing fails and the load reports
		// ERROR_LOADING.
		String[] contents = {stale.toString(), "{\"id\": \"x\", \"items\": ["};
		String[] statuses = {"STALE", "ERROR_LOADING"};
		for (int i = 0; i < contents.length; i++) {
			writeFile(contents[i]);
			ActivityController<Audio618719> c = launch();
			assertLog("PLAYLIST_NOT_LOADED " + statuses[i], "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
			assertEquals(array(R.array.Audio618719_track_titles)[0], row(c.get(), 0).split(" \\| ")[0]);
			close(c);
		}
	}

	@Test
	public void storeRoundTripKeepsEveryComparedField() throws Exception {
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("id1", "Name");
		b.key = "key1";
		b.className = "Cls";
		b.title = "Title";
		b.author = "Author";
		b.description = "Desc";
		b.category = "Cat";
		b.audioFolder = "music";
		b.source = Playlist.PlaylistBuilder.Source.FROM_STORE;
		b.playlistMode = Playlist.PlaylistMode.MANUAL;
		b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// The four arrays run in parallel: paths, titles (the second is null), descriptions and
		// types, here an asset, a file and a live stream.
		b.addTracks(new String[] {"a.wav", "http://h/b.mp3", "http://h/live"}, new String[] {"A", null, "C"},
				new String[] {"da", "db", "dc"}, new String[] {"asset", "file", "live"});
		Playlist p = b.build();
		AudioItem item = p.items.get(1);
		// These fields, the current index and the player state are set after build, so the
		// round-trip must carry them as well.
		item.album = "Al";
		item.artist = "Ar";
		item.year = "1999";
		p.setCurrentIndex(2);
		p.playerState = AudioService.PlayerState.Paused;

		long before = System.currentTimeMillis();
		Playlist.PlaylistStore out = new Playlist.PlaylistStore(p);
		out.save(host.app, "round.json");
		// The store takes its timestamp when it is saved, so the value lies between the two clock
		// reads.
		assertTrue(out.timestampMillis >= before && out.timestampMillis <= System.currentTimeMillis());
		Playlist.PlaylistStore in = new Playlist.PlaylistStore();
		in.load(host.app, "round.json");
		// The byte argument is passed as given.
		Playlist q = new Playlist(in, host.app, (byte) 0);

		assertEquals(Playlist.PlaylistStore.LoadState.DONE, in.state);
		assertEquals(out.timestampMillis, in.timestampMillis);
		assertEquals(Arrays.asList(p.id, p.key, p.name, p.title, p.author, p.description, p.category, p.className, p.audioFolder),
				Arrays.asList(q.id, q.key, q.name, q.title, q.author, q.description, q.category, q.className, q.audioFolder));
		assertEquals(Arrays.asList(p.source, p.playlistMode, p.shuffleMode, p.repeatMode, p.playerState),
				Arrays.asList(q.source, q.playlistMode, q.shuffleMode, q.repeatMode, q.playerState));
		assertEquals(p.items, q.items);
		assertEquals(p.shuffledOrder, q.shuffledOrder);
		// The shuffle mode given to the builder yields an order with one entry per item, and that
		// order survives the round-trip.
		assertEquals(3, q.shuffledOrder.size());
		assertEquals(2, q.currentIndex());
	}

	private static Playlist playlist(int n) {
		String[] files = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = "t" + i + ".wav";
		}
		// The file names double as titles and descriptions, and no type array is given.
		return new Playlist.PlaylistBuilder("p", "p").addTracks(files, files, files, null).build();
	}

	@Test
	public void shuffleMakesAPermutationOfTheItems() {
		Playlist p = playlist(6);
		List<Integer> identity = Arrays.asList(0, 1, 2, 3, 4, 5);
		boolean moved = false;
		for (int k = 0; k < 20; k++) {
			p.shuffle();
			// Six items have 720 orders, so twenty shuffles all landing on the identity would mean
			// shuffle moved nothing.
			moved |= !p.shuffledOrder.equals(identity);
			// Sorting each order must give back 0..5: every index appears exactly once.
			assertEquals(identity, sorted(p.shuffledOrder));
		}
		assertTrue(moved);
		// an order that no longer fits the items is made anew before it is followed
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Three entries with a duplicate cannot cover six items, so advance has to rebuild the
		// order before using it.
		p.shuffledOrder = new ArrayList<>(Arrays.asList(0, 1, 1));
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(identity, sorted(p.shuffledOrder));
	}

	private static List<Integer> sorted(List<Integer> order) {
		List<Integer> sorted = new ArrayList<>(order);
		Collections.sort(sorted);
		return sorted;
	}

	@Test
	public void advanceAndSkipFollowTheRepeatModeAndTheShuffleOrder() {
		Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL, ended = Playlist.AdvanceReason.TRACK_ENDED;
		Playlist p = playlist(3);
		// OFF: on to the last, then stop there; previous stays at the first
		assertEquals(1, p.advance(ended));
		assertEquals(2, p.advance(manual));
		// At the last track with repeat off, the end returns -1 and leaves the index at 2.
		assertEquals(-1, p.advance(ended));
		assertEquals(2, p.currentIndex());
		p.setCurrentIndex(0);
		assertEquals(0, p.skipPrevious());
		// ALL_TRACKS wraps both ways
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Repeat-all wraps backwards from 0 to 2 and forwards from 2 to 0.
		assertEquals(2, p.skipPrevious());
		assertEquals(0, p.advance(ended));
		// ONE_TRACK stays when the track ends; a manual next moves on
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(0, p.advance(ended));
		assertEquals(1, p.advance(manual));
		// the shuffle order is followed
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffledOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.setCurrentIndex(2);
		// With order [2, 0, 1] and index 2 at the order's start, steps follow the order: 0, then
		// 1, then -1 at its end.
		assertEquals(0, p.advance(manual));
		assertEquals(1, p.advance(ended));
		assertEquals(-1, p.advance(ended));
		// Previous goes back along the order, 1 to 0 to 2, and stays at 2, the order's first
		// entry, while repeat is off.
		assertEquals(0, p.skipPrevious());
		assertEquals(2, p.skipPrevious());
		assertEquals(2, p.skipPrevious());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With repeat-all, previous from the order's first entry wraps to its last (1), and the
		// track end wraps from 1 to 2.
		assertEquals(1, p.skipPrevious());
		assertEquals(2, p.advance(ended));
		// no current track: next starts the order
		p.setCurrentIndex(-1);
		// From index -1 a manual next takes the first entry of the order, which is 2.
		assertEquals(2, p.advance(manual));
	}

	@Test
	public void cancelStopsALoadOrAnExpansion() throws Exception {
		// The cancel intent is explicit, so it starts the manager itself under its key prefix's
		// CANCEL action.
		final Intent cancel = new Intent(Audio618719_PlaylistManager.getKeyPrefix() + "action.CANCEL", null, host.app, Audio618719_PlaylistManager.class);
		// the load the screen asks for at its start
		ActivityController<Audio618719> c = Robolectric.buildActivity(Audio618719.class).setup();
		// Cancel is sent before any idle, so it is queued behind the load the screen asked for and
		// stops that load.
		host.app.startService(cancel);
		host.idle();
		assertLog("ERROR CANCELLED_LOADING");
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio618719_PlaylistManager.getStatus(host.app));
		// A cancelled load gives the list no adapter.
		assertNull(((RecyclerView) c.get().findViewById(R.id.recycler)).getAdapter());
		close(c);

		// the expansion asked for after NOT_FOUND, in a new process (a cancelled manager stops)
		newHost();
		c = Robolectric.buildActivity(Audio618719.class).setup();
		IntentFilter notLoaded = new IntentFilter(Audio618719_PlaylistManager.getKeyPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver sends cancel the moment NOT_FOUND arrives, so it lands on the expansion
		// that follows instead of on the load.
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				context.startService(cancel);
			}
		}, notLoaded);
		host.idle();
		// the expansion goes on after its cancelled block and, having built nothing, ends in an error
		assertLog("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR CANCELLED_EXPANDING", "ERROR ERROR_EXPANDING");
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio618719_PlaylistManager.getStatus(host.app));
		// The refresh progress indicator is cleared even though the expansion ended in an error.
		assertNull(shadowOf(c.get()).getOptionsMenu().findItem(R.id.refresh).getActionView());
		// Nothing was built, so no playlist file is written.
		assertFalse(file().exists());
	}

	@Test
	public void pauseKeepsTheListPositionPlayerStateAndTrack() throws Exception {
		ActivityController<Audio618719> c = launch();
		Audio618719 a = c.get();
		a.onItemClick(2);
		host.idle();
		a.findViewById(R.id.pause).performClick();
		host.idle();
		RecyclerView list = a.findViewById(R.id.recycler);
		// Scrolling to row 3 makes the first fully visible row nonzero, so restoring it shows more
		// than a default of 0.
		list.scrollToPosition(3);
		row(a, 3);
		int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		assertTrue(first > 0);

		// Pausing writes the first visible row, the player state's name and the current track to
		// the screen's private preferences.
		c.pause();
		SharedPreferences prefs = a.getPreferences(Activity.MODE_PRIVATE);
		assertEquals(first, prefs.getInt("listIndex", -1));
		assertEquals("Paused", prefs.getString("playerState", null));
		assertEquals(2, prefs.getInt("currentTrack", -1));

		c.stop().destroy();
		host.idle();
		Audio618719 b = launch().get();
		AppStart.layOut(b.getWindow().getDecorView());
		list = b.findViewById(R.id.recycler);
		// A new screen in the same host restores the saved scroll position.
		assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
	}
}
