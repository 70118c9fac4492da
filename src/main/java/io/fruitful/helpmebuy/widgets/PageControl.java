/*
 * Draws one dot per page in a single horizontal row and sizes the view to fit exactly that row
 * plus padding. The page count drives both measuring and drawing, while the current page only
 * picks which dot gets the active paint, so changing it needs a redraw but no new layout.
 */
package io.fruitful.helpmebuy.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import io.fruitful.helpmebuy.R;

/**
 * Row of page dots shown with a SwipeView; the dot of the current page is highlighted. The
 * SwipeView it is given to (SwipeView.setPageControl) keeps it up to date.
 */
public class PageControl extends View {

	private int mPageCount;
	private int mCurrentPage;
	private final Paint mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mInactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mDotRadius;
	private float mDotSpacing;

	public PageControl(Context context) {
		super(context);
		init(context);
	}

	public PageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PageControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Dot size and gap are given in dp and scaled by the screen density, so the dots look the same
	 * size on every screen.
	 */
	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		mDotRadius = 3.5f * density;
		mDotSpacing = 8f * density;
		mActivePaint.setColor(context.getResources().getColor(R.color.widgets_page_dot_active));
		mInactivePaint.setColor(context.getResources().getColor(R.color.widgets_page_dot_inactive));
	}

	public void setPageCount(int pageCount) {
		// A negative count is stored as 0. A new layout is requested because the measured width
		// depends on the count.
		mPageCount = Math.max(0, pageCount);
		requestLayout();
		invalidate();
	}

	public void setCurrentPage(int currentPage) {
		// The view's size does not change, so a redraw is enough. A page outside 0 to count-1
		// leaves every dot inactive.
		mCurrentPage = currentPage;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width is count diameters plus count-1 gaps. For example, with density 2 (radius 7,
		// gap 16) and 3 pages: 3*14 + 2*16 = 74 px.
		int dots = (int) Math.ceil(mPageCount * 2 * mDotRadius + Math.max(0, mPageCount - 1) * mDotSpacing);
		int width = dots + getPaddingLeft() + getPaddingRight();
		int height = (int) Math.ceil(2 * mDotRadius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With no pages there is nothing to draw.
		if (mPageCount <= 0) {
			return;
		}
		float total = mPageCount * 2 * mDotRadius + (mPageCount - 1) * mDotSpacing;
		int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// This is the centre of the first dot, with the whole row centred in the content area. If
		// the row is wider than the view, it overflows equally on both sides.
		float x = getPaddingLeft() + (contentWidth - total) / 2f + mDotRadius;
		float y = getPaddingTop() + contentHeight / 2f;
		for (int i = 0; i < mPageCount; i++) {
			canvas.drawCircle(x, y, mDotRadius, i == mCurrentPage ? mActivePaint : mInactivePaint);
			x += 2 * mDotRadius + mDotSpacing;
		}
	}
}
