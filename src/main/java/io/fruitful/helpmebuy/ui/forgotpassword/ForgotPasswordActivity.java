/*
 * Lets a user request a password reset email through Parse and reports the result. Tapping the
 * send button checks the typed address: an invalid one opens an error popup, and a valid one is
 * passed to ParseUser.requestPasswordResetInBackground. The reset callback never touches views
 * itself. It posts numbered messages to handleUpdate, which shows or hides the loading overlay,
 * shows a toast on failure, or opens a confirm box on success. The callback and the handler share
 * mError, which must be written before message 1 is sent.
 */
package io.fruitful.helpmebuy.ui.forgotpassword;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.actionbarsherlock.app.ActionBar;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.ui.BaseSherlockActivity;

/**
 * ForgotPasswordActivity Activity.
 */
public class ForgotPasswordActivity extends BaseSherlockActivity implements View.OnClickListener {

	@SuppressWarnings("unused")
	private static final String TAG = ForgotPasswordActivity.class.getSimpleName();

	private EditText mEtEmail;

	private AlertDialog mAlertDialog;

	private AlertDialog mAlertDialogError;

	private RelativeLayout mRlLoading, mRlForgotPassword;

	/**
	 * Holds the exception text from the last failed reset request; it starts empty and only the
	 * message 1 case in handleUpdate reads it.
	 */
	private String mError = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.layout_actionbar_forgot_password,
				null);

		mActionBar.setCustomView(view);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// setContentView must come before initView, because the findViewById calls there look up
		// views in this layout and would return null otherwise.
		setContentView(R.layout.layout_forgot_password_activity);
		initControll();
		initView();

	}
	
	@Override
	protected void initControll() {
		super.initControll();
	}

	// message codes: 0 finish loading, 1 error, 2 start loading, 3 reset email sent
	Handler handleUpdate = new Handler() {

		// The no-argument Handler binds to the looper of the thread that constructs the activity,
		// so these cases run there one at a time, in the order sent; each re-checks getBaseContext
		// before touching views or dialogs.
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 2:
				if (getBaseContext() != null) {
					startLoading();
				}
				break;

			case 0:
				if (getBaseContext() != null) {
					finishLoading();
				}
				break;

			case 1:
				if (getBaseContext() != null) {
					// Picks the toast by whether the exception text contains the not_email string
					// at an index above 0; every other failure gets the generic reset-error
					// message.
					if (mError.indexOf(getString(R.string.not_email)) > 0) {
						showToast(mActivity, getResources().getString(R.string.not_email_message));
					} else {
						showToast(mActivity, getResources().getString(R.string.title_error_reset_password));
					}
				}
				break;

			case 3:
				if (getBaseContext() != null) {
					// A success box still on screen from an earlier request is dismissed first, so
					// a second success replaces it instead of stacking another dialog.
					if (mAlertDialog != null && mAlertDialog.isShowing()) {
						mAlertDialog.dismiss();
						mAlertDialog = null;
					}

					// create button for alert dialog
					mAlertDialog = createConfirmBox(getString(R.string.title_email_forgot),
							getString(R.string.content_email_forgot));

					// show alert dialog
					mAlertDialog.show();
				}
				break;

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * start loading
	 */
	private void startLoading() {
		mRlLoading.setVisibility(View.VISIBLE);
	}

	/**
	 * finish loading
	 */
	private void finishLoading() {
		mRlLoading.setVisibility(View.GONE);
	}

	@Override
	protected void initView() {
		super.initView();
		ImageButton ibArrowBack = (ImageButton) findViewById(R.id.ibArrowBack);
		Button ibSendEmail = (Button) findViewById(R.id.ibSendEmail);
		ibArrowBack.setOnClickListener(this);
		ibSendEmail.setOnClickListener(this);
		mRlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
		mRlForgotPassword = (RelativeLayout) findViewById(R.id.rlForgotPassword);

		mEtEmail = (EditText) findViewById(R.id.etEmail);
	}

	private boolean checkEmail(EditText etEmail) {
		if (etEmail != null) {
			CharSequence email = etEmail.getText();

			// A null field or empty text yields false without running the pattern.
			if (!TextUtils.isEmpty(email)) {
				Pattern pattern = Patterns.EMAIL_ADDRESS;

				Matcher matcher = pattern.matcher(email);

				return matcher.matches();
			}
		}
		return false;

	}

	private void showDialogError(String title, String body) {

		if (getBaseContext() != null) {

			View dialogView = getLayoutInflater().inflate(R.layout.layout_popup_discover, null);

			TextView tvTitle = (TextView) dialogView.findViewById(R.id.tvTitlePopup);
			TextView tvContent = (TextView) dialogView.findViewById(R.id.tvContentPopup);

			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(title);

			// The body is parsed as HTML, so markup in the string resource is rendered rather than
			// shown literally.
			tvContent.setText(Html.fromHtml(body));

			Button btnConfirm = (Button) dialogView.findViewById(R.id.btnOk);
			btnConfirm.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Dismisses whatever dialog mAlertDialogError refers to at click time; each
					// call to showDialogError replaces that field with its new dialog.
					mAlertDialogError.dismiss();
				}
			});

			mAlertDialogError = new AlertDialog.Builder(this).setView(dialogView).setCancelable(true).create();

			mAlertDialogError.show();
		}
	}

	// xử lý quên mật khẩu
	private void sendEmail() {
		if (!checkEmail(mEtEmail)) {
			showDialogError(getResources().getString(R.string.title_error_invalid_email_address),
					getResources().getString(R.string.content_error_invalid_email_address));

		} else {
			// show loading
			handleUpdate.sendEmptyMessage(2);
			// The address sent to Parse is trimmed, while checkEmail validated the untrimmed text.
			String email = mEtEmail.getText().toString().trim();
			ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {

				@Override
				public void done(ParseException e) {
					// Loading is hidden first in every outcome; because the handler takes messages
					// in order, the overlay is gone before the toast or the confirm box appears.
					handleUpdate.sendEmptyMessage(0);
					if (e == null) {
						// An email was successfully sent with reset
						// instructions.

						handleUpdate.sendEmptyMessage(3);

					} else {

						// mError is set before message 1 is sent so that the handler reads this
						// failure's text.
						mError = e.toString();
						handleUpdate.sendEmptyMessage(1);

					}
				}

			});
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibArrowBack:
			this.finish();
			break;

		case R.id.ibSendEmail:
			sendEmail();
			break;

		default:
			break;
		}

	}

	/**
	 * create popup to confirm
	 * 
	 * @param title
	 * @param body
	 * @return alert dialog
	 */
	private AlertDialog createConfirmBox(String title, String body) {

		// Built non-cancelable, so the back key does not close it and only its two buttons do.
		final AlertDialog instance = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Panel).create();
		instance.setCancelable(false);
		instance.setTitle(title);
		instance.setMessage(body);
		// when click OK button
		instance.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.title_ok),
				new DialogInterface.OnClickListener() {
					// The negative slot carries the OK label: it closes the dialog and also
					// finishes the activity.
					public void onClick(DialogInterface dialog, int which) {

						instance.dismiss();
						ForgotPasswordActivity.this.finish();

					}
				});

		// when click cancel button
		instance.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					// The positive slot carries the cancel label and only closes the dialog,
					// leaving the form open for another request.
					public void onClick(DialogInterface dialog, int which) {
						instance.dismiss();
					}
				});

		return instance;
	}

}
