/*
 * Builds the view for each pager tab from a layout. Each tab gets a top icon chosen by position, a
 * title from the tab_titles string array and an optional count badge. notifyNumber only swaps the
 * badge counts, so the new counts appear in tabs built by later getView calls.
 */
package io.fruitful.helpmebuy.ui;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.widgets.TabsAdapter;
import io.fruitful.helpmebuy.widgets.ViewPagerTabButton;

public class FixedIconTabsAdapter implements TabsAdapter {

	private LayoutInflater mInflater;
	/**
	 * Icons are matched by index: position 0 gets the first drawable, and so on.
	 */
	private int[] mIcons = { R.drawable.bg_tab_discover_selector,
			R.drawable.bg_tab_mywant_selector,
			R.drawable.bg_tab_myhelp_selector, R.drawable.bg_tab_me_selector };
	private int[] mNumberBadger;
	private Activity mContext;
	private String[] mTag;

	private final String TAG = "FixedIconTabsAdapter";

	public FixedIconTabsAdapter(Activity ctx, int[] numberBadger) {
		mContext = ctx;
		mTag = mContext.getResources().getStringArray(R.array.tab_titles);
		mNumberBadger = numberBadger;
		mInflater = mContext.getLayoutInflater();
	}

	public View getView(int position) {
		View tab = mInflater.inflate(R.layout.layout_discover_tab, null);
		ViewPagerTabButton viewPagerTabButton = (ViewPagerTabButton) tab
				.findViewById(R.id.viewPagerTabButton);
		TextView badge = (TextView) tab.findViewById(R.id.bvNumber);

		// Positions beyond the four icons keep the layout's default drawable.
		if (position < mIcons.length) {
			viewPagerTabButton.setCompoundDrawablesWithIntrinsicBounds(null, mContext
					.getResources().getDrawable(mIcons[position]), null, null);
		}
		Log.i(TAG, "" + position);
		// The tab_titles array must have an entry for every position, or this throws
		// ArrayIndexOutOfBoundsException.
		viewPagerTabButton.setText(mTag[position]);

		// The badge is shown only for a count above zero. For example, counts {0, 3} show "3" on
		// tab 1 only; otherwise the layout's own visibility stays.
		if (mNumberBadger != null && mNumberBadger.length > position
				&& mNumberBadger[position] > 0) {
			badge.setText("" + mNumberBadger[position]);
			badge.setVisibility(View.VISIBLE);
		}
		return tab;
	}

	public void notifyNumber(int[] numberBadger) {
		mNumberBadger = numberBadger;
	}
}
