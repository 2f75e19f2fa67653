package com.fennorex.robynrihanna.music;

/**
 * Null-safe equality for field by field comparisons.
 */
public final class EqualsUtil {
	private EqualsUtil() {
	}

	// true when both are null, the same object, or equal
	public static boolean equal(Object a, Object b) {
		// a == b also covers both being null; a.equals gets a possibly null b.
		return a == b || (a != null && a.equals(b));
	}
}
