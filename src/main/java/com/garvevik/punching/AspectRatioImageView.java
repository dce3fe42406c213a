/*
 * Sizes an image view so that its drawable keeps its intrinsic aspect ratio. The constructor reads
 * adjust flags, an ancestor id and two ratios from XML attributes. onMeasure turns the measure
 * specs into limits minus padding, may shrink them to a fraction of the matching ancestor's size,
 * then hands ImageView exact specs derived from the drawable's proportions.
 */
package com.garvevik.punching;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An {@link ImageView} which can scale to match the aspect ratio of its {@link Drawable}.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean adjustHeight; 
	private final boolean adjustWidth;
	private final double heightRatio;
	private final double widthRatio;
	private final int parentId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);		
		// The adjust attribute is a bit set: bit 1 adjusts height, bit 2 adjusts width, so a value
		// of 3 enables both.
		adjustHeight = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustWidth = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;		
		// -1 means no ancestor id was given, which turns the ancestor limit off.
		parentId = ta.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		// Both ratios default to 1, and the ancestor is only consulted when at least one of them
		// differs from 1.
		widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		ta.recycle();
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		// Limits are the content area: spec size minus padding, so padding is added back when
		// exact specs are built.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		// Now check if a parent view must be taken into account.
		if ((parentId != -1) && ((widthRatio != 1) || (heightRatio != 1))) {
			// Walks up the ancestors and uses only the first one whose id matches. If none
			// matches, the limits stay those of the measure specs. The walk ends at the first
			// parent that is no view, such as the window's root.
			View parent = getParent() instanceof View ? (View) getParent() : null;
			while (parent != null) {
				if (parent.getId() == parentId) {	
					final ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
					if (parentLayoutParams != null) {
						// Only a positive layout width counts as fixed; MATCH_PARENT, WRAP_CONTENT
						// and 0 fall back to the ancestor's last measured width.
						double parentWidth = parentLayoutParams.width > 0 ?
												parentLayoutParams.width
												: parent.getMeasuredWidth();
						double w = (parentWidth * widthRatio) - horizontalPadding;
						double h;
						if (parentLayoutParams.height > 0) {
							h = (parentLayoutParams.height 	* heightRatio) - verticalPadding;
						} else {
							h = (parent.getMeasuredHeight() * heightRatio) - verticalPadding;
						}
						// Limits can only shrink here; a non-positive result is ignored.
						if ((w > 0) && (maxWidth > w)) { 
							maxWidth = w;
						}
						if ((h > 0) && (maxHeight > h)) {
							maxHeight = h;
						}
					}
					break;
				}
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}
		final Drawable d = getDrawable();
		if (d != null) {
			if (adjustHeight && adjustWidth) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				if ((w > 0) && (h > 0)) {
					// Fits inside both limits. Example: a 200x100 drawable with 300x300 limits
					// gives min(1.5, 3) = 1.5, so 300x150.
					double scaleFactor = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));

					// Adding 0.5 before the int cast rounds to the nearest pixel.
					w = ((w * scaleFactor) + 0.5); 
					h = ((h * scaleFactor) + 0.5); 
					
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)w + horizontalPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)h + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					// A drawable without an intrinsic size reports -1, so the specs pass through
					// unchanged.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double w = d.getIntrinsicWidth();
				if (w > 0) {
					double h = d.getIntrinsicHeight();
					// Height follows the width limit. Example: width limit 300 and a 200x100
					// drawable give 150.5, cast to 150, plus vertical padding; the width spec is
					// kept.
					h = maxWidth * h / w; 
					h = h + 0.5;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)h + verticalPadding,
							MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				double h = d.getIntrinsicHeight();
				if (h > 0) {
					double w = d.getIntrinsicWidth();
					// Width follows the height limit in the same way, while the height spec is
					// left as given.
					w = maxHeight * w / h;
					w = w + 0.5;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)w + horizontalPadding, MeasureSpec.EXACTLY),
							heightMeasureSpec);					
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
