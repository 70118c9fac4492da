package io.fruitful.helpmebuy.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that asks its OnLoadMoreListener for more rows when a scroll reaches the last row.
 * One request is made per arrival at the end: the next one waits until the adapter's data
 * changes, onLoadMoreComplete is called, or the end has been scrolled out of view again.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

	private OnLoadMoreListener mOnLoadMoreListener;
	private OnScrollListener mOnScrollListener;
	private boolean mIsLoadingMore;
	private int mCurrentScrollState = SCROLL_STATE_IDLE;
	private ListAdapter mAdapter;
	private boolean mObserverRegistered;
	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			onLoadMoreComplete();
		}

		@Override
		public void onInvalidated() {
			onLoadMoreComplete();
		}
	};

	public LoadMoreListView(Context context) {
		super(context);
		init();
	}

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Through super: the override below only stores a client's listener.
		super.setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null && mObserverRegistered) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
			mObserverRegistered = false;
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
			mObserverRegistered = true;
		}
		mIsLoadingMore = false;
		super.setAdapter(adapter);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mAdapter != null && !mObserverRegistered) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
			mObserverRegistered = true;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mAdapter != null && mObserverRegistered) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
			mObserverRegistered = false;
		}
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		mOnLoadMoreListener = onLoadMoreListener;
	}

	/**
	 * Lets the next arrival at the end ask for more rows again.
	 */
	public void onLoadMoreComplete() {
		mIsLoadingMore = false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		if (mOnLoadMoreListener == null || visibleItemCount == 0) {
			return;
		}
		boolean atEnd = firstVisibleItem + visibleItemCount >= totalItemCount;
		if (!atEnd) {
			mIsLoadingMore = false;
			return;
		}
		// Only a scroll the user makes asks: layout passes while idle do not, nor does a list
		// whose rows all fit on screen.
		if (!mIsLoadingMore && visibleItemCount < totalItemCount
				&& mCurrentScrollState != SCROLL_STATE_IDLE) {
			mIsLoadingMore = true;
			mOnLoadMoreListener.onLoadMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mCurrentScrollState = scrollState;
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}
}
