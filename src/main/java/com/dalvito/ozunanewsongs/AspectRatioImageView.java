package com.dalvito.ozunanewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a =
				context.obtainStyledAttributes(
						attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// aspectRatioMatch is a flag set: bit 1 turns on matchWidth and bit 2 turns on matchHeight, so
		// a value of 3 sets both.
		matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMatch, 0) & 1) == 1;
		matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMatch, 0) & 2) == 2;
		anchorViewId = a.getResourceId(R.styleable.AspectRatioImageView_anchorView, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		a.recycle();
	}

	/**
	 * An ID of a view to use as an anchor when calculating aspect ratios, or -1
	 * to disable.
	 */
	private final int anchorViewId;

	/**
	 * Whether or not to match the width of the view to the image width.
	 */
	private final boolean matchWidth;

	/**
	 * Whether or not to match the height of the view to the image height.
	 */
	private final boolean matchHeight;

	/**
	 * If {@link AspectRatioImageView#anchorViewId} is not -1, this ratio controls
	 * the maximum allowed width for the view, so that it is the ratio of the
	 * anchor view's width.
	 */
	private final double widthRatio;

	/**
	 * If {@link AspectRatioImageView#anchorViewId} is not -1, this ratio controls
	 * the maximum allowed height for the view, so that it is the ratio of the
	 * anchor view's height.
	 */
	private final double heightRatio;


	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		final int paddingX = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingY = this.getPaddingTop() + this.getPaddingBottom();
		// Both limits start as the offered spec size minus padding. An anchor can only lower them,
		// never raise them.
		double anchorMaxWidth = MeasureSpec.getSize(widthSpec) - paddingX;
		double anchorMaxHeight = MeasureSpec.getSize(heightSpec) - paddingY;

    // Attempt to find the anchor view and set the maximum width/height based
    // on the anchor view and the width/height ratio properties.
		if (anchorViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent parent = this.getParent();
			// Walks up the ancestors until one has anchorViewId. If none matches, the limits keep
			// the spec sizes.
			while (parent instanceof View) {
				View parentView = (View) parent;
				if (parentView.getId() == anchorViewId) {
					ViewGroup.LayoutParams params = parentView.getLayoutParams();
					if (params != null) {
						// A fixed layout size is preferred over the measured size. For example, an
						// anchor 400 wide with ratio 0.5 and 20 px of horizontal padding gives 400
						// * 0.5 - 20 = 180.
						double maxWidth = (params.width > 0 ? params.width :
											parentView.getMeasuredWidth()) *
											widthRatio - paddingX;
						double maxHeight = (params.height > 0 ? params.height :
											 parentView.getMeasuredHeight()) *
											 heightRatio - paddingY;
						// Only a positive limit that is tighter than the current one is applied.
						if (maxWidth > 0 && anchorMaxWidth > maxWidth) {
							anchorMaxWidth = maxWidth;
						}
						if (maxHeight > 0 && anchorMaxHeight > maxHeight) {
							anchorMaxHeight = maxHeight;
						}
					}
					break;
				} else {
					parent = parentView.getParent();
				}
			}
		}

		final Drawable drawable = this.getDrawable();
		if (drawable != null) {
			if (matchWidth && matchHeight) {
				final double width = drawable.getIntrinsicWidth();
				final double height = drawable.getIntrinsicHeight();
				if (width > 0 && height > 0) {
					final double ratioW = anchorMaxWidth / width;
					final double ratioH = anchorMaxHeight / height;
					// The smaller scale keeps the image inside both limits. For example, limits of
					// 300x300 and a 200x100 drawable give scales of 1.5 and 3, so the result is
					// 300x150 plus padding. Math.abs keeps the scale non-negative when padding
					// exceeds the available size.
					final double ratio = Math.min(Math.abs(ratioW),
												  Math.abs(ratioH));
					widthSpec = MeasureSpec.makeMeasureSpec(
							(int) (width * ratio + .5) + paddingX,
							MeasureSpec.EXACTLY);
					heightSpec = MeasureSpec.makeMeasureSpec(
							(int) (height * ratio + .5) + paddingY,
							MeasureSpec.EXACTLY);

					super.onMeasure(widthSpec, heightSpec);
					return;
				}
			} else if (matchWidth) {
				final double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0) {
					// The width spec passes through unchanged, and the height follows the
					// drawable's aspect ratio. For example, a limit of 300 and a 200x100 drawable
					// give a height of 150 plus paddingY. Adding .5 rounds to the nearest pixel.
					heightSpec = MeasureSpec.makeMeasureSpec(
							(int) (.5 + anchorMaxWidth * drawable.getIntrinsicHeight() / drawableWidth)
									+ paddingY,
							MeasureSpec.EXACTLY);

					super.onMeasure(widthSpec, heightSpec);
					return;
				}
			} else if (matchHeight) {
				final double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0) {
					widthSpec = MeasureSpec.makeMeasureSpec(
							(int) (.5 + anchorMaxHeight * drawable.getIntrinsicWidth() / drawableHeight) + paddingX,
							MeasureSpec.EXACTLY);

					super.onMeasure(widthSpec, heightSpec);
					return;
				}
			}
		}


		// Reached when there is no drawable, no match flag, or the intrinsic size is not positive.
		super.onMeasure(widthSpec, heightSpec);
	}
}
