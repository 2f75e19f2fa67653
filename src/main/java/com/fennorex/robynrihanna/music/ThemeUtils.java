package com.fennorex.robynrihanna.music;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes. A "style" is a theme made of that style alone, so only
 * what the style itself (and its parents) sets is found in it.
 */
public final class ThemeUtils {
	// white at 87%, the text colour on a dark toolbar
	private static final int DEFAULT_DISPLAY_COLOR = 0xDFFFFFFF;

	private ThemeUtils() {
	}

	// the resource an attribute of the context's theme points at (a style, a colour...), or 0
	public static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, false)) {
			return 0;
		}
		// References are not followed, so a reference's target id is in data. Other values give
		// resourceId, which is 0 for a literal.
		return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
	}

	public static Resources.Theme loadThemeStyle(Context context, int themeId) {
		// Starts from a fresh, empty theme, so nothing of the context's own theme is found by
		// lookups in it.
		Resources.Theme style = context.getResources().newTheme();
		// force=true lets the style's values win over anything already set.
		style.applyStyle(themeId, true);
		return style;
	}

	// the style's primary text colour
	public static int toDisplayColor(Resources.Theme style) {
		return color(style, android.R.attr.textColorPrimary, DEFAULT_DISPLAY_COLOR);
	}

	// the style's accent colour, or def when it sets none
	public static int resolveColorWithDefault(Resources.Theme style, int def) {
		return color(style, android.R.attr.colorAccent, def);
	}

	// the colour of an attribute of the context's theme, or -1 when it has none
	public static int resolveColor(Context context, int attr) {
		// -1 is also 0xFFFFFFFF, opaque white, so a theme colour of opaque white reads the same as
		// none.
		return color(context.getTheme(), attr, -1);
	}

	private static int color(Resources.Theme theme, int attr, int def) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, def);
		} catch (UnsupportedOperationException | Resources.NotFoundException e) {
			// an attribute that is not a colour
			return def;
		} finally {
			// Recycled even when getColor throws, so the array is returned every time.
			a.recycle();
		}
	}
}
