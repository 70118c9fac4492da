package io.fruitful.helpmebuy.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontal pager: every view added to it becomes one page, as wide as the SwipeView (or the
 * width given to setPageWidth), in the LinearLayout returned by getChildContainer. A drag ends by
 * snapping to the nearest page, or to the next/previous one after a fling; one swipe moves at
 * most one page. Page changes are reported to the OnPageChangedListener and the PageControl.
 */
public class SwipeView extends HorizontalScrollView {

	private LinearLayout mContainer;
	private int mPageWidth;
	private int mAvailableWidth;
	private int mCurrentPage;
	private OnPageChangedListener mOnPageChangedListener;
	private PageControl mPageControl;
	private VelocityTracker mVelocityTracker;
	private int mMinFlingVelocity;

	public SwipeView(Context context) {
		super(context);
		init(context);
	}

	public SwipeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SwipeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setHorizontalScrollBarEnabled(false);
		setOverScrollMode(OVER_SCROLL_NEVER);
		mMinFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
		LinearLayout container = new PageContainer(context);
		super.addView(container, -1, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mContainer = container;
	}

	/**
	 * The LinearLayout holding the pages; child i is page i.
	 */
	public LinearLayout getChildContainer() {
		return mContainer;
	}

	public int getPageCount() {
		return mContainer.getChildCount();
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

	/**
	 * Fixes the page width (otherwise the SwipeView's own width is used).
	 */
	public void setPageWidth(int pageWidth) {
		mPageWidth = pageWidth;
		mContainer.requestLayout();
	}

	public void setOnPageChangedListener(OnPageChangedListener onPageChangedListener) {
		mOnPageChangedListener = onPageChangedListener;
	}

	public void setPageControl(PageControl pageControl) {
		mPageControl = pageControl;
		updatePageControl();
	}

	/**
	 * Scrolls to the page (clamped to the existing pages) and reports a change of page.
	 */
	public void smoothScrollToPage(int page) {
		int count = getPageCount();
		if (count == 0) {
			return;
		}
		page = Math.max(0, Math.min(page, count - 1));
		smoothScrollTo(page * getPageWidth(), 0);
		if (page != mCurrentPage) {
			int oldPage = mCurrentPage;
			mCurrentPage = page;
			updatePageControl();
			if (mOnPageChangedListener != null) {
				mOnPageChangedListener.onPageChanged(oldPage, page);
			}
		}
	}

	// A HorizontalScrollView takes one child only, so added views go to the page container.
	@Override
	public void addView(View child) {
		addView(child, -1);
	}

	@Override
	public void addView(View child, int index) {
		if (mContainer == null) {
			super.addView(child, index);
		} else {
			mContainer.addView(child, index);
			updatePageControl();
		}
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		addView(child, -1, params);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (mContainer == null) {
			super.addView(child, index, params);
		} else {
			mContainer.addView(child, index, params);
			updatePageControl();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			mAvailableWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Keeps the current page in place once the pages have their new width.
		post(new Runnable() {
			@Override
			public void run() {
				scrollTo(mCurrentPage * getPageWidth(), 0);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			// A cancel ends the scroll view's drag without its own free fling.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			snapToPage(velocityX);
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void snapToPage(float velocityX) {
		int pageWidth = getPageWidth();
		if (pageWidth <= 0) {
			return;
		}
		int moved = getScrollX() - mCurrentPage * pageWidth;
		int target = mCurrentPage;
		if (velocityX < -mMinFlingVelocity && moved > 0) {
			target++;
		} else if (velocityX > mMinFlingVelocity && moved < 0) {
			target--;
		} else if (moved > pageWidth / 2) {
			target++;
		} else if (moved < -pageWidth / 2) {
			target--;
		}
		smoothScrollToPage(target);
	}

	private int getPageWidth() {
		if (mPageWidth > 0) {
			return mPageWidth;
		}
		if (mAvailableWidth > 0) {
			return mAvailableWidth;
		}
		return getResources().getDisplayMetrics().widthPixels;
	}

	private void updatePageControl() {
		if (mPageControl != null) {
			mPageControl.setPageCount(getPageCount());
			mPageControl.setCurrentPage(mCurrentPage);
		}
	}

	/**
	 * Row of pages, each measured and laid out exactly one page wide.
	 */
	private class PageContainer extends LinearLayout {

		PageContainer(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int pageWidth = getPageWidth();
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);
			int childWidthSpec = MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY);
			int maxHeight = 0;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				int childHeightSpec = heightMode == MeasureSpec.EXACTLY
						? MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
						: getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height);
				child.measure(childWidthSpec, childHeightSpec);
				maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
			}
			int height;
			if (heightMode == MeasureSpec.EXACTLY) {
				height = heightSize;
			} else if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(maxHeight, heightSize);
			} else {
				height = maxHeight;
			}
			setMeasuredDimension(pageWidth * getChildCount(), height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int pageWidth = getPageWidth();
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).layout(i * pageWidth, 0, (i + 1) * pageWidth, b - t);
			}
		}
	}

	public interface OnPageChangedListener {
		void onPageChanged(int oldPage, int newPage);
	}
}
