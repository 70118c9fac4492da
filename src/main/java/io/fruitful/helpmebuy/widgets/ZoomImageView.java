package io.fruitful.helpmebuy.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView whose picture can be zoomed with a pinch or a double tap and moved with a drag once
 * zoomed. The picture starts fitted in the view (or cropped to fill it after
 * setScaleType(CENTER_CROP)). While zoomed it keeps the touches from a pager around it, except
 * when dragged against a side edge.
 */
public class ZoomImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;
	private static final float DOUBLE_TAP_ZOOM = 2.5f;

	private Matrix mMatrix;
	private float mZoom;
	private boolean mCropToFill;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;
	private final float[] mValues = new float[9];

	public ZoomImageView(Context context) {
		super(context);
		init(context);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mMatrix = new Matrix();
		mZoom = 1f;
		super.setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (mZoom > 1f) {
					fitImage();
				} else {
					zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (mZoom <= 1f) {
					return false;
				}
				float before = getTranslateX();
				mMatrix.postTranslate(-distanceX, -distanceY);
				keepInView();
				setImageMatrix(mMatrix);
				// Against a side edge, the pager around may take the drag over.
				if (getTranslateX() == before && distanceX != 0) {
					requestParentIntercept(true);
				}
				return true;
			}
		});
		fitImage();
	}

	/**
	 * Kept as MATRIX; CENTER_CROP makes the unzoomed picture fill the view.
	 */
	@Override
	public void setScaleType(ScaleType scaleType) {
		mCropToFill = scaleType == ScaleType.CENTER_CROP;
		super.setScaleType(ScaleType.MATRIX);
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitImage();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			requestParentIntercept(mZoom <= 1f);
		}
		mScaleDetector.onTouchEvent(event);
		if (event.getPointerCount() > 1) {
			requestParentIntercept(false);
		}
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	private void requestParentIntercept(boolean allow) {
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(!allow);
		}
	}

	/**
	 * Back to zoom 1: the picture fitted (or cropped) and centred.
	 */
	private void fitImage() {
		// Runs from the super constructor too, before init.
		if (mMatrix == null) {
			return;
		}
		Drawable drawable = getDrawable();
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		mZoom = 1f;
		mMatrix.reset();
		if (drawable != null && viewWidth > 0 && viewHeight > 0
				&& drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			float dw = drawable.getIntrinsicWidth();
			float dh = drawable.getIntrinsicHeight();
			float scale = mCropToFill ? Math.max(viewWidth / dw, viewHeight / dh)
					: Math.min(viewWidth / dw, viewHeight / dh);
			mMatrix.setScale(scale, scale);
			mMatrix.postTranslate((viewWidth - dw * scale) / 2f, (viewHeight - dh * scale) / 2f);
		}
		setImageMatrix(mMatrix);
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		float zoom = Math.max(1f, Math.min(mZoom * factor, MAX_ZOOM));
		float applied = zoom / mZoom;
		mZoom = zoom;
		mMatrix.postScale(applied, applied, focusX, focusY);
		keepInView();
		setImageMatrix(mMatrix);
	}

	/**
	 * Centres the picture along a side where it is smaller than the view, and otherwise leaves
	 * no gap at that side's edges.
	 */
	private void keepInView() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		mMatrix.postTranslate(correction(rect.left, rect.right, viewWidth),
				correction(rect.top, rect.bottom, viewHeight));
	}

	private static float correction(float start, float end, float viewSize) {
		float size = end - start;
		if (size <= viewSize) {
			return (viewSize - size) / 2f - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < viewSize) {
			return viewSize - end;
		}
		return 0;
	}

	private float getTranslateX() {
		mMatrix.getValues(mValues);
		return mValues[Matrix.MTRANS_X];
	}
}
