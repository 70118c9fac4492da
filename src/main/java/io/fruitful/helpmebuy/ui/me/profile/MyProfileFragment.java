/*
 * Runs the signed-in user's profile screen: it loads their profile record, shows rating and
 * activity statistics, and lets them edit fields and the avatar and save. The view is bound in
 * onCreateView, then initData fetches the profile by user id. Only after that does it start three
 * Feedback, Help and Want queries, whose callbacks each post message 2 to handleUpdateDialog; the
 * statistics are drawn when that handler has counted three. Unsaved edits are found by comparing
 * two concatenated snapshot strings (mStringOrigin and mStringAffter). A changed display name is
 * then copied into every related Want, Help, Feedback, BlockedHelper and user row after a save.
 * Avatar changes go gallery (request 1) or camera (2), then crop (3), then upload.
 */
package io.fruitful.helpmebuy.ui.me.profile;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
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

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.BlockedHelper;
import io.fruitful.helpmebuy.model.Country;
import io.fruitful.helpmebuy.model.Feedback;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.HMBImageLoadingListener;
import io.fruitful.helpmebuy.ui.IBackFragment;
import io.fruitful.helpmebuy.ui.IChangeActionBar;
import io.fruitful.helpmebuy.ui.login.LoginActivity;
import io.fruitful.helpmebuy.ui.me.MeFragment;
import io.fruitful.helpmebuy.ui.me.profile.changepassword.ChangePasswordFragment;
import io.fruitful.helpmebuy.ui.me.profile.viewfeedbacks.FeedBacksFragment;
import io.fruitful.helpmebuy.ui.quickwant.QuickWantActivity;
import io.fruitful.helpmebuy.ui.quickwant.SelectCountryActivity;
import io.fruitful.helpmebuy.ui.quickwant.takephoto.CropPhotoActivity;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.FileUtils;
import io.fruitful.helpmebuy.utils.InternalStorageProvider;
import io.fruitful.helpmebuy.utils.KBitmapFactory;
import io.fruitful.helpmebuy.utils.LocalizationUtils;
import io.fruitful.helpmebuy.utils.Utils;
import io.fruitful.helpmebuy.widgets.RoundedImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Fragment for the user's own profile page; it is its own click listener for every tappable view
 * it wires, including the action bar buttons added in setUserVisibleHint.
 */
public final class MyProfileFragment extends BaseSherlockFragment implements View.OnClickListener{

	private static final String KEY_CONTENT = "MyProfileFragment:Content";
	/**
	 * Same value as Activity.RESULT_OK; onActivityResult acts only on results carrying it.
	 */
	private static final int RESULT_OK = -1;
	private static final String TAG = "MyProfileFragment";
	private ImageButton mIbEditPhoto, mImbRateOne, mImbRateTwo, mImbRateThree,
			mImbRateFour, mImbRateFive;
	private RoundedImageView mAvata;
	private TextView mTvUserName, mTvCountry, mTvNumberRating,
			mTvNumberUserRating, mTvNumberOfferHelp,
			mTvNumberCompletedHelpDeal, mTvNumberPublishWant,
			mTvNumberCompletedWantDeal, mTvMemberSince, mTvLocation;
	private TextView mTvEmailAddress;
	private EditText mEdtAboutMe, mEdtContactInfo,mEdtDisplayName, mEdtFacebookLink,
			mEdtLinkedinLink, mEdtWebsiteLink, mEdtPhoneNumber;
	private RelativeLayout mRLHomeCountry, mRlFeedbackAboutYou,
			mRlFeedbackToHelper, mRlLoading;
	/**
	 * Created on the first message 0 and reused for later loads and saves; messages 1 and 2 only
	 * dismiss it when it is showing.
	 */
	private DialogLoading progressDialog;
	private ArrayList<Feedback> feedbackArrayList;
	private ArrayList<Help> mListHelp;
	/**
	 * mTotalRate is the sum of all feedback ratings; mAverageRate is that sum over the feedback
	 * count, rounded to the nearest 0.5 so controlRateActiveIcon can match it exactly.
	 */
	private double mAverageRate = 0, mTotalRate = 0;
	/**
	 * mFinishedQueries counts finished Feedback/Help/Want queries and drives the three-of-three
	 * check in handleUpdateDialog; the other counters are filled by those query callbacks.
	 */
	private int mNumberUserRated = 0, mFinishedQueries = 0, mCompletedHelpsCount = 0,
			mNumberOfHelp = 0, mNumberOfWant = 0, mCompletedWantsCount = 0;
	/**
	 * mStringOrigin is the form snapshot taken after a load or save, and mStringAffter is the one
	 * taken when the back arrow is tapped; mProfilePictureUser is the avatar URL included in the
	 * back-arrow snapshot, so a new upload alone makes them differ.
	 */
	private String  mStringOrigin = "" ,mStringAffter ="" ,mProfilePictureUser = "";
	private AlertDialog alertDialog;
	private ArrayList<Want> mListWant;
	/**
	 * Distinct wanter ids from the feedback rows, so the "rated by" count counts users and not
	 * feedback entries: three feedbacks from two wanters give 2.
	 */
	private LinkedHashSet<String> mWanterIDHasSet;
	private UserProfile mUserProfile;
	/**
	 * mDisplayName holds the name as last loaded or saved; saveMyProfile compares the field with
	 * it to decide whether to copy the new name into other tables.
	 */
	private String mUserId,mDisplayName ="";
	/**
	 * Set by either picture-dialog button; used both as the KBitmapFactory cache key and as the
	 * ParseFile name, and a null value skips the upload after cropping.
	 */
	private String mPhotoKey;
	/**
	 * Set when the back arrow is tapped; a later successful save then returns to the previous page
	 * instead of showing the success alert.
	 */
	private boolean backClicked;
	/**
	 * Create new instance of MyProfileFragment
	 * 
	 * @return
	 */
	public static MyProfileFragment newInstance() {
		MyProfileFragment myProfileFragment = new MyProfileFragment();
		return myProfileFragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		initControl();
	
	}

	/**
	 * Init control such as ActionBar, ...
	 */
	@Override
	protected void initControl() {
		super.initControl();
		
		mIChangeActionBar = new IChangeActionBar() {			
			@Override
			public void onChangeActionBar() {
				// Every link in the chain is checked because the callback can fire before the
				// custom action bar view is set.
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
		
		// This path calls backToFragmentPrevious directly, so unlike the on-screen back arrow it
		// neither compares snapshots nor offers to save.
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
		// Binds every view first, then calls initData, which fills them asynchronously; each view
		// recreation therefore refetches the profile and resets the counters.
		View rootView = inflater.inflate(
				R.layout.layout_my_profile_fragment, container, false);
		mRlLoading = (RelativeLayout) rootView.findViewById(R.id.rlLoading);		
		RelativeLayout rlChangePassword = (RelativeLayout)rootView.findViewById(R.id.rlChangePassword);
		
		//only account type 1 can change the password
		if (HMBApplication.getInstance().getHMBPref() != null && HMBApplication.getInstance().getHMBPref().getAccountTypeUser() == 1) {
			rlChangePassword.setVisibility(View.VISIBLE);
			rlChangePassword.setOnClickListener(this);
		} else 
			rlChangePassword.setVisibility(View.GONE);
			
		// Avatar URL from preferences, taken as the picture part of the back-arrow snapshot until
		// a new photo is uploaded or a save completes.
		mProfilePictureUser = HMBApplication.getInstance().mHMBPref.getProfilePictureUser();
		mAvata = (RoundedImageView) rootView.findViewById(R.id.ivAvatar);
		mTvUserName = (TextView) rootView.findViewById(R.id.tvUsername);
		mTvCountry = (TextView) rootView.findViewById(R.id.tvHomeCountry);
		mTvNumberRating = (TextView) rootView.findViewById(R.id.tvNumberRating);
		mTvNumberUserRating = (TextView) rootView
				.findViewById(R.id.tvNumberUserRating);
		mTvNumberOfferHelp = (TextView) rootView
				.findViewById(R.id.tvNumberOfferHelp);
		mTvNumberCompletedHelpDeal = (TextView) rootView
				.findViewById(R.id.tvNumberCompletedHelpDeal);
		mTvNumberPublishWant = (TextView) rootView
				.findViewById(R.id.tvNumberPublishWant);
		mTvNumberCompletedWantDeal = (TextView) rootView
				.findViewById(R.id.tvNumberCompletedWantDeal);
		mTvMemberSince = (TextView) rootView.findViewById(R.id.tvMemberSince);
		mTvLocation = (TextView) rootView.findViewById(R.id.tvLocation);
		mImbRateOne = (ImageButton) rootView.findViewById(R.id.ibStarOne);
		mImbRateTwo = (ImageButton) rootView.findViewById(R.id.ibStarTwo);
		mImbRateThree = (ImageButton) rootView.findViewById(R.id.ibStarThree);
		mImbRateFour = (ImageButton) rootView.findViewById(R.id.ibStarFour);
		mImbRateFive = (ImageButton) rootView.findViewById(R.id.ibStarFive);
		mEdtDisplayName = (EditText) rootView.findViewById(R.id.etDisplayname);
		mTvEmailAddress = (TextView) rootView
				.findViewById(R.id.etEmailAddress);
		mEdtPhoneNumber = (EditText) rootView.findViewById(R.id.etPhoneNumber);
		mEdtAboutMe = (EditText) rootView.findViewById(R.id.etAboutMe);
		mEdtFacebookLink = (EditText) rootView.findViewById(R.id.etFacebookLink);
		mEdtLinkedinLink = (EditText) rootView.findViewById(R.id.etLinkdinLink);
		mEdtWebsiteLink = (EditText) rootView.findViewById(R.id.etWebsiteLink);
		mEdtContactInfo = (EditText) rootView.findViewById(R.id.etContactInfo);
		mRlFeedbackAboutYou = (RelativeLayout) rootView
				.findViewById(R.id.rlViewFeedbackAboutYou);
		mRlFeedbackToHelper = (RelativeLayout) rootView
				.findViewById(R.id.rlViewFeedbackToHelper);
		mRLHomeCountry = (RelativeLayout) rootView
				.findViewById(R.id.rlHomeCountry);
		mIbEditPhoto = (ImageButton) rootView.findViewById(R.id.ibEditPhoto);
		
		// Only these four layout views get click handling here; the star buttons are display-only,
		// and Save and the back arrow are wired when the action bar is inflated.
		mRLHomeCountry.setOnClickListener(this);
		mIbEditPhoto.setOnClickListener(this);
		mRlFeedbackAboutYou.setOnClickListener(this);
		mRlFeedbackToHelper.setOnClickListener(this);

		initData();
		return rootView;
	}

	/**
	 * Init data show to page: Get Data from UserProfile table
	 */
	private void initData() {		
		
		// Every query below filters on this object id, read from stored preferences.
		mUserId = HMBApplication.getInstance().mHMBPref.getObjectIdUser();
		
		//Get data from User Profile
		ParseQuery<UserProfile> userProfileParseQuery = UserProfile.getQuery();
		userProfileParseQuery.whereEqualTo("userId", mUserId);
		// The counters are reset because the query callbacks only add to them; mNumberOfHelp and
		// mNumberOfWant are assigned outright when results arrive, so they need no reset.
		mFinishedQueries = 0;
		mTotalRate = 0; mAverageRate = 0; mNumberUserRated = 0; mCompletedHelpsCount = 0; mCompletedWantsCount = 0;
		// Message 0 shows the modal loading dialog; it is dismissed by message 1 on failure or by
		// the third message 2.
		handleUpdateDialog.sendEmptyMessage(0);
		
		// Takes the first UserProfile whose userId matches; the statistics queries are nested
		// inside so they start only once a profile exists.
		userProfileParseQuery.getFirstInBackground(new GetCallback<UserProfile>() {
					
				@Override
				public void done(UserProfile userProfile, ParseException e) {
							
					if (userProfile != null ) {
						mUserProfile = userProfile;
						mDisplayName = mUserProfile.getDisplayName();
						// Copies the file URL into the profile's string field, which is what the
						// image loader below reads.
						if (userProfile.getProfilePicture() != null && userProfile.getProfilePicture().getUrl() != null)
							mUserProfile.setProfilePictureString(mUserProfile.getProfilePicture().getUrl());
										
						
						//Get data from Feedback table
						ParseQuery<Feedback> feedbackParseQuery = Feedback.getQuery();			
						// Feedback rows where this user was the helper, i.e. ratings received.
						// Each of the three callbacks posts message 2 first, whatever the outcome,
						// so the count still reaches three when a query fails or returns nothing.
						feedbackParseQuery.whereEqualTo("helperId", mUserId);									
						
						feedbackParseQuery.findInBackground(new FindCallback<Feedback>() {
									@Override
									public void done(List<Feedback> feedbacks,
											ParseException e) {
										handleUpdateDialog.sendEmptyMessage(2);
										// With no feedback the totals stay at their reset values,
										// so the page shows 0.0 and five gray stars. Example:
										// ratings 4, 5, 4 give total 13, average 4.333, times 2 is
										// 8.667, rounded to 9, halved to 4.5.
										if (feedbacks != null && feedbacks.size() > 0){
																											
											feedbackArrayList = (ArrayList<Feedback>) feedbacks;
											mWanterIDHasSet = new LinkedHashSet<String>();
																						
											for (int i = 0;i < feedbackArrayList.size(); i++ ) {
												mTotalRate = mTotalRate + (feedbackArrayList.get(i).getRating());																													
												mWanterIDHasSet.add(feedbackArrayList.get(i).getWanterId());	
											}
											
											mNumberUserRated = mWanterIDHasSet.size();
																							 																			
											mAverageRate = mTotalRate * 1.0 / (feedbackArrayList.size());
											
											// round to the nearest half star
											mAverageRate = (double) Math.round(mAverageRate * 2) / 2;
										}
								
							}
						});
						
						//Get data from Help table			
						ParseQuery<Help> helpParseQuery = Help.getQuery();
						helpParseQuery.whereEqualTo("helperId", mUserId);
						helpParseQuery.findInBackground(new FindCallback<Help>() {
							
							@Override
							public void done(List<Help> helps, ParseException e) {
								handleUpdateDialog.sendEmptyMessage(2);
								if (helps != null) {
									mListHelp = (ArrayList<Help>) helps;				
										
									// mNumberOfHelp counts all helps offered; only those whose
									// status equals 11 add to the completed count.
									mNumberOfHelp = mListHelp.size();								
									int  i;						
									for (i= 0 ; i< mNumberOfHelp ; i++)
										if (mListHelp.get(i).getHelpStatus() == 11 )
											mCompletedHelpsCount++;									
								}
							}
						});
												
						//Get data from Want table
						ParseQuery<Want> wantParseQuery = Want.getQuery();
						wantParseQuery.whereEqualTo("wanterId", mUserId);
						wantParseQuery.findInBackground(new FindCallback<Want>() {
							
							@Override
							public void done(List<Want> wants, ParseException e) {
								handleUpdateDialog.sendEmptyMessage(2);
								if (wants != null) {
									mListWant = (ArrayList<Want>) wants;									
									
									// All wants published count toward mNumberOfWant; only those
									// with status 3 count as completed.
									mNumberOfWant = mListWant.size();
									int i;
									
									for (i = 0; i< mNumberOfWant; i++)
										if (mListWant.get(i).getStatus() == 3)									
											mCompletedWantsCount++;
									
								}
							}
						});
						// The profile fields are filled right away; they do not wait for the three
						// statistics queries, which fill only the counters.
						if (mUserProfile.getProfilePictureString() != null) {
							String imageUrl = mUserProfile.getProfilePictureString();
							HMBApplication.getImageLoader()
							.displayImage(imageUrl, mAvata, new HMBImageLoadingListener(R.drawable.male_placeholder));
						}
						mTvUserName.setText(mUserProfile.getDisplayName());
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(userProfile.getCreatedAt());						
						mTvMemberSince.setText(Utils.convertDateToString(calendar));
						// With no home country stored, both country labels are hidden; choosing
						// one later in onActivityResult makes them visible again.
						if (mUserProfile.getHomeCountry() != null && !mUserProfile.getHomeCountry().equalsIgnoreCase("")) {
							mTvCountry.setText(LocalizationUtils.localize(mUserProfile.getHomeCountry()));
							mTvLocation.setText(LocalizationUtils.localize(mUserProfile.getHomeCountry()));
						} else {
							mTvCountry.setVisibility(View.GONE);
							mTvLocation.setVisibility(View.GONE);
						}
						
						mTvEmailAddress.setText(mUserProfile.getEmailAddress());
						mEdtPhoneNumber.setText(mUserProfile.getPhoneNumber());
						mEdtFacebookLink.setText(mUserProfile.getFacebookLink());
						mEdtLinkedinLink.setText(mUserProfile.getLinkedinLink());
						mEdtWebsiteLink.setText(mUserProfile.getWebsiteLink());
						mEdtAboutMe.setText(mUserProfile.getAboutMe());
						mTvCountry.setText(LocalizationUtils.localize(mUserProfile.getHomeCountry()));
						mEdtDisplayName.setText(mUserProfile.getDisplayName());
						mEdtContactInfo.setText(mUserProfile.getContactInfo());
					} else {
						// Reached when no profile came back; message 1 closes the dialog here
						// because the statistics queries were never started and message 2 will not
						// reach three.
						Log.i("MyProfileFragment", e.toString());
						handleUpdateDialog.sendEmptyMessage(1);
						Utils.showAlert(mActivity,getString(R.string.error), getString(R.string.connect_error_check_network) , getString(R.string.title_ok));

					}
					// Baseline snapshot, taken in both branches after the fields are filled: the
					// stored picture URL plus the trimmed display name, country, phone, about-me
					// and the three links, concatenated. Contact info is not part of it, so an
					// edit to that field alone does not trigger the save prompt on back.
					mStringOrigin = HMBApplication.getInstance().mHMBPref.getProfilePictureUser() + 
							mEdtDisplayName.getText().toString().trim() + 
							mTvCountry.getText().toString().trim() +
							mEdtPhoneNumber.getText().toString().trim()+ 
							mEdtAboutMe.getText().toString().trim() + 
							mEdtFacebookLink.getText().toString().trim()+ 
							mEdtLinkedinLink.getText().toString().trim() +
							mEdtWebsiteLink.getText().toString().trim();
					
					
				}
		});
	
	}

	// Handle show progress message
		Handler handleUpdateDialog = new Handler() {
			@Override
			public void handleMessage(Message msg) {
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
				case 2:
					// Once the fragment is detached, the message is dropped without counting and
					// without calling super, so the statistics are never drawn.
					if (getActivity() != null) {
						mFinishedQueries = mFinishedQueries + 1;
						// all three queries have finished
						if (mFinishedQueries == 3) {
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							
							mTvNumberRating.setText(String.format("%.1f", mAverageRate));
							controlRateActiveIcon(mAverageRate);							
							mTvNumberUserRating.setText(String.format(getString(R.string.title_rated_by_users), mNumberUserRated));						
							mTvNumberOfferHelp.setText(mNumberOfHelp +"");
							mTvNumberCompletedHelpDeal.setText(mCompletedHelpsCount +"");
							mTvNumberPublishWant.setText(mNumberOfWant +"");
							mTvNumberCompletedWantDeal.setText(mCompletedWantsCount +"");
						}

					} else
						return;
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}

		};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(KEY_CONTENT, "onActivityCreated");
	}

	/**
	 * Change actionbar when fragment is visible
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Each time the page becomes visible, a fresh profile action bar is inflated and its Save
		// and back-arrow buttons are routed to onClick.
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {			
			View actionBarView = mActivity.getLayoutInflater().inflate(
					R.layout.layout_actionbar_profile, null);
			mActionBar.setCustomView(actionBarView);
			mActionBar
					.setDisplayOptions(com.actionbarsherlock.app.ActionBar.DISPLAY_SHOW_CUSTOM);
			if (HMBApplication.getInstance().mHMBPref != null
					&& mActionBar != null) {
				TextView tvTitle = (TextView) actionBarView
						.findViewById(R.id.tvTitle);
				tvTitle.setText(getResources().getString(
						R.string.title_my_profile_lowercase));
				Button btSave = (Button) actionBarView.findViewById(R.id.btSave);
				ImageButton ibArrowBack = (ImageButton) actionBarView.findViewById(R.id.ibArrowBack);
				btSave.setOnClickListener(this);ibArrowBack.setOnClickListener(this);
			}
		}
	}

	/**
	 * Start show loading progress bar
	 */
	@SuppressWarnings("unused")
	private void startLoading() {
		mRlLoading.setVisibility(View.VISIBLE);
	}

	/**
	 * Finish loading progress bar
	 */
	private void finishLoading() {
		mRlLoading.setVisibility(View.GONE);
	}

	/**
	 * Control when user click button
	 */
	@Override
	public void onClick(View view) {
		// Dispatches every click this fragment is registered for by view id.
		switch (view.getId()) {
		case R.id.ibArrowBack:
			if (getActivity() != null) {
				backClicked = true;
				hideKeyboard();
				// Rebuilds the snapshot in the same field order as mStringOrigin, but with the
				// picture part taken from mProfilePictureUser, which changes after an avatar
				// upload.
				mStringAffter = mProfilePictureUser +
						mEdtDisplayName.getText().toString().trim() +
						mTvCountry.getText().toString().trim() +
						mEdtPhoneNumber.getText().toString().trim() +
						mEdtAboutMe.getText().toString().trim() +
						mEdtFacebookLink.getText().toString().trim() +
						mEdtLinkedinLink.getText().toString().trim() +
						mEdtWebsiteLink.getText().toString().trim();
				// The comparison ignores case, so a change only in letter case counts as no change
				// and leads straight back.
				if (!mStringOrigin.equalsIgnoreCase(mStringAffter)) {								
					
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				// OK saves the profile; because backClicked is already set, a successful save then
				// leaves the page. Cancel discards the edits and leaves at once.
				builder.setTitle(getString(R.string.save_confirm)).setMessage(getString(R.string.save_content)).setPositiveButton(getString(R.string.title_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						alertDialog.dismiss();
						saveMyProfile();
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						alertDialog.dismiss();						
						backToFragmentPrevious();
					}
				});
				alertDialog = builder.create();
				alertDialog.show();
				} else 
					backToFragmentPrevious();
			}
							
			break;

		case R.id.ibQuickWant:
			if(HMBApplication.getInstance().mHMBPref != null){
					
				// A non-empty stored object id counts as signed in and opens QuickWant; otherwise
				// the login screen is started with request code 92, which onActivityResult passes
				// to the default branch.
				if(HMBApplication.getInstance() != null 
						&& HMBApplication.getInstance().mHMBPref.getObjectIdUser() != null 
						 	&& !"".equals(HMBApplication.getInstance().mHMBPref.getObjectIdUser())){					
					gotoActivity(mActivity, QuickWantActivity.class);			
				} else {
					gotoActivityForResult(mActivity, LoginActivity.class, 92);
				}
			}		
			break;
		case R.id.btSave:			
			saveMyProfile();
			break;
		case R.id.rlChangePassword:
			if(getActivity() != null){
				BaseSherlockFragment changePasswordFragment = new ChangePasswordFragment();
				// Each of these page switches hands a new fragment to the host through
				// mIChangePositionPage with position 3.
				mIChangePositionPage.onSwitchToPage(changePasswordFragment, 3);
			}
			break;
		case R.id.ibEditPhoto:
			// "photoAvatar" becomes mPhotoKey once the user picks a source in the dialog.
			startPicturesOptionDialog("photoAvatar");	
			break;
		case R.id.rlHomeCountry:
			// Seeds the app-wide country with the reverse-localized label text, and sets flags on
			// the application object that mark the picker as started from this profile; the answer
			// comes back under request code 1000.
			String country = mTvCountry.getText().toString().trim();
			if (!country.equalsIgnoreCase(""))
				HMBApplication.getInstance().setCountry(new Country(LocalizationUtils.reverseLocalize(country), true));
			HMBApplication.getInstance().setStartSelectCountryFrom(3);
			HMBApplication.getInstance().setCallFromMyProfile(true);
			HMBApplication.getInstance().setCallFromShipTo(false);
			Intent i = new Intent(mActivity, SelectCountryActivity.class);
			startActivityForResult(i,1000);
			break;
		case R.id.rlViewFeedbackAboutYou:
			BaseSherlockFragment feedBacksFragmentAboutYou = new FeedBacksFragment();
			Bundle bundle = new Bundle();
			// Both feedback rows open the same FeedBacksFragment; the viewFeedback argument, 1
			// here and 2 below, selects which list it shows.
			bundle.putInt("viewFeedback", 1);
			feedBacksFragmentAboutYou.setArguments(bundle);
			mIChangePositionPage.onSwitchToPage(feedBacksFragmentAboutYou, 3);
			break;
		case R.id.rlViewFeedbackToHelper:
			BaseSherlockFragment feedBacksFragmentToHelper = new FeedBacksFragment();
			Bundle bundle1 = new Bundle();
			bundle1.putInt("viewFeedback", 2);
			feedBacksFragmentToHelper.setArguments(bundle1);
			mIChangePositionPage.onSwitchToPage(feedBacksFragmentToHelper, 3);
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the photo file to CropPhotoActivity with a 3:3 aspect, i.e. a square crop, under
	 * request code 3; the crop result comes back to onActivityResult case 3.
	 */
	protected void startCropImage(File file) {
		Intent intent = new Intent(mActivity, CropPhotoActivity.class);
		intent.putExtra("image-path", file.getPath());
		intent.putExtra("scale", true);

		intent.putExtra("aspectX", 3);
		intent.putExtra("aspectY", 3);

		startActivityForResult(intent, 3);
	}
	
	/**
	 * mFile is the working photo file shared by the picture dialog, the camera intent, the gallery
	 * copy and the crop step; each new dialog replaces it.
	 */
	protected File mFile;
	protected AlertDialog.Builder mAlertDialogPicturesOption;

	/**
	 * Show dialog for user select image to upload
	 * 
	 * @param photoKey
	 */
	protected synchronized void startPicturesOptionDialog(String photoKey) {
		
		String state = Environment.getExternalStorageState();
		// The timestamp gives each call a new file name on external storage when it is mounted;
		// otherwise the file is the one in the app's files directory that InternalStorageProvider's
		// CONTENT_URI names. It is chosen before the dialog opens so that both the camera and the
		// gallery result end up in mFile.
		String pathFile = "kanvass_" + System.currentTimeMillis() + ".jpg";		
		if (Environment.MEDIA_MOUNTED.equals((state))) {
			mFile = new File(Environment.getExternalStorageDirectory(),
					pathFile);
		} else {
			mFile = new File(mActivity.getFilesDir(), InternalStorageProvider.PHOTO_FILE_NAME);
		}

		// Copied to a final local so the anonymous listeners can capture it.
		final String key = photoKey;
		// Show alert box for user choose to open camera or choose for file
		mAlertDialogPicturesOption = new AlertDialog.Builder(mActivity);		
		mAlertDialogPicturesOption.setTitle(getResources().getString(
				R.string.title_pictures_option));
		mAlertDialogPicturesOption.setMessage(getResources().getString(
				R.string.content_alert_pictures_option));
		// Gallery: a plain image pick with no output target; the picked content is copied into
		// mFile later, in onActivityResult case 1.
		mAlertDialogPicturesOption.setPositiveButton(
				getResources().getString(R.string.title_gallery),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						mPhotoKey = key;
						Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
						photoPickerIntent.setType("image/*");
						startActivityForResult(photoPickerIntent, 1);
					}
				});
		mAlertDialogPicturesOption.setNegativeButton(
				getResources().getString(R.string.title_camera),
				new DialogInterface.OnClickListener() {
					// Camera: EXTRA_OUTPUT points the capture at mFile when external storage is
					// mounted, so case 2 can crop mFile directly without reading the returned
					// intent.
					public void onClick(DialogInterface arg0, int arg1) {
						mPhotoKey = key;
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						try {
							Uri mImageCaptureUri = null;
							String state = Environment
									.getExternalStorageState();
							if (Environment.MEDIA_MOUNTED.equals(state)) {
								mImageCaptureUri = Uri.fromFile(mFile);
							} else {
								// No external storage: let the camera write through the internal storage provider
								mImageCaptureUri = InternalStorageProvider.CONTENT_URI;
							}
							intent.putExtra(MediaStore.EXTRA_OUTPUT,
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
	
	/**
	 * Always builds a new MeFragment and hands it to the host at position 3.
	 */
	private void backToFragmentPrevious() {
		MeFragment meFragment = MeFragment.newInstance();
		mIChangePositionPage.onSwitchToPage(meFragment, 3);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs before the result-code check, so the flag is cleared even when the country picker
		// was cancelled.
		if (requestCode == 1000) {
			// the country picker is done: later pickers are not from this screen
			HMBApplication.getInstance().setCallFromMyProfile(false);
		}
		if (resultCode == RESULT_OK) {
			Bitmap bitmap = null;
			switch (requestCode) {
			case 1: {
				try {
					// The gallery result is copied into a file through FileUtils, whose return
					// value replaces mFile; any failure is logged and the crop is not started.
					mFile = FileUtils.copyFileFromIntent(mContext, mFile, data);
					startCropImage(mFile);
				} catch (Exception e) {					
					Log.e("MyProfileFragment", "Error while creating temp file", e);
				}

				break;
			}
			case 2: {
				startCropImage(mFile);
				break;
			}
			case 3:{
				// A null path means the crop produced nothing, and the method returns without
				// calling super. The bitmap is then read from mFile; the path only serves as a
				// presence check.
				final String path = data.getStringExtra("image-path");
				if (path == null) {
					return;
				}
				bitmap = BitmapFactory.decodeFile(mFile.getPath());			
				// The bitmap is cached under the photo key before the null checks, then shown in
				// the avatar view.
				KBitmapFactory.getInstance().saveBitmap(mPhotoKey, bitmap);
				if (mPhotoKey != null) {
					setPhotoForAddButton(bitmap);
					// set photo for each photo
					if (bitmap != null) {
						// Encoded as PNG, a lossless format for which the quality argument of 100
						// has no effect, and uploaded as a ParseFile named by mPhotoKey. The
						// profile only references the file here; the profile record itself is
						// written later by saveMyProfile.
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.PNG, 100,stream);
						byte[] image = stream.toByteArray();
						ParseFile parseFile = new ParseFile(mPhotoKey,
								image);
						parseFile.saveInBackground();
						mUserProfile.setProfilePicture(parseFile);	
						// Updating mProfilePictureUser makes the next back-arrow snapshot differ
						// from mStringOrigin, so leaving prompts a save.
						mProfilePictureUser = mUserProfile.getProfilePicture().getUrl();
					}
				}
				break;
			}
			case 1000:{
				// The picker's homeCountry extra is localized for display and also makes both
				// labels visible in case initData hid them.
				if (data.getExtras().containsKey("homeCountry")) {
					mTvCountry.setVisibility(View.VISIBLE);
					mTvCountry.setText(LocalizationUtils.localize(data.getExtras().getString("homeCountry")));			
					mTvLocation.setVisibility(View.VISIBLE);
					mTvLocation.setText(LocalizationUtils.localize(data.getExtras().getString("homeCountry")));
				}
				break;
			}
			
			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void setPhotoForAddButton(Bitmap bitmap) {			
				
		if (mAvata != null) {
			mAvata.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * Matches only the eleven half steps from 0 to 5 by exact equality; any other value leaves the
	 * icons as they were. The rounding in initData yields exact multiples of 0.5, so the equality
	 * holds. Example: 3.5 gives three colored stars, a half fourth and a gray fifth.
	 */
	private void controlRateActiveIcon(double item){
		if (item == 0){
			mImbRateOne.setImageResource(R.drawable.rating_gray);
			mImbRateTwo.setImageResource(R.drawable.rating_gray);
			mImbRateThree.setImageResource(R.drawable.rating_gray);
			mImbRateFour.setImageResource(R.drawable.rating_gray);
			mImbRateFive.setImageResource(R.drawable.rating_gray);
		} else if (item == 0.5){
			mImbRateOne.setImageResource(R.drawable.rating_half);
			mImbRateTwo.setImageResource(R.drawable.rating_gray);
			mImbRateThree.setImageResource(R.drawable.rating_gray);
			mImbRateFour.setImageResource(R.drawable.rating_gray);
			mImbRateFive.setImageResource(R.drawable.rating_gray);
		}else if (item == 1){
			mImbRateOne.setImageResource(R.drawable.rating_color);
			mImbRateTwo.setImageResource(R.drawable.rating_gray);
			mImbRateThree.setImageResource(R.drawable.rating_gray);
			mImbRateFour.setImageResource(R.drawable.rating_gray);
			mImbRateFive.setImageResource(R.drawable.rating_gray);
		}else if (item == 1.5){
			mImbRateOne.setImageResource(R.drawable.rating_color);
			mImbRateTwo.setImageResource(R.drawable.rating_half);
			mImbRateThree.setImageResource(R.drawable.rating_gray);
			mImbRateFour.setImageResource(R.drawable.rating_gray);
			mImbRateFive.setImageResource(R.drawable.rating_gray);
		}else if (item == 2){
			mImbRateOne.setImageResource(R.drawable.rating_color);
			mImbRateTwo.setImageResource(R.drawable.rating_color);
			mImbRateThree.setImageResource(R.drawable.rating_gray);
			mImbRateFour.setImageResource(R.drawable.rating_gray);
			mImbRateFive.setImageResource(R.drawable.rating_gray);
		}else if (item == 2.5){
			mImbRateOne.setImageResource(R.drawable.rating_color);
			mImbRateTwo.setImageResource(R.drawable.rating_color);
			mImbRateThree.setImageResource(R.drawable.rating_half);
			mImbRateFour.setImageResource(R.drawable.rating_gray);
			mImbRateFive.setImageResource(R.drawable.rating_gray);
		}else if (item == 3){
			mImbRateOne.setImageResource(R.drawable.rating_color);
			mImbRateTwo.setImageResource(R.drawable.rating_color);
			mImbRateThree.setImageResource(R.drawable.rating_color);
			mImbRateFour.setImageResource(R.drawable.rating_gray);
			mImbRateFive.setImageResource(R.drawable.rating_gray);
		}else if (item == 3.5){
			mImbRateOne.setImageResource(R.drawable.rating_color);
			mImbRateTwo.setImageResource(R.drawable.rating_color);
			mImbRateThree.setImageResource(R.drawable.rating_color);
			mImbRateFour.setImageResource(R.drawable.rating_half);
			mImbRateFive.setImageResource(R.drawable.rating_gray);
		}else if (item == 4){
			mImbRateOne.setImageResource(R.drawable.rating_color);
			mImbRateTwo.setImageResource(R.drawable.rating_color);
			mImbRateThree.setImageResource(R.drawable.rating_color);
			mImbRateFour.setImageResource(R.drawable.rating_color);
			mImbRateFive.setImageResource(R.drawable.rating_gray);
		}else if (item == 4.5){
			mImbRateOne.setImageResource(R.drawable.rating_color);
			mImbRateTwo.setImageResource(R.drawable.rating_color);
			mImbRateThree.setImageResource(R.drawable.rating_color);
			mImbRateFour.setImageResource(R.drawable.rating_color);
			mImbRateFive.setImageResource(R.drawable.rating_half);
		}else if (item == 5){
			mImbRateOne.setImageResource(R.drawable.rating_color);
			mImbRateTwo.setImageResource(R.drawable.rating_color);
			mImbRateThree.setImageResource(R.drawable.rating_color);
			mImbRateFour.setImageResource(R.drawable.rating_color);
			mImbRateFive.setImageResource(R.drawable.rating_color);
		}
	}
		
	/**
	 * Copies the form into mUserProfile and saves it in the background. Nothing happens, not even
	 * the loading dialog, when the profile never loaded or the fragment is detached.
	 */
	private void saveMyProfile() {
		// description and displayname both come from the display-name field.
		String description = mEdtDisplayName.getText().toString();
		// The country is stored as the label shows it, i.e. in its localized form.
		String homeCountry = mTvCountry.getText().toString();
		String phoneNumber = mEdtPhoneNumber.getText().toString();
		String aboutMe = mEdtAboutMe.getText().toString();
		String facebookLink = mEdtFacebookLink.getText().toString();
		String linkedin  = mEdtLinkedinLink.getText().toString();
		String linkWebsite = mEdtWebsiteLink.getText().toString();
		String contactInfo = mEdtContactInfo.getText().toString(); 
		final String displayname = mEdtDisplayName.getText().toString();
		
		if (getActivity() != null && mUserProfile != null) {
			mUserProfile.setAboutMe(aboutMe);
			mUserProfile.setContactInfo(contactInfo);
			mUserProfile.setDescription(description);
			mUserProfile.setHomeCountry(homeCountry);
			mUserProfile.setPhoneNumber(phoneNumber);
			mUserProfile.setFacebookLink(facebookLink);
			mUserProfile.setDisplayName(displayname);
			mUserProfile.setLinkedinLink(linkedin);
			mUserProfile.setWebsiteLink(linkWebsite);			
			
			// Message 0 shows the loading dialog; the callback sends message 1 first, whether the
			// save succeeded or failed.
			handleUpdateDialog.sendEmptyMessage(0);
			mUserProfile.saveInBackground(new SaveCallback(){
				@Override
				public void done(ParseException e) {
					handleUpdateDialog.sendEmptyMessage(1);
					
					if (e == null) {
						//Check change display name -> update all table
						if (!displayname.equals(mDisplayName)) {
							mDisplayName = displayname;
							
							//Want table - get data from Want table base on wanterId
							ParseQuery<Want> wantParseQuery = Want.getQuery();
							wantParseQuery.whereEqualTo("wanterId", mUserId);
							wantParseQuery.findInBackground(new FindCallback<Want>() {
								
								@Override
								public void done(List<Want> wants, ParseException e) {
									if (e == null) {
										if (wants != null && wants.size() >0) {											
											for (Want item : wants){
												item.setWanterDisplayName(displayname);
												// saveEventually queues each write, and Parse sends
												// it when the network allows; failures are not
												// reported back to this screen.
												item.saveEventually();
											}
										}
									}
								}
							});
							
							//Help table - get data from Help table base on helperId and wanterId											
							List<ParseQuery<Help>> helpParseQuery = new ArrayList<ParseQuery<Help>>();
							
							ParseQuery<Help> helpParseQuery_HelperId = Help.getQuery();							
							ParseQuery<Help> helpParseQuery_WanterId = Help.getQuery();
							helpParseQuery_HelperId.whereEqualTo("helperId", mUserId);
							helpParseQuery_WanterId.whereEqualTo("wanterId", mUserId);
							helpParseQuery.add(helpParseQuery_HelperId);
							helpParseQuery.add(helpParseQuery_WanterId);
							// ParseQuery.or matches helps where the user is either helper or
							// wanter. A row whose helperId matches gets the helper name; every
							// other row gets the wanter name, so a row matching on both ids gets
							// only the helper name.
							ParseQuery<Help> helpQuery = ParseQuery.or(helpParseQuery);
							helpQuery.findInBackground(new FindCallback<Help>() {
								
								@Override
								public void done(List<Help> helps, ParseException e) {
									if (e == null) {
										if (helps != null && helps.size() >0) {											
											for (Help item : helps){
												if (mUserId.equals(item.getHelperId()))
													item.setHelperDisplayName(displayname);
												else
													item.setWanterDisplayName(displayname);
												item.saveEventually();
											}
										}
									}
								}
							});
														
							//Feedback table - get data from Feedback table base on wanterId and helperId											
							ParseQuery<Feedback> feedbackParseQuery_helperId = Feedback.getQuery();
							ParseQuery<Feedback> feedbackParseQuery_wanterID = Feedback.getQuery();
							List<ParseQuery<Feedback>> listFeedBackQuery = new ArrayList<ParseQuery<Feedback>>();
							feedbackParseQuery_helperId.whereEqualTo("helperId", mUserId);
							feedbackParseQuery_wanterID.whereEqualTo("wanterId", mUserId);
							listFeedBackQuery.add(feedbackParseQuery_helperId);
							listFeedBackQuery.add(feedbackParseQuery_wanterID);
							
							// Same or-query pattern for Feedback, but the wanterId check comes
							// first: a row matching both ids gets only the wanter name.
							ParseQuery<Feedback> feedbackQuery = ParseQuery.or(listFeedBackQuery);
							feedbackQuery.findInBackground(new FindCallback<Feedback>() {
								
								@Override
								public void done(List<Feedback> feedbacks, ParseException e) {
									if (e == null) {
										if (feedbacks != null && feedbacks.size() >0) {											
											for (Feedback item : feedbacks){
												if (mUserId.equals(item.getWanterId()))
													item.setWanterDisplayName(displayname);												
												else
													item.setHelperDisplayName(displayname);
												item.saveEventually();
											}
										}
									}
								}
							});
							
							//BlockedHelper table
							ParseQuery<BlockedHelper> blockedHelperParseQuery = BlockedHelper.getQuery();
							// Only the helper side of BlockedHelper rows carries this user's name.
							blockedHelperParseQuery.whereEqualTo("helperId", mUserId);
							blockedHelperParseQuery.findInBackground(new FindCallback<BlockedHelper>() {
								
								@Override
								public void done(List<BlockedHelper> blockedHelpers, ParseException e) {
									if (e == null) {
										if (blockedHelpers != null && blockedHelpers.size() >0) {											
											for (BlockedHelper item : blockedHelpers){
												item.setHelperDisplayName(displayname);												
												item.saveEventually();
											}
										}
									}
								}
							});
							
							//User 
							ParseQuery<ParseUser> userParseQuery = ParseQuery.getQuery(ParseUser.class);
							// The user row is looked up by object id and given the new name under
							// the displayName key.
							userParseQuery.whereEqualTo("objectId", mUserId);
							userParseQuery.getFirstInBackground(new GetCallback<ParseUser>() {
								
								@Override
								public void done(ParseUser parseUser, ParseException e) {
									if (parseUser != null){
										parseUser.put("displayName", displayname);
										parseUser.saveEventually();
									}
								}
							});
						}
						
						// Stores the uploaded picture's URL in preferences, so later loads and
						// snapshots use it.
						if (mUserProfile.getProfilePicture() != null)
							HMBApplication.getInstance().mHMBPref.setProfilePictureUser(mUserProfile.getProfilePicture().getUrl());						
						
						// After a back-arrow save the page is left without an alert; a Save-button
						// save shows the success alert and stays.
						if (backClicked)
							backToFragmentPrevious();
						else
							Utils.showAlert(mContext, getString(R.string.done), getString(R.string.update_profile_success), getString(R.string.title_ok));
						mTvUserName.setText(displayname);
						HMBApplication.getInstance().mHMBPref.setDisplayNameUser(displayname);
					} else
						Utils.showAlert(mContext,getString(R.string.error), getString(R.string.update_profile_fail), getString(R.string.title_ok));
					
					// Both snapshot parts are rebuilt after success and failure alike, so the next
					// back-arrow tap compares against the fields as they are now.
					mProfilePictureUser = HMBApplication.getInstance().mHMBPref.getProfilePictureUser();
					mStringOrigin = mProfilePictureUser +
							mEdtDisplayName.getText().toString().trim() +
							mTvCountry.getText().toString().trim() +
							mEdtPhoneNumber.getText().toString().trim() +
							mEdtAboutMe.getText().toString().trim() +
							mEdtFacebookLink.getText().toString().trim() +
							mEdtLinkedinLink.getText().toString().trim() +
							mEdtWebsiteLink.getText().toString().trim();
										
				}			
			});
			
		}
		
	}
	
	/**
	 * Hides the soft keyboard using the window token of the focused view; it does nothing when no
	 * view has focus.
	 */
	private void hideKeyboard() {    
	    // Check if no view has focus:
	    View view = mActivity.getCurrentFocus();
	    if (view != null) {
	        InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE); 
	        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	}
}
