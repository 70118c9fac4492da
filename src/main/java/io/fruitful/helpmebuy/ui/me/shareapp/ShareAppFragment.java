/*
 * Runs the Me tab page that sends an invitation to the app. onCreateView wires the three share
 * rows to onClick. The custom action bar with its back arrow is set up whenever the page becomes
 * visible, in onActivityCreated or later in setUserVisibleHint. Each share row builds an intent
 * carrying createShareContent and starts it through startShareIntent, which turns a missing
 * handler into a toast. Back, from the arrow or through mIBackFragment, asks the host to switch to
 * a new MeFragment.
 */
package io.fruitful.helpmebuy.ui.me.shareapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.IBackFragment;
import io.fruitful.helpmebuy.ui.me.MeFragment;

/**
 * Me tab page (position 3) for telling friends about the app: the invitation text with the app's
 * link goes out by text message, by e-mail or through any app that shares text. Back returns to
 * the Me page.
 */
public final class ShareAppFragment extends BaseSherlockFragment implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		initControl();
	}

	@Override
	protected void initControl() {
		super.initControl();
		// Sends back through the same path the action bar arrow takes in onClick.
		mIBackFragment = new IBackFragment() {

			@Override
			public void onBackFragment() {
				backToFragmentPrevious();
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_share_app, container, false);
		rootView.findViewById(R.id.tvShareAppMessage).setOnClickListener(this);
		rootView.findViewById(R.id.tvShareAppEmail).setOnClickListener(this);
		rootView.findViewById(R.id.tvShareAppOther).setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The pager may have made this page visible before it was attached.
		if (getUserVisibleHint()) {
			setUpActionBar();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The pager can call this before the fragment is attached, while mActivity or mActionBar
		// is still null. onActivityCreated covers that case.
		if (isVisibleToUser && mActivity != null && mActionBar != null) {
			setUpActionBar();
		}
	}

	private void setUpActionBar() {
		// A new custom view replaces whatever the action bar showed before. Passing
		// DISPLAY_SHOW_CUSTOM alone to setDisplayOptions clears the other display flags, so the
		// title and home parts are hidden.
		View actionBarView = mActivity.getLayoutInflater().inflate(R.layout.layout_actionbar_share_app, null);
		mActionBar.setCustomView(actionBarView);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		TextView tvTitle = (TextView) actionBarView.findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.title_share_app);
		ImageButton ibArrowBack = (ImageButton) actionBarView.findViewById(R.id.ibArrowBack);
		ibArrowBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ibArrowBack:
			backToFragmentPrevious();
			break;
		case R.id.tvShareAppMessage: {
			// An smsto: URI with no number lets the messaging app ask for the recipient. The text
			// goes in the sms_body extra that messaging apps read.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
			intent.putExtra("sms_body", createShareContent());
			startShareIntent(intent);
			break;
		}
		case R.id.tvShareAppEmail: {
			Intent intent = new Intent(Intent.ACTION_SEND);
			// message/rfc822 limits the chooser to mail apps, where the other choice uses
			// text/plain for any sharing app.
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_subject));
			intent.putExtra(Intent.EXTRA_TEXT, createShareContent());
			startShareIntent(Intent.createChooser(intent, getString(R.string.share_app_via_email)));
			break;
		}
		case R.id.tvShareAppOther: {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_subject));
			intent.putExtra(Intent.EXTRA_TEXT, createShareContent());
			startShareIntent(Intent.createChooser(intent, getString(R.string.share_app_via_other)));
			break;
		}
		default:
			break;
		}
	}

	/** The invitation text followed by the app's link on its own line. */
	private String createShareContent() {
		return getString(R.string.share_app_content) + "\n" + getString(R.string.share_facebook_link);
	}

	private void startShareIntent(Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// This catch is mostly reached by the SMS choice, because a chooser intent always has
			// the chooser itself to resolve to.
			showToast(mActivity, getString(R.string.share_app_no_app));
		}
	}

	private void backToFragmentPrevious() {
		if (mActivity != null) {
			// mActivity can be null after detachment, and the page switch below still runs in that
			// case.
			hideSoftKeyboard(mActivity);
		}
		// A new MeFragment goes to page position 3. This page's state is not passed along.
		mIChangePositionPage.onSwitchToPage(MeFragment.newInstance(), 3);
	}
}
