package com.fennorex.robynrihanna.music;

/**
 * Attribute arrays for obtainStyledAttributes, in ascending attribute id order; the attributes are
 * declared in res/values/attrs_aspect.xml.
 */
final class Attrs {
	private Attrs() {
	}

	static final class styleable {
		// 0 the match flag, 1 the height ratio, 2 the reference view's id, 3 the width ratio
		static final int[] AspectRatioImageView = {
			R.attr.aspectMatch, R.attr.heightRatio, R.attr.referenceView, R.attr.widthRatio
		};

		private styleable() {
		}
	}
}
