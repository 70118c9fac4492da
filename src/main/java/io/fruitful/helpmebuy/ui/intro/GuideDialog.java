/*
 * Shows a full-screen, swipeable intro of five guide pages with a dot indicator, plus buttons to
 * skip it or go to login. onCreateView wires the pager to a GuidePaperAdapter built on the child
 * fragment manager, then hands the pager to the indicator so the dots follow swipes. Each page is
 * a GuideFragment that learns its index from its arguments.
 */
package io.fruitful.helpmebuy.ui.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.viewpagerindicator.CirclePageIndicator;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.ui.login.LoginActivity;

public class GuideDialog extends DialogFragment implements View.OnClickListener {

	private ViewPager mPager;

	private GuidePaperAdapter mAdapter;

	private CirclePageIndicator mIndicator;

	private Button mSkipIntroButton;
	private Button mSignupLoginButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_guide, container);
		mPager = (ViewPager) view.findViewById(R.id.pager_guide);
		// The child fragment manager is used because the page fragments live inside this dialog
		// fragment rather than directly in the activity.
		mAdapter = new GuidePaperAdapter(getChildFragmentManager());
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(0);
		mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator_guide);
		mIndicator.setViewPager(mPager);
		// Stretches the dialog window to fill the screen in both directions.
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		mSkipIntroButton = (Button) view.findViewById(R.id.skip_intro_button);
		mSkipIntroButton.setOnClickListener(this);

		mSignupLoginButton = (Button) view.findViewById(R.id.signup_login_button);
		mSignupLoginButton.setOnClickListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public static class GuidePaperAdapter extends FragmentStatePagerAdapter {

		public GuidePaperAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// A new fragment is made on each call; the index goes into its arguments, where
			// GuideFragment reads it to choose its image and text.
			Fragment fragment = new GuideFragment();
			Bundle args = new Bundle();
			args.putInt(GuideFragment.POSITION, position);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			// Five pages, matching the positions 0 to 4 that GuideFragment handles.
			return 5;
		}

	}

	@Override
	public void onClick(View v) {
		// Both buttons close the dialog, the login one only after the login screen has been
		// started.
		if (v == mSkipIntroButton) {
			dismiss();
		} else if (v == mSignupLoginButton) {
			Intent intentLogin = new Intent(getActivity(), LoginActivity.class);
			// from the activity, as Discover's log-in: its result 92 reloads the feed for the user
			getActivity().startActivityForResult(intentLogin, 92);
			dismiss();
		}
	}
}
