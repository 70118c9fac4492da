/*
 * Manages the user's payment receiving email: it shows either an add prompt or the stored email,
 * takes a new address in a dialog, and saves it to the user's Parse UserProfile. onCreateView
 * binds the views, and initView chooses which rows to show from the app preference. A Done tap
 * validates the input. addAccount then looks up the profile by user id, and saveReceivingEmail
 * saves it; only on success does it update the preference and the displayed text. Validation,
 * query and save failures all go through one reusable error dialog. The fees button opens
 * SellingFeesActivity, and back returns to MeFragment.
 */
package io.fruitful.helpmebuy.ui.me.payment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.IBackFragment;
import io.fruitful.helpmebuy.ui.IChangeActionBar;
import io.fruitful.helpmebuy.ui.me.MeFragment;
import io.fruitful.helpmebuy.ui.me.profile.changepassword.ChangePasswordFragment;
import io.fruitful.helpmebuy.utils.StringUtils;
import io.fruitful.helpmebuy.utils.TextUtils;
import io.fruitful.helpmebuy.utils.Utils;
import io.fruitful.helpmebuy.widgets.ClickSpan;

public final class PaymentFragment extends BaseSherlockFragment implements View.OnClickListener, IActionAddAccount {

	private static final String TAG = "PaymentFragment";

	private static final String TAG_DIALOG = "AddAccountDialogFragment";
	private static final String KEY_CONTENT = TAG + ":Content";
	private RelativeLayout mRlLoading;
	private RelativeLayout mRlNoAccounts;
    private TextView mTvTitleAddAccount;
    private RelativeLayout mRlAccounts;
    private TextView mTvAccount;
    /**
     * The email field and the Cancel and Done views belong to the add dialog's layout and are
     * rebound each time that dialog is built.
     */
    private EditText mEtEmail;
    private TextView mTvCancelAdd;
    private TextView mTvDoneAdd;
    private Button mBtnSellingFees;
    private TextView mTvSignupPayPalAccount;
    /**
     * Kept so that repeated taps don't stack dialogs: each show method opens a new dialog only
     * when no earlier one is showing.
     */
    private AlertDialog mAlertDialogAdd;
    private AlertDialog mAlertDialogError;

    public static PaymentFragment newInstance() {
		return new PaymentFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		initControl();
	}

	@Override
	protected void initControl() {
		super.initControl();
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
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.layout_payment_fragment, container, false);

		mRlLoading = (RelativeLayout) rootView.findViewById(R.id.rlLoading);
		mTvTitleAddAccount = (TextView) rootView.findViewById(R.id.tvTitleAddAccount);
		mRlNoAccounts = (RelativeLayout) rootView.findViewById(R.id.rlNoAccounts);
		mRlAccounts = (RelativeLayout) rootView.findViewById(R.id.rlAccounts);
		mTvAccount = (TextView) rootView.findViewById(R.id.tvAccount);
		mTvSignupPayPalAccount = (TextView)rootView.findViewById(R.id.tvSignUpPaymentFragment);
		// The sign-up hint is hidden only when the stored email passes Utils.isValidEmail. A
		// stored but invalid email still shows the hint, while initView treats any non-empty email
		// as an account.
		if (HMBApplication.getInstance().mHMBPref != null && HMBApplication.getInstance().mHMBPref.getReceivingEmailUser() != null && Utils.isValidEmail(HMBApplication.getInstance().mHMBPref.getReceivingEmailUser())) {
		    mTvSignupPayPalAccount.setVisibility(View.GONE);
		} else {
		    mTvSignupPayPalAccount.setVisibility(View.VISIBLE);
		    mTvSignupPayPalAccount.setText(Html.fromHtml(getString(R.string.signup_paypal_account)));
            // Makes the sign-up phrase inside the HTML text clickable; tapping it opens the
            // sign-up page in a browser.
            TextUtils.clickify(mTvSignupPayPalAccount, getResources().getString(R.string.signup_now_for_free), new ClickSpan.OnClickListener() {

                @Override
                public void onClick() {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.com/vn/webapps/mpp/get-started"));
                    startActivity(browserIntent);
                }
            });
		}
		mBtnSellingFees = (Button) rootView.findViewById(R.id.btnSellingFees);
		mTvTitleAddAccount.setOnClickListener(this);
		mRlAccounts.setOnClickListener(this);
		mBtnSellingFees.setOnClickListener(this);
		// Must run after every view above is bound, because it sets their visibility and the
		// account text.
		initView();
		return rootView;
	}

	@Override
	protected void initView() {
	    super.initView();
        // Any stored email, valid or not, hides the add prompt and shows the account row. With no
        // stored email (HMBPref gives "") the layout's default visibility stays.
        if (HMBApplication.getInstance().mHMBPref != null && HMBApplication.getInstance().mHMBPref.getReceivingEmailUser() != null
                && !"".equals(HMBApplication.getInstance().mHMBPref.getReceivingEmailUser())) {

            if (mTvTitleAddAccount != null) {
                mTvTitleAddAccount.setVisibility(View.GONE);
            }

            if (mRlNoAccounts != null) {
                mRlNoAccounts.setVisibility(View.GONE);
            }
            mTvAccount.setText(HMBApplication.getInstance().mHMBPref.getReceivingEmailUser());
            if (mRlAccounts != null) {
                mRlAccounts.setVisibility(View.VISIBLE);
            }
        }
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
			// Uses the profile action bar layout and hides its save button, which leaves back as
			// the only action.
			View actionBarView = mActivity.getLayoutInflater().inflate(R.layout.layout_actionbar_profile, null);
			mActionBar.setCustomView(actionBarView);
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			if (HMBApplication.getInstance().mHMBPref != null && mActionBar != null) {
				TextView tvTitle = (TextView) actionBarView.findViewById(R.id.tvTitle);
				tvTitle.setText(getResources().getString(R.string.title_payment_account));
				Button btSave = (Button) actionBarView.findViewById(R.id.btSave);
				ImageButton ibArrowBack = (ImageButton) actionBarView.findViewById(R.id.ibArrowBack);
				btSave.setVisibility(View.GONE);
				ibArrowBack.setOnClickListener(this);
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
				    // hideKeyboard does anything only while the add dialog holds focus; the return
				    // to MeFragment needs an attached activity.
				    hideKeyboard();
					backToFragmentPrevious();
				}
				break;
			case R.id.tvCancelAdd:
                if (getActivity() != null && mAlertDialogAdd != null && mAlertDialogAdd.isShowing()) {
                    hideKeyboard();
                    mAlertDialogAdd.dismiss();
                }
				break;
			case R.id.tvDoneAdd:
                if (getActivity() != null) {
                    // An empty field and one rejected by StringUtils.isEmailValid both lead to the
                    // error dialog. Only a passing value starts addAccount.
                    if (mEtEmail != null && mEtEmail.getText() != null && !"".equals(mEtEmail.getText().toString()) && StringUtils.isEmailValid(mEtEmail.getText().toString())) {
                        addAccount(mEtEmail.getText().toString());
                    } else {
                        showDialogError("", getResources().getString(R.string.content_error_email));
                    }
                    // The add dialog closes whether or not the email passed. After an error the
                    // user must reopen it, and it is then pre-filled from the stored email rather
                    // than the rejected text.
                    if (mAlertDialogAdd != null && mAlertDialogAdd.isShowing()) {
                        hideKeyboard();
                        mAlertDialogAdd.dismiss();
                    }
                    
                }
                break;
			case R.id.rlChangePassword:
				if (getActivity() != null) {
					BaseSherlockFragment changePasswordFragment = new ChangePasswordFragment();
					mIChangePositionPage.onSwitchToPage(changePasswordFragment, 3);
				}
				break;
			case R.id.tvTitleAddAccount:
			    if (getActivity() != null) {
                    showDialogAddAccount();
                }
				break;
			// Tapping the existing account opens the same dialog, so editing and adding share one
			// path.
			case R.id.rlAccounts:
                if (getActivity() != null) {
                    showDialogAddAccount();
                }
                break;
			case R.id.btnSellingFees:
                Intent i = new Intent(mActivity, SellingFeesActivity.class);
                mActivity.startActivity(i);
                break;
		}
	}
	
	/**
	 * The prompt and empty-state rows are hidden, and the account row shown, before the query
	 * returns. The callback restores them only when no email is stored. The query matches
	 * UserProfile by the stored user object id and takes the first result.
	 */
	private void addAccount(final String email) {
	    if (email != null) {
            if (mTvTitleAddAccount != null) {
                mTvTitleAddAccount.setVisibility(View.GONE);
            }
            if (mRlNoAccounts != null) {
                mRlNoAccounts.setVisibility(View.GONE);
            }
            ParseQuery<UserProfile> query = null;
            if (mTvAccount != null) {
                query = ParseQuery.getQuery("UserProfile");
            }
            query.whereEqualTo("userId", HMBApplication.getInstance().getHMBPref().getObjectIdUser());
            query.getFirstInBackground(new GetCallback<UserProfile>() {

                @Override
                public void done(final UserProfile userProfile, ParseException e) {
                    // A query error or a missing profile restores the add prompt when no email is
                    // stored and shows an error dialog.
                    if (e == null && userProfile != null) {
                        // This sets the email only on the fetched object in memory; it reaches the
                        // server and the preference through saveReceivingEmail.
                        userProfile.setReceivingEmail(email);
                        saveReceivingEmail(userProfile);
                    } else {
                        if (HMBApplication.getInstance().mHMBPref == null || HMBApplication.getInstance().mHMBPref.getReceivingEmailUser() == null
                                || "".equals(HMBApplication.getInstance().mHMBPref.getReceivingEmailUser())) {
                            if (mTvTitleAddAccount != null) {
                                mTvTitleAddAccount.setVisibility(View.VISIBLE);
                            }
                            if (mRlNoAccounts != null) {
                                mRlNoAccounts.setVisibility(View.VISIBLE);
                            }
                            if (mRlAccounts != null) {
                                mRlAccounts.setVisibility(View.GONE);
                            }
                        }
                        // When the exception carries no message, or there is only a null profile,
                        // the error dialog opens with empty title and content.
                        showDialogError("", e != null && e.getMessage() != null ? e.getMessage() : "");
                    }
                }
            });
            // Runs right after the query starts, not after it finishes, so the account row keeps
            // its previous text until the save succeeds.
            if (mRlAccounts != null) {
                mRlAccounts.setVisibility(View.VISIBLE);
            }
        }
	}
	
	
	/**
	 * The preference and the displayed email change only after a successful save. A failed save
	 * leaves the old stored email in place and shows the error.
	 */
	private void saveReceivingEmail(final UserProfile userProfile) {
	    userProfile.saveInBackground(new SaveCallback() {
            
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    if (HMBApplication.getInstance().mHMBPref != null) {
                        HMBApplication.getInstance().mHMBPref.setReceivingEmailUser(userProfile.getReceivingEmail());
                    }
                    if (mTvAccount != null) {
                        mTvAccount.setText(userProfile.getReceivingEmail());
                    }
                } else {
                    showDialogError("", e.getMessage() != null ? e.getMessage() : "");
                }
            }
        });
	}
	
	private void showDialogAddAccount() {
        // A dialog that is already showing is left as it is; otherwise a new one is built from a
        // fresh layout and replaces the earlier reference.
        if (getActivity() != null && (mAlertDialogAdd == null || !mAlertDialogAdd.isShowing())) {
            LayoutInflater inflator = getActivity().getLayoutInflater();
            View view = inflator.inflate(R.layout.layout_add_account_dialog, null);
            mEtEmail = (EditText) view.findViewById(R.id.etEmail);
            if (HMBApplication.getInstance().mHMBPref != null && HMBApplication.getInstance().mHMBPref.getReceivingEmailUser() != null) {
                mEtEmail.setText(HMBApplication.getInstance().mHMBPref.getReceivingEmailUser());
            }
            mTvCancelAdd = (TextView) view.findViewById(R.id.tvCancelAdd);
            mTvDoneAdd = (TextView) view.findViewById(R.id.tvDoneAdd);
            mTvCancelAdd.setOnClickListener(this);
            mTvDoneAdd.setOnClickListener(this);
            // Not cancelable, so the dialog closes only through Cancel or Done, and both go
            // through onClick.
            mAlertDialogAdd = new AlertDialog.Builder(mActivity).setView(view).setCancelable(false).create();
            mAlertDialogAdd.show();
        }
    }
	
	private void showDialogError(String title, String content) {
        // While one error dialog is open, further errors are dropped rather than queued.
        if (getActivity() != null && (mAlertDialogError == null || !mAlertDialogError.isShowing())) {
            LayoutInflater inflator = getActivity().getLayoutInflater();
            View view = inflator.inflate(R.layout.layout_popup_discover, null);
            TextView tvTitle = (TextView) view.findViewById(R.id.tvTitlePopup);
            TextView tvContent = (TextView) view.findViewById(R.id.tvContentPopup);
            tvTitle.setText(title);
            // Content is parsed as HTML, so markup characters in an exception message are rendered
            // as markup.
            tvContent.setText(Html.fromHtml(content));
            Button btnConfirm = (Button) view.findViewById(R.id.btnOk);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    mAlertDialogError.dismiss();
                }
            });
            // Cancelable, unlike the add dialog, so either back or the OK button closes it.
            mAlertDialogError = new AlertDialog.Builder(mActivity).setView(view).setCancelable(true).create();
            mAlertDialogError.show();
        }
        
    }

	/**
	 * Always builds a new MeFragment and asks the page host to show it at position 3.
	 */
	private void backToFragmentPrevious() {
		MeFragment meFragment = MeFragment.newInstance();
		mIChangePositionPage.onSwitchToPage(meFragment, 3);

	}

    @Override
    public void onAddAcount(String email) {
        
    }
    
    /**
     * Hide keyboard for the focused view of the add account dialog.
     */
    private void hideKeyboard() {
        if (mAlertDialogAdd != null) {
            // The focused view in the dialog's window supplies the window token; when nothing is
            // focused, no hide call is made.
            View view = mAlertDialogAdd.getCurrentFocus();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) mActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 2);
            }
        }
    }
}
