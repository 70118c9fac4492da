/*
 * Lets the signed-in user change their password using three fields: old, new and repeat. One
 * shared text watcher enables the Save button only while all three fields hold at least six
 * characters. Save lives in the custom action bar, which is built when the fragment becomes
 * visible. On Save, the MD5 hash of the typed old password must equal the hash kept in the app
 * preferences, new and repeat must match, and the new hash must differ from the stored one. The
 * current Parse user is then fetched, given the new password and saved, and on success the stored
 * hash is replaced; a Handler shows and dismisses a loading dialog around these calls.
 */
package io.fruitful.helpmebuy.ui.me.profile.changepassword;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.actionbarsherlock.app.ActionBar;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.IBackFragment;
import io.fruitful.helpmebuy.ui.IChangeActionBar;
import io.fruitful.helpmebuy.ui.login.LoginActivity;
import io.fruitful.helpmebuy.ui.me.profile.MyProfileFragment;
import io.fruitful.helpmebuy.ui.quickwant.QuickWantActivity;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.Utils;

public final class ChangePasswordFragment extends BaseSherlockFragment implements View.OnClickListener {

	/** Constant: TAG */
	private static final String TAG = "ChangePasswordFragment";

	/** Constant: KEY_CONTENT */
	private static final String KEY_CONTENT = "ChangePasswordFragment:Content";

	/** attribute: RelativeLayout mRlLoading */
	private RelativeLayout mRlLoading;
	
	/** attribute: EditText mEtOldPassword */
	private EditText mEtOldPassword;

	/** attribute: EditText mEtNewPassword */
	private EditText mEtNewPassword;

	/** attribute: EditText mEtRepeatNewPassword */
	private EditText mEtRepeatNewPassword;

	/** attribute: Button mBtSave */
	private Button mBtSave;

	/** attribute: text watcher */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// mBtSave is assigned only once setUserVisibleHint builds the action bar, so edits
			// made before then change nothing. Whether new and repeat match is not checked here;
			// that happens on Save. Example: "abc12" (five characters) in any field keeps Save
			// disabled, while six or more characters in all three fields enable it.
			if (mBtSave != null) {
				if (mEtOldPassword != null && mEtNewPassword != null
						&& mEtRepeatNewPassword != null
						&& mEtOldPassword.getText() != null
						&& mEtNewPassword.getText() != null
						&& mEtRepeatNewPassword.getText() != null
						&& !"".equals(mEtOldPassword.getText().toString())
						&& !"".equals(mEtNewPassword.getText().toString())
						&& !"".equals(mEtRepeatNewPassword.getText().toString())
						&& mEtOldPassword.getText().toString().length() >= 6
						&& mEtNewPassword.getText().toString().length() >= 6
						&& mEtRepeatNewPassword.getText().toString().length() >= 6) {
					mBtSave.setEnabled(true);
				} else {
					mBtSave.setEnabled(false);
				}
			}
		}
	};

	/** attribute: progressDialog */
	private DialogLoading progressDialog;

	/**
	 * Construction
	 */
	public ChangePasswordFragment() {
	}

	/**
	 * On new instance
	 * 
	 * @return ChangePasswordFragment
	 */
	public static ChangePasswordFragment newInstance() {
		return new ChangePasswordFragment();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		initControl();
	}

	@Override
	protected void initControl() {
		super.initControl();
		// The action bar callback copies the title stored in the preferences into the tvTitle view
		// of the current custom action bar, and does nothing while either is missing. The back
		// callback returns to the profile page just as the arrow button does.
		mIChangeActionBar = new IChangeActionBar() {

			@Override
			public void onChangeActionBar() {
				if (HMBApplication.getInstance().mHMBPref != null
						&& mActionBar != null
						&& mActionBar.getCustomView() != null) {
					TextView tvTitle = (TextView) mActionBar.getCustomView()
							.findViewById(R.id.tvTitle);
					tvTitle.setText(HMBApplication.getInstance().mHMBPref
							.getTitleActionBar());
				}
			}
		};
		// Handle header
		mIBackFragment = new IBackFragment() {

			@Override
			public void onBackFragment() {
				backToFragmentPrevious();
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The three password fields share one watcher, so editing any of them re-checks the Save
		// button against all three.
		View rootView = inflater.inflate(R.layout.layout_change_password_fragment,
				container, false);
		
		mRlLoading = (RelativeLayout)rootView.findViewById(R.id.rlLoading);
		mEtOldPassword = (EditText)rootView.findViewById(R.id.etOldPassword);
		mEtNewPassword = (EditText)rootView.findViewById(R.id.etNewPassword);
		mEtRepeatNewPassword = (EditText)rootView.findViewById(R.id.etRepeatNewPassword);
		// Bind event
		mEtOldPassword.addTextChangedListener(textWatcher);
		mEtNewPassword.addTextChangedListener(textWatcher);
		mEtRepeatNewPassword.addTextChangedListener(textWatcher);
		return rootView;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i("ChangePasswordFragment:Content", "onActivityCreated");
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// A fresh action bar layout is inflated and installed each time the fragment becomes
			// visible, and this is where mBtSave is obtained; the back arrow and Save both route
			// to onClick.
			View actionBarView = mActivity.getLayoutInflater().inflate(
					R.layout.layout_actionbar_profile, null);

			mActionBar.setCustomView(actionBarView);
			// Show custom view only
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			if (HMBApplication.getInstance().mHMBPref != null
					&& mActionBar != null) {
				TextView tvTitle = (TextView) actionBarView
						.findViewById(R.id.tvTitle);
				tvTitle.setText(getResources().getString(R.string.title_change_password));
				ImageButton ibArrowBack = (ImageButton) actionBarView
						.findViewById(R.id.ibArrowBack);
				ibArrowBack.setOnClickListener(this);

				mBtSave = (Button) actionBarView.findViewById(R.id.btSave);
				mBtSave.setOnClickListener(this);
				// Save starts disabled on every rebuild, and only the next edit of a field re-runs
				// the watcher that can enable it.
				mBtSave.setEnabled(false);
			}
		}
	}


	/**
	 * Start loading
	 */
	private void startLoading() {
		
		// Toggles the inline loading overlay found in onCreateView, which is separate from the
		// dialog driven by handleUpdateDialog.
		mRlLoading.setVisibility(View.VISIBLE);

	}

	/**
	 * Finish loading
	 */
	private void finishLoading() {
		mRlLoading.setVisibility(View.GONE);

	}

	/**
	 * handle event for dialog loading
	 */
	Handler handleUpdateDialog = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 lazily creates the loading dialog and shows it, not cancelable by outside
			// taps. Message 1 dismisses it only if it is showing, so a 1 with no visible dialog
			// does nothing. Messages are handled on the looper of the thread that created the
			// fragment.
			switch (msg.what) {
			case 0:
				if (progressDialog == null) {
					progressDialog = new DialogLoading(mActivity);
				}
				progressDialog.show();
				progressDialog.setCanceledOnTouchOutside(false);
				break;
			case 1:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ibArrowBack:
			if (getActivity() != null) {
				backToFragmentPrevious();
			}
			break;
		// A user counts as logged in when the preferences hold a non-empty user object id; such
		// users go straight to QuickWantActivity, and others are sent to LoginActivity for a
		// result with request code 92.
		case R.id.ibQuickWant: {
			if (HMBApplication.getInstance().mHMBPref != null) {
				if (HMBApplication.getInstance() != null
						&& HMBApplication.getInstance().mHMBPref
								.getObjectIdUser() != null
						&& !"".equals(HMBApplication.getInstance().mHMBPref
								.getObjectIdUser())) {
					// User registed and login success
					gotoActivity(mActivity, QuickWantActivity.class);

				} else {
					// User haven't login
					gotoActivityForResult(mActivity, LoginActivity.class,
							92);
				}
			}
			break;
		}
		case R.id.btSave: {
			// The old password is checked by hashing the typed text with MD5 and comparing it to
			// the hash stored in preferences, with no network call. A mismatch between new and
			// repeat falls to the same else branch and shows the wrong-password alert.
			if (HMBApplication.getInstance().getHMBPref().getPassword().equals(Utils.getMd5Hash(mEtOldPassword
					.getText().toString()))
					&& mEtNewPassword.getText().toString()
							.equals(mEtRepeatNewPassword.getText().toString())) {
				// Hashing the new password and comparing it with the stored hash rejects a new
				// password equal to the current one before any network call.
				if(HMBApplication.getInstance().getHMBPref().getPassword().equals(Utils.getMd5Hash(mEtNewPassword
						.getText().toString()))) {	// New password is the same as the old one
					Utils.showAlert(mActivity, getString(R.string.error), getString(R.string.new_password_should_be_different),
							getString(R.string.title_ok)); 
				} else {
					// Queries users for the one whose objectId matches ParseUser.getCurrentUser();
					// the new password is applied to the object this query returns.
					ParseQuery<ParseUser> userParseQuery = ParseUser
							.getQuery();
					userParseQuery.whereEqualTo("objectId",
							ParseUser.getCurrentUser().getObjectId());
					// Show loading
					handleUpdateDialog.sendEmptyMessage(0);
					// Message 0 has just shown the dialog, and every path through the callbacks
					// below sends message 1 to dismiss it before showing its alert.
					userParseQuery.getFirstInBackground(new GetCallback<ParseUser>() {

						@Override
						public void done(ParseUser parseUser, ParseException e) {
							if (parseUser != null) {
								// The new password is read from the field when the fetch
								// completes, not when Save was tapped, and read again when the
								// save succeeds.
								parseUser.setPassword(mEtNewPassword.getText().toString());
								parseUser.saveInBackground(new SaveCallback() {
									@Override
									public void done(ParseException e) {
										// Hide loading
										handleUpdateDialog
												.sendEmptyMessage(1);
										// The stored hash is replaced with the MD5 of the new
										// password only after a successful save, so a later change
										// must type this new password as the old one; on failure
										// the old hash stays.
										if (e == null) {
											// Change password success
											HMBApplication.getInstance().getHMBPref().setPassword(Utils.getMd5Hash(mEtNewPassword.getText().toString()));
											// Show dialog info notify change password
											// is success
											Utils.showAlert(
													mActivity,
													mActivity.getString(R.string.done),
													mActivity.getString(R.string.successful_change_password),
													mActivity.getString(R.string.title_ok));
										} else {
											// Change password false
											// Show dialog info notify error
											Utils.showAlert(
													mActivity,
													mActivity.getString(R.string.error),
													mActivity.getString(R.string.error_change_password),
													mActivity.getString(R.string.title_ok));
										}
										
									}
								});
							} else {
								// Hide loading
								handleUpdateDialog
										.sendEmptyMessage(1);
								// Show dialog info notify error
								Utils.showAlert(
										mActivity,
										mActivity.getString(R.string.error),
										mActivity.getString(R.string.error_change_password),
										mActivity.getString(R.string.title_ok));
							}
							
							
						}
					});
				}
			} else {
				Utils.showAlert(mActivity, getString(R.string.error),
						getString(R.string.wrong_password),
						getString(R.string.title_ok));
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Back to fragment previous
	 */
	private void backToFragmentPrevious() {
		// Each call builds a new MyProfileFragment and asks the page switcher to show it at
		// position 3.
		MyProfileFragment myProfileFragment = MyProfileFragment.newInstance();
		mIChangePositionPage.onSwitchToPage(myProfileFragment,
				3);
	}
}
