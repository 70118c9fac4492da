/*
 * Lets the user write a support message and hand it to an email app chosen from a system chooser.
 * onCreateView registers this fragment as the text watcher on both the email and content fields,
 * and afterTextChanged shows or hides the action-bar send button. That button exists only after
 * setUserVisibleHint(true) has inflated the custom action bar, so validation does nothing until
 * the screen has been shown. A send tap builds an ACTION_SEND intent with a fixed recipient and
 * subject and the trimmed content. Both back paths switch the page host to a new MeFragment.
 */
package io.fruitful.helpmebuy.ui.me.helpcenter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.IBackFragment;
import io.fruitful.helpmebuy.ui.IChangeActionBar;
import io.fruitful.helpmebuy.ui.me.MeFragment;
import io.fruitful.helpmebuy.utils.Utils;

public final class HelpCenterFragment extends BaseSherlockFragment implements View.OnClickListener, TextWatcher {

	private static final String KEY_CONTENT = "HelpCenterFragment:Content";
	private static final String TAG = "HelpCenterFragment";
	private EditText mEmailEdditext;
	private EditText mContentEdditext;
	private ImageButton ibArrowBack;
	private Button ibSendEmail;
	private RelativeLayout mRlLoading;

	public static HelpCenterFragment newInstance() {
		return new HelpCenterFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Runs before onCreateView, so the hooks it installs touch only the action bar and
		// navigation, never this fragment's own views.
		initControl();
	}

	@Override
	protected void initControl() {
		super.initControl();
		// The title refresh reads the title stored in the app preferences and acts only once a
		// custom action bar view is present.
		mIChangeActionBar = new IChangeActionBar() {

			@Override
			public void onChangeActionBar() {
				if (HMBApplication.getInstance().mHMBPref != null && mActionBar != null && mActionBar.getCustomView() != null) {
					TextView tvTitle = (TextView) mActionBar.getCustomView().findViewById(R.id.tvTitle);
					tvTitle.setText(HMBApplication.getInstance().mHMBPref.getTitleActionBar());
				}
			}
		};
		mIBackFragment = new IBackFragment() {

			@Override
			public void onBackFragment() {
				backToFragmentPrevious();
			}
		};
		mActivity = getSherlockActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.layout_help_center_fragment, container, false);
		mEmailEdditext = (EditText) rootView.findViewById(R.id.etEmail);
		mContentEdditext = (EditText) rootView.findViewById(R.id.etContentEmail);
		// Both fields share one watcher, so an edit in either re-runs the send-button check
		// against both.
		mEmailEdditext.addTextChangedListener(this);
		mContentEdditext.addTextChangedListener(this);
		return rootView;

	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(KEY_CONTENT, "onActivityCreated");

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// A fresh action bar view is inflated on each show, so the back and send buttons are
			// looked up and given listeners again every time.
			View actionBarView = mActivity.getLayoutInflater().inflate(R.layout.layout_actionbar_forgot_password, null);
			mActionBar.setCustomView(actionBarView);
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			if (HMBApplication.getInstance().mHMBPref != null && mActionBar != null) {
				TextView tvTitle = (TextView) actionBarView.findViewById(R.id.tvTitle);
				tvTitle.setText(getResources().getString(R.string.title_help_center));
				ibArrowBack = (ImageButton) actionBarView.findViewById(R.id.ibArrowBack);
				ibSendEmail = (Button) actionBarView.findViewById(R.id.ibSendEmail);
				// Send starts hidden on every show, then the check is re-run for any text already
				// present.
				ibSendEmail.setVisibility(View.INVISIBLE);
				// The fields are null until onCreateView has run, and afterTextChanged reads them
				// directly. Passing null is fine because afterTextChanged ignores its argument.
				if (mEmailEdditext != null && mContentEdditext != null) {
					afterTextChanged(null);
				}
				ibArrowBack.setOnClickListener(this);
				ibSendEmail.setOnClickListener(this);
			}
		}
	}

	private void startLoading() {
		mRlLoading.setVisibility(View.VISIBLE);
	}

	private void finishLoading() {
		mRlLoading.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.ibArrowBack:
				if (getActivity() != null) {
					// Hiding the keyboard needs an attached activity, but the return to the
					// previous screen happens either way.
					hideSoftKeyboard(mActivity);
				}
				backToFragmentPrevious();
				break;
			case R.id.ibSendEmail:
			    // The message/rfc822 type narrows the chooser toward mail apps. CC and BCC are set
			    // to empty arrays.
			    Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@shop.example"});
				i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.suport_hmb));
				i.putExtra(Intent.EXTRA_CC, new String[0]);
				i.putExtra(Intent.EXTRA_BCC, new String[0]);
				i.putExtra(Intent.EXTRA_TEXT, mContentEdditext.getText().toString().trim());
				// createChooser lets the user pick an app. If no installed app can take the
				// intent, startActivity throws ActivityNotFoundException and a toast is shown
				// instead.
				try {
				    startActivity(Intent.createChooser(i, "Choose an Email client :"));
				}
				catch (ActivityNotFoundException ex) {
				    Toast.makeText(mActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	/**
	 * Builds a new MeFragment each time rather than reusing one, and asks the page host to show it
	 * at position 3.
	 */
	private void backToFragmentPrevious() {
		MeFragment meFragment = MeFragment.newInstance();
		mIChangePositionPage.onSwitchToPage(meFragment, 3);
	}

	/**
	 * Only the after-change callback is used; the other two watcher callbacks are left empty.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The send button is shown only for a valid email and non-empty content
		if (ibSendEmail == null) {
			// Before the action bar is first shown there is no button to toggle.
			return;
		}
		// Trimming makes whitespace-only content count as empty. For example, an address accepted
		// by Utils.isValidEmail with content of two spaces still keeps the button invisible.
		if (Utils.isValidEmail(mEmailEdditext.getText().toString().trim()) && !mContentEdditext.getText().toString().trim().equalsIgnoreCase("")) {
			ibSendEmail.setVisibility(View.VISIBLE);
		} else {
			ibSendEmail.setVisibility(View.INVISIBLE);
		}
	}
}
