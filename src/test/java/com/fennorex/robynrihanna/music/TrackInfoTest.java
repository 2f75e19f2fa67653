/*
 * Exercises the context menu's Track info action for asset tracks, remote files and live streams.
 * A local HttpServer returns a configurable body and status code, can hold each reply until a
 * latch is released, and counts requests for the status page so tests can tell whether the app
 * fetched again. Robolectric's metadata retriever is fed tags per data source. trackInfo() picks
 * the action, checks the progress dialog, runs the lookup and returns the info dialog, while
 * field() reads a heading, line and text trio that must be all shown or all hidden. Tests also
 * cover remembering a failed status-page address, cancelling, and restoring mid-lookup.
 */
package com.fennorex.robynrihanna.music;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The context menu's Track info: progress dialog, then the info dialog, for each source kind. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Group id of the context-menu item that starts Track info; the item id holds the row.
	 */
	private static final int MENU_TRACK_INFO = 6;
	/**
	 * Multi-line texts in the info dialog are compared using the platform's line separator.
	 */
	private static final String NL = System.getProperty("line.separator");

	private final Host host = new Host();
	private HttpServer server;
	/**
	 * Counts only requests for /7.html, so stream-path requests never raise it.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * The server thread reads status, page and hold while the test thread changes them between
	 * lookups, hence volatile.
	 */
	private volatile int status = 200;
	private volatile String page = "";
	/**
	 * A held reply waits on this for up to 10 seconds; counting it down in tearDown means no
	 * handler stays blocked after a test.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private volatile boolean hold;

	@After
	public void tearDown() {
		release.countDown();
		if (server != null) {
			server.stop(0);
		}
		// Clears the file-descriptor transform and any other DataSource state a test set.
		DataSource.reset();
	}

	/** Serves the status page 7.html on 127.0.0.1 and returns a stream address beside it. */
	private String serve(String path) throws Exception {
		// The server starts once per test on an ephemeral port and is reused; later calls only
		// build another address on that port.
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				if ("/7.html".equals(exchange.getRequestURI().getPath())) {
					hits.incrementAndGet();
				}
				try {
					if (hold) {
						release.await(10, TimeUnit.SECONDS);
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				// Every path gets the same body and status, so a stream address and its status
				// page answer alike.
				byte[] body = page.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(status, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Makes row a live stream of the playlist the activity shows (the player's). */
	private void live(int row, String url) {
		// The replacement row has title "Live " plus its row and description "On air", which the
		// later assertions expect.
		host.service(AudioService.class, null).getPlaylist().items.set(row, new AudioItem(url, "Live " + row, "On air", AudioItem.Source.LIVE_STREAM));
	}

	/** Picks Track info on a row; checks the progress dialog, then runs the lookup. */
	private Dialog trackInfo(Audio618719 a, int row) {
		// Robolectric prepares a managed dialog only when it creates it; Android, on every showDialog.
		a.removeDialog(2);
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(MENU_TRACK_INFO);
		a.onContextItemSelected(item);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(a.getString(R.string.getting_track_info), shadowOf(progress).getMessage().toString());
		// Idling runs the lookup; afterwards the progress dialog must be gone and the newest
		// dialog is the info dialog.
		host.idle();
		// The app removed it (Robolectric's removeDialog only forgets it; Android's also dismisses it).
		assertNull(shadowOf(a).getDialogById(3));
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		return info;
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** The field's text, or null when its heading, line and text are all hidden. */
	private static String field(Dialog d, String name) {
		// Ids come from the field name plus each suffix, so "artist" looks up artist_heading,
		// artist_line and artist_text.
		int[] ids = new int[3];
		int shown = 0;
		String[] parts = {"_heading", "_line", "_text"};
		for (int i = 0; i < 3; i++) {
			ids[i] = d.getContext().getResources().getIdentifier(name + parts[i], "id", d.getContext().getPackageName());
			shown += d.findViewById(ids[i]).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		assertTrue(name + " shows only part of its field", shown == 0 || shown == 3);
		return shown == 0 ? null : text(d, ids[2]);
	}

	@Test
	public void assetTrackShowsItsTagsElseThePlaylistText() throws Exception {
		// The retriever knows an asset by its offset inside the APK, which is where each asset lies.
		DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
		Audio618719 a = host.launch();
		DataSource toneA;
		try (AssetFileDescriptor fd = a.getAssets().openFd("audio/tone_a.wav")) {
			toneA = DataSource.toDataSource("apk@" + fd.getStartOffset());
		}
		// Tone A gets a title, artist and year but no album, so the album field must be hidden
		// while the description comes from the playlist.
		ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_TITLE, "A440");
		ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Robyn");
		ShadowMediaMetadataRetriever.addMetadata(toneA, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

		Dialog d = trackInfo(a, 0);
		assertEquals("A440", text(d, R.id.title_text));
		assertEquals("Robyn", field(d, "artist"));
		assertNull(field(d, "album"));
		assertEquals("2020", field(d, "year"));
		assertNull(field(d, "shoutcast"));
		assertEquals("A one-second A (440 Hz)", field(d, "description"));

		// Row 1 has no tags, so its title falls back to the playlist title and the tag fields are
		// hidden.
		d = trackInfo(a, 1);
		assertEquals("Tone C", text(d, R.id.title_text));
		assertNull(field(d, "artist"));
		assertNull(field(d, "year"));
		assertEquals("A one-second C (523 Hz)", field(d, "description"));
	}

	@Test
	public void remoteFileShowsTagsReadFromItsUrl() {
		// Tags keyed by the remote URL reach the app only if it reads row 3 from that address.
		ShadowMediaMetadataRetriever.addMetadata("https://media.example.com/robynrihanna/remote_tone.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		Audio618719 a = host.launch();
		Dialog d = trackInfo(a, 3);
		assertEquals("Remote Tone", text(d, R.id.title_text));
		assertEquals("Tones", field(d, "album"));
		assertNull(field(d, "artist"));
		assertEquals("A tone downloaded from the web", field(d, "description"));
	}

	@Test
	public void liveStreamShowsItsStatusPage() throws Exception {
		// The fields fill the labels as asserted below: 5 listeners, 7 unique, 9 peak, 100 max and
		// 128 kbps; text after the sixth comma is the song, with tags stripped and the entity
		// unescaped.
		page = "<html><body>5,1,9,100,7,128,Song, &amp; Name</body></html>";
		Audio618719 a = host.launch();
		live(2, serve("/stream"));
		Dialog d = trackInfo(a, 2);
		assertEquals(1, hits.get());
		// The song follows the item title after a blank line; the second page's empty song leaves
		// the title alone.
		assertEquals("Live 2" + NL + NL + "Song, & Name", text(d, R.id.title_text));
		assertEquals("Online" + NL + "Listeners: 5 (7 unique)" + NL + "Peak listeners: 9" + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps", field(d, "shoutcast"));
		assertNull(field(d, "artist"));
		assertNull(field(d, "album"));
		assertNull(field(d, "year"));
		assertEquals("On air", field(d, "description"));

		page = "0,0,9,100,0,128,";
		d = trackInfo(a, 2);
		assertEquals("Live 2", text(d, R.id.title_text));
		assertTrue(field(d, "shoutcast").startsWith("Offline" + NL + "Listeners: 0 (0 unique)"));
	}

	@Test
	public void failedLookupIsRememberedAcrossARestartUntilASuccess() throws Exception {
		// A 404 makes the lookup fail: no status-page field, but the description still shows.
		status = 404;
		ActivityController<Audio618719> c = Robolectric.buildActivity(Audio618719.class).setup();
		host.idle();
		String bad = serve("/stream");
		live(1, bad);
		Dialog d = trackInfo(c.get(), 1);
		assertEquals(1, hits.get());
		assertEquals("Live 1", text(d, R.id.title_text));
		assertNull(field(d, "shoutcast"));
		assertEquals("On air", field(d, "description"));
		// The same failed address is not fetched again, so hits stays at 1.
		trackInfo(c.get(), 1);
		assertEquals(1, hits.get());

		Bundle saved = new Bundle();
		c.saveInstanceState(saved).pause().stop().destroy();
		// The failed address is saved under this key and restored, so the new activity also skips
		// it.
		assertEquals(bad, saved.getString("LastBad7Html"));
		Audio618719 a = Robolectric.buildActivity(Audio618719.class).setup(saved).get();
		host.idle();
		assertEquals("Live 1", text(trackInfo(a, 1), R.id.title_text));
		assertEquals(1, hits.get());

		// Garbage is a failure too; a success forgets the remembered address.
		status = 200;
		page = "not a status page";
		live(2, serve("/other"));
		trackInfo(a, 2);
		assertEquals(2, hits.get());
		trackInfo(a, 2);
		assertEquals(2, hits.get());
		page = "1,1,1,10,1,64,Song";
		trackInfo(a, 1);
		assertEquals(3, hits.get());
		trackInfo(a, 2);
		assertEquals(4, hits.get());
	}

	@Test
	public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
		// With hold set, the reply waits until release, so the progress dialog can be cancelled
		// mid-lookup.
		hold = true;
		page = "5,1,9,100,7,128,Song";
		Audio618719 a = host.launch();
		live(0, serve("/stream"));
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(MENU_TRACK_INFO);
		a.onContextItemSelected(item);
		Dialog progress = ShadowDialog.getLatestDialog();
		ProgressUpdater task = a.trackInfoTask;
		progress.cancel();
		// Idling the main looper runs the cancel handling, which must cancel the task and clear
		// its reference.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(task.isCancelled());
		assertNull(a.trackInfoTask);
		// After the held reply is let through, no info dialog appears; the progress dialog stays
		// the newest, and the showing flag is false.
		release.countDown();
		host.idle();
		assertNull(shadowOf(a).getDialogById(3));
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(a.showingTrackInfo);
	}

	@Test
	public void aRestartDuringAnAssetLookupComesUpBeforeItsPlaylist() {
		ActivityController<Audio618719> c = Robolectric.buildActivity(Audio618719.class).setup();
		host.idle();
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(MENU_TRACK_INFO);
		c.get().onContextItemSelected(item);
		Bundle saved = new Bundle();
		// Saving right after starting the lookup, without idling, destroys the activity with the
		// asset lookup still pending.
		c.saveInstanceState(saved).pause().stop().destroy();
		// What Android saves for the showing progress dialog (Robolectric's showDialog keeps none),
		// so that the restore prepares it again while the playlist is still loading.
		Bundle dialogs = new Bundle();
		// Dialog 3 is listed as showing, with an empty state bundle.
		dialogs.putIntArray("android:savedDialogIds", new int[] {3});
		dialogs.putBundle("android:dialog_3", new Bundle());
		saved.putBundle("android:savedDialogs", dialogs);
		Audio618719 a = Robolectric.buildActivity(Audio618719.class).setup(saved).get();
		host.idle();
		// After the restore and idling, no track-info item is left pending, and the list shows all
		// four playlist rows.
		assertNull(a.pendingTrackInfoItem);
		assertEquals(4, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}
}
