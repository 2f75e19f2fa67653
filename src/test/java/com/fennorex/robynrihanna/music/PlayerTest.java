/*
 * Drives the audio service only through the playlist screen's rows, buttons and menus, then checks
 * the service state against the title, play/pause buttons, seek bar and time labels. Each helper
 * performs one user action and then calls host.idle(), so queued service and screen work settles
 * before anything is asserted. Playback time passes only when play() advances the main looper's
 * clock. The service is always fetched from the current host, so replacing host models a fresh
 * process whose player starts empty.
 */
package com.fennorex.robynrihanna.music;

import android.app.PendingIntent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: AudioService plays the screen's playlist, driven through the screen's rows and buttons. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * The failure test's media-info provider compares each data source with this one and returns
	 * null for it, so the row that uses it cannot be set up.
	 */
	private static final String REMOTE = "https://media.example.com/robynrihanna/remote_tone.mp3";

	private Host host;
	private Audio618719 a;

	private Audio618719 launch() {
		// The host is created lazily, so a test that builds its own Host first (to install a
		// media-info provider that calls it) keeps that Host.
		if (host == null) {
			host = new Host();
		}
		return host.launch();
	}

	private AudioService service() {
		// Depends on host being set, so it is only valid after launch() or an explicit new Host().
		return host.service(AudioService.class, null);
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private SeekBar seekBar() {
		return a.findViewById(R.id.seekbar);
	}

	/** Taps a row of the playlist. */
	private void tapRow(int row) {
		RecyclerView list = a.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition returns null for rows that are not laid out, so the row
		// is scrolled into view and the window laid out before the holder is looked up.
		list.scrollToPosition(row);
		AppStart.layOut(a.getWindow().getDecorView());
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
		host.idle();
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		host.idle();
	}

	private void menu(int id) {
		a.onOptionsItemSelected(new RoboMenuItem(id));
		host.idle();
	}

	private void play(long millis) {
		// Moves the main looper's fake clock forward so time-driven work, such as progress updates
		// and track ends, can run; host.idle() then drains whatever that work queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.idle();
	}

	private void assertPlaying(String title) {
		assertEquals(AudioService.PlayerState.Playing, service().getState());
		assertEquals(title, text(R.id.track_title));
		assertTrue(shown(R.id.pause));
	}

	private void assertStopped(String status) {
		assertEquals(AudioService.PlayerState.Stopped, service().getState());
		assertEquals(status, text(R.id.track_title));
		assertTrue(shown(R.id.play));
		// A stop resets the current-time label, not just the state.
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void rowTapPlaysTheTrackAndTheSeekBarAdvances() {
		a = launch();
		tapRow(1);
		assertPlaying("Tone C");
		assertEquals("0:03", text(R.id.time_total));
		// The seek bar's maximum is the track length in milliseconds, while the total label shows
		// the same length in minutes and seconds.
		assertEquals(Host.TRACK_MILLIS, seekBar().getMax());
		assertTrue(!shown(R.id.play));
		play(2100);
		// The label shows whole seconds, so after 2100 ms it reads 0:02, and the progress reaches
		// at least 2000.
		assertEquals("0:02", text(R.id.time_current));
		assertTrue(seekBar().getProgress() >= 2000);
		assertPlaying("Tone C");
	}

	@Test
	public void pauseHoldsThePositionAndPlayResumesFromIt() {
		a = launch();
		click(R.id.play);
		assertPlaying("Tone A");
		play(1200);
		click(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, service().getState());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		// The position is read while paused; after 1500 ms more of clock time it must not have
		// moved.
		int held = service().getPosition();
		play(1500);
		assertEquals(held, service().getPosition());
		click(R.id.play);
		assertPlaying("Tone A");
		play(500);
		// At least held + 500 shows that playback resumed from the held position rather than from
		// zero.
		assertTrue(service().getPosition() >= held + 500);
	}

	@Test
	public void stopFromTheOptionsMenuAndTheContextMenu() {
		a = launch();
		tapRow(0);
		play(1000);
		menu(R.id.stop);
		assertStopped("");
		// the context menu's Stop on a row of the playing playlist
		tapRow(2);
		assertPlaying("Tone E");
		// The menu item's id carries the row index, and its group picks which context action runs.
		RoboMenuItem stop = new RoboMenuItem(2);
		stop.setGroupId(17); // Audio618719.CONTEXT_MENU_STOP
		a.onContextItemSelected(stop);
		host.idle();
		assertStopped("");
	}

	@Test
	public void nextAndPrevMoveThroughThePlaylist() {
		a = launch();
		tapRow(0);
		click(R.id.next);
		assertPlaying("Tone C");
		click(R.id.next);
		assertPlaying("Tone E");
		click(R.id.prev);
		assertPlaying("Tone C");
		// Rows 0, 1 and 2 are Tone A, C and E, so after next, next, prev the playlist sits at
		// index 1.
		assertEquals(1, service().getPlaylist().currentIndex());
	}

	@Test
	public void draggingTheSeekBarMovesPlayback() {
		a = launch();
		tapRow(0);
		SeekBar bar = seekBar();
		// Calls the listener directly with fromUser true, as a drag would; the service seeks, and
		// the bar's progress and time label follow.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		host.idle();
		assertTrue(service().getPosition() >= 2000);
		assertEquals("0:02", text(R.id.time_current));
		assertEquals(2000, bar.getProgress());
		// the rest of the track plays out in a second and Tone C follows
		play(1100);
		assertPlaying("Tone C");
	}

	@Test
	public void aTrackEndFollowsTheRepeatMode() {
		a = launch();
		menu(R.id.repeat_mode_single);
		tapRow(1);
		play(Host.TRACK_MILLIS + 300);
		// With single-track repeat the same track restarts, so its position is back under a second
		// rather than past the end.
		assertPlaying("Tone C");
		assertTrue(service().getPosition() < 1000);

		menu(R.id.repeat_mode_all);
		tapRow(3);
		// Row 3 is the streamed track, which confirms that repeat-all also wraps from a stream.
		assertTrue(service().isStreaming());
		play(Host.TRACK_MILLIS + 300);
		// Repeat-all wraps from the last row (3) to row 0.
		assertPlaying("Tone A");

		menu(R.id.repeat_mode_off);
		play(Host.TRACK_MILLIS);
		// Repeat-off is switched on mid-track, and Tone A's end still advances to the next row
		// (Tone C); only the last row stops.
		assertPlaying("Tone C");
		tapRow(3);
		play(Host.TRACK_MILLIS + 300);
		// With repeat off, the end of the last row stops playback instead of wrapping.
		assertStopped("");
		// The playlist keeps pointing at row 3 after the stop.
		assertEquals(3, service().getPlaylist().currentIndex());
	}

	@Test
	public void aTrackThatFailsShowsTheErrorAndStops() {
		// The Host must exist before the provider is installed, because the provider asks it for
		// the default media info.
		host = new Host();
		// the remote source cannot be set up; the assets fail one second into playback
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			if (source.equals(DataSource.toDataSource(REMOTE))) {
				return null;
			}
			ShadowMediaPlayer.MediaInfo info = host.mediaInfo(source);
			// Every other source gets its normal info plus an error scheduled 1000 ms into
			// playback; the error codes are passed as given.
			info.scheduleErrorAtOffset(1000, 1, -1004);
			return info;
		});
		a = launch();
		tapRow(3);
		assertStopped("Unable to play Remote Tone");
		play(2000);
		// The failure message stays on screen while time passes, since nothing plays after the
		// error.
		assertEquals("Unable to play Remote Tone", text(R.id.track_title));
		tapRow(0);
		assertPlaying("Tone A");
		play(1100);
		// 1100 ms passes the error scheduled at 1000 ms, so the asset playback fails and stops.
		assertStopped("Unable to play Tone A");
	}

	@Test
	public void aPlayForAPlaylistItDoesNotHoldLoadsItThenPlays() throws Exception {
		a = launch();
		Playlist shown = service().getPlaylist();
		// the PLAY the cache sends once a download ends, as the screen's download-and-play builds it
		Method build = Audio618719.class.getDeclaredMethod("downloadAndAutoPlay", AudioItem.class, int.class, Playlist.class, int.class);
		build.setAccessible(true);
		PendingIntent play = (PendingIntent) build.invoke(a, shown.itemAt(2), 2, shown, 7);
		// a new process: the player holds no playlist, the screen's is saved on disk
		host = new Host();
		assertNull(service().getPlaylist());
		play.send();
		host.idle();
		// isSameAs matches the content while != shows it is a different object, loaded rather than
		// shared in memory.
		assertTrue(shown.isSameAs(service().getPlaylist()) && shown != service().getPlaylist());
		assertEquals(AudioService.PlayerState.Playing, service().getState());
		assertEquals("Tone E", service().getTrackTitle());
	}
}
