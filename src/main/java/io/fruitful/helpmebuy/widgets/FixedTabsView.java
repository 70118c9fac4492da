package io.fruitful.helpmebuy.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import io.fruitful.helpmebuy.ui.ISwitchFragment;

/**
 * Row of equally wide tabs for a ViewPager, one per page, built by a TabsAdapter. A tap on a tab
 * shows its page, a tap on the current tab asks the switch listener to scroll that page to the
 * top, and every page change marks its tab selected and is reported to the switch listener.
 * Setting the adapter or the pager again rebuilds the tabs (e.g. to show new badge counts).
 */
public class FixedTabsView extends LinearLayout implements ViewPager.OnPageChangeListener {

	private ViewPager mPager;
	private TabsAdapter mAdapter;
	private ISwitchFragment mSwitchListener;

	public FixedTabsView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public FixedTabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setAdapter(TabsAdapter adapter) {
		mAdapter = adapter;
		initTabs();
	}

	public void setViewPager(ViewPager pager) {
		mPager = pager;
		mPager.setOnPageChangeListener(this);
		initTabs();
	}

	public void setSwitchListener(ISwitchFragment switchListener) {
		mSwitchListener = switchListener;
	}

	private void initTabs() {
		removeAllViews();
		if (mPager == null || mAdapter == null || mPager.getAdapter() == null) {
			return;
		}
		int count = mPager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			final int position = i;
			View tab = mAdapter.getView(i);
			tab.setClickable(true);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mPager.getCurrentItem() == position) {
						if (mSwitchListener != null) {
							mSwitchListener.onScrollToTop(position);
						}
					} else {
						mPager.setCurrentItem(position);
					}
				}
			});
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		selectTab(mPager.getCurrentItem());
	}

	private void selectTab(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
	}

	@Override
	public void onPageSelected(int position) {
		selectTab(position);
		if (mSwitchListener != null) {
			mSwitchListener.onSwitchFragment(position);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
