/*
 * Measures an image view so that its content keeps the drawable's intrinsic aspect ratio. The
 * constructor reads a fit mask, an optional ancestor id and two ratios from XML attributes.
 * onMeasure takes the space the parent offers, optionally caps it to a fraction of that ancestor's
 * size, then derives one or both dimensions from the drawable's intrinsic size and passes exact
 * specs to ImageView's own measuring.
 */
package com.minoto.TravisScott;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Both are set from the fit mask; when neither is set, onMeasure measures as a plain
	 * ImageView.
	 */
	private final boolean fitWidth;
	private final boolean fitHeight;
	/**
	 * Id of an ancestor whose size, scaled by the two ratios, caps the content area; -1 means none
	 * was given.
	 */
	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray att = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// fit is a bit mask: bit 1 fits the width and bit 2 fits the height, so a value of 3 sets
		// both.
		fitWidth = (att.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
		fitHeight = (att.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
		ratioViewId = att.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
		// Both ratios default to 1, and the ancestor cap in onMeasure runs only when at least one
		// of them differs from 1.
		widthRatio = att.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = att.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		att.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int xPadding = getPaddingLeft() + getPaddingRight();
		int yPadding = getPaddingTop() + getPaddingBottom();
		// This is the content space with padding removed; padding is added back to every size
		// passed to super.onMeasure.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - xPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - yPadding;

		// limit the size by a fraction of the ancestor with ratioViewId
		if (ratioViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			View v = getParent() instanceof View ? (View) getParent() : null;
			// The search starts at the parent and walks up. If no ancestor has the id, v ends as
			// null at the top of the tree, whose parent is not a View, and no cap is applied.
			while (v != null) {
				if (v.getId() == ratioViewId) {
					break;
				}
				v = v.getParent() instanceof View ? (View) v.getParent() : null;
			}
			if (v != null) {
				ViewGroup.LayoutParams lp = v.getLayoutParams();
				if (lp != null) { 
					// A positive layout size is used as is, otherwise (match or wrap content,
					// which are negative) the last measured size. An ancestor 1000 wide with
					// widthRatio 0.5 and 20 of padding gives 480. The cap only lowers a limit and
					// is ignored when not positive.
					double maxWidthGivenRatios = (lp.width > 0 ? lp.width : v.getMeasuredWidth()) * widthRatio - xPadding;
					double maxHeightGivenRatios = (lp.height > 0 ? lp.height : v.getMeasuredHeight()) * heightRatio - yPadding;
					if (maxWidthGivenRatios > 0 && maxWidth > maxWidthGivenRatios) {
						maxWidth = maxWidthGivenRatios;
					}
					if (maxHeightGivenRatios > 0 && maxHeight > maxHeightGivenRatios) {
						maxHeight = maxHeightGivenRatios;
					}
				}
			}
		}
		Drawable d = getDrawable();
		if (d != null) { 
			if (fitWidth && fitHeight) { 
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// The smaller scale keeps the image inside both limits: 300 by 200 available
					// with a 100 by 100 drawable gives min(3, 2) = 2, so 200 by 200 plus padding.
					// Adding .5 before the int cast rounds to the nearest pixel.
					double whScale = Math.min(Math.abs(maxWidth
							/ intrinsicWidth), Math.abs(maxHeight
							/ intrinsicHeight));
					int newWidth = (int) (intrinsicWidth * whScale + .5)
							+ xPadding;
					int newHeight = (int) (intrinsicHeight * whScale + .5)
							+ yPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth,
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
							newHeight, MeasureSpec.EXACTLY));
				} else { 
					// A drawable without a positive intrinsic size gives no ratio, so the incoming
					// specs are used unchanged.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitWidth) { 
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) { 
					double intrinsicHeight = d.getIntrinsicHeight();
					// Only the height is forced: 400 of width and a 200 by 100 drawable give a
					// height of 200 plus vertical padding.
					int newHeight = (int) (maxWidth * intrinsicHeight / intrinsicWidth + .5)
							+ yPadding;
					super.onMeasure(widthMeasureSpec, MeasureSpec
							.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				} else { // no positive intrinsic width
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitHeight) { 
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) { 
					double intrinsicWidth = d.getIntrinsicWidth();
					// Same as the width case with the axes swapped.
					int newWidth = (int) (maxHeight * intrinsicWidth / intrinsicHeight + .5)
							+ xPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth,
							MeasureSpec.EXACTLY), heightMeasureSpec);
				} else { // no positive intrinsic height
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
