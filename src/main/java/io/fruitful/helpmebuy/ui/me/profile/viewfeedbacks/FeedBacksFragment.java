/*
 * Lists feedback records for the logged-in user in one of two modes taken from the "viewFeedback"
 * argument: mode 1 shows feedbacks in which the user is the helper, and mode 2 those in which the
 * user is the wanter. After the feedback query returns, one profile lookup per record fills in the
 * other party's display name and avatar URL. Each finished lookup bumps a counter and posts
 * message 2 to a Handler, which attaches the adapter and hides the loading dialog once the counter
 * reaches the list size. An empty result or a failed query shows the no-result label instead of
 * the list.
 */
package io.fruitful.helpmebuy.ui.me.profile.viewfeedbacks;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Feedback;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.IBackFragment;
import io.fruitful.helpmebuy.ui.IChangeActionBar;
import io.fruitful.helpmebuy.ui.login.LoginActivity;
import io.fruitful.helpmebuy.ui.me.profile.MyProfileFragment;
import io.fruitful.helpmebuy.ui.quickwant.QuickWantActivity;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public final class FeedBacksFragment extends BaseSherlockFragment implements
		View.OnClickListener {

	/** Constant: TAG */
	private static final String TAG = "FeedBacksFragment";

	/** Constant: KEY_CONTENT */
	private static final String KEY_CONTENT = "FeedBacksFragment:Content";

	/** Constant: RESULT_OK */
	private static final int RESULT_OK = -1;

	/**
	 * key for select 1 case "feedbacks about me"; 2 case "your feedback about
	 * helpers";
	 */
	private int mKeyViewFeedBack;

	/** attribute: User id */
	private String mUserId;

	/** attribute: progressDialog */
	private DialogLoading progressDialog;

	private FeedbackAdapter mFeedbackAdapter;

	private ListView mLvFeedback;

	private TextView mTvNoResult;

	/**
	 * Holds the fetched feedbacks; the profile lookups change these same objects in place before
	 * the adapter is built from them.
	 */
	private ArrayList<Feedback> mListFeedback;

	/**
	 * mCount counts finished profile lookups and mSizeOfFeedbacks holds how many were started;
	 * initData resets both and handler message 2 compares them.
	 */
	private int mCount = 0;
	private int mSizeOfFeedbacks = 0;

	/**
	 * Construction
	 */
	public FeedBacksFragment() {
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
		// Without a "viewFeedback" argument the mode stays 0, which matches no branch in initData
		// or setUserVisibleHint.
		Bundle bundle = getArguments();
		if (bundle != null && bundle.containsKey("viewFeedback")) {
			mKeyViewFeedBack = bundle.getInt("viewFeedback");
		}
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
		View rootView = inflater
				.inflate(R.layout.layout_feedback, container, false);

		mLvFeedback = (ListView) rootView.findViewById(R.id.lvFeedback);
		// get user id
		mUserId = HMBApplication.getInstance().getHMBPref()
				.getObjectIdUser();
		mTvNoResult = (TextView) rootView
				.findViewById(R.id.tvNoResultFeedback);
		// initData runs only after mUserId and both views are set, because its query filter and
		// its callbacks use them.
		initData();
		return rootView;
	}

	private void initData() {
		// init data query parsequery
		ParseQuery<Feedback> mFeedBackQuery = Feedback.getQuery();
		// Mode 1 matches feedbacks whose helperId is this user and mode 2 those whose wanterId is;
		// any other mode adds no filter.
		if (mKeyViewFeedBack == 1) {
			mFeedBackQuery.whereEqualTo(
					"helperId", mUserId);
		} else if (mKeyViewFeedBack == 2) {
			mFeedBackQuery.whereEqualTo(
					"wanterId", mUserId);
		}
		// Show loading
		handleUpdateDialog.sendEmptyMessage(0);
		mFeedBackQuery.findInBackground(new FindCallback<Feedback>() {

			@Override
			public void done(List<Feedback> feedBackList, ParseException e) {
				if (e == null) {

					// A non-empty list starts one asynchronous profile lookup per feedback while
					// the dialog stays up; only message 2 dismisses it, once all lookups are done.
					if (feedBackList != null && feedBackList.size() > 0) {
						// hide label if exist list result
						
						mTvNoResult.setVisibility(View.GONE);
						mLvFeedback.setVisibility(View.VISIBLE);
						mListFeedback = (ArrayList<Feedback>) feedBackList;
						// number of profiles to load before showing the list
						mSizeOfFeedbacks = mListFeedback.size();
						mCount = 0;
						for (final Feedback item : mListFeedback) {
							// Get user profile
							ParseQuery<UserProfile> userProfileParseQuery = UserProfile.getQuery();
							// The lookup targets the other party: the wanter in mode 1 and the
							// helper in mode 2.
							if (mKeyViewFeedBack == 1) {
								userProfileParseQuery.whereEqualTo("userId", item.getWanterId());
							} else if (mKeyViewFeedBack == 2) {
								userProfileParseQuery.whereEqualTo("userId", item.getHelperId());
							}
							userProfileParseQuery.getFirstInBackground(new GetCallback<UserProfile>() {

								@Override
								public void done(
										UserProfile userProfile,
										ParseException profileException) {
									// The counter rises for every completed lookup, found or not,
									// so a missing profile still lets the list appear, only
									// without a name or avatar. Example: with three feedbacks the
									// third callback sets mCount to 3, equal to mSizeOfFeedbacks,
									// and the handler then sets the adapter.
									mCount++;
									handleUpdateDialog.sendEmptyMessage(2);
									if (userProfile != null) {
										item.setName(userProfile.getDisplayName());
										if (userProfile.getProfilePicture() != null) {
											item.setImageAvataUri(userProfile.getProfilePicture().getUrl());
										}
									}
								}
							});
						}
					} else {
						mTvNoResult.setVisibility(View.VISIBLE);
						mLvFeedback.setVisibility(View.GONE);
						// hide loading
						handleUpdateDialog.sendEmptyMessage(1);
					}
				} else {
					// Errors whose text contains "no result" skip the network alert, but like
					// other errors they still show the no-result label and dismiss the dialog.
					if (!e.toString().contains("no result")) {
						// Show dialog info notify error
						Utils.showAlert(
								mActivity,
								mActivity.getString(R.string.error),
								mActivity.getString(R.string.connect_error_check_network),
								mActivity.getString(R.string.title_ok));
					}

					// show label to notify no result 
					mTvNoResult.setVisibility(View.VISIBLE);
					mLvFeedback.setVisibility(View.GONE);
					// hide loading
					handleUpdateDialog.sendEmptyMessage(1);
				}
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i("FeedBacksFragment:Content", "onActivityCreated");
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			View actionBarView = mActivity.getLayoutInflater().inflate(
					R.layout.layout_actionbar_blocklist, null);

			mActionBar.setCustomView(actionBarView);
			// Show custom view only
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			if (HMBApplication.getInstance().mHMBPref != null
					&& mActionBar != null) {
				TextView tvTitle = (TextView) actionBarView
						.findViewById(R.id.tvTitle);
				// The title follows the mode; for any other mode the layout's own title text is
				// left as it is.
				if (mKeyViewFeedBack == 1) {
					tvTitle.setText(getResources().getString(
							R.string.feedbacks_about_me));
				} else if (mKeyViewFeedBack == 2) {
					tvTitle.setText(getResources().getString(
							R.string.your_feedback_about_helpers));
				}
				ImageButton ibQuickwant = (ImageButton) actionBarView
						.findViewById(R.id.ibQuickWant);
				ImageButton ibArrowBack = (ImageButton) actionBarView
						.findViewById(R.id.ibArrowBack);
				ibQuickwant.setOnClickListener(this);
				ibArrowBack.setOnClickListener(this);
			}
		}
	}

	/**
	 * handle event for dialog loading
	 */
	Handler handleUpdateDialog = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 lazily creates and shows the dialog, 1 dismisses it if it is showing, and
			// 2 is the per-lookup signal checked against the counters.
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
				// mCount is read when the message is handled, not when it was sent, so this test
				// reflects every lookup finished by that moment.
				if (mCount == mSizeOfFeedbacks) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// Set adapter
					mFeedbackAdapter = new FeedbackAdapter(mActivity,
							mListFeedback);
					mLvFeedback.setAdapter(mFeedbackAdapter);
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
		case R.id.ibQuickWant: {
			// A user counts as logged in when the preferences hold a non-empty user object id;
			// such users open QuickWantActivity, and others go to LoginActivity for a result with
			// request code 92.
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
		default:
			break;
		}
	}

	/**
	 * Back to fragment previous
	 */
	private void backToFragmentPrevious() {
		// Each call builds a new MyProfileFragment and switches to it at page position 3 through
		// the page switcher.
		MyProfileFragment myProfileFragment = MyProfileFragment.newInstance();
		mIChangePositionPage.onSwitchToPage(myProfileFragment,
				3);
	}
}
