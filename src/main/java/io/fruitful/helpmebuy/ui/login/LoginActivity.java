/*
 * Runs the log-in screen: e-mail and password through Parse, or Facebook or Twitter through
 * Parse's helpers, with sign-up, forgot-password, terms and skip as side exits. The e-mail path
 * and the already-linked Facebook and Twitter paths copy the account's profile into HMBPref and
 * its UserPreference into the MyPrefs shared preferences (through loadUserPreference), then post
 * to a Handler. handleUpdate swaps the form and loading panels and, on message 3, sends the
 * IntentLogin broadcast and finishes with RESULT_OK carrying the caller's loginFromValue.
 * handleUpdateDialog shows or dismisses the loading dialog used only by the e-mail path. New
 * Facebook or Twitter accounts go to SignUpActivity under request code 9, whose result
 * onActivityResult turns into the same success exit.
 */
package io.fruitful.helpmebuy.ui.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.twitter.Twitter;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.UserPreference;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.prefs.HMBPref;
import io.fruitful.helpmebuy.ui.BaseActivity;
import io.fruitful.helpmebuy.ui.IActionMyWant;
import io.fruitful.helpmebuy.ui.TermAndConditionActivity;
import io.fruitful.helpmebuy.ui.forgotpassword.ForgotPasswordActivity;
import io.fruitful.helpmebuy.ui.signup.SignUpActivity;
import io.fruitful.helpmebuy.utils.ChatUtils;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.HMBNetworkUtils;
import io.fruitful.helpmebuy.utils.StringUtils;
import io.fruitful.helpmebuy.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import twitter4j.auth.RequestToken;

/**
 * Acts as the single click listener for every button and text link on the form; onClick dispatches
 * on the view id.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "LoginActivity";
	private RelativeLayout mRlLogin, mRlLoading;
	private ImageButton mIbForgotPassword;
	private ImageView mIvNotiEmail, mIvNotiPassword;
	private Button mBtFacebook, mBtTwitter, mBtLogin;
	private EditText mEtEmailAddress, mEtPassword;
	private TextView mTvSignUp, mTvSkip, mTvTermAndCondition;
	private Twitter mTwitter;
	private ParseUser mParseUser;
	private RequestToken mRequestToken;
	private String mOauthVerifier;
	private String mPassword, mUsername;
	/**
	 * Counts how many of the two e-mail-login queries (profile and preference) have returned;
	 * reset to 0 in each login callback, and the screen closes when it reaches 2.
	 */
	private int mFinishedQueries=0;
	/**
	 * Read from the "loginFromValue" extra in initControll and put back into every RESULT_OK
	 * intent, so the caller gets the same value it passed in.
	 */
	private int KEY_LOGIN_FROM_VALUE;
	private DialogLoading progressDialog;
	private android.app.AlertDialog mAlertDialogError;
	/**
	 * Static, so shared by every instance of this screen; both are set together through
	 * setIActionMyWant.
	 */
	public static boolean isFromMyWantAndHelp;
	public static IActionMyWant mIActionMyWant;
	/**
	 * Reassigned on every loadUserPreference callback to a fresh editor of MyPrefs.
	 */
	private SharedPreferences.Editor editor;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_login_activity);
		
		initControll();
		
		initView();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		initDataView();
	}
	private void initDataView() {
		
	}
	@Override
	protected void initControll() {
		super.initControll();
		// Bundle.getInt returns 0 when the key is missing, and with no extras at all the field
		// keeps its default 0, so the echoed value is 0 in both cases.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			KEY_LOGIN_FROM_VALUE = bundle.getInt("loginFromValue");
		}

	}
	@Override
	protected void initView() {
		super.initView();
		mRlLogin = (RelativeLayout) findViewById(R.id.rlLogin);
		mRlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
		mIbForgotPassword = (ImageButton) findViewById(R.id.ibForgotPassword);
		mIvNotiEmail = (ImageView) findViewById(R.id.ivNotiEmail);
		mIvNotiPassword = (ImageView) findViewById(R.id.ivNotiPassword);
		mBtFacebook = (Button) findViewById(R.id.btFacebook);
		mBtTwitter = (Button) findViewById(R.id.btTwitter);
		mTvSignUp = (TextView) findViewById(R.id.tvSignUp);
		mTvSkip = (TextView) findViewById(R.id.tvSkip);
		mTvTermAndCondition = (TextView) findViewById(R.id.tvTermAndCondition);
		mEtEmailAddress = (EditText) findViewById(R.id.etEmailAddress);
		mEtPassword = (EditText) findViewById(R.id.etPassword);
		mBtLogin = (Button) findViewById(R.id.btLogin);
		
		mIbForgotPassword.setOnClickListener(this);
		mBtFacebook.setOnClickListener(this);
		mBtTwitter.setOnClickListener(this);
		mBtLogin.setOnClickListener(this);
		mTvSignUp.setOnClickListener(this);
		mTvSkip.setOnClickListener(this);
		mTvTermAndCondition.setOnClickListener(this);
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btTwitter:
			startLoginTwitter();
			break;

		case R.id.btFacebook:
			startLoginFacebook();
			break;

		case R.id.ibForgotPassword:
			// goto forgot password activity
			gotoActivity(mActivity, ForgotPasswordActivity.class);
			break;

		case R.id.btLogin:
			// Validation only runs once the views exist; both warning icons are hidden first so
			// they reflect only this attempt.
			if (mBtLogin != null && mIvNotiPassword != null && mIvNotiEmail != null) {
				mIvNotiEmail.setVisibility(View.GONE);
				mIvNotiPassword.setVisibility(View.GONE);
				
				// The e-mail is flagged when it is empty or fails StringUtils.isEmailValid.
				if (mEtEmailAddress == null
						|| mEtEmailAddress.getText() == null || mEtEmailAddress.getText().length() <= 0
						|| "".equals(mEtEmailAddress.getText())
						|| !StringUtils.isEmailValid(mEtEmailAddress.getText().toString())) {
					mIvNotiEmail.setVisibility(View.VISIBLE);
				}
				// The password needs at least 6 characters: "abc12" (5) shows the warning icon and
				// no request is sent.
				if (mEtPassword == null || mEtPassword.getText() == null || 
						mEtPassword.getText().length() < 6
						|| "".equals(mEtPassword.getText())) {
					mIvNotiPassword.setVisibility(View.VISIBLE);
				}
				// Relies on the icon visibility just set above; the login call goes out only when
				// neither field was flagged.
				if (mIvNotiEmail.isShown() == false && mIvNotiPassword.isShown() == false) {
					// do login here
					if (HMBNetworkUtils.isConnected(mActivity)) {
						
						Log.i("Validate OK", "Validate OK");
						// request parse in background
						mUsername = mEtEmailAddress.getText().toString().trim();
						mPassword = mEtPassword.getText().toString().trim();
						// Message 0 shows the loading dialog before the network call; every
						// outcome below dismisses it with message 2 or 3.
						handleUpdateDialog.sendEmptyMessage(0);
						ParseUser.logInInBackground(mUsername, mPassword,
								new LogInCallback() {
							@Override
							public void done(ParseUser user, ParseException loginException) {
								// Reset per login so a second attempt on the same screen counts
								// from zero.
								mFinishedQueries = 0;
								if (user == null) {
									Utils.showAlert(LoginActivity.this,
											LoginActivity.this
											.getString(R.string.error),
											LoginActivity.this
											.getString(R.string.login_fail),
											LoginActivity.this
											.getString(R.string.title_ok));
									// On this handler, message 3 only dismisses the dialog; it
									// does not finish the screen the way handleUpdate's message 3
									// does.
									handleUpdateDialog.sendEmptyMessage(3);
								} else {
									mParseUser = user;
									
									// The preference query and the profile query below run
									// concurrently and may return in either order, hence the
									// shared counter: whichever finishes second sees 2, dismisses
									// the dialog and finishes.
									loadUserPreference(mParseUser.getObjectId(), new Runnable() {

										@Override
										public void run() {
											
						// both queries must finish before closing
						mFinishedQueries = mFinishedQueries +1;
						if (mFinishedQueries==2) {
							handleUpdateDialog.sendEmptyMessage(2);	
							finish();
						}
											
											
										}
									});
									
									ParseQuery<UserProfile> query = UserProfile.getQuery();
									query.whereEqualTo("userId", user.getObjectId());
									query.getFirstInBackground(new GetCallback<UserProfile>() {
										@Override
										public void done(UserProfile userProfile, ParseException parseException) {
											// Object id and username are stored even when no
											// profile was found or the query failed.
											HMBApplication
											.getInstance()
											.mHMBPref.setObjectIdUser(mParseUser.getObjectId());
											HMBApplication
											.getInstance()
											.mHMBPref.setUsername(mParseUser.getUsername());
											
											if (userProfile != null && HMBApplication
													.getInstance()
													.mHMBPref != null) {
												
												// to parseInstance and channel
				        						ParsePush.subscribeInBackground(ChatUtils.channelChat(mParseUser.getObjectId()));

												HMBApplication
												.getInstance()
												.mHMBPref.setEmailAddressUser(userProfile.getEmailAddress());
												HMBApplication
												.getInstance()
												.mHMBPref.setDisplayNameUser(userProfile.getDisplayName());
												if (userProfile.getProfilePicture() != null &&  userProfile.getProfilePicture().getUrl() != null) {
													HMBApplication
													.getInstance()
													.mHMBPref.setProfilePictureUser(userProfile.getProfilePicture().getUrl());
												}
												// Account type 1 marks an e-mail login; this class
												// stores 2 for Facebook and 3 for Twitter.
												HMBApplication
												.getInstance()
												.mHMBPref.setAccountTypeUser(1);
												// Stores the MD5 hash of the field text as typed,
												// not the trimmed text sent to Parse.
												HMBApplication
												.getInstance()
												.mHMBPref.setPassword(Utils.getMd5Hash(mEtPassword.getText().toString()));
												
												HMBApplication
												.getInstance()
												.mHMBPref.setAboutMeUser(userProfile.getAboutMe());
												HMBApplication
												.getInstance()
												.mHMBPref.setFacebookLinkUser(userProfile.getFacebookLink());
												HMBApplication
												.getInstance()
												.mHMBPref.setLinkedInLinkUser(userProfile.getLinkedinLink());
												HMBApplication
												.getInstance()
												.mHMBPref.setWebsiteLinkUser(userProfile.getWebsiteLink());
												HMBApplication
												.getInstance()
												.mHMBPref.setHomeCountryUser(userProfile.getHomeCountry());
												HMBApplication
												.getInstance()
												.mHMBPref.setPhoneNumberUser(userProfile.getPhoneNumber());
												
												HMBApplication
												.getInstance()
												.mHMBPref.setReceivingEmailUser(userProfile.getReceivingEmail());
												HMBApplication
												.getInstance()
												.mHMBPref.setObjectIdUser(mParseUser.getObjectId());
											}
											// The result intent must be set before finish so the
											// caller receives RESULT_OK with loginFromValue.
											Bundle bundle = new Bundle();
											bundle.putInt("loginFromValue", KEY_LOGIN_FROM_VALUE);
											Intent intent = new Intent();
											intent.putExtras(bundle);
											setResult(Activity.RESULT_OK, intent);
											sentBroadCast();
											
						// both queries must finish before closing
						mFinishedQueries = mFinishedQueries +1;
						if (mFinishedQueries==2) {
							handleUpdateDialog.sendEmptyMessage(2);
							finish();
						}

										}
									});
								}
							}
						});
					} else {
						showToast(
								mActivity,
								getString(R.string.connect_error_check_network));
					}
				}
			}
			break;

		case R.id.tvSignUp:
			// Request code 9 is shared with the Facebook and Twitter sign-ups; onActivityResult
			// treats result code 9 as a finished sign-up.
			gotoActivityForResult(this, SignUpActivity.class, 9);
			break;

		case R.id.tvTermAndCondition:
			gotoActivity(this, TermAndConditionActivity.class);
			break;

		case R.id.tvSkip:
			// Skip finishes without setResult, so the caller gets Android's default
			// RESULT_CANCELED and no broadcast is sent.
			finish();
			break;

		default:
			break;
		}
	}
	/**
	 * Reads the account's UserPreference into the app language and MyPrefs (cleared first, so no
	 * earlier account's values stay), then runs loaded.
	 */
	private void loadUserPreference(String userId, final Runnable loaded) {
		ParseQuery<UserPreference> queryUserSetting = UserPreference.getQuery();
		queryUserSetting.whereEqualTo("userId", userId);
		queryUserSetting.getFirstInBackground(new GetCallback<UserPreference>() {

			@Override
			public void done(UserPreference userSetting, ParseException parseException) {
				// The app language is set from the preference record before MyPrefs is rewritten.
				if (userSetting != null) {
					HMBApplication
					.getInstance()
					.getHMBPref().createAppLanguage(userSetting.getLanguage());
				}
				SharedPreferences sharedPreferences =
						getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
				// MyPrefs is cleared even when the query failed or found no record; in that case
				// the commit below leaves it empty.
				editor = sharedPreferences.edit();
				if (sharedPreferences != null) {
					editor.clear();
				}
				if (userSetting != null) {
					//suggesstion From : buy from / category / ship to  / shipping method /delivery period / language (of userSetting)
					//       add to shared preferences of user				
					String suggestBuyfrom = userSetting.getBuyFrom();
					String suggestCategory= userSetting.getCategory();
					String suggestDeliveryPeriod= userSetting.getDeliveryPeriod();
					String  suggestLanguage= userSetting.getLanguage();
					String suggestShipTo= userSetting.getShipto();
					String suggestShippingMethod= userSetting.getShippingMethod();
					String suggestUserId= userSetting.getUserId();
					int    suggestMaxHelperPerWant= userSetting.getMaxHelperPerWant();
					int    suggestMinHelperRating= userSetting.getMinHelperRating();
					// save all value to share preferent
					if (suggestCategory	!= null && !suggestCategory.equalsIgnoreCase("")) {
						editor.putString("categoryKey", suggestCategory);
					}
					if (suggestBuyfrom	!= null && !suggestBuyfrom.equalsIgnoreCase("")) {
						editor.putString("suggestBuyFromKey", suggestBuyfrom);
					}
					if (suggestShipTo	!= null && !suggestShipTo.equalsIgnoreCase("")) {
						editor.putString("shiptoKey_country", suggestShipTo);
					}
					if (userSetting.getExtraInfo() != null && !userSetting.getExtraInfo().equalsIgnoreCase("")) {
						editor.putString("shiptoKey_extraInfo", userSetting.getExtraInfo());
					}
					if (suggestShippingMethod	!= null && !suggestShippingMethod.equalsIgnoreCase("")) {
						editor.putString("shipingmethodKey", suggestShippingMethod);
					}
					if (suggestDeliveryPeriod	!= null && !suggestDeliveryPeriod.equalsIgnoreCase("")) {
						editor.putString("deliverybeforeKey", suggestDeliveryPeriod);
					}
					// -1 is treated as "not set": a record with getMaxHelperPerWant() == -1 writes
					// no maxhelperKey.
					if (suggestMaxHelperPerWant	!= -1) {
						editor.putInt("maxhelperKey", suggestMaxHelperPerWant);
					}
					if (suggestMinHelperRating	!= -1) {
						editor.putInt("minhelperKey", suggestMinHelperRating);
					}
					if (suggestLanguage	!= null && !suggestLanguage.equalsIgnoreCase("")) {
						editor.putString("languagesettingKey", suggestLanguage);
					}
					if (suggestUserId		!= null && !suggestUserId.equalsIgnoreCase("")) {
						editor.putString("useridKey", suggestUserId);
					}
					// Unlike MyPrefs, HMBPref always gets a value: -1 becomes
					// HMBPref.MAX_HELPER_PER_WANT_USER_DEFAULT, while 5 is stored as 5.
					HMBApplication.getInstance()
					.mHMBPref.createMaxHelperPerWant(suggestMaxHelperPerWant == -1
							? HMBPref.MAX_HELPER_PER_WANT_USER_DEFAULT : suggestMaxHelperPerWant);
					
				}
				// commit writes synchronously, so the preferences are on disk before loaded runs.
				editor.commit(); 
				// Called on every path, including a null or failed query, so callers can rely on
				// their continuation running exactly once per call.
				loaded.run();
			}
		});
	}
	/**
	 * Logs in through Facebook with profile and e-mail permissions; the outcome is routed through
	 * handleUpdate messages or into sign-up or linking.
	 */
	private void startLoginFacebook() {
		Log.i(TAG, "Login facebook");
		// call update ui
		handleUpdate.sendEmptyMessage(2);
		
		// get facebook info and save parse server
		List<String> permissions = Arrays.asList("public_profile",
				"email");
		ParseFacebookUtils.logIn(permissions, this, new LogInCallback() {
			@Override
			public void done(ParseUser user, ParseException err) {
				if (user == null) {
					// 0 restores the form, then 1 shows the login-failed toast.
					handleUpdate.sendEmptyMessage(0);
					handleUpdate.sendEmptyMessage(1);
				} else if (user.isNew()) {
					// sign in parse by facebook
					Intent i = new Intent(LoginActivity.this, SignUpActivity.class);
					i.putExtra("isFromFacebook", true);
					startActivityForResult(i, 9);
				} else {
					// linkInfoFacebook reads mParseUser, so it must be assigned first.
					mParseUser = user;
					linkInfoFacebook();
				}
			}
		});
	}
	private void startLoginTwitter() {
		Log.i(TAG, "Login twitter");
		// Twitter login shows no loading panel here; requestUpdateInfoTwitter sends message 2
		// itself once login has succeeded.
		ParseTwitterUtils.logIn(this, new LogInCallback() {
			@Override
			public void done(ParseUser user, ParseException err) {
				if (user == null) {
					// Message 6 shows the Twitter setup error dialog; the form stays visible.
					handleUpdate.sendEmptyMessage(6);
				} else if (user.isNew()) {
					// sign in parse by twitter
					Intent i = new Intent(LoginActivity.this, SignUpActivity.class);
					i.putExtra("isFromTwitter", true);
					startActivityForResult(i, 9);
				} else {
					// Profile sync only runs when Parse exposes a Twitter instance; otherwise
					// nothing further happens.
					mTwitter = ParseTwitterUtils.getTwitter();
					if (mTwitter != null) {
						requestUpdateInfoTwitter();
					}
				}
			}
		});
	}
	/**
	 * UI message codes: 0 shows the form, 1 toasts login failure, 2 shows loading, 3 stores the
	 * user id, subscribes to its chat channel and finishes with RESULT_OK, 4 and 5 toast
	 * credential or permission errors, 6 shows the Twitter error dialog.
	 */
	Handler handleUpdate = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (getBaseContext()!= null) {
					finishLoading();
				}
				break;
			case 1:
				if (getBaseContext()!= null) {
					showToast(mActivity,
							getString(R.string.login_fail));
				}
				break;
			case 2:
				if (getBaseContext()!= null) {
				startLoading();}
				break;
				
			case 3:
				// Requires a current Parse user; without one, message 3 does nothing and the
				// screen stays open.
				if (getBaseContext()!= null && ParseUser.getCurrentUser() != null) {
					HMBApplication
					.getInstance()
					.mHMBPref.setObjectIdUser(ParseUser.getCurrentUser().getObjectId());
					
					// to parseInstance and channel
					ParsePush.subscribeInBackground(ChatUtils.channelChat(ParseUser.getCurrentUser().getObjectId()));
					Bundle bundle = new Bundle();
					bundle.putInt("loginFromValue", KEY_LOGIN_FROM_VALUE);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					setResult(Activity.RESULT_OK, intent);
					sentBroadCast();
					finish();
				}
				break;
			case 4:
				if (getBaseContext()!= null) {
					showToast(mActivity,
							getResources().getString(
									R.string.title_network_error_invalid_credential));
				}
				break;
			case 5:
				if (getBaseContext()!= null) {
					showToast(
							mActivity,
							getResources()
							.getString(
									R.string.title_permission_denied));
				}
				break;
			case 6:
				if (getBaseContext()!= null) {
					showDialogError(getString(R.string.error), 
							getString(R.string.twitter_setup_error));
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Ensures the Parse user is linked to Facebook, then finishes the login; the unlinked branch
	 * ends without reading the profile or preferences.
	 */
	private void linkInfoFacebook() {
		// update info facebook
		if (!ParseFacebookUtils.isLinked(mParseUser)) {
			ParseFacebookUtils.link(mParseUser, this, new SaveCallback() {
				@Override
				public void done(ParseException ex) {
					// Success is judged by the link state after the call, not by whether ex is
					// null.
					if (ParseFacebookUtils.isLinked(mParseUser)) {
						handleUpdate.sendEmptyMessage(0);
						handleUpdate.sendEmptyMessage(3);
					} else {
						handleUpdate.sendEmptyMessage(0);
						handleUpdate.sendEmptyMessage(1);
					}
				}
			});
		} else {
			
			ParseQuery<UserProfile> userProfile = UserProfile.getQuery();
			// Queries by the current Parse user, which after a successful Facebook login is the
			// same account as mParseUser.
			userProfile.whereEqualTo("userId", ParseUser.getCurrentUser().getObjectId());
			userProfile.getFirstInBackground(new GetCallback<UserProfile>() {
				@Override
				public void done(UserProfile userProfile, ParseException e) {
					
					HMBApplication
					.getInstance()
					.mHMBPref.setObjectIdUser(mParseUser.getObjectId());
					HMBApplication
					.getInstance()
					.mHMBPref.setAccountTypeUser(2);
					if (userProfile != null) {
						HMBApplication
						.getInstance()
						.mHMBPref.setDisplayNameUser(userProfile.getDisplayName());
						HMBApplication
						.getInstance()
						.mHMBPref.setEmailAddressUser(userProfile.getEmailAddress());
						if (userProfile.getProfilePicture() != null) {
							HMBApplication
							.getInstance()
							.mHMBPref.setProfilePictureUser(userProfile.getProfilePicture().getUrl());
						}
					}
					// The screen closes only after the preferences are loaded, because message 3
					// is sent from the continuation.
					loadUserPreference(mParseUser.getObjectId(), new Runnable() {
						@Override
						public void run() {
							handleUpdate.sendEmptyMessage(0);
							handleUpdate.sendEmptyMessage(3);
						}
					});
				}
			});
			
		}
	}
	/**
	 * Copies Facebook's "me" data onto the current Parse user, creates a UserProfile from it, and
	 * starts the avatar upload.
	 */
	private void requestUpdateInfoFacebook() {
		Request request = Request.newMeRequest(ParseFacebookUtils.getSession(),
				new Request.GraphUserCallback() {
			@Override
			public void onCompleted(final GraphUser user, Response response) {
				if (null != user) {
					// If the response is successful
					ParseUser currentUser = ParseUser.getCurrentUser();
					// Account type 2 marks a Facebook account, matching the value stored locally
					// below.
					currentUser.put("accountType", 2); 
					currentUser.put("displayName", user.getName() != null ? user.getName() : "");
					currentUser.put("email", (String) user.getProperty("email"));
					currentUser.put("emailVerified", (Boolean) user.getProperty("verified"));
					// Save the user
					currentUser.saveInBackground();
					
					final UserProfile userProfile = new UserProfile();
					userProfile.setDisplayName(user.getName() != null ? user.getName() : "");
					userProfile.setFacebookLink(user.getLink());
					userProfile.setFirstName(user.getFirstName());
					userProfile.setLastName(user.getLastName());
					// Builds a large-picture address from the Facebook user id; UploadAvatarTask
					// later downloads it and stores it as a Parse file.
					userProfile.setProfilePictureString("http://graph.facebook.com/" + user.getId() + "/picture?type=large");
					userProfile.setUserId(ParseUser.getCurrentUser().getObjectId());
					userProfile.setEmailAddress((String) user.getProperty("email"));
					userProfile.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException e) {
							if (e != null) {
								handleUpdate.sendEmptyMessage(1);
							} else {
								mParseUser = ParseUser.getCurrentUser();
								HMBApplication
								.getInstance()
								.mHMBPref.setObjectIdUser(mParseUser.getObjectId());
								HMBApplication
								.getInstance()
								.mHMBPref.setAccountTypeUser(2);
								
								HMBApplication
								.getInstance()
								.mHMBPref.setDisplayNameUser(userProfile.getDisplayName());
								HMBApplication
								.getInstance()
								.mHMBPref.setEmailAddressUser(userProfile.getEmailAddress());
								
								if (userProfile.getProfilePicture() != null) {
									HMBApplication
									.getInstance()
									.mHMBPref.setProfilePictureUser(userProfile.getProfilePicture().getUrl());
								}
								
								// Started only after the profile save succeeds, so the profile has
								// the object id the task uses as the file name.
								new UploadAvatarTask(userProfile, userProfile.getProfilePictureString()).execute();
								
								handleUpdate.sendEmptyMessage(3);
							}
							// Sent after either 3 or 1, so the form is restored whatever the save
							// result was.
							handleUpdate.sendEmptyMessage(0);
						}
					});
				} else if (response.getError() != null) {
					// Authentication errors also log the account out through HMBApplication; other
					// errors only show the toast.
					if ((response.getError().getCategory() 
							== FacebookRequestError.Category.AUTHENTICATION_RETRY)
							|| (response.getError().getCategory() 
									== FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION)) {
						handleUpdate.sendEmptyMessage(0);
						showToast(mActivity,
								getResources()
								.getString(
										R.string.title_facebook_session_was_invalidated)
										+ " " + response.getError());
						
						HMBApplication
						.getInstance().logoutAccountUser();
					} else {
						handleUpdate.sendEmptyMessage(0);
						showToast(mActivity,
								getResources()
								.getString(
										R.string.title_some_other_error)
										+ " " + response.getError());
					}
				}
			}
		});
		request.executeAsync();
	}
	/**
	 * Marks the current user as a Twitter account (type 3) with its screen name, saves it, then
	 * loads profile and preferences before closing.
	 */
	private void requestUpdateInfoTwitter() {
		handleUpdate.sendEmptyMessage(2);
		
		// Save the user
		final ParseUser currentUser = ParseUser.getCurrentUser();
		// Relies on the current Parse user existing, which the successful Twitter login in
		// startLoginTwitter provides.
		currentUser.put("displayName", ParseTwitterUtils.getTwitter().getScreenName());
		currentUser.put("accountType", 3);
		currentUser.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e != null) {
					handleUpdate.sendEmptyMessage(1);
				} else {
					HMBApplication.getInstance().mHMBPref.setAccountTypeUser(3);
					// the account's name, e-mail and picture, from its profile as linkInfoFacebook reads them
					ParseQuery<UserProfile> userProfile = UserProfile.getQuery();
					userProfile.whereEqualTo("userId", currentUser.getObjectId());
					userProfile.getFirstInBackground(new GetCallback<UserProfile>() {
						@Override
						public void done(UserProfile userProfile, ParseException e) {
							if (userProfile != null) {
								HMBApplication.getInstance().mHMBPref.setDisplayNameUser(userProfile.getDisplayName());
								HMBApplication.getInstance().mHMBPref.setEmailAddressUser(userProfile.getEmailAddress());
								if (userProfile.getProfilePicture() != null) {
									HMBApplication.getInstance().mHMBPref.setProfilePictureUser(userProfile.getProfilePicture().getUrl());
								}
							}
							loadUserPreference(currentUser.getObjectId(), new Runnable() {
								@Override
								public void run() {
									handleUpdate.sendEmptyMessage(3);
								}
							});
						}
					});
				}
				// Sent as soon as the save returns, whether or not it failed, so the form
				// reappears while the profile and preference queries run; message 3 from their
				// continuation then closes the screen.
				handleUpdate.sendEmptyMessage(0);
			}
		});
	}
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For request 9, a result code other than 9 means sign-up was not completed; result code 9
		// is the success exit, mirroring message 3.
		if (requestCode == 9 && resultCode != 9) {
			// sign-up abandoned (its Back): stay on the log-in form
			handleUpdate.sendEmptyMessage(0);
		} else if (requestCode == 9) {
			Log.i("Login", "Normal");
			Bundle bundle = new Bundle();
			bundle.putInt("loginFromValue", KEY_LOGIN_FROM_VALUE);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			setResult(Activity.RESULT_OK, intent);
			sentBroadCast();
			finish();
		}else{
			Log.i("Login", "FaceBook");
			// Any other request code belongs to the Facebook login flow and is passed on so its
			// callback fires.
			ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
		}
	}
	/**
	 * Shows the loading panel in place of the form; finishLoading reverses it.
	 */
	private void startLoading() {
		mRlLogin.setVisibility(View.GONE);
		mRlLoading.setVisibility(View.VISIBLE);
	}
	private void finishLoading() {
		mRlLoading.setVisibility(View.GONE);
		mRlLogin.setVisibility(View.VISIBLE);
	}
	/**
	 * Downloads an image from a URL, stores it as a Parse file and sets it as the profile picture;
	 * does nothing for a null profile or an empty URL.
	 */
	private class UploadAvatarTask extends AsyncTask<Void, Void, Void> {
		private UserProfile userProfile;
		private String url;
		
		private UploadAvatarTask(UserProfile userProfile, String url) {
			this.userProfile = userProfile;
			this.url = url;
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		@Override
		protected Void doInBackground(Void... params) {
			if (userProfile != null 
					&& url != null 
					&& !"".equals(url)) {
				// Synchronous load is allowed here because doInBackground runs off the main
				// thread.
				Bitmap bitmap = HMBApplication.getInstance().sImageLoader.loadImageSync(url);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] image = stream.toByteArray();
				
				// Create the ParseFile
				ParseFile parseFile = new ParseFile(userProfile.getObjectId(), image);
				// Upload the image into Parse Cloud
				parseFile.saveInBackground();
				// The profile is then saved again with the picture attached.
				userProfile.setProfilePicture(parseFile);
				userProfile.saveInBackground();
			}
			return null;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected void onProgressUpdate(final Void... values) {
			super.onProgressUpdate(values);
		}
		@Override
		protected void onPostExecute(Void result) {
		}
	}
	
	/**
	 * Controls the modal loading dialog of the e-mail login: 0 shows it, 1, 2 and 3 all dismiss it
	 * if showing.
	 */
	Handler handleUpdateDialog = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Created once and reused on later attempts.
				if (progressDialog == null) {
					progressDialog = new DialogLoading(LoginActivity.this);
				}
				progressDialog.show();
				// Touching outside the dialog does not close it, so the user cannot return to the
				// form mid-request.
				progressDialog.setCanceledOnTouchOutside(false);
				break;
			case 1:
			case 2:
			case 3:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Shows a popup with a title and HTML-formatted message; only runs while the activity has a
	 * base context.
	 */
	private void showDialogError(String title, String content) {
		if (getBaseContext() != null) {
		View view = getLayoutInflater().inflate(R.layout.layout_popup_discover, null);
		TextView tvTitle = (TextView) view.findViewById(R.id.tvTitlePopup);
		TextView tvContent = (TextView) view.findViewById(R.id.tvContentPopup);
		tvTitle.setVisibility(View.VISIBLE);
		tvTitle.setText(title);
		tvContent.setText(Html.fromHtml(content));
		Button btnConfirm = (Button) view.findViewById(R.id.btnOk);
		btnConfirm.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses whichever dialog the field holds, which is the one created by the
				// latest call.
				mAlertDialogError.dismiss();
			}
		});
		mAlertDialogError = new android.app.AlertDialog.Builder(this)
								.setView(view).setCancelable(true).create();
		mAlertDialogError.show();
		}
	}
	/**
	 * Stores both values in the static fields, so they apply to every LoginActivity instance until
	 * set again.
	 */
	public static void setIActionMyWant(IActionMyWant iActionMyWant, boolean isFromMyWant) {
		mIActionMyWant = iActionMyWant;
		isFromMyWantAndHelp = isFromMyWant;
	}
	/**
	 * Any receiver registered for the "IntentLogin" action is told a login completed; each success
	 * path calls this just before finish.
	 */
	private void sentBroadCast() {
		Intent intent = new Intent("IntentLogin");
		intent.putExtra("IntentLogin", "broadcastLogin");
		mActivity.sendBroadcast(intent);
	}

}
