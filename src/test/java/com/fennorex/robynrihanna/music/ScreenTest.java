/*
 * Drives the music screen under Robolectric and checks that the shuffle and repeat indicators, the
 * options menu's checked items, toasts and the playing service all agree. It also checks share
 * text, the long-press menu, tapping a row, going to the current track, the Up flag and the
 * blinking time label. Most tests launch through a Host and read player state from the service it
 * returns, calling host.idle() so queued work runs before asserting. The helpers read an
 * indicator's tint and icon resource, build a fresh prepared options menu for each check, and take
 * the next started activity as the share intent.
 */
package com.fennorex.robynrihanna.music;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	// styles.xml: ToolbarTheme's text colour marks a mode that is on, its accent one that is off
	static final int ON = 0xFFFFFFFF, OFF = 0xFF7986CB;

	/**
	 * Casts the indicator's colour filter to PorterDuffColorFilter, so a view tinted some other
	 * way fails here with ClassCastException rather than comparing quietly.
	 */
	static int color(Audio618719 a, int id) {
		return ((PorterDuffColorFilter) ((ImageView) a.findViewById(id)).getColorFilter()).getColor();
	}

	/**
	 * Gives the resource id the drawable was created from, which is how the repeat-one icon is
	 * told apart from the plain repeat icon.
	 */
	static int icon(Audio618719 a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The options menu as the window builds and prepares it. */
	static Menu menu(Audio618719 a) {
		// A new menu on every call means checked states come only from onCreateOptionsMenu plus
		// onPrepareOptionsMenu at that moment, never from an earlier menu.
		MenuBuilder menu = new MenuBuilder(a);
		assertTrue(a.onCreateOptionsMenu(menu));
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	static boolean checked(Audio618719 a, int id) {
		return menu(a).findItem(id).isChecked();
	}

	static String shared(Audio618719 a) {
		// getNextStartedActivity removes the intent it returns, so consecutive shares are each
		// read once and in order.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	static String contextShare(Audio618719 a, int position) {
		// The item id carries the row position; group 4 is the group these tests expect to start a
		// share for that row.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(4);
		assertTrue(a.onContextItemSelected(item));
		return shared(a);
	}

	/** Long-presses the row as a user would: the context menu's dialog, its titles added to entries. */
	static AlertDialog longPress(Audio618719 a, int row, List<String> entries) {
		RecyclerView list = a.findViewById(R.id.recycler);
		// Scrolling and then laying out gives the row a view holder; without the layout pass,
		// findViewHolderForAdapterPosition can return null.
		list.scrollToPosition(row);
		AppStart.layOut(a.getWindow().getDecorView());
		assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
		// The long click opens the context menu as an AlertDialog, and its list adapter holds the
		// MenuItems whose titles are collected.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
			entries.add(((MenuItem) dialog.getListView().getAdapter().getItem(i)).getTitle().toString());
		}
		return dialog;
	}

	static void idleFor(long millis) {
		// Advances the main looper's clock, running every delayed post that falls due within
		// millis.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void shuffleByIndicatorAndSubmenu() {
		Host host = new Host();
		Audio618719 a = host.launch();
		Playlist played = host.service(AudioService.class, null).getPlaylist();
		assertEquals(OFF, color(a, R.id.indicator_shuffle));

		// The first tap turns shuffle on: toast, tint, playlist mode and the menu's radio item
		// must match, and the shuffled order holds all four playlist rows.
		a.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(ON, color(a, R.id.indicator_shuffle));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, played.shuffleMode);
		assertEquals(4, played.shuffledOrder.size());
		assertTrue(checked(a, R.id.shuffle_mode_on));

		a.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(OFF, color(a, R.id.indicator_shuffle));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, played.shuffleMode);
		assertTrue(checked(a, R.id.shuffle_mode_off));

		// The submenu route sets the same state as the indicator, here from off back to on.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		assertEquals(ON, color(a, R.id.indicator_shuffle));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, played.shuffleMode);
		assertTrue(checked(a, R.id.shuffle_mode_on));
	}

	@Test
	public void repeatByIndicatorAndSubmenu() {
		Host host = new Host();
		Audio618719 a = host.launch();
		AudioService service = host.service(AudioService.class, null);
		View indicator = a.findViewById(R.id.indicator_repeat);
		assertEquals(OFF, color(a, R.id.indicator_repeat));

		// Taps cycle OFF, ONE_TRACK, ALL_TRACKS, OFF; the tint is ON for both repeating modes, and
		// only ONE_TRACK swaps in the repeat-one icon.
		indicator.performClick();
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(a, R.id.indicator_repeat));
		assertEquals(ON, color(a, R.id.indicator_repeat));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertTrue(checked(a, R.id.repeat_mode_single));

		indicator.performClick();
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, icon(a, R.id.indicator_repeat));
		assertEquals(ON, color(a, R.id.indicator_repeat));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertTrue(checked(a, R.id.repeat_mode_all));

		indicator.performClick();
		// Going back to OFF keeps the plain repeat icon, so only the tint shows that repeat is
		// off.
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, icon(a, R.id.indicator_repeat));
		assertEquals(OFF, color(a, R.id.indicator_repeat));
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		assertTrue(checked(a, R.id.repeat_mode_off));

		// Choosing from the menu reports the item handled and jumps straight from OFF to
		// ONE_TRACK, skipping the cycle order.
		assertTrue(a.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single)));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(a, R.id.indicator_repeat));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertTrue(checked(a, R.id.repeat_mode_single));
	}

	@Test
	public void modesSurviveARestart() {
		Host host = new Host();
		// This first activity is built directly rather than through host.launch, and it is
		// destroyed before the second launch, so the modes must outlive that activity instance.
		ActivityController<Audio618719> first = Robolectric.buildActivity(Audio618719.class).setup();
		host.idle();
		first.get().findViewById(R.id.indicator_shuffle).performClick();
		first.get().onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		first.pause().stop().destroy();
		host.idle();

		Audio618719 a = host.launch();
		assertEquals(ON, color(a, R.id.indicator_shuffle));
		assertEquals(ON, color(a, R.id.indicator_repeat));
		assertTrue(checked(a, R.id.shuffle_mode_on));
		assertTrue(checked(a, R.id.repeat_mode_all));
	}

	@Test
	public void shareDescribesTheItemOrNamesTheScreen() {
		Host host = new Host();
		Audio618719 a = host.launch();
		// With no row picked, the menu share describes the current item, the first tone at launch.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Tone A", shared(a));

		Playlist p = host.service(AudioService.class, null).getPlaylist();
		String url = p.itemAt(3).url;
		// Details follow the title in brackets, in the order album, artist, year, leaving out
		// empty ones: row 1 has album and year, giving "(Loud, 2010)", and row 3 has only a year
		// and adds its url after the bracket.
		p.itemAt(0).album = p.itemAt(1).album = "Loud";
		p.itemAt(0).artist = p.itemAt(2).artist = "Rihanna";
		p.itemAt(0).year = p.itemAt(1).year = p.itemAt(2).year = p.itemAt(3).year = "2010";
		assertEquals("Listening to Tone A (Loud, Rihanna, 2010)", contextShare(a, 0));
		assertEquals("Listening to Tone C (Loud, 2010)", contextShare(a, 1));
		assertEquals("Listening to Tone E (Rihanna, 2010)", contextShare(a, 2));
		assertEquals("Listening to Remote Tone (2010) " + url, contextShare(a, 3));
		// With no title the url stands alone; with neither, the text falls back to the screen name
		// shown in the toolbar.
		p.itemAt(3).title = null;
		assertEquals("Listening to " + url, contextShare(a, 3));
		p.itemAt(3).url = null;
		assertEquals("Listening to Music", contextShare(a, 3));

		// An index of -1 leaves no current item, so the menu share also falls back to the screen
		// name.
		p.setCurrentIndex(-1);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Music", shared(a));
	}

	@Test
	public void longPressOffersTheTrackMenuUnderItsTitle() {
		Audio618719 a = new Host().launch();
		List<String> entries = new ArrayList<>();
		AlertDialog dialog = longPress(a, 1, entries);
		// The dialog title is the pressed row's title; item 4 of the entries is Share, and it
		// shares that row rather than the current one.
		assertEquals("Tone C", shadowOf(dialog).getTitle().toString());
		assertEquals("[Track info, Set as ringtone, Set as notification sound, Set as alarm, Share, Play, Pause, Stop, Reset]", entries.toString());
		shadowOf(dialog).clickOnItem(4);
		assertEquals("Listening to Tone C", shared(a));
	}

	@Test
	public void tapPlaysTheRowAndMarksItCurrent() {
		Host host = new Host();
		Audio618719 a = host.launch();
		// Laying out first creates the row views to click; the second layout after idling rebinds
		// them, so activation and bold show the new current row.
		AppStart.layOut(a.getWindow().getDecorView());
		RecyclerView list = a.findViewById(R.id.recycler);
		list.getChildAt(2).performClick();
		host.idle();
		AppStart.layOut(a.getWindow().getDecorView());

		AudioService service = host.service(AudioService.class, null);
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertEquals(2, service.getPlaylist().currentIndex());
		for (int i = 0; i < 3; i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.title);
			assertEquals(i == 2, list.getChildAt(i).isActivated());
			// Rows that are not current may have a null typeface, hence the null check before
			// reading its style.
			assertEquals(i == 2, title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0);
		}
	}

	@Test
	public void gotoCurrentTrackScrollsToItOrSaysThereIsNone() {
		Host host = new Host();
		Audio618719 a = host.launch();
		// Making row 3 current, then scrolling to the top, leaves it not fully visible, so the
		// later assertion shows that the goto moved the list.
		a.onItemClick(3);
		host.idle();
		RecyclerView list = a.findViewById(R.id.recycler);
		LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
		list.scrollToPosition(0);
		AppStart.layOut(a.getWindow().getDecorView());
		assertTrue(layout.findLastCompletelyVisibleItemPosition() < 3);

		assertTrue(a.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
		AppStart.layOut(a.getWindow().getDecorView());
		assertEquals(3, layout.findLastCompletelyVisibleItemPosition());
		assertEquals(0, ShadowToast.shownToastCount());

		// After stop there is no current track, so the goto only toasts.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.idle();
		assertTrue(a.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void upShowsOnlyForAReachableParent() {
		Audio618719 a = new Host().launch();
		// The toolbar title is the screen name, and the home-as-up bit of the action bar's display
		// options is clear.
		assertEquals("Music", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(0, a.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
	}

	/** Every visibility of the current-time label over the next two seconds, a blink apart. */
	static List<Integer> timeLabel(TextView label) {
		// Samples four times, 500 ms apart, keeping each distinct visibility in the order first
		// seen: a blinking label yields two values, a steady one only one.
		List<Integer> seen = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			idleFor(500);
			if (!seen.contains(label.getVisibility())) {
				seen.add(label.getVisibility());
			}
		}
		return seen;
	}

	@Test
	public void pausedTimeBlinksAndShowsOnPlayAndStop() {
		Host host = new Host();
		Audio618719 a = host.launch();
		TextView label = a.findViewById(R.id.time_current);
		// Play, then pause, leaves the player Paused, and only in that state does the label
		// alternate.
		a.findViewById(R.id.play).performClick();
		host.idle();
		a.findViewById(R.id.pause).performClick();
		host.idle();
		assertEquals(AudioService.PlayerState.Paused, host.service(AudioService.class, null).getState());
		assertEquals(2, timeLabel(label).size());

		a.findViewById(R.id.play).performClick();
		host.idle();
		assertEquals(List.of(View.VISIBLE), timeLabel(label));
		a.findViewById(R.id.pause).performClick();
		host.idle();
		assertEquals(2, timeLabel(label).size());
		// Stopping restores a steady visible label, as playing does.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.idle();
		assertEquals(List.of(View.VISIBLE), timeLabel(label));
	}
}
