package io.fruitful.helpmebuy.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Adapter of a sectioned AmazingListView. A subclass supplies the rows (getAmazingView), the
 * sections (SectionIndexer) and shows or hides the section title inside a row
 * (bindSectionHeader: shown on the first row of each section). It also fills the title that the
 * list pins at its top (configurePinnedHeader), and hears once per data set when the last row is
 * shown (onNextPageRequested).
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener {

	static final int PINNED_HEADER_GONE = 0;
	static final int PINNED_HEADER_VISIBLE = 1;
	static final int PINNED_HEADER_PUSHED_UP = 2;

	private int mPage = 1;
	private boolean mNextPageRequested;

	/**
	 * The last row has been shown; page counts from 2 up, one more per request.
	 */
	protected abstract void onNextPageRequested(int page);

	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	/**
	 * Fills the pinned header for the section of position; alpha (0-255) falls as the next
	 * section's title pushes it up.
	 */
	public abstract void configurePinnedHeader(View header, int position, int alpha);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = getAmazingView(position, convertView, parent);
		int section = getSectionForPosition(position);
		bindSectionHeader(view, position, section >= 0 && getPositionForSection(section) == position);
		if (position == getCount() - 1 && !mNextPageRequested) {
			mNextPageRequested = true;
			mPage++;
			onNextPageRequested(mPage);
		}
		return view;
	}

	@Override
	public void notifyDataSetChanged() {
		mNextPageRequested = false;
		super.notifyDataSetChanged();
	}

	/**
	 * How the pinned header looks when position is the first row shown.
	 */
	int getPinnedHeaderState(int position) {
		if (position < 0 || position >= getCount()) {
			return PINNED_HEADER_GONE;
		}
		int section = getSectionForPosition(position);
		if (section < 0) {
			return PINNED_HEADER_GONE;
		}
		Object[] sections = getSections();
		if (sections != null && section + 1 < sections.length
				&& position == getPositionForSection(section + 1) - 1) {
			return PINNED_HEADER_PUSHED_UP;
		}
		return PINNED_HEADER_VISIBLE;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (view instanceof AmazingListView) {
			((AmazingListView) view).configureHeaderView(firstVisibleItem);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
