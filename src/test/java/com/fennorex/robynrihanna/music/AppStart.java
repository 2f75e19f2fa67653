/*
 * Launches the music screen the way Android would, through Host, which creates and binds the
 * services and runs everything until it is at rest. It then lays the window out at the display's
 * size, prints the title, the list's row texts, the visible transport buttons with the time
 * labels, and the track title. Finally it draws the window into a bitmap and saves it as a PNG.
 * The two static helpers do the layout and collect the visible text of a view tree.
 */
package com.fennorex.robynrihanna.music;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (see README): launches Audio618719 as Android would, prints
 * what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		Audio618719 activity = host.launch();
		View screen = activity.getWindow().getDecorView();
		// The list creates its rows only during layout, and createBitmap below needs a nonzero
		// width and height, so both depend on this step.
		layOut(screen);

		System.out.println("Title:    " + activity.getActionBar().getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		// getChildCount counts only the rows laid out, which are the ones that fit on the screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Row " + (i + 1) + ":    " + texts(list.getChildAt(i)));
		}
		StringBuilder controls = new StringBuilder();
		for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
			ImageButton button = activity.findViewById(id);
			// Hidden buttons are skipped, so of play and pause only the one on show is printed.
			if (button.getVisibility() == View.VISIBLE) {
				controls.append('[').append(button.getContentDescription()).append("] ");
			}
		}
		System.out.println("Controls: " + controls + " " + texts(activity.findViewById(R.id.time_current))
				+ " / " + texts(activity.findViewById(R.id.time_total)));
		System.out.println("Status:   " + ((TextView) activity.findViewById(R.id.track_title)).getText());

		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen:   " + png.getAbsolutePath());
	}

	/** Measures and lays the window out at the display's size, as a frame would. */
	static void layOut(View screen) {
		android.util.DisplayMetrics metrics = screen.getResources().getDisplayMetrics();
		screen.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
	}

	/** The visible texts of a view and its children, joined. */
	static String texts(View view) {
		// A view that is not visible gives "" and its children are never visited.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		// Any TextView subclass, such as a Button, gives its own text and is not descended into.
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String child = texts(((ViewGroup) view).getChildAt(i));
				if (!child.isEmpty()) {
					// The separator goes only between nonempty pieces: children "1:23", "" and
					// "Song" give "1:23 | Song".
					text.append(text.length() > 0 ? " | " : "").append(child);
				}
			}
		}
		return text.toString();
	}
}
