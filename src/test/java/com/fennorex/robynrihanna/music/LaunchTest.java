/*
 * Launches the playlist screen under Robolectric on an 800dp-tall screen. It then checks three
 * things: the list holds one row per track title resource, each row's text joins that track's
 * title and description with " | ", and the screen starts with no track selected and its own title
 * in the action bar.
 */
package com.fennorex.robynrihanna.music;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class LaunchTest {
	@Test
	public void startShowsARowPerTrackAndNoTrack() {
		Audio618719 activity = new Host().launch();
		// Views only get children after a layout pass, so the decor view is laid out before the
		// list is inspected.
		AppStart.layOut(activity.getWindow().getDecorView());

		String[] titles = activity.getResources().getStringArray(R.array.Audio618719_track_titles);
		String[] descriptions = activity.getResources().getStringArray(R.array.Audio618719_track_descriptions);
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals(titles.length, list.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i] + " | " + descriptions[i], AppStart.texts(list.getChildAt(i)));
		}
		assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals(activity.getString(R.string.Audio618719_activity_title), activity.getActionBar().getTitle());
	}
}
