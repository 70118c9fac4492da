/*
 * Draws the image only inside a circle centred in the padded content area, with a radius of half
 * its shorter side. The one Path is reset and rebuilt on every draw instead of being allocated
 * each time.
 */
package io.fruitful.helpmebuy.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawn as a circle (the largest one that fits its content area), used for avatars.
 */
public class RoundedImageView extends ImageView {

	private final Path mClipPath = new Path();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// A content area with no width or height draws nothing.
		if (width <= 0 || height <= 0) {
			return;
		}
		mClipPath.reset();
		// For example, a 100x60 content area gives a circle of radius 30 centred in it.
		mClipPath.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f,
				Math.min(width, height) / 2f, Path.Direction.CW);
		// The clip is saved and restored around the image, so drawing done after onDraw is not
		// clipped to the circle.
		int saveCount = canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
