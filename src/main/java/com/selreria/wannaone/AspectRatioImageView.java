/*
 * Sizes an ImageView so that its drawable keeps its own proportions, with an optional cap taken
 * from a fraction of an ancestor view's size. The constructor reads the flags, the ancestor id and
 * the ratios once from styled XML attributes. onMeasure first shrinks the content area available
 * to the image to that ancestor cap. It then builds exact measure specs from the drawable's
 * intrinsic width and height, and falls back to the plain ImageView measurement when there is no
 * drawable or no usable intrinsic size.
 */
package com.selreria.wannaone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Custom ImageView that can keep its aspect ratio within certain constraints (see XML attrs)
 */
@SuppressWarnings("unused")
public class AspectRatioImageView extends ImageView {

	/**
	 * Set from bit value 1 of the match attribute; when matchHeight is set too, the drawable is
	 * fitted inside both dimensions instead of one being derived from the other.
	 */
	private final boolean matchWidth;
	private final boolean matchHeight;
	/**
	 * -1 means no ancestor cap is applied.
	 */
	private final int targetViewId;
	/**
	 * Fractions of the target ancestor's size; when both stay at their default of 1, the ancestor
	 * cap is skipped even if a target id is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attributes) {
		this(context, attributes, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attributes,
			int defStyle) {
		super(context, attributes, defStyle);
		// Reads from the view's XML and the given default style; the TypedArray has to be recycled
		// after reading, which the last constructor line does.
		TypedArray aImageView = context.obtainStyledAttributes(attributes, R.styleable.AspectRatioImageView, defStyle, 0);
		// bit 1 = match width, bit 2 = match height
		int matchDimensionBitMask = aImageView.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0);
		// A mask of 3 sets both flags, 1 sets only width and 2 sets only height.
		this.matchWidth = (matchDimensionBitMask & 1) == 1;
		this.matchHeight = (matchDimensionBitMask & 2) == 2;
		this.targetViewId = aImageView.getResourceId(R.styleable.AspectRatioImageView_ratioTargetView, -1);
		this.widthRatio = aImageView.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = aImageView.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		aImageView.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingX = this.getPaddingLeft() + this.getPaddingRight();
		int paddingY = this.getPaddingTop() + this.getPaddingBottom();

		// Content size the spec allows, before any ancestor cap; it goes negative when the padding
		// exceeds the spec size.
		double idealWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double idealHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
		
		if (targetViewId != -1 && !(widthRatio == 1 && heightRatio == 1)) {
			ViewParent parent = getParent();
			// Walks up the parent chain and stops at the first ancestor whose id matches.
			while(parent != null) {
				View v = (View)parent;
				if (v.getId() == targetViewId) {
					ViewGroup.LayoutParams parentLayout = v.getLayoutParams();
					if (parentLayout != null) {
						// Uses the ancestor's fixed layout size when it is positive, otherwise its
						// last measured size; e.g. width 1000, widthRatio 0.5 and padding 20 give
						// a cap of 480, which can only shrink the ideal size, never enlarge it.
						double wTest = ((parentLayout.width > 0) ? parentLayout.width : v.getMeasuredWidth()) * widthRatio - paddingX;
						double hTest = ((parentLayout.height > 0) ? parentLayout.height : v.getMeasuredHeight()) * heightRatio - paddingY;
						if (wTest > 0 && idealWidth > wTest) {
							idealWidth = wTest;
						}
						if (hTest > 0 && idealHeight > hTest) {
							idealHeight = hTest;
						}
					}
					break;
				}
				parent = v.getParent();
			}
		}

		Drawable drawable = this.getDrawable();
		if (drawable != null) {
			if (matchWidth && matchHeight) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableWidth > 0 && drawableHeight > 0) {
					// The smaller scale makes the drawable fit both bounds; e.g. ideal 400x300
					// with a 200x100 drawable gives scales 2 and 3, so min 2 yields 400x200 plus
					// padding, with +0.5 rounding to the nearest pixel.
					double scale = Math.min(
							Math.abs(idealWidth / drawableWidth),
							Math.abs(idealHeight / drawableHeight)
							);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(drawableWidth*scale + 0.5) + paddingX, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(drawableHeight*scale + 0.5) + paddingY, MeasureSpec.EXACTLY)
							);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
				double iw = drawable.getIntrinsicWidth();
				double ih = drawable.getIntrinsicHeight();
				if (iw > 0) {
					// Keeps the incoming width spec and derives the height from idealWidth, which
					// may already be capped; e.g. idealWidth 300 with a 600x400 drawable gives a
					// height of 200 plus paddingY.
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int)(idealWidth*ih/iw + 0.5) + paddingY, MeasureSpec.EXACTLY)
							);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
				double iw = drawable.getIntrinsicWidth();
				double ih = drawable.getIntrinsicHeight();
				if (ih > 0) {
					// Mirror of the width case: keeps the height spec and derives the width from
					// idealHeight and the drawable's width-to-height ratio.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(idealHeight*iw/ih + 0.5) + paddingX, MeasureSpec.EXACTLY),
							heightMeasureSpec
							);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
}
