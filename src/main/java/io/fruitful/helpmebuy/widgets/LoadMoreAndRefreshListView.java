/*
 * Extends a ListView with a pull-down refresh header and a load-more footer spinner.
 * dispatchTouchEvent runs a small state machine over mState: NORMAL becomes READY when the first
 * row sits at the top, READY becomes PULL on a downward drag, and while pulling each move resizes
 * the header instead of scrolling the list. Releasing a pull calls update(), which drives
 * IOnUpdateTask and sets UPDATING, during which touches pass straight through. Separately, the
 * view listens to its own scrolling and fires OnLoadMoreListener once when the end comes into
 * view, until onLoadMoreComplete rearms it.
 */
package io.fruitful.helpmebuy.widgets;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import io.fruitful.helpmebuy.R;

public class LoadMoreAndRefreshListView extends ListView implements AbsListView.OnScrollListener {

	private static final String TAG = "LoadMoreListView";
	protected ListHeaderView mListHeaderView;
	private LayoutInflater mInflater;
	private RelativeLayout mFooterView;
	private ProgressBar mProgressBarLoadMore;
	private OnLoadMoreListener mOnLoadMoreListener;
	/**
	 * Set when a load-more request fires and cleared only by onLoadMoreComplete, so scrolling that
	 * stays at the bottom does not fire again.
	 */
	private boolean mIsLoadingMore;
	/**
	 * Starts at 0, which equals SCROLL_STATE_IDLE, so no load-more fires before the first scroll
	 * state change.
	 */
	private int mCurrentScrollState;
	private OnScrollListener mOnScrollListener;

	private static final int INVALID_POINTER_ID = -1;
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_PULL = 2;

	private static final int STATE_UPDATING = 3;

	private int mState;
	private float mLastY;
	private int mActivePointerId;
	private boolean pulledDown;
	private IOnUpdateTask mOnUpdateTask;
	private int mTouchSlop;
	private static final int MIN_UPDATE_TIME = 500;

	public LoadMoreAndRefreshListView(Context context) {
		super(context);
		mIsLoadingMore = false;
		init(context);
	}

	public LoadMoreAndRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mIsLoadingMore = false;
		init(context);
	}

	public LoadMoreAndRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mIsLoadingMore = false;
		init(context);
	}

	private void init(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with this list as parent only to resolve layout params; attachToRoot is false
		// because a ListView takes extra children only as headers or footers.
		mFooterView = (RelativeLayout) mInflater.inflate(R.layout.layout_load_more_footer, this, false);
		mProgressBarLoadMore = (ProgressBar) mFooterView.findViewById(R.id.pbLoadMore);
		addFooterView(mFooterView);

		mListHeaderView = new ListHeaderView(context, this);
		this.addHeaderView(mListHeaderView, null, false);
		mState = STATE_NORMAL;
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		// Registers through super so the override below, which only stores a caller's listener,
		// cannot replace this class's scroll handling.
		super.setOnScrollListener(this);
		this.setVerticalFadingEdgeEnabled(false);
		this.setFadingEdgeLength(0);
		this.setDividerHeight(1);
	}

	private void update() {
		Log.i(LoadMoreAndRefreshListView.class.getSimpleName(), "Reload card transaction");
		if (mListHeaderView.isUpdateNeeded()) {
			if (mOnUpdateTask != null) mOnUpdateTask.onUpdateStart();
			mListHeaderView.startUpdate(new Runnable() {
				@Override
				public void run() {
					long currentTime = System.currentTimeMillis();
					// update in background thread here
					if (mOnUpdateTask != null) mOnUpdateTask.updateBackground();
					long updateTime = System.currentTimeMillis() - currentTime;
					// For example, an update taking 120 ms leaves 380 ms, so the thread sleeps and
					// the header stays up at least 500 ms; updates longer than 500 ms give a
					// negative rest and no sleep.
					long restOfMinTime = MIN_UPDATE_TIME - updateTime;
					if (restOfMinTime > 0) {
						try {
							Thread.sleep(restOfMinTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					post(new Runnable() {
						@Override
						public void run() {
							mListHeaderView.close(0);
							// update ui here
							if (mOnUpdateTask != null) mOnUpdateTask.updateUI();
						}
					});
				}
			});
			// While UPDATING, dispatchTouchEvent skips all pull logic and hands every event
			// straight to the list.
			mState = STATE_UPDATING;
		} else {
			// no change in data
			mListHeaderView.close(0);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		if (mState == STATE_UPDATING) {
			return super.dispatchTouchEvent(ev);
		}
		final int action = ev.getAction();

		switch (action & MotionEventCompat.ACTION_MASK) {
		case MotionEvent.ACTION_OUTSIDE:
			break;
		case MotionEvent.ACTION_DOWN: {
			final int pointerIndex = 0;
			mActivePointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
			final float y = ev.getY(pointerIndex);

			mLastY = y;
			isFirstViewTop();

		}
			break;

		case MotionEvent.ACTION_MOVE: {

			if (this.mActivePointerId == INVALID_POINTER_ID) {
				break;
			}

			// this line is important, make sure the state always sync with UI
			if (mState == STATE_NORMAL) {
				isFirstViewTop();
			}

			if (mState == STATE_READY) {
				final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
				final float y = MotionEventCompat.getY(ev, pointerIndex);
				final int yDiff = (int) (y - mLastY);
				mLastY = y;
				// A qualifying downward move starts a pull; anything else drops back to NORMAL so
				// the list scrolls. The event is rewritten as ACTION_CANCEL and passed down so the
				// list abandons its own press and scroll tracking.
				if (yDiff > 0 && !(Math.abs(y) < this.mTouchSlop)) {
					mState = STATE_PULL;
					ev.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(ev);
				} else {
					mState = STATE_NORMAL;
				}
			}

			if (mState == STATE_PULL) {

				// The READY branch already stored this event's y, so the move that starts a pull
				// gives yDiff 0 and changes nothing; only later moves resize.
				final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
				final float y = MotionEventCompat.getY(ev, pointerIndex);
				final int yDiff = (int) (y - mLastY);
				mLastY = y;

				final int newHeight = mListHeaderView.getHeight();
				// Header changes by 5/9 of the finger travel with integer division: an 18 px drag
				// adds 10 px, a 1 px drag adds nothing, and an 18 px upward move removes 10 px.
				setHeaderHeight(newHeight + 5 * yDiff / 9);

				// the list itself must not scroll while the header is being pulled
				return true;
			}
		}
			break;
		// Up falls through to cancel: both end tracking, and a release while pulling triggers
		// update().
		case MotionEvent.ACTION_UP:

		case MotionEvent.ACTION_CANCEL:
			mActivePointerId = INVALID_POINTER_ID;

			if (mState == STATE_PULL) {
				update();
			}

			break;
		case MotionEvent.ACTION_POINTER_DOWN: {
			// The newly added finger becomes the active pointer, and mLastY is reset to its y so
			// the next delta does not jump.
			final int pointerIndex = MotionEventCompat.getActionIndex(ev);
			final float y = MotionEventCompat.getY(ev, pointerIndex);

			mLastY = y;
			mActivePointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
		}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			onSecondaryPointerUp(ev);

			break;
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * When the active finger lifts, tracking moves to index 1 if it was index 0, otherwise to
	 * index 0, taking that pointer's y as the new baseline; lifting any other finger changes
	 * nothing.
	 */
	private void onSecondaryPointerUp(MotionEvent ev) {
		final int pointerIndex = MotionEventCompat.getActionIndex(ev);
		final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

		if (pointerId == mActivePointerId) {

			// This was our active pointer going up. Choose a new
			// active pointer and adjust accordingly.
			final int newPointerIndex = pointerIndex == 0 ? 1 : 0;

			mLastY = MotionEventCompat.getY(ev, newPointerIndex);
			mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
		}
	}

	private void setHeaderHeight(int height) {
		mListHeaderView.setHeaderHeight(height);
	}

	/**
	 * True when the list has no children or item 0 is first visible with its top exactly at 0;
	 * only the non-empty true case switches mState to READY.
	 */
	private boolean isFirstViewTop() {
		boolean ret = false;
		if (getChildCount() == 0) {
			ret = true;
		} else {
			final int firstVisiblePosition = getFirstVisiblePosition();
			final View firstVisibleChild = this.getChildAt(0);
			if (firstVisibleChild.getTop() == 0 && firstVisiblePosition == 0) {
				ret = true;
			}
			if (ret) {
				mState = STATE_READY;
			}
		}
		return ret;
	}

	@SuppressWarnings("unused")
	public void setState(int state) {
		mState = state;
	}

	@SuppressWarnings("unused")
	public boolean isPulledDown() {
		return pulledDown;
	}

	@SuppressWarnings("unused")
	public void setPulledDown(boolean pulledDown) {
		this.pulledDown = pulledDown;
	}

	public void setContentView(int resId) {
		View contentView = LayoutInflater.from(getContext()).inflate(resId, mListHeaderView, false);
		mListHeaderView.addView(contentView);
	}

	public void setContentView(View nextFocusView) {
		mListHeaderView.addView(nextFocusView);
	}

	public ListHeaderView getListHeaderView() {
		return mListHeaderView;
	}

	public void setOnUpdateTask(IOnUpdateTask onUpdateTask) {
		mOnUpdateTask = onUpdateTask;
	}

	/**
	 * Does nothing while a refresh runs; otherwise scrolls to the first row, opens the header to
	 * its update height and runs the same update() as a released pull.
	 */
	public void startUpdateImmediate() {
		if (mState != STATE_UPDATING) {
			setSelectionFromTop(0, 0);
			mListHeaderView.moveToUpdateHeight();
			update();
		}
	}

	public void setOnHeaderViewChangedListener(IOnHeaderViewChangedListener headerViewChangedListener) {
		mListHeaderView.mOnHeaderViewChangedListener = headerViewChangedListener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		mOnLoadMoreListener = onLoadMoreListener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		if (mOnLoadMoreListener != null) {
			// When every item, header and footer included, fits on screen there is nothing more to
			// load, so the spinner is hidden.
			if (visibleItemCount == totalItemCount) {
				mProgressBarLoadMore.setVisibility(View.GONE);
				return;
			}

			boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

			// For example first 10, visible 5, total 15 gives 15 >= 15; it fires only during a
			// touch scroll or fling, not while idle.
			if (!mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {
				mProgressBarLoadMore.setVisibility(View.VISIBLE);
				mIsLoadingMore = true;
				onLoadMore();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			view.invalidateViews();
		}

		mCurrentScrollState = scrollState;
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	public void onLoadMore() {
		Log.d(TAG, "onLoadMore");
		if (mOnLoadMoreListener != null) {
			mOnLoadMoreListener.onLoadMore();
		}
	}

	/**
	 * The owner must call this once new data is in, or load-more never fires again.
	 */
	public void onLoadMoreComplete() {
		mIsLoadingMore = false;
		mProgressBarLoadMore.setVisibility(View.GONE);
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}
}
