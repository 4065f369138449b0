package com.selreria.wannaone;

/**
 * Styleables of the project's custom views, sorted by attribute id as obtainStyledAttributes needs.
 */
final class Attrs {

	static final class Styleable {
		/** aspectMatch (0), heightRatio (1), ratioTargetView (2), widthRatio (3). */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
