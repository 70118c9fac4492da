/*
 * Feeds a ViewPager with one page per fragment in a list supplied by the caller and kept by
 * reference. Any page's fragment can be swapped by index, and the pager is then told to rebuild.
 */
package io.fruitful.helpmebuy.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import java.util.ArrayList;

public class DiscoverPagerAdapter extends FragmentStatePagerAdapter {

	private FragmentManager mFragmentManager;
	private ArrayList<BaseSherlockFragment> mFragmentArrayList;

	public ArrayList<BaseSherlockFragment> getFragmentArrayList() {
		return mFragmentArrayList;
	}

	public DiscoverPagerAdapter(FragmentManager fm,
			ArrayList<BaseSherlockFragment> fragmentArrayList) {
		super(fm);
		mFragmentManager = fm;
		mFragmentArrayList = fragmentArrayList;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragmentArrayList.get(position);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged,
		// which is what lets a replaced fragment appear.
		return PagerAdapter.POSITION_NONE;

	}

	@Override
	public int getCount() {
		return mFragmentArrayList.size();
	}

	public void replaceBaseSherlockFragment(
			BaseSherlockFragment baseSherlockFragment, int position) {
		// Skipped when the list is null or empty; otherwise the position must be below its size,
		// or set throws IndexOutOfBoundsException.
		if (mFragmentArrayList != null && mFragmentArrayList.size() > 0) {
			mFragmentArrayList.set(position, baseSherlockFragment);
			notifyDataSetChanged();
		}
	}
}
