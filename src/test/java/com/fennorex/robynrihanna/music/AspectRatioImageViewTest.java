/*
 * Checks how AspectRatioImageView measures itself when it is built from attribute sets made with
 * Robolectric's builder. Each case puts the view with the given layout params inside an
 * intermediate FrameLayout. That sits in an outer frame with id android:id/content and a fixed
 * size. The outer frame is measured exactly, and the view's measured size is read back as "WxH".
 * ShapeDrawables with a set intrinsic size supply a known aspect ratio. A ColorDrawable, which has
 * no intrinsic size, covers the fallback.
 */
package com.fennorex.robynrihanna.music;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static org.junit.Assert.assertEquals;

/** Issue 9: the view, made with its own attributes, sizes itself from its drawable's aspect ratio. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void matchingWidthScalesTheHeightInsideThePadding() {
		// A 200x100 drawable gives a 2:1 ratio.
		AspectRatioImageView view = view(attrs("width"), drawable(200, 100));
		// The padding stays out of the ratio: the content width is 400 minus 20, and the 20 of
		// vertical padding is added back onto the height.
		view.setPadding(10, 10, 10, 10);
		// 380 px of content width: 190 px of content height
		assertEquals("400x210", measure(view, MATCH_PARENT, WRAP_CONTENT, 400, 400));
	}

	@Test
	public void matchingHeightScalesTheWidth() {
		// The 1:2 drawable matched to the 400 px height gives a width of 200.
		assertEquals("200x400", measure(view(attrs("height"), drawable(100, 200)), WRAP_CONTENT, MATCH_PARENT, 400, 400));
	}

	@Test
	public void matchingBothFitsInsideBothLimits() {
		// The 400 px width alone would need a height of 200, which is over 150, so the height
		// bounds it: 150 high and 150 × 2 = 300 wide.
		assertEquals("300x150", measure(view(attrs("width|height"), drawable(200, 100)), WRAP_CONTENT, WRAP_CONTENT, 400, 150));
	}

	@Test
	public void anAncestorWithTheReferenceIdAndARatioLimitsTheSize() {
		// The reference view is the outer frame: 0.75 × 400 and 0.25 × 400 give the limits. The
		// 100 px height then allows a width of 200 at 2:1, which stays under 300.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMatch, "width|height")
				.addAttribute(R.attr.referenceView, "@android:id/content")
				.addAttribute(R.attr.widthRatio, "0.75")
				.addAttribute(R.attr.heightRatio, "0.25")
				.build();
		// limits 300x100 instead of the frame's 400x400
		assertEquals("200x100", measure(view(attrs, drawable(200, 100)), WRAP_CONTENT, WRAP_CONTENT, 400, 400));
		// matching one side, that side keeps to its limit too
		assertEquals("200x100", measure(view(limited("width", R.attr.widthRatio), drawable(200, 100)), MATCH_PARENT, WRAP_CONTENT, 400, 400));
		// A 0.5 height ratio limits the height to 200, and the 1:2 drawable then takes a width of
		// 100.
		assertEquals("100x200", measure(view(limited("height", R.attr.heightRatio), drawable(100, 200)), WRAP_CONTENT, MATCH_PARENT, 400, 400));
	}

	/**
	 * Matches one side and sets only that side's ratio, at 0.5, against the outer frame. For
	 * "width" that gives 200 wide, and 100 high at 2:1.
	 */
	private static AttributeSet limited(String match, int ratio) {
		return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, match)
				.addAttribute(R.attr.referenceView, "@android:id/content").addAttribute(ratio, "0.5").build();
	}

	@Test
	public void aDrawableWithoutIntrinsicSizeFallsBackToThePlainMeasure() {
		// A plain ImageView with the same drawable sets the expected size, so every aspectMatch
		// value must leave the measure unchanged.
		ImageView plain = new ImageView(context);
		plain.setImageDrawable(new ColorDrawable(0xff00ff00));
		String expected = measure(plain, WRAP_CONTENT, WRAP_CONTENT, 400, 400);
		// The match value is the assertion's message, so a failure names the case.
		for (String match : new String[] { "width", "height", "width|height" }) {
			assertEquals(match, expected, measure(view(attrs(match), new ColorDrawable(0xff00ff00)), WRAP_CONTENT, WRAP_CONTENT, 400, 400));
		}
	}

	/**
	 * No reference view is given, so only the parent's measure bounds the size.
	 */
	private static AttributeSet attrs(String match) {
		return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, match).build();
	}

	private AspectRatioImageView view(AttributeSet attrs, Drawable drawable) {
		AspectRatioImageView view = new AspectRatioImageView(context, attrs);
		view.setImageDrawable(drawable);
		return view;
	}

	private static Drawable drawable(int width, int height) {
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(width);
		drawable.setIntrinsicHeight(height);
		return drawable;
	}

	/** Measures the view in a frame (id android:id/content) of the given size, one layout between them. */
	private String measure(View view, int width, int height, int frameWidth, int frameHeight) {
		FrameLayout frame = new FrameLayout(context);
		// This id is what "@android:id/content" resolves to when the view looks up its ancestors.
		frame.setId(android.R.id.content);
		frame.setLayoutParams(new ViewGroup.LayoutParams(frameWidth, frameHeight));
		// With this extra layer, the reference frame is an ancestor above the parent rather than
		// the parent itself.
		FrameLayout between = new FrameLayout(context);
		frame.addView(between, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		between.addView(view, new FrameLayout.LayoutParams(width, height));
		// The intermediate frame matches its parent, so it hands the frame's size on to the view.
		// Only measuring is run, no layout.
		frame.measure(View.MeasureSpec.makeMeasureSpec(frameWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(frameHeight, View.MeasureSpec.EXACTLY));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}
}
