/*
 * Lists the feedbacks left for one user, whose id is read from the fragment arguments.
 * onCreateView runs a background Parse query for Feedback rows whose helperId equals that id. For
 * each result it runs a second query for the wanter's UserProfile and copies the display name and
 * picture URL into the Feedback. Every profile answer increments a shared counter and posts
 * message 2 to the Handler, which builds the adapter once the counter equals the result size;
 * messages 0 and 1 show and dismiss the loading dialog. A custom action bar with back and
 * quick-want buttons is installed when the page becomes visible.
 */
package io.fruitful.helpmebuy.ui.me.profile.viewfeedbacks;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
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
import io.fruitful.helpmebuy.ui.discover.OtherUserProfileFragment;
import io.fruitful.helpmebuy.ui.login.LoginActivity;
import io.fruitful.helpmebuy.ui.quickwant.QuickWantActivity;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public final class ViewFeedBacksFragment extends BaseSherlockFragment implements
		View.OnClickListener {
	private static final String TAG = "FeedBacksFragment";
	private static final String KEY_CONTENT = "FeedBacksFragment:Content";
	private static final int RESULT_OK = -1;

	private int mKeyViewFeedBack;
	/**
	 * Taken from the keyOtherUserId argument and used both as the helperId filter and for
	 * returning to that user's profile; it stays null when the argument is absent.
	 */
	private String mUserId;

	/** ListView for listing of feedbacks. **/
	private ListView mLvFeedback;
	private FeedbackAdapter mFeedbackAdapter;
	private ArrayList<Feedback> mListFeedback;
	private DialogLoading progressDialog;
	private TextView mTvNoResult;
	
	/**
	 * Use for action finish threads. If mCount = mSizeOfFeedbacks -> finish
	 * thread.
	 **/
	private int mCount = 0;
	/**
	 * Set to the number of feedbacks found. With three feedbacks, the third profile answer raises
	 * mCount to 3, and the message-2 handling then attaches the adapter.
	 */
	private int mSizeOfFeedbacks = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// initControl reads the arguments here, before onCreateView uses mUserId for the query.
		initControl();
	}

	@Override
	protected void initControl() {
		super.initControl();
		// Get data.
		Bundle bundle = getArguments();
		if(bundle != null) {
			if(bundle.containsKey("keyOtherUserId")) {
				mUserId = bundle.getString("keyOtherUserId");
			}
		}
		// Rewrites the title from saved preferences, returning early when the preferences, the
		// action bar or its custom view is missing.
		mIChangeActionBar = new IChangeActionBar() {
			@Override
			public void onChangeActionBar() {
				// UI event of action bar.
				if (HMBApplication.getInstance().mHMBPref == null
						|| mActionBar == null
						|| mActionBar.getCustomView() == null) {
					return;
				}
				// Change tite.
				TextView tvTitle = (TextView) mActionBar.getCustomView()
						.findViewById(R.id.tvTitle);
				tvTitle.setText(HMBApplication.getInstance().mHMBPref
						.getTitleActionBar());
			}
		};
		mIBackFragment = new IBackFragment() {
			@Override
			public void onBackFragment() {
				backToFragmentPrevious();
			}
		};
	}

	/** Handler to handle action dialog loading. **/
	Handler handleUpdateDialog = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes: 0 shows the loading dialog, 1 dismisses it, and 2 reports one finished
			// profile lookup.
			switch (msg.what) {
			// Case: start load dialog.
			case 0:
				if (progressDialog == null) {
					progressDialog = new DialogLoading(mContext);
				}
				progressDialog.show();
				progressDialog.setCanceledOnTouchOutside(false);
				break;
			// Case: end load dialog.
			case 1:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			// Case: finish one thread.
			case 2:
				// If mCount == mSizeOfFeedbacks -> finish all thread.
				if (mCount == mSizeOfFeedbacks) {
					// Finish load.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// Finish all threads.
					mFeedbackAdapter = new FeedbackAdapter(mContext,
							mListFeedback);
					// This is the only place the adapter is set, so the list stays empty until
					// every profile lookup has answered, whether or not it found a user.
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.layout_feedback, container,
				false);

		// Get listView.
		mLvFeedback = (ListView) rootView.findViewById(R.id.lvFeedback);
		mTvNoResult = (TextView) rootView.findViewById(R.id.tvNoResultFeedback);

		// Loading starts from onCreateView, so each recreation of the view runs the queries again.
		initData();

		return rootView;
	}

	private void initData() {
		// This code get feedbacks from helperId = mUserId.
		ParseQuery<Feedback> query = Feedback.getQuery();
		query.whereEqualTo("helperId", mUserId);

		// The dialog is requested before the query starts; each outcome below ends with message 1
		// or message 2.
		handleUpdateDialog.sendEmptyMessage(0);
		query.findInBackground(new FindCallback<Feedback>() {
			@Override
			public void done(List<Feedback> data, ParseException e) {
				if (e == null) {
					// An empty result shows the no-result text and returns before any profile
					// lookup, so message 2 is never sent for it.
					if (data == null || data.size() <= 0) {
						mTvNoResult.setVisibility(View.VISIBLE);
						mLvFeedback.setVisibility(View.GONE);
						handleUpdateDialog.sendEmptyMessage(1);
						return;
					}

					mTvNoResult.setVisibility(View.GONE);
					mLvFeedback.setVisibility(View.VISIBLE);
					// The cast requires the result list to be an ArrayList; the profile callbacks
					// then fill this list in place.
					mListFeedback = (ArrayList<Feedback>) data;
					mSizeOfFeedbacks = mListFeedback.size();
					mCount = 0;
					// Set name, display_name and image_avata for object feedback.
					for (final Feedback item : mListFeedback) {
						// This code get user profile that created object Feedback then set name, image_avata for object Feedback
						ParseQuery<UserProfile> query = UserProfile.getQuery();
						query.whereEqualTo("userId", item.getWanterId());
						query.getFirstInBackground(new GetCallback<UserProfile>() {
							
							@Override
							public void done(UserProfile user, ParseException e) {
								// The counter is increased and message 2 posted before this item's
								// name and avatar are set.
								mCount++;
								handleUpdateDialog.sendEmptyMessage(2);
								// A missing profile still counts toward mCount, so the list still
								// appears, with that item's name and avatar left as they were.
								if(user != null) {
									item.setName(user.getDisplayName()); // Get display name.
									if(user.getProfilePicture() != null) {
										item.setImageAvataUri(user.getProfilePicture().getUrl());
									}
								}
							}
						});
					}
				} else {
					// Errors whose text contains "no result" skip the network alert; every error
					// shows the empty state and dismisses the dialog.
					if(!e.toString().contains("no result")) {
						Utils.showAlert(
								mContext,
								(String)mContext.getString(R.string.error), 
								(String)mContext.getString(R.string.connect_error_check_network), 
								(String)mContext.getString(R.string.title_ok));
					}
					mTvNoResult.setVisibility(View.VISIBLE);
					mLvFeedback.setVisibility(View.GONE);
					handleUpdateDialog.sendEmptyMessage(1);
				}
			}
		});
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
			// Each time the page becomes visible, a fresh custom action bar view is inflated and
			// shown alone, with the feedbacks title and both buttons routed to onClick.
			View actionBarView = mActivity.getLayoutInflater().inflate(
					R.layout.layout_actionbar_blocklist, null); 
			mActionBar.setCustomView(actionBarView);
			// Show only the custom view.
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			if(HMBApplication.getInstance().mHMBPref != null) {
				if(mActionBar != null) {
					TextView tvTitle = (TextView) actionBarView.findViewById(R.id.tvTitle);
					tvTitle.setText(getResources().getString(R.string.feedbacks));
					
					ImageButton ibQuickwant = (ImageButton) actionBarView.findViewById(R.id.ibQuickWant);
					ImageButton ibArrowBack = (ImageButton) actionBarView.findViewById(R.id.ibArrowBack);
					ibQuickwant.setOnClickListener(this);
					ibArrowBack.setOnClickListener(this);
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibArrowBack:
			if (getActivity() != null) {
				backToFragmentPrevious();
			}
			break;
		case R.id.ibQuickWant:
			// Logged-in users go to Quick WANT, others to login.
			if (HMBApplication.getInstance().mHMBPref != null) {
				// A null or empty stored object id counts as logged out and opens login with
				// request code 92; with null preferences the button does nothing.
				if (HMBApplication.getInstance() == null ||
					HMBApplication.getInstance().mHMBPref.getObjectIdUser() == null ||
						"".equals(HMBApplication.getInstance().mHMBPref.getObjectIdUser())) {
					gotoActivityForResult(mActivity, LoginActivity.class, 92);
				} else {
					gotoActivity(mActivity, QuickWantActivity.class);
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Creates the profile fragment for mUserId and hands it to the page-change callback together
	 * with the pager's current item index.
	 */
	private void backToFragmentPrevious() {
		OtherUserProfileFragment otherUserProfileFragment = OtherUserProfileFragment
				.newInstance(mUserId);
		// The profile's arguments came along, so it goes back where it was opened from.
		otherUserProfileFragment.setArguments(getArguments());
		mIChangePositionPage.onSwitchToPage(otherUserProfileFragment, ((ViewPager) mActivity.findViewById(R.id.pager)).getCurrentItem());
	}
}
