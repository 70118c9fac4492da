/*
 * Creates accounts along three paths, chosen in onCreate by intent extras: a plain email sign-up,
 * or finishing the current Parse user reached through Facebook or Twitter login. A text watcher
 * turns the register button on, and onClick sends it to register, registerFacebook or
 * registerTwitter. Each checks the name and email fields, saves the Parse user, then saves a
 * UserProfile and default UserPreference, subscribes to a chat push channel, copies account data
 * into HMBPref and finishes with result 9. On the plain and Twitter paths, a photo from the
 * gallery or camera is cropped, kept in KBitmapFactory under mPhotoKey and uploaded with the
 * profile. The handleUpdate handler shows and hides a loading dialog around these steps.
 */
package io.fruitful.helpmebuy.ui.signup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParsePush;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.UserPreference;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.prefs.HMBPref;
import io.fruitful.helpmebuy.ui.BaseSherlockActivity;
import io.fruitful.helpmebuy.ui.TermAndConditionActivity;
import io.fruitful.helpmebuy.ui.quickwant.takephoto.CropPhotoActivity;
import io.fruitful.helpmebuy.utils.ChatUtils;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.FileUtils;
import io.fruitful.helpmebuy.utils.InternalStorageProvider;
import io.fruitful.helpmebuy.utils.KBitmapFactory;
import io.fruitful.helpmebuy.utils.TextUtils;
import io.fruitful.helpmebuy.utils.Utils;
import io.fruitful.helpmebuy.widgets.ClickSpan;
import io.fruitful.helpmebuy.widgets.RoundedImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class SignUpActivity extends BaseSherlockActivity implements
		View.OnClickListener {

	// widgets
	private EditText mEtUsername, mEtEmail, mEtPassword;
	private EditText mEtFirstName, mEtLastName, mEtPhoneNumber;
	private RoundedImageView mIvAvatar;
	private TextView mTvTermAndConditionSignUp, mTvTitleMobileNumber;
	private Button mBtRegister;
	private RelativeLayout mRlLoading, mRlSignUp;
	/**
	 * Photo file shared by startPicturesOptionDialog (which creates it), onActivityResult (which
	 * fills and decodes it) and startCropImage.
	 */
	protected File mFile;
	/**
	 * KBitmapFactory key for the chosen avatar; it is set only when the user picks gallery or
	 * camera, and updateUserProfile and updateUserProfileWithTwitter read the bitmap through it.
	 */
	private String mPhotoKey;
	// The account of an earlier try whose profile save failed: a retry saves only the profile.
	private ParseUser mSignedUpUser;
	private String[] mNameCreatePolls;
	private AlertDialog mAlertDialogError;

	private final static String TAG = "SignUpActivity";
	/**
	 * Result codes of checkPassword, matched in the switch in register.
	 */
	private final int PASSWORD_SUCCESS = 0;
	private final int PASSWORD_TOO_SHORT = 2;
	private final int PASSWORD_NULL = 3;
	private DialogLoading progressDialog;
	private ParseException e;
	private GraphUser mFacebookUser;

	/**
	 * Set in onCreate from the intent extras; both flags make the text watcher keep the register
	 * button on, and make back navigation delete the current Parse user.
	 */
	private boolean mIsFromTwitter;

	private boolean mIsFromFacebook;

	/**
	 * Message 0 shows a loading dialog, first dismissing and dropping any that is already showing
	 * so a fresh one is built; message 1 dismisses it but keeps the instance. Case 1 falls through
	 * to default, which does nothing.
	 */
	Handler handleUpdate = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				if (progressDialog == null) {
					progressDialog = new DialogLoading(SignUpActivity.this);
				}
				progressDialog.show();
				progressDialog.setCanceledOnTouchOutside(false);
				break;

			case 1:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View actionBarView = this.getLayoutInflater().inflate(
				R.layout.layout_actionbar_sign_up, null);
		mActionBar.setCustomView(actionBarView);
		// show the custom view only
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		setContentView(R.layout.layout_sign_up_activity);
		initControll();
		initView();

		// initView must run first, because both fetch helpers write into the EditText fields it
		// looks up.
		if (getIntent().hasExtra("isFromFacebook")) {
			// The Graph request is async, so mIsFromFacebook is already true when its callback
			// fills the fields and fires the text watcher.
			fetchDataFromFacebook();
			mIsFromFacebook = true;
			mEtEmail.setEnabled(false);
			hidePassword();
		}

		if (getIntent().hasExtra("isFromTwitter")) {
			// The screen name is written before mIsFromTwitter is set, so the watcher run caused
			// by that write sees the flag as false; the button only turns on with the next edit.
			fetchDataFromTwitter();
			mIsFromTwitter = true;
			hidePassword();
		}
	}

	/**
	 * Each country_codes entry is read as "prefix,ISO". The SIM's upper-cased ISO code is compared
	 * with the second field, and the first match returns the prefix with a plus sign; for example,
	 * an entry "44,GB" with a SIM ISO of "gb" gives "+44". It returns an empty string when no
	 * entry matches.
	 */
	public String getSimDialPrefix() {
		String simCountryIso = "";
		String dialPrefix = "";

		TelephonyManager manager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		simCountryIso = manager.getSimCountryIso().toUpperCase();
		String[] countryCodes = this.getResources().getStringArray(R.array.country_codes);
		for (int i = 0; i < countryCodes.length; i++) {
			String[] fields = countryCodes[i].split(",");
			if (fields[1].trim().equals(simCountryIso.trim())) {
				dialPrefix = fields[0];
				dialPrefix = "+" + dialPrefix;
				break;
			}
		}
		return dialPrefix;
	}

	@Override
	protected void initControll() {
		super.initControll();
	}

	/**
	 * startLoading and finishLoading swap visibility between the loading layout and the form, so
	 * only one of them shows at a time.
	 */
	private void startLoading() {
		mRlSignUp.setVisibility(View.GONE);
		mRlLoading.setVisibility(View.VISIBLE);
	}

	private void finishLoading() {
		mRlLoading.setVisibility(View.GONE);
		mRlSignUp.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initView() {
		super.initView();
		ImageButton ibArrowBack = (ImageButton) findViewById(R.id.ibArrowBack);
		ibArrowBack.setOnClickListener(this);
		mRlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
		mRlSignUp = (RelativeLayout) findViewById(R.id.rlSignUp);
		mIvAvatar = (RoundedImageView) findViewById(R.id.ivAvatar);
		mIvAvatar.setOnClickListener(this);
		mTvTermAndConditionSignUp = (TextView) findViewById(R.id.tvTermAndConditionSignUp);
		mTvTitleMobileNumber = (TextView) findViewById(R.id.tvTitleMobileNumber);
		mEtUsername = (EditText) findViewById(R.id.etUsername);
		mEtEmail = (EditText) findViewById(R.id.etEmail);
		mEtPassword = (EditText) findViewById(R.id.etPassword);
		mEtFirstName = (EditText) findViewById(R.id.edt_firstName);
		mEtLastName = (EditText) findViewById(R.id.edt_lastName);
		mEtPhoneNumber = (EditText) findViewById(R.id.edt_mobileNumber);
		mBtRegister = (Button) findViewById(R.id.btRegister);
		// The button starts off and only the text watcher turns it on, since the three fields it
		// checks start empty.
		mBtRegister.setEnabled(false);
		mEtUsername.addTextChangedListener(mTextWatcher);
		mEtEmail.addTextChangedListener(mTextWatcher);
		mEtPassword.addTextChangedListener(mTextWatcher);
		mBtRegister.setOnClickListener(this);
		mTvTermAndConditionSignUp
				.setText(Html.fromHtml(getString(R.string.title_by_tapping_register)));

		// Makes the terms-of-service phrase inside the sign-up notice a tappable span that opens
		// TermAndConditionActivity.
		TextUtils.clickify(mTvTermAndConditionSignUp, getResources()
				.getString(R.string.title_terms_of_services),
				new ClickSpan.OnClickListener() {
					@Override
					public void onClick() {
						gotoActivity(SignUpActivity.this,
								TermAndConditionActivity.class);
					}
				});
		mTvTitleMobileNumber.setText(getResources().getString
									(R.string.mobile_number));
	}

	/**
	 * A null field, null text or empty text gives PASSWORD_NULL; fewer than six characters gives
	 * PASSWORD_TOO_SHORT. For example, "abcde" (length 5) is too short and "abcdef" passes. The
	 * text is measured before any trimming.
	 */
	private int checkPassword() {
		if (mEtPassword == null || mEtPassword.getText() == null
				|| "".equals(mEtPassword.getText().toString())) {
			return PASSWORD_NULL;
		} else {
			if (mEtPassword.getText().toString().length() < 6) {
				return PASSWORD_TOO_SHORT;
			} else {
				return PASSWORD_SUCCESS;
			}
		}
	}

	/**
	 * Returns true for any non-empty text, whitespace included; register trims the name only
	 * later, when it reads it.
	 */
	private boolean checkUsername() {
		if (mEtUsername == null || mEtUsername.getText() == null
				|| "".equals(mEtUsername.getText().toString())) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * It is false for a null field or empty text, and otherwise true only when the whole text
	 * matches the platform's EMAIL_ADDRESS pattern.
	 */
	private boolean checkEmail(EditText etEmail) {
		boolean isValid = false;

		if (etEmail != null) {
			CharSequence email = etEmail.getText();
			if (!android.text.TextUtils.isEmpty(email)) {
				isValid = Patterns.EMAIL_ADDRESS.matcher(email)
						.matches();
			}
		}

		return isValid;
	}

	/**
	 * The content is rendered as HTML; the dialog is kept in mAlertDialogError so the OK button
	 * can dismiss it. Nothing is shown when there is no base context.
	 */
	private void showDialogError(String title, String content) {

		if (getBaseContext() != null) {
			final View view = getLayoutInflater().inflate(
					R.layout.layout_popup_discover, null);

			TextView tvTitle = (TextView) view.findViewById(R.id.tvTitlePopup);
			TextView tvContent = (TextView) view
					.findViewById(R.id.tvContentPopup);

			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(title);
			tvContent.setText(Html.fromHtml(content));

			Button btnConfirm = (Button) view.findViewById(R.id.btnOk);
			btnConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mAlertDialogError.dismiss();
				}
			});

			// create and show the dialog
			mAlertDialogError = new AlertDialog.Builder(this).setView(view)
					.setCancelable(true).create();
			mAlertDialogError.show();
		}
	}

	/**
	 * Checks run in order: name, then email, then password, and only the first failure is shown.
	 * Both the null and the too-short password cases show the same too-short dialog.
	 */
	private void register() {
		if (!checkUsername()) {
			showDialogError(
					getResources().getString(R.string.title_error_invalid_name),
					getResources().getString(
							R.string.content_error_invalid_name));
		} else if (!checkEmail(mEtEmail)) {
			showDialogError(
					getResources().getString(
							R.string.title_error_invalid_email_address),
					getResources().getString(
							R.string.content_error_invalid_email_address));
		} else {
			switch (checkPassword()) {
			case PASSWORD_SUCCESS:
				// A previous attempt already created the account but failed to save the profile,
				// so this skips the sign-up and retries the profile alone; updateUserPreference is
				// not called again.
				if (mSignedUpUser != null) {
					handleUpdate.sendEmptyMessage(0);
					updateUserProfile(mSignedUpUser);
					break;
				}
				final String mUsername = mEtUsername.getText().toString().trim();
				final String mPassWord = mEtPassword.getText().toString().trim();
				final String mEmail = mEtEmail.getText().toString().trim();

				final ParseUser user = new ParseUser();
				// The email is both the Parse username and the email, and the name field goes into
				// displayName.
				user.setUsername(mEmail);
				user.setPassword(mPassWord);
				user.setEmail(mEmail);
				user.put("displayName", mUsername);

				handleUpdate.sendEmptyMessage(0);

				user.signUpInBackground(new SignUpCallback() {

					@Override
					public void done(ParseException e) {
						if (e == null) {
							// The account is remembered before the profile save, so if that save
							// fails the next tap on Register goes through the retry branch above.
							mSignedUpUser = user;
							updateUserProfile(user);
							updateUserPreference(user);
						} else {
							handleUpdate.sendEmptyMessage(1);
							Log.i("Error Tag", e.toString());
							// Error code 202 selects the signup_fail message, and every other code
							// selects creat_account_fail; the dialog is dismissed first in either
							// case.
							if (e.getCode() == 202) {
								Utils.showAlert(SignUpActivity.this,
										getString(R.string.signup_fail_title),
										getString(R.string.signup_fail),
										getString(R.string.title_ok));
							} else {
								Utils.showAlert(SignUpActivity.this,
										getString(R.string.signup_fail_title),
										getString(R.string.creat_account_fail),
										getString(R.string.title_ok));
							}

						}
					}
				});
				break;
			case PASSWORD_TOO_SHORT:
				showDialogError(
						getResources().getString(
								R.string.title_error_password_is_too_short),
						getResources().getString(
								R.string.content_error_password_is_too_short));
				break;
			case PASSWORD_NULL:
				showDialogError(
						getResources().getString(
								R.string.title_error_password_is_too_short),
						getResources().getString(
								R.string.content_error_password_is_too_short));
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Builds the profile from the form fields, linked to the user by objectId. The loading dialog
	 * is dismissed in the save callback whatever the outcome. On failure it shows an alert and
	 * returns, leaving the screen open for a retry; on success it caches the account locally and
	 * finishes.
	 */
	private void updateUserProfile(final ParseUser user) {
		String firstName = mEtFirstName.getText().toString().trim();
		String lastName = mEtLastName.getText().toString().trim();
		String phoneNumber = mEtPhoneNumber.getText().toString().trim();
		String userName = mEtUsername.getText().toString().trim();
		String email = mEtEmail.getText().toString().trim();

		final UserProfile userProfile = new UserProfile();
		userProfile.setDisplayName(userName);
		userProfile.setPhoneNumber(phoneNumber);
		userProfile.setFirstName(firstName);
		userProfile.setLastName(lastName);
		userProfile.setUserId(user.getObjectId());
		userProfile.setEmailAddress(email);

		// Default home country
		userProfile.setHomeCountry(getString(R.string.hongkong));

		Bitmap avatar = KBitmapFactory.getInstance()
				.retrieveBitmap(mPhotoKey);
		if (avatar != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The PNG format ignores the quality argument. The file is named after mPhotoKey, and
			// its upload runs separately from the profile save below.
			avatar.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] avatarByte = stream.toByteArray();
			ParseFile parseFile = new ParseFile(mPhotoKey, avatarByte);
			parseFile.saveInBackground();
			userProfile.setProfilePicture(parseFile);
		}
		userProfile.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				handleUpdate.sendEmptyMessage(1);
				if (e != null) {
					Log.i("Error Tag", e.toString());
					Utils.showAlert(SignUpActivity.this,
							getString(R.string.signup_fail_title),
							getString(R.string.creat_account_fail),
							getString(R.string.title_ok));
					return;
				}

				// Subscribes to the per-user chat channel that ChatUtils.channelChat builds from
				// the objectId.
				ParsePush.subscribeInBackground(ChatUtils.channelChat(user
						.getObjectId()));
				HMBApplication.getInstance().mHMBPref
						.setEmailAddressUser(user.getEmail());
				HMBApplication.getInstance().mHMBPref
						.setDisplayNameUser(userProfile.getDisplayName());
				// A URL is copied to preferences only when the file reports one at this point.
				if (userProfile.getProfilePicture() != null &&
						userProfile.getProfilePicture().getUrl() != null) {
					HMBApplication.getInstance().mHMBPref
							.setProfilePictureUser(userProfile
									.getProfilePicture().getUrl());
				}
				HMBApplication.getInstance().mHMBPref
						.setPhoneNumberUser(userProfile.getPhoneNumber());
				HMBApplication.getInstance().mHMBPref
						.setObjectIdUser(user.getObjectId());
				// The plain path stores account type 1; Facebook stores 2 and Twitter 3.
				HMBApplication.getInstance().mHMBPref.setAccountTypeUser(1);
				// Stores the MD5 hash of the untrimmed password text, even though the password
				// given to Parse was trimmed.
				HMBApplication.getInstance().mHMBPref
						.setPassword(Utils.getMd5Hash(mEtPassword.getText().toString()));

				setResult(9);
				finish();
			}
		});
	}

	/**
	 * Writes one default preference record for the user. saveEventually queues it, so the sign-up
	 * flow never waits on it or sees it fail.
	 */
	public void updateUserPreference(final ParseUser user) {
		// Set default user preferences
		UserPreference userPreference = new UserPreference();
		userPreference.setUserId(user.getObjectId());
		userPreference.setCategory(mContext
				.getString(R.string.uncategorised));
		userPreference.setBuyFrom(mContext
				.getString(R.string.no_preference));
		userPreference.setShipTo(mContext
				.getString(R.string.hongkong));
		userPreference.setShippingMethod(mContext
				.getString(R.string.no_preference));
		userPreference.setDeliveryPeriod(mContext
				.getString(R.string.no_preference));
		userPreference.setMaxHelperPerWant(HMBPref.MAX_HELPER_PER_WANT_USER_DEFAULT);
		userPreference.setMinHelperRating(0);
		userPreference.setLanguage(mContext
				.getString(R.string.english));
		userPreference.saveEventually();
		// The same defaults go into MyPrefs, which the Preference page reads, as LoginActivity fills it.
		getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().clear()
				.putString("categoryKey", userPreference.getCategory())
				.putString("suggestBuyFromKey", userPreference.getBuyFrom())
				.putString("shiptoKey_country", userPreference.getShipto())
				.putString("shipingmethodKey", userPreference.getShippingMethod())
				.putString("deliverybeforeKey", userPreference.getDeliveryPeriod())
				.putInt("maxhelperKey", userPreference.getMaxHelperPerWant())
				.putInt("minhelperKey", userPreference.getMinHelperRating())
				.putString("languagesettingKey", userPreference.getLanguage())
				.putString("useridKey", user.getObjectId()).commit();
	}

	/**
	 * All three of name, email and password must be non-empty to turn the button on. For either
	 * social path the button is forced on after every edit, because the password field is hidden
	 * there and stays empty.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			if (mBtRegister != null) {
				if (mEtUsername != null &&
					mEtEmail != null &&
					mEtPassword != null
					&& mEtUsername.getText() != null
					&& mEtEmail.getText() != null
					&& mEtPassword.getText() != null
					&& mEtUsername.getText().length() > 0
					&& mEtEmail.getText().length() > 0
					&& mEtPassword.getText().length() > 0
					&& !"".equals(mEtUsername.getText().toString()) 
					&& !"".equals(mEtEmail.getText().toString()) && 
					   !"".equals(mEtPassword.getText().toString())) {
					mBtRegister.setEnabled(true);
				} else {
					mBtRegister.setEnabled(false);
				}
				if (mIsFromFacebook || mIsFromTwitter) {
					mBtRegister.setEnabled(true);
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibArrowBack:
			if (mIsFromFacebook || mIsFromTwitter) {
				// For social entry, the current Parse user is deleted, and logOut runs in the
				// delete callback whether or not the delete succeeded; the activity finishes
				// without waiting for it.
				ParseUser.getCurrentUser().deleteInBackground(new DeleteCallback() {
					@Override
					public void done(ParseException e) {
						ParseUser.logOut();
					}
				});
			}
			finish();
			break;
		case R.id.ivAvatar:
			// "photoAvatar" is the only key passed in this class, and onDestroy deletes the same
			// key.
			startPicturesOptionDialog("photoAvatar");
			break;
		case R.id.btRegister:
			if (mIsFromFacebook) {
				registerFacebook();
			} else if (mIsFromTwitter) {
				registerTwitter();
			} else {
				register();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK is ignored, and super is not called for it.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1: // gallery
				try {
					// The picked image is copied into mFile (the helper may return a different
					// File), so that cropping always works on a local file.
					mFile = FileUtils.copyFileFromIntent(mContext, mFile, data);
					startCropImage(mFile);
				} catch (Exception e) {
					Log.e(TAG, "Error while creating temp file", e);
				}
				break;
			case 2: // camera
				// The camera wrote into mFile through EXTRA_OUTPUT, so the crop starts straight
				// away.
				startCropImage(mFile);
				break;
			case 3: // crop
				String newPath = data.getStringExtra("image-path");
				// The returned path is only checked for presence; the bitmap is decoded from
				// mFile. When no path comes back, it returns before super is called.
				if (newPath != null) {
					Bitmap mBitmap = BitmapFactory.decodeFile(mFile.getPath());
					KBitmapFactory.getInstance().saveBitmap(mPhotoKey,
							mBitmap);
					if (mPhotoKey != null) {
						setPhotoForAddButton(mBitmap);
					}
				} else {
					return;
				}
				break;
			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void setPhotoForAddButton(Bitmap mBitmap) {
		if (mIvAvatar != null) {
			mIvAvatar.setImageBitmap(mBitmap);
		}
	}

	protected void startCropImage(final File mFile) {
		// Crop output is requested with a 3:3 (square) aspect and request code 3, which
		// onActivityResult handles as the crop step.
		Intent intent = new Intent(this, CropPhotoActivity.class);
		intent.putExtra("image-path", mFile.getPath());
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 3);
		intent.putExtra("aspectY", 3);
		startActivityForResult(intent, 3);
	}

	/**
	 * Each call creates a new timestamped file on external storage when it is mounted, otherwise
	 * it uses the file in the app's private files directory that InternalStorageProvider's
	 * CONTENT_URI names (the camera's output there).
	 */
	protected synchronized void startPicturesOptionDialog(final String photoKey) {
		String state = Environment.getExternalStorageState();
		String pathFile = "kanvass_" + System.currentTimeMillis() + ".jpg";
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mFile = new File(Environment.getExternalStorageDirectory(), pathFile);
		} else {
			mFile = new File(getFilesDir(), InternalStorageProvider.PHOTO_FILE_NAME);
		}

		// The dialog has two buttons only: the positive one opens the gallery (request 1) and the
		// negative one opens the camera (request 2).
		mAlertDialogPicturesOption = new AlertDialog.Builder(this);
		mAlertDialogPicturesOption.setTitle(getResources().getString(
				R.string.title_pictures_option));
		mAlertDialogPicturesOption.setMessage(getResources().getString(
				R.string.content_alert_pictures_option));
		mAlertDialogPicturesOption.setPositiveButton(getResources().getString(
				R.string.title_gallery), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mPhotoKey = photoKey;
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				startActivityForResult(photoPickerIntent, 1);
			}
		});
		mAlertDialogPicturesOption.setNegativeButton(getResources().getString(
				R.string.title_camera), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mPhotoKey = photoKey;
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				try {
					// Mirrors the storage choice above: a file URI for the external file, or else
					// the provider's content URI for the private file.
					Uri mImageCaptureUri = null;
					String state = Environment.getExternalStorageState();
					if (Environment.MEDIA_MOUNTED.equals(state)) {
						mImageCaptureUri = Uri.fromFile(mFile);
					} else {
						mImageCaptureUri = InternalStorageProvider.CONTENT_URI;
					}
					intent.putExtra(
							MediaStore.EXTRA_OUTPUT,
							mImageCaptureUri);
					intent.putExtra("return-data", true);
					startActivityForResult(intent, 2);
				} catch (ActivityNotFoundException e) {
					Log.d(TAG, "cannot take picture", e);
				}
			}
		});

		mAlertDialogPicturesOption.show();
	}

	@Override
	protected void onDestroy() {
		// Drops the cached avatar bitmap so it does not outlast this screen.
		KBitmapFactory.getInstance().deleteBitmap("photoAvatar");
		super.onDestroy();
	}

	// ===================================================================//
	// Facebook Helper
	// ===================================================================//

	public void fetchDataFromFacebook() {
		// Uses the Facebook session held by ParseFacebookUtils; any field the Graph user lacks is
		// left as it is.
		Request request = Request.newMeRequest(ParseFacebookUtils.getSession(),
				new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {

						if (user != null) {
							mFacebookUser = user;
							String email = (String) user.getProperty("email");
							String firstName = user.getFirstName();
							String lastName = user.getLastName();
							String name = user.getName();

							if (name != null) {
								mEtUsername.setText(name);
							}

							if (email != null) {
								mEtEmail.setText(email);
							}

							if (firstName != null) {
								mEtFirstName.setText(firstName);
							}

							if (lastName != null) {
								mEtLastName.setText(lastName);
							}

							// The large profile picture URL is built from the Facebook id and
							// shown as a preview; updateUserProfileWithFacebook builds the same
							// URL to upload the picture.
							String profileUrl = "http://graph.facebook.com/"
									+ user.getId() + "/picture?type=large";
							HMBApplication.getImageLoader().displayImage(
									profileUrl, mIvAvatar);

						} else if (response.getError() != null) {
							// Both authentication categories end the local login through
							// logoutAccountUser; other errors only show a toast.
							if ((response.getError().getCategory() == FacebookRequestError.Category.AUTHENTICATION_RETRY)
									|| (response.getError().getCategory() == FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION)) {
								handleUpdate.sendEmptyMessage(1);
								showToast(
										mActivity,
										getResources().getString(
												R.string.title_facebook_session_was_invalidated)
												+ " " + response.getError());
								HMBApplication.getInstance()
										.logoutAccountUser();
							} else {
								handleUpdate.sendEmptyMessage(1);
								showToast(
										mActivity,
										getResources().getString(
												R.string.title_some_other_error)
												+ " " + response.getError());
							}
						}
					}
				});
		request.executeAsync();
	}

	/**
	 * Completes the Parse user that Facebook login left as current, using the email as the
	 * username. The password comes from the hidden field.
	 */
	public void registerFacebook() {
		if (!checkUsername()) {
			showDialogError(
					getResources().getString(R.string.title_error_invalid_name),
					getResources().getString(
							R.string.content_error_invalid_name));
		} else if (!checkEmail(mEtEmail)) {
			showDialogError(
					getResources().getString(
							R.string.title_error_invalid_email_address),
					getResources().getString(
							R.string.content_error_invalid_email_address));
		} else {
			final String mPassWord = mEtPassword.getText().toString().trim();
			final String mEmail = mEtEmail.getText().toString().trim();
			final ParseUser user = ParseUser.getCurrentUser();
			user.setUsername(mEmail);
			user.setPassword(mPassWord);
			user.setEmail(mEmail);

			handleUpdate.sendEmptyMessage(0);

			user.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					if (e == null) {
						String mName = mEtUsername.getText().toString().trim();

						updateUserProfileWithFacebook(user);
						updateUserPreference(user);
					} else {
						handleUpdate.sendEmptyMessage(1);
						Log.i("Error Tag", e.toString());
						// The error is classed by a substring of its message, not by a code as on
						// the other two paths.
						if (e.toString().contains("already taken")) {
							Utils.showAlert(SignUpActivity.this, getString(R.string.signup_fail_title),
									getString(R.string.signup_fail),
									getString(R.string.title_ok));
						} else {
							Utils.showAlert(SignUpActivity.this, getString(R.string.signup_fail_title),
									getString(R.string.creat_account_fail),
									getString(R.string.title_ok));
						}
					}
				}
			});
		}
	}

	/**
	 * mFacebookUser is set only by the fetchDataFromFacebook callback and is used here without a
	 * check, so this must run after that callback has delivered a user. It saves account type 2
	 * and the Facebook name and email on the Parse user, apart from the user save in
	 * registerFacebook.
	 */
	public void updateUserProfileWithFacebook(final ParseUser user) {
		if (user != null) {
			ParseUser.getCurrentUser().put("accountType",
					2);
			ParseUser.getCurrentUser().put(
					"displayName",
					(mFacebookUser.getName() != null) ? mFacebookUser
							.getName() : "");
			ParseUser.getCurrentUser().put("email",
					(String) (mFacebookUser.getProperty("email")));
			ParseUser.getCurrentUser().saveInBackground();

			final UserProfile userProfile = new UserProfile();

			String mFirstName = mEtFirstName.getText().toString().trim();
			String mLastName = mEtLastName.getText().toString().trim();
			String mPhoneNumber = mEtPhoneNumber.getText().toString().trim();
			String mUsername = mEtUsername.getText().toString().trim();
			String mEmail = mEtEmail.getText().toString().trim();

			userProfile.setFacebookLink(mFacebookUser.getLink());

			userProfile.setProfilePictureString("http://graph.facebook.com/"
					+ mFacebookUser.getId() + "/picture?type=large");
			userProfile.setUserId(ParseUser.getCurrentUser().getObjectId());
			userProfile.setDisplayName(mUsername);
			userProfile.setPhoneNumber(mPhoneNumber);
			userProfile.setFirstName(mFirstName);
			userProfile.setLastName(mLastName);
			userProfile.setEmailAddress(mEmail);

			// Default home country
			userProfile.setHomeCountry(getString(R.string.hongkong));

			String profileUrl = userProfile.getProfilePictureString();
			// The picture is downloaded and uploaded as FACEBOOK_AVATAR_<objectId>, then attached
			// with saveEventually; this runs on its own, after or alongside the profile save
			// below. So the preference URL copied in that save's callback is only set if the
			// picture was attached by then.
			HMBApplication.getImageLoader().loadImage(profileUrl,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap avatar) {
							if (avatar != null) {
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								avatar.compress(Bitmap.CompressFormat.PNG,
										100, stream);
								byte[] avatarByte = stream.toByteArray();
								final ParseFile parseFile = new ParseFile(
										"FACEBOOK_AVATAR_" + user.getObjectId(),
										avatarByte);
								parseFile
										.saveInBackground(new SaveCallback() {

											@Override
											public void done(ParseException e) {
												userProfile
														.setProfilePicture(parseFile);
												userProfile.saveEventually();
											}
										});
							}
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});

			// The callback does not look at e, so the preferences are written and the screen
			// finishes even when this save fails.
			userProfile.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					handleUpdate.sendEmptyMessage(1);

					ParsePush.subscribeInBackground(ChatUtils
							.channelChat(user.getObjectId()));
					HMBApplication.getInstance().mHMBPref
							.setEmailAddressUser(user.getEmail());
					HMBApplication.getInstance().mHMBPref
							.setDisplayNameUser(userProfile.getDisplayName());
					if (userProfile.getProfilePicture() != null &&
						userProfile.getProfilePicture().getUrl() != null) {
						HMBApplication
								.getInstance()
								.mHMBPref
								.setProfilePictureUser(userProfile
										.getProfilePicture().getUrl());
					}
					HMBApplication.getInstance().mHMBPref
							.setPhoneNumberUser(userProfile.getPhoneNumber());
					HMBApplication.getInstance().mHMBPref
							.setObjectIdUser(user.getObjectId());
					HMBApplication.getInstance().mHMBPref
							.setAccountTypeUser(2);

					setResult(9);
					finish();

				}
			});
		}
	}

	// ===================================================================//
	// Twitter Helper
	// ===================================================================//

	public void fetchDataFromTwitter() {
		// Only the name field is pre-filled, from the screen name held by ParseTwitterUtils.
		mEtUsername.setText(ParseTwitterUtils.getTwitter().getScreenName());
	}

	/**
	 * Same validation as register, but no password is set; the current Parse user from Twitter
	 * login gets the email as both username and email.
	 */
	public void registerTwitter() {
		if (!checkUsername()) {
			showDialogError(
					getResources().getString(R.string.title_error_invalid_name),
					getResources().getString(
							R.string.content_error_invalid_name));
		} else if (!checkEmail(mEtEmail)) {
			showDialogError(
					getResources().getString(
							R.string.title_error_invalid_email_address),
					getResources().getString(
							R.string.content_error_invalid_email_address));
		} else {
			final String mEmail = mEtEmail.getText().toString().trim();
			final ParseUser user = ParseUser.getCurrentUser();
			user.setUsername(mEmail);
			user.setEmail(mEmail);

			handleUpdate.sendEmptyMessage(0);

			user.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					if (e == null) {
						updateUserProfileWithTwitter(user);
						updateUserPreference(user);
					} else {
						handleUpdate.sendEmptyMessage(1);
						Log.i("Error Tag", e.toString());
						// Error code 203 selects signup_fail, and other codes select
						// creat_account_fail.
						if (e.getCode() == 203) {
							Utils.showAlert(SignUpActivity.this,
									getString(R.string.signup_fail_title),
									getString(R.string.signup_fail),
									getString(R.string.title_ok));
						} else {
							Utils.showAlert(SignUpActivity.this,
									getString(R.string.signup_fail_title),
									getString(R.string.creat_account_fail),
									getString(R.string.title_ok));
						}
					}
				}
			});
		}
	}

	/**
	 * Saves account type 3 on the Parse user, with the Twitter screen name as displayName; the
	 * profile's display name comes from the form field instead. The avatar, if any, comes from
	 * mPhotoKey as on the plain path.
	 */
	public void updateUserProfileWithTwitter(final ParseUser user) {
		if (user != null) {
			ParseUser.getCurrentUser().put("accountType",
					3);
			ParseUser.getCurrentUser().put("displayName",
					ParseTwitterUtils.getTwitter().getScreenName());
			ParseUser.getCurrentUser().saveInBackground();

			final UserProfile userProfile = new UserProfile();

			String mFirstName = mEtFirstName.getText().toString().trim();
			String mLastName = mEtLastName.getText().toString().trim();
			String mPhoneNumber = mEtPhoneNumber.getText().toString().trim();
			String mUsername = mEtUsername.getText().toString().trim();
			String mEmail = mEtEmail.getText().toString().trim();

			userProfile.setUserId(ParseUser.getCurrentUser().getObjectId());
			userProfile.setDisplayName(mUsername);
			userProfile.setPhoneNumber(mPhoneNumber);
			userProfile.setFirstName(mFirstName);
			userProfile.setLastName(mLastName);
			userProfile.setEmailAddress(mEmail);

			// Default home country
			userProfile.setHomeCountry(getString(R.string.hongkong));

			Bitmap avatar = KBitmapFactory.getInstance()
					.retrieveBitmap(mPhotoKey);
			if (avatar != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				avatar.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] avatarByte = stream.toByteArray();
				ParseFile parseFile = new ParseFile(mPhotoKey, avatarByte);
				parseFile.saveInBackground();
				userProfile.setProfilePicture(parseFile);
			}
			userProfile.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					// As on the Facebook path, e is not checked, so the local preferences are
					// written and the screen finishes even when the save fails.
					handleUpdate.sendEmptyMessage(1);

					ParsePush.subscribeInBackground(ChatUtils
							.channelChat(user.getObjectId()));
					HMBApplication.getInstance().mHMBPref
							.setEmailAddressUser(user.getEmail());
					HMBApplication.getInstance().mHMBPref
							.setDisplayNameUser(userProfile.getDisplayName());
					if (userProfile.getProfilePicture() != null &&
						userProfile.getProfilePicture().getUrl() != null) {
						HMBApplication
								.getInstance()
								.mHMBPref
								.setProfilePictureUser(userProfile
										.getProfilePicture().getUrl());
					}
					HMBApplication.getInstance().mHMBPref
							.setPhoneNumberUser(userProfile.getPhoneNumber());
					HMBApplication.getInstance().mHMBPref
							.setObjectIdUser(user.getObjectId());
					HMBApplication.getInstance().mHMBPref
							.setAccountTypeUser(3);

					setResult(9);
					finish();
				}
			});
		}
	}

	private void hidePassword() {
		// The field and its divider are hidden together; the social paths never call
		// checkPassword.
		findViewById(R.id.lLPasswordField).setVisibility(View.GONE);
		findViewById(R.id.lLPasswordLine).setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// super runs first and finishes the activity; the delete and logout that follow still run,
		// because they are background calls.
		super.onBackPressed();
		if (mIsFromFacebook || mIsFromTwitter) {
			ParseUser.getCurrentUser().deleteInBackground(new DeleteCallback() {
				@Override
				public void done(ParseException e) {
					ParseUser.logOut();
				}
			});
		}
	}

}
