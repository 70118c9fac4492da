/*
 * Shows another user's public profile: it loads that user's UserProfile record by id, then starts
 * three Parse queries (feedback, helps, wants) and fills in the counts and star rating once all
 * three have replied. The queries and the UI are coordinated through shared counter fields and
 * handleUpdateDialog: message 0 opens the loading dialog, each reply sends message 2, and the
 * third message 2 closes the dialog and writes the numbers. initControl must run (from onCreate)
 * before onCreateView calls initData, because the arguments it reads supply the user id and the
 * screen to return to. The back arrow and the IBackFragment hook both rebuild that earlier screen,
 * using the origin and paging values copied from the arguments.
 */
package io.fruitful.helpmebuy.ui.discover;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Feedback;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.HMBImageLoadingListener;
import io.fruitful.helpmebuy.ui.IBackFragment;
import io.fruitful.helpmebuy.ui.IChangeActionBar;
import io.fruitful.helpmebuy.ui.login.LoginActivity;
import io.fruitful.helpmebuy.ui.me.profile.viewfeedbacks.ViewFeedBacksFragment;
import io.fruitful.helpmebuy.ui.myhelp.MyHelpFragment;
import io.fruitful.helpmebuy.ui.myhelp.chat.MyHelpChatFragment;
import io.fruitful.helpmebuy.ui.mywant.chat.MyWantChatFragment;
import io.fruitful.helpmebuy.ui.mywant.chat.NegotiateFragment;
import io.fruitful.helpmebuy.ui.quickwant.QuickWantActivity;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.LocalizationUtils;
import io.fruitful.helpmebuy.utils.Utils;
import io.fruitful.helpmebuy.widgets.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;

public final class OtherUserProfileFragment extends BaseSherlockFragment implements View.OnClickListener {
	private static final String KEY_CONTENT = "MyProfileFragment:Content";
	/**
	 * Id of the profile owner. It keys the UserProfile query, and the same id is matched as
	 * helperId in the feedback and help queries and as wanterId in the want query.
	 */
	private String mUserId;
	private RoundedImageView mAvata;
	private TextView mTvUserName, mTvCountry, mTvNumberUserRating, mTvNumberOfferHelp, mTvNumberCompletedHelpDeal, mTvNumberPublishWant, mTvNumberCompletedWantDeal, mTvMemberSince, mTvNumberRating;
	private Button mBtnViewFeedbacks;
	private ImageButton mImbRateOne, mImbRateTwo, mImbRateThree, mImbRateFour, mImbRateFive;
	private View mLine1, mLine2;
	private RelativeLayout mRlLoading;
	private ImageButton mIBtnFacebook, mIBtnLinkedIn, mIbtnWebsite;
	/**
	 * Distinct wanter ids among the feedback rows, so each user counts once toward "rated by"
	 * however many ratings they left.
	 */
	private LinkedHashSet<String> mWanterIDHasSet;
	private ArrayList<Help> mListHelp;
	private ArrayList<Feedback> feedbackArrayList;
	private RelativeLayout mRLLink;
	/**
	 * Set by any non-empty social or website link. It decides whether the link row and its two
	 * separator lines are shown.
	 */
	private boolean linkLayoutVisible = false;
	private UserProfile mUserProfile;
	/**
	 * Half-star rounded mean of all feedback ratings. It is both printed and used to pick star
	 * icons, so it must stay a multiple of 0.5 for controlRateActiveIcon to match a branch.
	 */
	private double mAverageRate = 0.0;
	private double mTotalRate = 0.0;
	private int mNumberUserRated = 0;
	/**
	 * Number of the three background queries that have replied in the current load. It is
	 * incremented only by handler message 2 and reaches 3 once per load.
	 */
	private int mFinishedQueries = 0;
	/**
	 * Help rows with status 11, counted inside the help callback.
	 */
	private int mCompletedHelpsCount = 0;
	private int mNumberOfHelp = 0;
	private int mNumberOfWant = 0;

	/**
	 * Want rows with status 3, counted inside the want callback.
	 */
	private int mCompletedWantsCount = 0;



	private static final int RESULT_OK = -1;
	private static final String TAG = "MyProfileFragment";
	protected File mFile;
	protected AlertDialog.Builder mAlertDialogPicturesOption;


	private String mPhotoKey;
	private DialogLoading progressDialog;
	private int mPositionWant;
	private Want mWantDetail;
	/**
	 * Selects the target in backToFragmentPrevious: 0 want detail on Discover, 1 negotiate, 2 My
	 * Help, 3 My Want chat, 4 My Help chat, 5 or any other value Discover.
	 */
	private int mBackFragment = 0;
	private int mBackTab = 0;
	/**
	 * Paging positions of the screen the user came from. They are only stored here and handed back
	 * when returning, so that screen reopens on the same pages.
	 */
	private int mCurrentPageChat = 0;
	private int mCurrentPageConfirm = 0;
	private int mCurrentPageCompleted = 0;

	/**
	 * The id is stored in the field and as the "userId" argument; initControl keeps the field
	 * unless the arguments carry a "userId".
	 */
	public static OtherUserProfileFragment newInstance(String userId) {
		OtherUserProfileFragment fragment = new OtherUserProfileFragment();
		fragment.mUserId = userId;
		Bundle args = new Bundle();
		args.putString("userId", userId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initControl runs here rather than in onCreateView, so the id and origin are known before
		// the view is built and initData runs.
		setHasOptionsMenu(true);

		initControl();

	}

	@Override
	protected void initControl() {
		super.initControl();
		// mLoadAgain is cleared first, then taken from "loadAgainNegotiateMyWant" if present. It
		// is passed back unchanged when returning to the negotiate or My Want chat screen.
		mLoadAgain = 0;
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			if (bundle.containsKey("userId")) {
				mUserId = bundle.getString("userId");

			}

			if (bundle.containsKey("tab_my_help")) {
				mBackTab  = bundle.getInt("tab_my_help");

			}

			if (bundle.containsKey("fromMyHelpFragment")) {
				// Several "from..." keys all write mBackFragment. They are checked in this order,
				// so when more than one is present the last one in the sequence
				// (fromDiscoverFragment) wins.
				mBackFragment  = bundle.getInt("fromMyHelpFragment");

			}

			if (bundle.containsKey("number_page_chat_help")) {
				mCurrentPageChat  = bundle.getInt("number_page_chat_help");

			}

			if (bundle.containsKey("number_page_confirm_help")) {
				mCurrentPageConfirm  = bundle.getInt("number_page_confirm_help");

			}

			if (bundle.containsKey("number_page_completed_help")) {
				mCurrentPageCompleted  = bundle.getInt("number_page_completed_help");

			}

			// The My Want pages send their counters without "_help".
			mCurrentPageChat = bundle.getInt("number_page_chat", mCurrentPageChat);
			// These defaults keep the "_help" values read above, so an unsuffixed key overrides
			// only when it is present. For example, with "number_page_chat_help"=2 and
			// "number_page_chat"=4, the result is 4.
			mCurrentPageConfirm = bundle.getInt("number_page_confirm", mCurrentPageConfirm);
			mCurrentPageCompleted = bundle.getInt("number_page_completed", mCurrentPageCompleted);

			if (bundle.containsKey("fromNegotiate")) {
				mBackFragment  = bundle.getInt("fromNegotiate");
			}

			if (bundle.containsKey("wantDetail")) {
				// Kept only to be handed back to NegotiateFragment or MyWantChatFragment on
				// return.
				mWantDetail = bundle.getParcelable("wantDetail");
			}

			if (bundle.containsKey("fromDetailHelpFragment")) {
				mBackFragment  = bundle.getInt("fromDetailHelpFragment");

				// Only read together with fromDetailHelpFragment. It becomes the list position
				// restored on the Discover detail screen or in the My Want chat.
				if (bundle.containsKey("positionList")) {
					mPositionWant = bundle.getInt("positionList");
				}

			}

			if (bundle.containsKey("fromMyWantChatFragment")) {
				mBackFragment  = bundle.getInt("fromMyWantChatFragment");

			}

			if (bundle.containsKey("loadAgainNegotiateMyWant")) {
				mLoadAgain  = bundle.getInt("loadAgainNegotiateMyWant");

			}

			if (bundle.containsKey("fromMyHelpChatFragment")) {
				mBackFragment  = bundle.getInt("fromMyHelpChatFragment");

			}

			if (bundle.containsKey("fromDiscoverFragment")) {
				mBackFragment  = bundle.getInt("fromDiscoverFragment");

			}
		}

		// Change action bar
		mIChangeActionBar = new IChangeActionBar() {

			@Override
			public void onChangeActionBar() {

				// Rewrites the custom title from the stored preference whenever the base class
				// asks the action bar to change. There is no effect when the custom view is not
				// installed yet.
				if (HMBApplication.getInstance().mHMBPref != null && mActionBar != null) {
					// Custom tvTitle
					if (mActionBar != null && mActionBar.getCustomView() != null) {

						TextView tvTitle = (TextView) mActionBar.getCustomView().findViewById(R.id.tvTitle);


						tvTitle.setText(HMBApplication.getInstance().mHMBPref.getTitleActionBar());
					}
				}

			}
		};


		// Back on fragment
		mIBackFragment = new IBackFragment() {

			@Override
			public void onBackFragment() {

				// The back event routes through the same logic as the on-screen back arrow.
				backToFragmentPrevious();

			}
		};



	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Every view must be bound before initData, because its callbacks write straight into
		// these fields.
		View rootView = inflater.inflate(R.layout.layout_other_user_profile_fragment, container, false);

		mAvata = (RoundedImageView) rootView.findViewById(R.id.ivAvatar);
		mTvUserName = (TextView) rootView.findViewById(R.id.tvUsername);
		mTvCountry = (TextView) rootView.findViewById(R.id.tvHomeCountry);

		mTvMemberSince = (TextView) rootView.findViewById(R.id.tvMemberSince);


		mTvNumberRating = (TextView) rootView.findViewById(R.id.tvNumberRating);
		mTvNumberUserRating = (TextView) rootView.findViewById(R.id.tvNumberUserRating);
		mTvNumberOfferHelp = (TextView) rootView.findViewById(R.id.tvNumberOfferHelp);
		mTvNumberCompletedHelpDeal = (TextView) rootView.findViewById(R.id.tvNumberCompletedHelpDeal);
		mTvNumberPublishWant = (TextView) rootView.findViewById(R.id.tvNumberPublishWant);
		mTvNumberCompletedWantDeal = (TextView) rootView.findViewById(R.id.tvNumberCompletedWantDeal);


		mRLLink = (RelativeLayout) rootView.findViewById(R.id.rlLink);
		mLine1 = rootView.findViewById(R.id.line1);
		mLine2 = rootView.findViewById(R.id.line2);

		mImbRateOne = (ImageButton) rootView.findViewById(R.id.ibStarOne);
		mImbRateTwo = (ImageButton) rootView.findViewById(R.id.ibStarTwo);
		mImbRateThree = (ImageButton) rootView.findViewById(R.id.ibStarThree);
		mImbRateFour = (ImageButton) rootView.findViewById(R.id.ibStarFour);
		mImbRateFive = (ImageButton) rootView.findViewById(R.id.ibStarFive);

		mBtnViewFeedbacks = (Button) rootView.findViewById(R.id.btnViewAllFeedbacks);
		mIBtnFacebook = (ImageButton) rootView.findViewById(R.id.btnFacebook);
		mIBtnLinkedIn = (ImageButton) rootView.findViewById(R.id.btnLinkedIn);
		mIbtnWebsite = (ImageButton) rootView.findViewById(R.id.btnWebsite);

		// Load Data
		initData();



		return rootView;
	}

	private void initData() {

		ParseQuery<UserProfile> query = UserProfile.getQuery();
		// A user id with no matching row comes back as a null object and takes the error branch
		// below.
		query.whereEqualTo("userId", mUserId);
		// Reset before the three queries start, so message 2 counts only this load's replies and
		// the totals only this load's rows. Message 0 below opens the dialog that the third reply
		// closes.
		mFinishedQueries = 0;
		mTotalRate = 0;
		mCompletedHelpsCount = 0;
		mCompletedWantsCount = 0;
		// show progress
		handleUpdateDialog.sendEmptyMessage(0);
		query.getFirstInBackground(new GetCallback<UserProfile>() {

			@Override
			public void done(UserProfile object, ParseException e) {
				if (object != null) {
					// Everything below runs only for a found profile, so the three count queries
					// start only after the profile itself has loaded.
					mUserProfile = object;


					if (mUserProfile.getProfilePicture() != null) {
						// Copies the picture file's URL into the string field that is read later
						// to load the avatar.
						mUserProfile.setProfilePictureString(mUserProfile.getProfilePicture().getUrl());
					}
					// A link is shown only when it is non-null and non-empty. Shown buttons are
					// wired to onClick, which re-checks the link before opening it.
					if ((mUserProfile.getFacebookLink() != null) && (!mUserProfile.getFacebookLink().equalsIgnoreCase(""))) {
						mIBtnFacebook.setVisibility(View.VISIBLE);
						linkLayoutVisible = true;
						mIBtnFacebook.setImageResource(R.drawable.facebook_icon);
						mIBtnFacebook.setOnClickListener(OtherUserProfileFragment.this);
					} else {
						mIBtnFacebook.setVisibility(View.GONE);
					}

					if ((mUserProfile.getLinkedinLink() != null) && (!mUserProfile.getLinkedinLink().equalsIgnoreCase(""))) {
						mIBtnLinkedIn.setVisibility(View.VISIBLE);
						linkLayoutVisible = true;
						mIBtnLinkedIn.setImageResource(R.drawable.linkdln);
						mIBtnLinkedIn.setOnClickListener(OtherUserProfileFragment.this);
					} else {
						mIBtnLinkedIn.setVisibility(View.GONE);
					}
					if ((mUserProfile.getWebsiteLink() != null) && (!mUserProfile.getWebsiteLink().equalsIgnoreCase(""))) {
						linkLayoutVisible = true;
						mIbtnWebsite.setVisibility(View.VISIBLE);
						mIbtnWebsite.setImageResource(R.drawable.website);
						mIbtnWebsite.setOnClickListener(OtherUserProfileFragment.this);
					} else {
						mIbtnWebsite.setVisibility(View.GONE);
					}


					// Hides the whole link row and both separators when none of the three links
					// exists, so no empty gap is left.
					if (linkLayoutVisible) {
						mRLLink.setVisibility(View.VISIBLE);
						mLine1.setVisibility(View.VISIBLE);
						mLine2.setVisibility(View.VISIBLE);
					} else {
						mRLLink.setVisibility(View.GONE);
						mLine1.setVisibility(View.GONE);
						mLine2.setVisibility(View.GONE);
					}

					//Query Feedback to get Ratings
					ParseQuery<Feedback> feedbacksQuery = Feedback.getQuery();
					feedbacksQuery.whereEqualTo("helperId", mUserId);
					feedbacksQuery.findInBackground(new FindCallback<Feedback>() {

						@Override
						public void done(final List<Feedback> objects, ParseException e) {

							// one of three queries finished
							handleUpdateDialog.sendEmptyMessage(2);


							// With no feedback rows, the average and user count keep their
							// previous values and the view-all-feedbacks button is not made
							// visible.
							if (objects != null && objects.size() > 0) {
								feedbackArrayList =  (ArrayList<Feedback>) objects;
								mWanterIDHasSet = new LinkedHashSet<String>();
								//Calculate number user rated
								//Calculate average star
								for (int i = 0; i < feedbackArrayList.size(); i++) {

									mTotalRate = mTotalRate + feedbackArrayList.get(i).getRating();
									mWanterIDHasSet.add(feedbackArrayList.get(i).getWanterId());
								}

								// The average divides by feedback rows, not distinct users. For
								// example, wanters A, A, B rating 5, 4, 4 give a total of 13, 2
								// users rated, and 13/3 = 4.33.
								mNumberUserRated = mWanterIDHasSet.size();
								mAverageRate = (mTotalRate * 1.0) / feedbackArrayList.size();
								// round to the nearest half star
								mAverageRate = Math.round(mAverageRate * 2) / 2.0f;

								mBtnViewFeedbacks.setVisibility(View.VISIBLE);
								mBtnViewFeedbacks.setOnClickListener(OtherUserProfileFragment.this);

							}
						}
					});

					//Query Help to get number of offers
					ParseQuery<Help> helpQuery = Help.getQuery();
					helpQuery.whereEqualTo("helperId", mUserId);
					helpQuery.findInBackground(new FindCallback<Help>() {

						@Override
						public void done(List<Help> objects, ParseException e) {


							// As with feedback, the reply is counted before the rows are checked,
							// so a failed query cannot leave the dialog open.
							handleUpdateDialog.sendEmptyMessage(2);


							if (objects != null) {
								mListHelp = (ArrayList<Help>) objects;
								// Every help row this user made counts as an offer; only status 11
								// rows count as completed.
								mNumberOfHelp = mListHelp.size();
								for (int i = 0; i < mNumberOfHelp; i++) {
									// 11 = completed help
									if (mListHelp.get(i).getHelpStatus() == 11) {
										mCompletedHelpsCount++;
									}

								}
							}
						}
					});

					//Query Want to get number of want
					ParseQuery<Want> wantsQuery = Want.getQuery();
					wantsQuery.whereEqualTo("wanterId", mUserId);
					wantsQuery.findInBackground(new FindCallback<Want>() {

						@Override
						public void done(List<Want> objects, ParseException e) {


							// This is the last of the three counted replies, but the callbacks may
							// arrive in any order. The handler therefore waits for the count
							// rather than for this one.
							handleUpdateDialog.sendEmptyMessage(2);

							if (objects != null) {
								mWantArrayList = (ArrayList<Want>) objects;
								// All wants count as published; only status 3 counts as completed.
								mNumberOfWant = mWantArrayList.size();
								for (int i = 0; i < mNumberOfWant; i++) {
									// 3 = completed want
									if (mWantArrayList.get(i).getStatus() == 3) {
										mCompletedWantsCount++;
									}
								}
							}
						}
					});

					if (mUserProfile.getProfilePictureString() != null) {
						// Loads asynchronously through the shared image loader, with the
						// placeholder drawable as the listener's fallback.
						HMBApplication.getImageLoader().displayImage(mUserProfile.getProfilePictureString(), mAvata, new HMBImageLoadingListener(R.drawable.male_placeholder));
					}
					mTvUserName.setText(mUserProfile.getDisplayName());
					mTvCountry.setText(LocalizationUtils.localize(mUserProfile.getHomeCountry()));

					Calendar createAt = Calendar.getInstance();
					// The member-since date is the Parse creation time of the profile record, not
					// a field of the profile.
					createAt.setTime(object.getCreatedAt());

					mTvMemberSince.setText(Utils.convertDateToString(createAt));

				} else {

					// hide progress
					handleUpdateDialog.sendEmptyMessage(1);


					Utils.showAlert(mActivity, getString(R.string.error), getString(R.string.connect_error_check_network), getString(R.string.title_ok));
				}


			}

		});
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The custom bar is inflated again each time the page becomes visible, so the quick-want
		// and back buttons are re-wired to this fragment's onClick.
		if (isVisibleToUser) {
			View actionBarLayout = mActivity.getLayoutInflater().inflate(R.layout.layout_actionbar_other_profile, null);
			mActionBar.setCustomView(actionBarLayout);
			// show custom view only
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			if (HMBApplication.getInstance().mHMBPref != null && mActionBar != null) {
				ImageButton ibQuickWant = (ImageButton) actionBarLayout.findViewById(R.id.ibQuickWant);
				ibQuickWant.setOnClickListener(this);
				ImageButton ibArrowBack = (ImageButton) actionBarLayout.findViewById(R.id.ibArrowBack);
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibArrowBack:

			// Skipped when the fragment is detached, since the switch needs the host activity.
			if (getActivity() != null) {
				backToFragmentPrevious();
			}
			break;
		case R.id.ibQuickWant:
			if (HMBApplication.getInstance().mHMBPref != null) {
				// A null or empty stored user object id means no one is logged in. Login is then
				// opened for a result with request code 92 instead of the quick-want screen.
				if ((HMBApplication.getInstance() == null || HMBApplication.getInstance().mHMBPref.getObjectIdUser() == null) || "".equals(HMBApplication.getInstance().mHMBPref.getObjectIdUser())) {

					// Go to login activity if current user is not login
					gotoActivityForResult(mActivity, LoginActivity.class, 92);

				} else {
					gotoActivity(mActivity, QuickWantActivity.class);

				}
			}
			break;
		case R.id.btnViewAllFeedbacks:
			BaseSherlockFragment viewFeedBacksFragment = new ViewFeedBacksFragment();
			// The page's own arguments go along, so coming back from the feedbacks keeps its origin.
			Bundle feedbackBundle = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
			// Added on top of the copied arguments, so it names whose feedback to list without
			// losing the origin keys.
			feedbackBundle.putString("keyOtherUserId", mUserId);
			viewFeedBacksFragment.setArguments(feedbackBundle);

			// On the page this profile is on (Discover, My Want or My Help).
			mIChangePositionPage.onSwitchToPage(viewFeedBacksFragment, ((ViewPager) mActivity.findViewById(R.id.pager)).getCurrentItem());

			break;
		case R.id.btnLinkedIn:
			String urlLinkedIn = mUserProfile.getLinkedinLink();
			if ((urlLinkedIn != null) && (!urlLinkedIn.equalsIgnoreCase(""))) {
				if (!urlLinkedIn.startsWith("http://") && !urlLinkedIn.startsWith("https://")) {
					urlLinkedIn = "http://" + urlLinkedIn;
				}

				Intent linkedInIntent = new Intent(Intent.ACTION_VIEW);
				linkedInIntent.setData(Uri.parse(urlLinkedIn));
				startActivity(linkedInIntent);
			} else {
				Utils.showAlert(mActivity, getString(R.string.opps), getString(R.string.not_setting_linkedIn_link), getString(R.string.title_ok));
			}
			break;
		case R.id.btnFacebook:
			// Same handling as LinkedIn: prefix a missing scheme and open a viewer, or alert when
			// the link is empty.
			String urlFaceBook = mUserProfile.getFacebookLink();
			if ((urlFaceBook != null) && (!urlFaceBook.equalsIgnoreCase(""))) {
				if (!urlFaceBook.startsWith("http://") && !urlFaceBook.startsWith("https://")) {
					urlFaceBook = "http://" + urlFaceBook;
				}

				Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
				facebookIntent.setData(Uri.parse(urlFaceBook));
				startActivity(facebookIntent);
			} else {
				Utils.showAlert(mActivity, getString(R.string.opps), getString(R.string.not_setting_facebook_link), getString(R.string.title_ok));
			}
			break;
		case R.id.btnWebsite:
			// Same handling for the website link.
			String urlWebsite = mUserProfile.getWebsiteLink();
			if ((urlWebsite != null) && (!urlWebsite.equalsIgnoreCase(""))) {
				if (!urlWebsite.startsWith("http://") && !urlWebsite.startsWith("https://")) {
					urlWebsite = "http://" + urlWebsite;
				}

				Intent websiteIntent = new Intent(Intent.ACTION_VIEW);
				websiteIntent.setData(Uri.parse(urlWebsite));
				startActivity(websiteIntent);
			} else {
				Utils.showAlert(mActivity, getString(R.string.opps), getString(R.string.not_setting_website_link), getString(R.string.title_ok));
			}
			break;
		default:
			break;
		}
	}

	private void backToFragmentPrevious() {
		// Each case rebuilds the earlier screen with the values captured in initControl and
		// switches to its page: 0 Discover, 1 My Want, 2 My Help.
		switch (mBackFragment) {
		case 0:
			Bundle datadetailDiscover = new Bundle();

			BaseSherlockFragment detailDiscoverFragment = new DetailDiscoverFragment();
			// Restores the want detail at the remembered list position.
			datadetailDiscover.putInt("positionList", mPositionWant);
			detailDiscoverFragment.setArguments(datadetailDiscover);
			mIChangePositionPage.onSwitchToPage(detailDiscoverFragment, 0);

			break;

		case 1:

			// The negotiate screen gets the three page counters, the want, and the reload value
			// back through its factory.
			BaseSherlockFragment negotiateFragment = NegotiateFragment.newInstance(mCurrentPageChat, mCurrentPageConfirm, mCurrentPageCompleted,mWantDetail, mLoadAgain);
			mIChangePositionPage.onSwitchToPage(negotiateFragment, 1);


			break;

		case 2:
			MyHelpFragment myHelpFragment = new MyHelpFragment();
			Bundle data = new Bundle();
			// My Help takes the "_help" page keys plus the tab it was on.
			data.putInt("number_page_chat_help", mCurrentPageChat);
			data.putInt("number_page_confirm_help", mCurrentPageConfirm);
			data.putInt("number_page_completed_help", mCurrentPageCompleted);
			data.putInt("tab_my_help", mBackTab);
			myHelpFragment .setArguments(data);
			mIChangePositionPage.onSwitchToPage(myHelpFragment, 2);

			break;
		case 3:
			MyWantChatFragment myWantChatFragment = new MyWantChatFragment();
			Bundle dataMyWantChat = new Bundle();
			dataMyWantChat.putInt("positionList", mPositionWant);
			// My Want chat is given the unsuffixed page keys, matching the keys initControl also
			// accepts.
			dataMyWantChat.putInt("number_page_chat", mCurrentPageChat);
			dataMyWantChat.putInt("number_page_confirm", mCurrentPageConfirm);
			dataMyWantChat.putInt("number_page_completed", mCurrentPageCompleted);
			dataMyWantChat.putInt("loadAgainNegotiateMyWant", mLoadAgain);
			
			dataMyWantChat.putParcelable("wantDetail", mWantDetail);
			myWantChatFragment.setArguments(dataMyWantChat);
			mIChangePositionPage.onSwitchToPage(myWantChatFragment, 1);

			break;
		case 4:
			MyHelpChatFragment myHelpChatFragment = new MyHelpChatFragment();
			Bundle dataMyHelpChat = new Bundle();
			// My Help chat receives only the page counters; no tab or want is passed.
			dataMyHelpChat.putInt("number_page_chat_help", mCurrentPageChat);
			dataMyHelpChat.putInt("number_page_confirm_help", mCurrentPageConfirm);
			dataMyHelpChat.putInt("number_page_completed_help", mCurrentPageCompleted);
			
			myHelpChatFragment.setArguments(dataMyHelpChat);
			mIChangePositionPage.onSwitchToPage(myHelpChatFragment, 2);

			break;
		case 5:
			// Rebuilt from the application's cached Discover want list, so returning does not need
			// that list in the arguments.
			DiscoverFragment discover = DiscoverFragment.newInstance(HMBApplication.getInstance().getWantArrayDiscover(),
					HMBApplication.getInstance().mainActivity);
			mIChangePositionPage.onSwitchToPage(discover, 0);
			break;
		default:
			DiscoverFragment discoverFragment = DiscoverFragment.newInstance(HMBApplication.getInstance().getWantArrayDiscover(),
					HMBApplication.getInstance().mainActivity);
			mIChangePositionPage.onSwitchToPage(discoverFragment, 0);
			break;
		}
	}

	/**
	 * Each star is full when the rating reaches its number, half when the rating is half a star
	 * below it, and gray otherwise. For example, 3.5 gives three full stars, a half fourth and a
	 * gray fifth. A value that is not an exact half step from 0 to 5 matches no branch and leaves
	 * the icons as they were.
	 */
	private void controlRateActiveIcon(final double item) {
		if (item == 0.0) {

			mImbRateOne.setImageResource(R.drawable.rating_gray);
			mImbRateTwo.setImageResource(R.drawable.rating_gray);
			mImbRateThree.setImageResource(R.drawable.rating_gray);
			mImbRateFour.setImageResource(R.drawable.rating_gray);
			mImbRateFive.setImageResource(R.drawable.rating_gray);
		} else if (item == 0.5) {

			mImbRateOne.setImageResource(R.drawable.rating_half);

			mImbRateTwo.setImageResource(R.drawable.rating_gray);

			mImbRateThree.setImageResource(R.drawable.rating_gray);

			mImbRateFour.setImageResource(R.drawable.rating_gray);

			mImbRateFive.setImageResource(R.drawable.rating_gray);
		} else if (item == 1.0) {

			mImbRateOne.setImageResource(R.drawable.rating_color);

			mImbRateTwo.setImageResource(R.drawable.rating_gray);

			mImbRateThree.setImageResource(R.drawable.rating_gray);

			mImbRateFour.setImageResource(R.drawable.rating_gray);

			mImbRateFive.setImageResource(R.drawable.rating_gray);
		} else if (item == 1.5) {

			mImbRateOne.setImageResource(R.drawable.rating_color);

			mImbRateTwo.setImageResource(R.drawable.rating_half);

			mImbRateThree.setImageResource(R.drawable.rating_gray);

			mImbRateFour.setImageResource(R.drawable.rating_gray);

			mImbRateFive.setImageResource(R.drawable.rating_gray);
		} else if (item == 2.0) {

			mImbRateOne.setImageResource(R.drawable.rating_color);

			mImbRateTwo.setImageResource(R.drawable.rating_color);

			mImbRateThree.setImageResource(R.drawable.rating_gray);

			mImbRateFour.setImageResource(R.drawable.rating_gray);

			mImbRateFive.setImageResource(R.drawable.rating_gray);
		} else if (item == 2.5) {

			mImbRateOne.setImageResource(R.drawable.rating_color);

			mImbRateTwo.setImageResource(R.drawable.rating_color);

			mImbRateThree.setImageResource(R.drawable.rating_half);

			mImbRateFour.setImageResource(R.drawable.rating_gray);

			mImbRateFive.setImageResource(R.drawable.rating_gray);
		} else if (item == 3.0) {

			mImbRateOne.setImageResource(R.drawable.rating_color);

			mImbRateTwo.setImageResource(R.drawable.rating_color);

			mImbRateThree.setImageResource(R.drawable.rating_color);

			mImbRateFour.setImageResource(R.drawable.rating_gray);

			mImbRateFive.setImageResource(R.drawable.rating_gray);
		} else if (item == 3.5) {

			mImbRateOne.setImageResource(R.drawable.rating_color);

			mImbRateTwo.setImageResource(R.drawable.rating_color);

			mImbRateThree.setImageResource(R.drawable.rating_color);

			mImbRateFour.setImageResource(R.drawable.rating_half);

			mImbRateFive.setImageResource(R.drawable.rating_gray);
		} else if (item == 4.0) {

			mImbRateOne.setImageResource(R.drawable.rating_color);

			mImbRateTwo.setImageResource(R.drawable.rating_color);

			mImbRateThree.setImageResource(R.drawable.rating_color);

			mImbRateFour.setImageResource(R.drawable.rating_color);

			mImbRateFive.setImageResource(R.drawable.rating_gray);
		} else if (item == 4.5) {

			mImbRateOne.setImageResource(R.drawable.rating_color);

			mImbRateTwo.setImageResource(R.drawable.rating_color);

			mImbRateThree.setImageResource(R.drawable.rating_color);

			mImbRateFour.setImageResource(R.drawable.rating_color);

			mImbRateFive.setImageResource(R.drawable.rating_half);
		}else if (item == 5.0){
			mImbRateOne.setImageResource(R.drawable.rating_color);

			mImbRateTwo.setImageResource(R.drawable.rating_color);

			mImbRateThree.setImageResource(R.drawable.rating_color);

			mImbRateFour.setImageResource(R.drawable.rating_color);

			mImbRateFive.setImageResource(R.drawable.rating_color);
		}
	}


	/*************************************************************************
	 ******************************* Handler *********************************
	 *************************************************************************/
	Handler handleUpdateDialog = new Handler() {

		// Runs on the thread that created the handler, so the query callbacks only queue messages
		// and all dialog and view updates happen here. Message 0 shows the dialog, 1 hides it, and
		// 2 counts a finished query.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				// show progress

				if (progressDialog == null) {
					// The dialog is created lazily and then reused for later loads of this
					// fragment.
					progressDialog =  new DialogLoading(mActivity);
				}


				progressDialog.show();
				progressDialog.setCanceledOnTouchOutside(false);
				break;
			case 1:
				// hide progress


				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			case 2:
				// a query finished; update the views once all three are done


				mFinishedQueries++;
				// Only the third reply writes the views, so every count and the average are final
				// by then, whichever query answered last.
				if (mFinishedQueries == 3) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					// %.1f prints the half-star value with one decimal in the default locale, for
					// example 4.5 as "4.5" and 0.0 as "0.0".
					mTvNumberRating.setText(String.format("%.1f", mAverageRate));
					controlRateActiveIcon(mAverageRate);
					// The rated-by string resource takes the distinct user count as its format
					// argument.
					mTvNumberUserRating.setText(String.format(mActivity.getString(R.string.title_rated_by_users), mNumberUserRated));
					mTvNumberOfferHelp.setText("" + mNumberOfHelp);

					mTvNumberCompletedHelpDeal.setText("" + mCompletedHelpsCount);
					mTvNumberPublishWant.setText("" + mNumberOfWant);
					mTvNumberCompletedWantDeal.setText("" + mCompletedWantsCount);


				}

				break;


			default:
				break;
			}
			super.handleMessage(msg);
		}

	};






}
