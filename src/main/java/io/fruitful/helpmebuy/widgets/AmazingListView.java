/*
 * Draws a pinned section header over a ListView backed by an AmazingAdapter. The adapter, as
 * scroll listener, calls configureHeaderView on each scroll. That method asks the adapter for the
 * header's state, lays the header out and sets mHeaderViewVisible, and dispatchDraw then paints it
 * over the rows. The header view is inflated once, is never added as a child, and is measured and
 * laid out by hand.
 */
package io.fruitful.helpmebuy.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import io.fruitful.helpmebuy.R;

/**
 * ListView of sections from an AmazingAdapter. It pins the title of the section at the top
 * (layout widgets_pinned_header, filled by the adapter's configurePinnedHeader); the next
 * section's first row pushes it up and out.
 */
public class AmazingListView extends ListView {

	/**
	 * Null whenever the current adapter is not an AmazingAdapter, which turns off all header work.
	 */
	private AmazingAdapter mAdapter;
	/**
	 * Inflated for the first AmazingAdapter and kept for any later adapter.
	 */
	private View mHeaderView;
	private boolean mHeaderViewVisible;

	public AmazingListView(Context context) {
		super(context);
	}

	public AmazingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AmazingListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof AmazingAdapter) {
			mAdapter = (AmazingAdapter) adapter;
			// The adapter becomes the scroll listener, so another setOnScrollListener call would
			// stop the header from following the scroll.
			setOnScrollListener(mAdapter);
			if (mHeaderView == null) {
				mHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.widgets_pinned_header, this, false);
			}
		} else {
			mAdapter = null;
			mHeaderViewVisible = false;
		}
		super.setAdapter(adapter);
	}

	/**
	 * Places and fills the pinned header for firstVisibleItem, the first row shown.
	 */
	void configureHeaderView(int firstVisibleItem) {
		if (mHeaderView == null || mAdapter == null) {
			return;
		}
		// Subtracts the list's header rows so that position indexes the adapter's data; over a
		// header row it goes negative and the adapter reports the header as gone.
		int position = firstVisibleItem - getHeaderViewsCount();
		switch (mAdapter.getPinnedHeaderState(position)) {
			case AmazingAdapter.PINNED_HEADER_VISIBLE:
				mAdapter.configurePinnedHeader(mHeaderView, position, 255);
				layoutHeader(0);
				mHeaderViewVisible = true;
				break;
			case AmazingAdapter.PINNED_HEADER_PUSHED_UP:
				View firstView = getChildAt(0);
				if (firstView == null) {
					mHeaderViewVisible = false;
					break;
				}
				int bottom = firstView.getBottom();
				int headerHeight = mHeaderView.getMeasuredHeight();
				int y = 0;
				int alpha = 255;
				// Only when the first row's bottom rises above the header's height is the header
				// moved and faded; a zero height would divide by zero.
				if (headerHeight > 0 && bottom < headerHeight) {
					y = bottom - headerHeight;
					// Example: header height 40 and first row bottom 30 give y = -10 and alpha =
					// 255 * 30 / 40 = 191.
					alpha = 255 * (headerHeight + y) / headerHeight;
				}
				mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
				layoutHeader(y);
				mHeaderViewVisible = true;
				break;
			default:
				mHeaderViewVisible = false;
				break;
		}
		// Forces a redraw so that dispatchDraw shows the new header state.
		invalidate();
	}

	private void layoutHeader(int top) {
		// Measured again because configurePinnedHeader may change its text.
		measureChild(mHeaderView, MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderView.layout(0, top, mHeaderView.getMeasuredWidth(), top + mHeaderView.getMeasuredHeight());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mHeaderView != null) {
			// Run again after each layout so the header matches the rows without waiting for a
			// scroll, e.g. right after setAdapter.
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderViewVisible && mHeaderView != null) {
			int saveCount = canvas.save();
			// Shifts the canvas to the header's laid-out top, which is negative while it is pushed
			// up; restoreToCount then leaves the canvas as it was.
			canvas.translate(mHeaderView.getLeft(), mHeaderView.getTop());
			mHeaderView.draw(canvas);
			canvas.restoreToCount(saveCount);
		}
	}
}
