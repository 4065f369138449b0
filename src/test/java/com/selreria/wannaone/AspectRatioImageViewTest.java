/*
 * Robolectric tests that build an AspectRatioImageView from an attribute set, give it a 200 by 100
 * drawable, and check the measured size under three aspectMatch setups.
 */
package com.selreria.wannaone;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private AspectRatioImageView inflate(String match, String target, String widthRatio) {
		Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMatch, match);
		// The target view and the width ratio are added together, and only when a target is given.
		if (target != null) {
			builder.addAttribute(R.attr.ratioTargetView, target)
					.addAttribute(R.attr.widthRatio, widthRatio);
		}
		AttributeSet attributes = builder.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attributes);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	/**
	 * An EXACTLY spec offers the view precisely this size as its limit.
	 */
	private static int exactly(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	@Test
	public void keepsTheDrawablesRatioWithinBothLimits() {
		AspectRatioImageView view = inflate("width|height", null, null);
		// Both limits are 300, so the 2:1 drawable fills the width and takes 300 / 2 = 150 as its
		// height.
		view.measure(exactly(300), exactly(300));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void matchWidthForcesOnlyTheHeight() {
		AspectRatioImageView view = inflate("width", null, null);
		// Matching only the width ignores the height limit of 40: a width of 300 still gives a
		// height of 150.
		view.measure(exactly(300), exactly(40));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void aTargetAncestorCapsTheSize() {
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		// The ancestor is 400 wide and the ratio is 0.5, so the width is capped at 200 and the 2:1
		// drawable takes a height of 100, below the 300 offered.
		AspectRatioImageView view = inflate("width|height", "@android:id/content", "0.5");
		ancestor.addView(view);
		view.measure(exactly(300), exactly(300));
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}
}
