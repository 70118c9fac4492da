/*
 * Runs the app's main tabbed screen: a discover feed of wants, the user's own wants, the user's
 * helps and a profile tab, plus the actions offered on feed rows (help, copy, favourite, report).
 * AsyncTasks load the feed and the five badge counts from Parse, or partly from the local
 * datastore when offline, and report back through handleUpdate message codes that show or hide the
 * loading overlay, build the pager, refresh lists and redraw badges. Helping a want refetches it
 * on a worker thread, then two rating queries meet in handleUpdateDialog case 4, which creates or
 * reuses a Help, posts a greeting and a status chat message, and opens the help chat on tab 2.
 * Fields such as mPosition, mWant, mHelp and mNumber carry state from a click to its dialog and on
 * to later callbacks, so a row position must be stored before an action callback reads it. Three
 * broadcast receivers, registered in onCreate and unregistered in onDestroy, feed chat updates,
 * badge counts and login changes into the same paths.
 */
package io.fruitful.helpmebuy.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import io.fruitful.helpmebuy.ApplicationStore;
import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.FavoriteWant;
import io.fruitful.helpmebuy.model.Feedback;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.InappropriateWant;
import io.fruitful.helpmebuy.model.UserPreference;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.prefs.HMBPref;
import io.fruitful.helpmebuy.ui.discover.DetailDiscoverFragment;
import io.fruitful.helpmebuy.ui.discover.DiscoverFragment;
import io.fruitful.helpmebuy.ui.discover.WantDialogFragment;
import io.fruitful.helpmebuy.ui.intro.GuideDialog;
import io.fruitful.helpmebuy.ui.login.LoginActivity;
import io.fruitful.helpmebuy.ui.me.MeFragment;
import io.fruitful.helpmebuy.ui.myhelp.MyHelpFragment;
import io.fruitful.helpmebuy.ui.myhelp.SearchMyHelpActivity;
import io.fruitful.helpmebuy.ui.myhelp.chat.MyHelpChatFragment;
import io.fruitful.helpmebuy.ui.mywant.DetailMyWantFragment;
import io.fruitful.helpmebuy.ui.mywant.MyWantFragment;
import io.fruitful.helpmebuy.ui.mywant.SearchMyWantActivity;
import io.fruitful.helpmebuy.ui.mywant.chat.MyWantChatFragment;
import io.fruitful.helpmebuy.ui.quickwant.QuickWantActivity;
import io.fruitful.helpmebuy.utils.ChatUtils;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.HMBNetworkUtils;
import io.fruitful.helpmebuy.utils.LocalizationUtils;
import io.fruitful.helpmebuy.utils.ParserUtils;
import io.fruitful.helpmebuy.utils.QueryUtils;
import io.fruitful.helpmebuy.utils.TimeUtils;
import io.fruitful.helpmebuy.utils.Utils;
import io.fruitful.helpmebuy.widgets.FixedTabsView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseSherlockFragmentActivity implements View.OnClickListener, IChangePositionPage,
		IActionSheet, ISwitchFragment {

	/**
	 * Fragment-manager tag under which callOnClickWantHandler shows the per-row action sheet.
	 */
	private final String TAG_DIALOG = "wantDiscoverFragmentDialog";
	private HMBApplication mHMBApplication;
	private RelativeLayout mRlLoading;
	/**
	 * The one feed load kept for cancellation; onCreate and onActivityResult check it before they
	 * start a replacement, so two loads do not both rebuild the pager.
	 */
	private LatestWantTask mLatestWantTask;
	private ViewPager mPager;
	private FixedTabsView mFixedTabs;
	private DiscoverPagerAdapter mPagerAdapter;
	/**
	 * Feed rows from the last finished load; each load task's onPostExecute replaces it, using a
	 * new empty list when nothing came back, and it is handed to DiscoverFragment whenever tab 0
	 * is built.
	 */
	private ArrayList<Want> mWantArrayList;
	private FixedIconTabsAdapter mFixedTabsAdapter;
	/**
	 * Tab fragments by index: 0 discover, 1 my wants (or the want chat), 2 my helps (or the help
	 * chat), 3 profile. Many methods index this list directly, so the order built by
	 * initFragmentData must not change.
	 */
	private ArrayList<BaseSherlockFragment> mFragmentArrayList;
	/**
	 * The row currently acted on. The help flow swaps it for a fresh server copy, and the
	 * favourite, report and chat callbacks read it later, after the network call returns.
	 */
	private Want mWant;
	/**
	 * These values are captured on the worker thread when help is confirmed and read later by
	 * handleUpdateDialog case 4 to build the new Help, so they must be set before message 4 can
	 * arrive.
	 */
	private String wantId;
	private String helperId;
	private String wanterId;
	private String wanterDisplayName;
	private String helperDisplayName;
	private String wantTitle;
	private int status;
	private boolean isBlocked;
	private boolean isSuspended;
	private boolean isRated;
	private String wantDescription;
	/**
	 * The Help being created or reopened; set in case 4 and read by both chat-sending tasks and by
	 * handleSendMessage.
	 */
	private Help mHelp;

	private String mKeySearch;
	/**
	 * The help confirmation dialog; case 4 dismisses it when saving fails or the rating check
	 * refuses.
	 */
	private AlertDialog mAlert;
	/**
	 * Row index in the discover list, set by callOnClickWantHandler and
	 * callOnClickFavouriteHandler before any action callback reads it; each callback checks it
	 * against the list size before use.
	 */
	private int mPosition;
	private boolean mIsShowFilter;
	/**
	 * Progress dialog created lazily by handleUpdateDialog case 0 and reused; cases 1 to 3 dismiss
	 * it.
	 */
	private DialogLoading progressDialog;
	/**
	 * Kept so showDialogError shows at most one error popup at a time.
	 */
	private AlertDialog mAlertDialog;
	private LatestWantTaskFromLocalDatastore mLatestWantTaskFromLocalDatastore;

	private final String TAG = "MainActivity";

	/**
	 * Discover row removed once a new Help is saved; onHelpBuyer copies mPosition into it and
	 * callOnClickHelpHandler takes it from the view tag.
	 */
	private int position;
	/**
	 * -1 means no UserPreference row was found for the wanter, which case 4 treats as having no
	 * minimum rating.
	 */
	private double ratingOfWanter = -1;
	/**
	 * -2 means the helper has no feedback yet. Since case 4 compares the wanter's minimum to this
	 * value, a helper without feedback meets only a minimum of -1 or 0.
	 */
	private double ratingOfHelper = -2;
	/**
	 * Counts finished rating queries; case 4 acts only when it reaches 2 and then resets it.
	 */
	private int mAnsweredQueries = 0;
	private int mCount = 0;
	private int helpNumbers = -1;
	private boolean isFavorite = false;
	private SendChatMessageTextTask mSendChatMessageTask;
	/**
	 * Five badge counts; the batches receiver writes index 1 from "batchesMyWant" and index 2 from
	 * "batchesMyHelp". The array is handed to the tab adapter by reference, and handleUpdate case
	 * 12 passes the current one again because several paths replace the whole array.
	 */
	private int[] mNumber = new int[] { 0, 0, 0, 0, 0 };
	/**
	 * Value 1 sent to handleUpdateDialog, where it falls into the dismiss cases.
	 */
	private final int TAG_LIST_DISCOVERY = 1;
	/**
	 * Receives "broadcastUpdateChat" intents and forwards the chat and help ids to the first three
	 * tabs; nothing happens when there is no chat id or the tabs are not built yet.
	 */
	private BroadcastReceiver updateChatMessageBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			if (arg1 != null) {
				String chatId = arg1.getStringExtra("messageChatId");
				String helpId = arg1.getStringExtra("messageHelpId");
				if (chatId != null) {
					if (mFragmentArrayList != null && mFragmentArrayList.size() > 1 && mFragmentArrayList.get(1) != null) {
						Log.i(TAG, "######updateChatMessageBroadcast#####");
						mFragmentArrayList.get(0).updateChatMessage(chatId, helpId);
						mFragmentArrayList.get(1).updateChatMessage(chatId, helpId);
						mFragmentArrayList.get(2).updateChatMessage(chatId, helpId);
					}
				}
			}
		}
	};

	/**
	 * Only the extras present in the intent overwrite a count. For example, an intent with only
	 * batchesMyHelp = 3 sets mNumber[2] to 3 and keeps mNumber[1]; message 12 then redraws the
	 * tabs.
	 */
	private BroadcastReceiver updateBatchesBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			if (arg1 != null) {
				if (arg1.hasExtra("batchesMyWant")) {
					mNumber[1] = arg1.getIntExtra("batchesMyWant", mNumber[1]);
				}
				if (arg1.hasExtra("batchesMyHelp")) {
					mNumber[2] = arg1.getIntExtra("batchesMyHelp", mNumber[2]);
				}
				handleUpdate.sendEmptyMessage(12);
			}
		}
	};

	/**
	 * Reloads the feed with the current preference filters whenever a login or logout broadcast
	 * arrives; the task's result rebuilds the first three tabs.
	 */
	private BroadcastReceiver updateLoginLogoutBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			if (mHMBApplication.mHMBPref != null) {
				UpdateWantLoginLogoutTask updateWantLoginLogoutTask = new UpdateWantLoginLogoutTask(mHMBApplication.mHMBPref
						.getCategoriesId(), mHMBApplication.mHMBPref.getFilterBy(), mHMBApplication.mHMBPref.getObjectIdUser());
				updateWantLoginLogoutTask.execute();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.setIcon(android.R.color.transparent);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setTitle(getResources().getString(R.string.title_latest));

		setContentView(R.layout.layout_discover_home_activity);
		// Stores this instance on the application object before any load starts.
		mHMBApplication = HMBApplication.getInstance();
		HMBApplication.getInstance().mainActivity = this;
		// initControl must run before any load task posts message 3, because initFragmentData
		// appends to the list it creates; initView finds the pager, tabs and overlay that the
		// handlers use.
		initControl();
		initView();

		// A start with both helpId and wantId extras opens the related chat through
		// LatestWantChatTask whether or not the network is up. Any other start loads the feed,
		// from the server when connected and otherwise from the local datastore, followed by a
		// network-error toast.
		if (HMBApplication.getInstance().mHMBPref != null) {
			if (HMBNetworkUtils.isConnected(mActivity)) {
				Bundle bundle = getIntentToPreviousActivity();
				if (bundle != null && bundle.containsKey("helpId") && bundle.containsKey("wantId")) {
					String helpId = bundle.getString("helpId");
					String wantId = bundle.getString("wantId");
					// activity was started from notification help chat
					LatestWantChatTask latestWantChatTask = new LatestWantChatTask(mHMBApplication.mHMBPref.getCategoriesId(),
							mHMBApplication.mHMBPref.getFilterBy(), mHMBApplication.mHMBPref.getObjectIdUser(), mHMBApplication.mHMBPref
									.getCountryFilter(), helpId, wantId);
					latestWantChatTask.execute();
				} else {
					// activity was started from somewhere else
					if (mLatestWantTask != null && !mLatestWantTask.isCancelled()) {
						// onCancelled is called directly here, which only posts message 0 to hide
						// the overlay; it does not stop the running task.
						mLatestWantTask.onCancelled();
					}
					mLatestWantTask = new LatestWantTask(mHMBApplication.mHMBPref.getCategoriesId(), mHMBApplication.mHMBPref.getFilterBy(),
							mHMBApplication.mHMBPref.getObjectIdUser(), mHMBApplication.mHMBPref.getCountryFilter(), false);
					mLatestWantTask.execute();
				}
			} else {
				Bundle bundle = getIntentToPreviousActivity();
				if (bundle != null && bundle.containsKey("helpId") && bundle.containsKey("wantId")) {
					String helpId = bundle.getString("helpId");
					String wantId = bundle.getString("wantId");
					// activity was started from notification help chat
					LatestWantChatTask latestWantChatTask = new LatestWantChatTask(mHMBApplication.mHMBPref.getCategoriesId(),
							mHMBApplication.mHMBPref.getFilterBy(), mHMBApplication.mHMBPref.getObjectIdUser(), mHMBApplication.mHMBPref
									.getCountryFilter(), helpId, wantId);
					latestWantChatTask.execute();
				} else {
					// activity was started from somewhere else
					if (mLatestWantTask != null && !mLatestWantTask.isCancelled()) {
						mLatestWantTask.onCancelled();
					}
					mLatestWantTaskFromLocalDatastore = new LatestWantTaskFromLocalDatastore(mHMBApplication.mHMBPref.getCategoriesId(),
							mHMBApplication.mHMBPref.getFilterBy(), mHMBApplication.mHMBPref.getObjectIdUser(),
							mHMBApplication.mHMBPref.getCountryFilter(), false);
					mLatestWantTaskFromLocalDatastore.execute();
				}
				showToast(mActivity, getString(R.string.connect_error_check_network));
			}
		}
		// The intro guide is shown once; the flag is set right after showing, so later launches
		// skip it.
		HMBPref pref = HMBApplication.getInstance().getHMBPref();
		if (!pref.isDisplayedFirstTimeIntro()) {
			GuideDialog firstTimeIntroDialog = new GuideDialog();
			firstTimeIntroDialog.setStyle(0, R.style.Theme_Helpmebuy_Dialog);
			firstTimeIntroDialog.show(getSupportFragmentManager(), "First Time Intro");
			pref.setDisplayedFirstTimeIntro(true);
		}
		// Each receiver registered here must stay paired with the unregisterReceiver call in
		// onDestroy; unregistering a receiver that was never registered throws
		// IllegalArgumentException.
		registerReceiver(updateChatMessageBroadcast, new IntentFilter("broadcastUpdateChat"));
		registerReceiver(updateBatchesBroadcast, new IntentFilter("broadcastUpdateBatches"));
		registerReceiver(updateLoginLogoutBroadcast, new IntentFilter("broadcastLoginLogout"));

		LocalizationUtils.updateLanguage(mContext);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reports a conversion once for each newly installed version. For example, recorded
		// version 5 and installed versionCode 6 reports and stores 6; the next resume compares 6 >
		// 6, which is false, so nothing is reported again.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			int versionNumber = pInfo.versionCode;

			int lastRecordedVersion = HMBApplication.getInstance().getHMBPref().getLastRecordedVersion();
			if (versionNumber > lastRecordedVersion) {
				AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL",
						"0.00", false);
				HMBApplication.getInstance().getHMBPref().createLastRecordedVersion(versionNumber);
			}
		} catch (PackageManager.NameNotFoundException ex) {
			Log.w(TAG, ex.getMessage());
		}
	}

	/**
	 * The full-screen loading overlay, shown by handleUpdate message 2 and hidden by message 0.
	 */
	private void startLoading() {
		mRlLoading.setVisibility(View.VISIBLE);
	}

	private void finishLoading() {
		mRlLoading.setVisibility(View.GONE);
	}

	@Override
	protected void initView() {
		super.initView();
		mPager = (ViewPager) findViewById(R.id.pager);
		mRlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
		mFixedTabs = (FixedTabsView) findViewById(R.id.fixed_icon_tabs);
	}

	/**
	 * Action-sheet "help" for the row at mPosition in the discover list; it works the same way as
	 * callOnClickHelpHandler.
	 */
	@Override
	public void onHelpBuyer() {
		mWant = mFragmentArrayList.get(0).getWantArrayList().get(mPosition);
		// the row removed once the help is created
		position = mPosition;
		// A logged-in user has a non-null, non-empty object id; otherwise LoginActivity opens with
		// request code 92, whose result reloads the feed.
		if (mHMBApplication.mHMBPref.getObjectIdUser() != null && !mHMBApplication.mHMBPref.getObjectIdUser().equalsIgnoreCase("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(getString(R.string.help));
			builder.setMessage(getString(R.string.help_content));
			builder.setCancelable(false).setPositiveButton(getString(R.string.help), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int id) {
					// A worker thread is needed because getWant blocks on ParseQuery.getFirst;
					// every UI step goes back through runOnUiThread or a Handler.
					new Thread(new Runnable() {
						public void run() {
							helperId = mHMBApplication.mHMBPref.getObjectIdUser();
							wantId = mWant.getObjectId();
							wanterId = mWant.getWanterId();
							wanterDisplayName = (mWant.getWanterDisplayName() != null) ? mWant.getWanterDisplayName() : "";
							helperDisplayName = (HMBApplication.getInstance().mHMBPref.getDisplayNameUser() != null) ? HMBApplication
									.getInstance().mHMBPref.getDisplayNameUser() : "";
							wantTitle = (mWant.getTitle() != null) ? mWant.getTitle() : "";
							// New helps start with status 1, not blocked, not suspended and not
							// rated.
							status = 1;
							isBlocked = false;
							isSuspended = false;
							isRated = false;
							wantDescription = mWant.getDescription() != null ? mWant.getDescription() : "";
							// A user may not help their own want; the ids are compared ignoring
							// case.
							if (wanterId.equalsIgnoreCase(HMBApplication.getInstance().getHMBPref().getObjectIdUser())) {
								mActivity.runOnUiThread(new Runnable() {
									public void run() {
										Utils.showAlert(mActivity, getString(R.string.alert), getString(R.string.you_can_not_help),
												getString(R.string.title_ok));
										dialog.dismiss();
									}
								});
							} else {

								// Refetches the want so the helper limit is checked against
								// current server counts. A null result means the fetch failed. For
								// example, helpsNumber 3 with maxHelper 3 is refused as full.
								mWant = getWant(mWant.getObjectId());
								if (mWant == null) {
									mActivity.runOnUiThread(new Runnable() {

										public void run() {

											handleUpdateDialog.sendEmptyMessage(TAG_LIST_DISCOVERY);
											Utils.showAlert(mActivity, getString(R.string.error),
													getString(R.string.connect_error_check_network), getString(R.string.title_ok));
											dialog.dismiss();
										}
									});

								} else if (mWant.getHelpsNumber() >= mWant.getMaxHelper()) {
									mActivity.runOnUiThread(new Runnable() {
										public void run() {
											Utils.showAlert(mActivity, getString(R.string.thank_you),
													getString(R.string.no_more_helpers), getString(R.string.title_ok));
											dialog.dismiss();
										}
									});
								} else if (mWant.isNeedNoMorehelper()) {
									mActivity.runOnUiThread(new Runnable() {
										public void run() {
											Utils.showAlert(mActivity, getString(R.string.thank_you),
													getString(R.string.need_no_more_help), getString(R.string.title_ok));
											dialog.dismiss();
										}
									});
								} else {

									// The sentinels and counter are reset before both queries
									// start, so leftovers from an earlier attempt cannot satisfy
									// case 4.
									ratingOfHelper = -2;
									ratingOfWanter = -1;
									mAnsweredQueries = 0;
									handleUpdateDialog.sendEmptyMessage(0);
									// The helper's average rating is the mean of all Feedback
									// ratings addressed to them, summed in an int. For example,
									// ratings 4, 3 and 5 sum to 12, and 12 * 1.0 / 3 = 4.0.
									ParseQuery<Feedback> feedbackParseQuery = Feedback.getQuery();
									feedbackParseQuery.whereEqualTo("helperId", HMBApplication.getInstance().getHMBPref()
											.getObjectIdUser());
									feedbackParseQuery.findInBackground(new FindCallback<Feedback>() {
										@Override
										public void done(List<Feedback> listFeedback, ParseException e) {

											mAnsweredQueries++;
											if (listFeedback != null && listFeedback.size() > 0) {
												int sum = 0;
												for (Feedback feed : listFeedback) {
													sum += feed.getRating();
												}
												ratingOfHelper = sum * 1.0 / listFeedback.size();
											}
											handleUpdateDialog.sendEmptyMessage(4);
										}
									});
									// The wanter's minimum helper rating comes from the first
									// UserPreference row with their user id; if there is none,
									// ratingOfWanter stays -1.
									ParseQuery<UserPreference> userPreferenceParseQuery = UserPreference.getQuery();
									userPreferenceParseQuery.whereEqualTo("userId", mWant.getWanterId());
									userPreferenceParseQuery.getFirstInBackground(new GetCallback<UserPreference>() {
										@Override
										public void done(UserPreference userPreference, ParseException e) {

											mAnsweredQueries++;
											if (userPreference != null) {
												ratingOfWanter = userPreference.getMinHelperRating();
											}
											handleUpdateDialog.sendEmptyMessage(4);

										}
									});
								}
							}

						}
					}).start();
				}
			}).setNegativeButton(getString(R.string.cancel_lowercase), new DialogInterface.OnClickListener() {
				// Cancel only closes the dialog.
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			mAlert = builder.create();
			mAlert.show();
		} else {
			gotoActivityForResult(mActivity, LoginActivity.class, 92);
		}

	}

	@Override
	public void onSwitchFragment(int position) {
		Log.i("Switch Fragement", "######onSwitchFragment#####: " + position);
		// Remembers the selected tab in preferences before any login redirect.
		HMBApplication.getInstance().mHMBPref.createCurrentTabPosition(position);
		// Tabs 1 and 2 send a logged-out user to LoginActivity with request code 69 and the tab
		// index as loginFromValue, which onActivityResult uses to resume that tab.
		if (position == 1 || position == 2) {
			// these tabs require a logged-in user
			if (HMBApplication.getInstance() == null
					|| HMBApplication.getInstance().mHMBPref == null
					|| HMBApplication.getInstance().mHMBPref.getObjectIdUser() == null || ""
							.equals(HMBApplication.getInstance().mHMBPref.getObjectIdUser())) {
				Bundle bundle = new Bundle();
				bundle.putInt("loginFromValue", position);
				gotoActivityForResult(HMBApplication.getAppContext(), LoginActivity.class, bundle, 69);
			}
		}
		// On the profile tab the logout label in the custom action bar is visible only when a user
		// is logged in.
		if (position == 3) {
			if (HMBApplication.getInstance() != null
					&& HMBApplication.getInstance().mHMBPref != null
					&& HMBApplication.getInstance().mHMBPref.getObjectIdUser() != null
					&& !""
							.equals(HMBApplication.getInstance().mHMBPref.getObjectIdUser())) {

				if (mActionBar != null && mActionBar.getCustomView() != null
						&& mActionBar.getCustomView().findViewById(R.id.tvLogout) != null)
					mActionBar.getCustomView().findViewById(R.id.tvLogout).setVisibility(View.VISIBLE);

			} else {
				if (mActionBar != null && mActionBar.getCustomView() != null
						&& mActionBar.getCustomView().findViewById(R.id.tvLogout) != null)
					mActionBar.getCustomView().findViewById(R.id.tvLogout).setVisibility(View.INVISIBLE);
			}
		}

		// The keyboard is hidden on every tab switch so it does not stay open over the new page.
		if (getBaseContext() != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					hideSoftKeyboard();
				}
			});
		}

	}

	/**
	 * Forwards a scroll-to-top request to the tab at that index, but only when the index is in
	 * range and that fragment has registered a listener.
	 */
	@Override
	public void onScrollToTop(int position) {
		if (getBaseContext() != null && mFragmentArrayList != null && mFragmentArrayList.size() > position
				&& mFragmentArrayList.get(position) != null && mFragmentArrayList.get(position).mIScrollToTopPage != null) {
			mFragmentArrayList.get(position).mIScrollToTopPage.onScrollToTop();
		}
	}

	/**
	 * Stores a locally sent message in the app-wide chat cache under a key made from the string
	 * form of TimeUtils.getCurrentTime(), then tells tab 1 to refresh that entry.
	 */
	@Override
	public void onUpdateMessage(ChatMessage chatMessage) {
		if (chatMessage != null) {
			String chatId = "" + TimeUtils.getCurrentTime();
			HashMap<String, HashMap<String, ChatMessage>> cache = ParserUtils.updateChatMessage(HMBApplication.getInstance()
					.getHashMapChatMessage(), chatMessage, chatId);
			if (cache != null) {
				HMBApplication.getInstance().setHashMapChatMessage(cache);
			}
			if (chatId != null) {
				if (mFragmentArrayList != null && mFragmentArrayList.size() > 1 && mFragmentArrayList.get(1) != null) {
					mFragmentArrayList.get(1).updateChatMessage(chatId);
				}
			}
		}
	}

	/**
	 * Replaces the badge array with the caller's array, then posts message 12 so the tabs redraw
	 * with it.
	 */
	@Override
	public void onNumberBatches(int[] numberBatches) {
		if (numberBatches != null) {
			mNumber = numberBatches;
			handleUpdate.sendEmptyMessage(12);
		}
	}

	/**
	 * Action-sheet "copy": fills the app-wide want draft from the row, sets copy status 1 and
	 * opens QuickWantActivity for request code 93, passing positionList so the result can
	 * increment that row's copy count.
	 */
	@Override
	public void onCopyOffer() {
		if (getBaseContext() != null) {
			if (getBaseContext() != null && mFragmentArrayList != null && mFragmentArrayList.get(0) != null
					&& mFragmentArrayList.get(0).getWantArrayList() != null) {
				if (mHMBApplication.mHMBPref.getObjectIdUser() != null
						&& !mHMBApplication.mHMBPref.getObjectIdUser().equalsIgnoreCase("")) {
					mWant = mFragmentArrayList.get(0).getWantArrayList().get(mPosition);
					doCopyWant(mWant);
					mHMBApplication.setCopyStatus(1);
					Bundle bundle = new Bundle();
					bundle.putInt("positionList", mPosition);
					Intent intent = new Intent(mContext, QuickWantActivity.class);
					intent.putExtra("keyRequestCodeCreateWant", 2);
					intent.putExtra("copyWantId", mWant.getObjectId());
					intent.putExtras(bundle);
					mActivity.startActivityForResult(intent, 93);
				} else {
					gotoActivityForResult(mActivity, LoginActivity.class, 92);
				}
			}
		}
	}

	/**
	 * Action-sheet "remove favourite": finds the FavoriteWant row for this user and want, deletes
	 * it, then clears the flag on the list row. Nothing happens when the row is not a favourite.
	 */
	@Override
	public void onRemoveFavorite() {
		if (getBaseContext() != null && mFragmentArrayList != null && mFragmentArrayList.get(0) != null
				&& mFragmentArrayList.get(0).getWantArrayList() != null
				&& mFragmentArrayList.get(0).getWantArrayList().size() > mPosition) {
			mWant = mFragmentArrayList.get(0).getWantArrayList().get(mPosition);
			if (mWant != null && mFragmentArrayList != null && mFragmentArrayList.get(0) != null
					&& mFragmentArrayList.get(0).getWantArrayList() != null) {
				if (mWant.isFavorite()) {
					ParseQuery<FavoriteWant> query = ParseQuery.getQuery(FavoriteWant.class);
					query.whereEqualTo("adderId", mHMBApplication.mHMBPref.getObjectIdUser());
					query.whereEqualTo("favoritedWantId", mWant.getObjectId());
					handleUpdateDialog.sendEmptyMessage(0);
					query.getFirstInBackground(new GetCallback<FavoriteWant>() {
						@Override
						public void done(FavoriteWant favouriteobject, ParseException e) {

							// A query error dismisses the progress dialog with code 3; a delete
							// error uses code 2.
							if (e == null) {
								if (favouriteobject != null) {
									favouriteobject.deleteInBackground(new DeleteCallback() {

										public void done(ParseException e) {

											if (e == null) {
												// The list may have changed during the network
												// calls, so the row index is checked again before
												// the adapter is updated.
												if (mFragmentArrayList != null && mFragmentArrayList.get(0) != null
														&& mFragmentArrayList.get(0).getWantArrayList() != null
														&& mFragmentArrayList.get(0).getWantArrayList().size() > mPosition) {
													mWant.setIsFavorite(false);
													mFragmentArrayList.get(0).notificationAdapterWant(mWant, mPosition);
												}
												Utils.showAlert(
														mActivity,
														getResources().getString(R.string.done_lowercase),
														getResources().getString(R.string.removed_from_favorite_list_successfully),
														getResources().getString(R.string.title_ok_lowercase));
												handleUpdateDialog.sendEmptyMessage(1);
											} else {
												Log.i("delete status", "Delete false");
												handleUpdateDialog.sendEmptyMessage(2);
											}
										}
									});
								}
							} else {
								handleUpdateDialog.sendEmptyMessage(3);
								Log.i("delete status", "Delete false");
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Action-sheet "add favourite": saves a new FavoriteWant for this user and want and, on
	 * success, marks the row and refreshes its adapter entry.
	 */
	@Override
	public void onAddToFavorite() {
		if (getBaseContext() != null && mFragmentArrayList != null && mFragmentArrayList.get(0) != null
				&& mFragmentArrayList.get(0).getWantArrayList() != null
				&& mFragmentArrayList.get(0).getWantArrayList().size() > mPosition) {
			mWant = mFragmentArrayList.get(0).getWantArrayList().get(mPosition);
			if (mWant != null && mFragmentArrayList != null && mFragmentArrayList.get(0) != null
					&& mFragmentArrayList.get(0).getWantArrayList() != null) {
				if (mHMBApplication != null && mHMBApplication.mHMBPref.getObjectIdUser() != null
						&& !"".equals(mHMBApplication.mHMBPref.getObjectIdUser())) {
					FavoriteWant favouriteWant = new FavoriteWant();
					favouriteWant.setAdderId(mHMBApplication.mHMBPref.getObjectIdUser());
					favouriteWant.setFavoritedWantId(mWant.getObjectId());
					handleUpdateDialog.sendEmptyMessage(0);
					favouriteWant.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException e) {
							if (e == null) {
								if (mFragmentArrayList != null && mFragmentArrayList.get(0) != null
										&& mFragmentArrayList.get(0).getWantArrayList() != null
										&& mFragmentArrayList.get(0).getWantArrayList().size() > mPosition) {
									mWant.setIsFavorite(true);
									mFragmentArrayList.get(0).notificationAdapterWant(mWant, mPosition);
								}
								handleUpdateDialog.sendEmptyMessage(1);
								Utils.showAlert(mActivity, "", getResources()
										.getString(R.string.added_to_favorite_list_successfully), getResources().getString(
										R.string.title_ok));
							} else {
								Utils.showAlert(mActivity, getResources().getString(R.string.error), getResources().getString(
										R.string.fail_to_add_to_favourite), getResources().getString(R.string.title_ok));
								handleUpdateDialog.sendEmptyMessage(2);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Records a report as an InappropriateWant row, then increments the want's
	 * reportInAppropriateCount and saves it without waiting. handleUpdate 8 shows the success
	 * alert and 7 the error alert; the progress dialog is dismissed either way.
	 */
	@Override
	public void onReportInppropriate() {
		if (getBaseContext() != null && mFragmentArrayList != null && mFragmentArrayList.get(0) != null
				&& mFragmentArrayList.get(0).getWantArrayList() != null
				&& mFragmentArrayList.get(0).getWantArrayList().size() > mPosition) {
			mWant = mFragmentArrayList.get(0).getWantArrayList().get(mPosition);
			if (mWant != null && mFragmentArrayList != null && mFragmentArrayList.get(0) != null
					&& mFragmentArrayList.get(0).getWantArrayList() != null) {
				if (mHMBApplication != null && mHMBApplication.mHMBPref.getObjectIdUser() != null
						&& !"".equals(mHMBApplication.mHMBPref.getObjectIdUser())) {
					InappropriateWant inappropriateWant = new InappropriateWant(mHMBApplication.mHMBPref.getObjectIdUser(),
							mWant.getObjectId());
					handleUpdateDialog.sendEmptyMessage(0);
					inappropriateWant.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException e) {
							if (e == null) {
								mWant.increment("reportInAppropriateCount");
								mWant.saveInBackground();
								handleUpdate.sendEmptyMessage(8);
							} else {
								handleUpdate.sendEmptyMessage(7);
							}
							handleUpdateDialog.sendEmptyMessage(1);
						}
					});
				}
			}
		}
	}

	/**
	 * Tells the fragment on the page currently shown (0, 1 or 2) whether to show its
	 * no-search-result state.
	 */
	private void updateNoSearchResult(boolean isShowResult) {
		if (mFragmentArrayList != null && mFragmentArrayList.size() > 0 && mFragmentArrayList.get(0) != null) {
			if (mPager.getCurrentItem() == 0) {
				mFragmentArrayList.get(0).updateNoSearchResultDiscover(isShowResult);
			}
			if (mPager.getCurrentItem() == 1) {
				mFragmentArrayList.get(1).updateNoSearchResultMyWant(isShowResult);
			}
			if (mPager.getCurrentItem() == 2) {
				mFragmentArrayList.get(2).updateNoSearchResultMyHelp(isShowResult);
			}
		}
	}

	@Override
	protected void initControl() {
		super.initControl();
		// The tab list starts empty here and is filled only by initFragmentData.
		mFragmentArrayList = new ArrayList<BaseSherlockFragment>();
		mIsShowFilter = true;
	}

	/**
	 * Handles a chat notification delivered to this running instance: LoadHelpChatTask swaps the
	 * chat page into the existing pager instead of rebuilding all tabs as onCreate does.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null && bundle.containsKey("helpId") && bundle.containsKey("wantId")) {
				String helpId = bundle.getString("helpId");
				String wantId = bundle.getString("wantId");
				Log.i(TAG, "######notification block 11#####");
				Log.i("MainActivity Help ID", helpId);
				Log.i("MainActivity Want ID", wantId);
				if (HMBApplication.getInstance().mHMBPref != null) {
					Log.i(TAG, "######notification block 12#####");
					new LoadHelpChatTask(helpId, wantId, HMBApplication.getInstance().mHMBPref.getObjectIdUser()).execute();
				}
			}
		}
	}

	/**
	 * Builds the default four tabs in the fixed index order the rest of the class relies on.
	 */
	private void initFragmentData() {
		BaseSherlockFragment discoverFragment = DiscoverFragment.newInstance(mWantArrayList, this);
		mFragmentArrayList.add(discoverFragment);
		BaseSherlockFragment myWantFragment = MyWantFragment.newInstance();
		mFragmentArrayList.add(myWantFragment);
		BaseSherlockFragment myHelpFragment = MyHelpFragment.newInstance();
		mFragmentArrayList.add(myHelpFragment);

		BaseSherlockFragment meFragment = new MeFragment();
		mFragmentArrayList.add(meFragment);
	}

	/**
	 * Builds the tabs for a notification start: the wanter gets the want chat at index 1, the
	 * helper gets the help chat at index 2, and the other positions keep their default fragments.
	 */
	private void initFragmentData(boolean isWanter) {
		BaseSherlockFragment discoverFragment = DiscoverFragment.newInstance(mWantArrayList, this);
		mFragmentArrayList.add(discoverFragment);
		if (isWanter) {
			BaseSherlockFragment chatFragment = new MyWantChatFragment();
			mFragmentArrayList.add(chatFragment);
			BaseSherlockFragment myHelpFragment = MyHelpFragment.newInstance();
			mFragmentArrayList.add(myHelpFragment);
		} else {
			BaseSherlockFragment myWantFragment = MyWantFragment.newInstance();
			mFragmentArrayList.add(myWantFragment);
			BaseSherlockFragment myHelpChatFragment = new MyHelpChatFragment();
			mFragmentArrayList.add(myHelpChatFragment);
		}

		BaseSherlockFragment meFragment = new MeFragment();
		mFragmentArrayList.add(meFragment);
	}

	/**
	 * Creates the pager adapter, resets to page 0 and attaches the icon tabs with the current
	 * badge array. It is only called after the tab list has been filled, and an empty list is
	 * ignored.
	 */
	private void initViewPager(ArrayList<BaseSherlockFragment> mFragmentArrayList) {
		if (mFragmentArrayList != null && mFragmentArrayList.size() > 0) {
			FragmentManager fm = getSupportFragmentManager();
			mPagerAdapter = new DiscoverPagerAdapter(fm, mFragmentArrayList);
			mPager.setAdapter(mPagerAdapter);
			mPager.setCurrentItem(0);
			mPager.setPageMargin(0);

			mFixedTabsAdapter = new FixedIconTabsAdapter(MainActivity.this, mNumber);
			mFixedTabs.setAdapter(mFixedTabsAdapter);
			mFixedTabs.setViewPager(mPager);
			mFixedTabs.setSwitchListener(MainActivity.this);
		}
	}

	/**
	 * With no focused view, it falls back to the window token of a new View so the call still has
	 * a token to pass.
	 */
	public void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getCurrentFocus() == null) {
			imm.hideSoftInputFromWindow(new View(this).getWindowToken(), 0);
		} else {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Shows a popup with an HTML-formatted message; while one is showing, further calls are
	 * ignored.
	 */
	private void showDialogError(String title, String message) {
		if (getBaseContext() != null) {
			if (mAlertDialog == null || !mAlertDialog.isShowing()) {
				View view = getLayoutInflater().inflate(R.layout.layout_popup_discover, null);
				TextView tvTitle = (TextView) view.findViewById(R.id.tvTitlePopup);
				TextView tvContent = (TextView) view.findViewById(R.id.tvContentPopup);
				tvTitle.setText(title);
				tvContent.setText(Html.fromHtml(message));
				Button btnConfirm = (Button) view.findViewById(R.id.btnOk);
				btnConfirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mAlertDialog.dismiss();
					}
				});

				mAlertDialog = new AlertDialog.Builder(mActivity).setView(view).setCancelable(true).create();
				mAlertDialog.show();
			}
		}
	}

	/**
	 * Row tap on the "want" control: the view tag holds the row index as an Integer. Storing it in
	 * mPosition lets the action sheet's later callbacks (onHelpBuyer, onCopyOffer, onAddToFavorite
	 * and the rest) find the same row.
	 */
	public void callOnClickWantHandler(View v) {
		if (v != null) {
			if (mFragmentArrayList != null && mFragmentArrayList.size() > 0 && mFragmentArrayList.get(0) != null
					&& mFragmentArrayList.get(0).getWantArrayList() != null) {
				if (mHMBApplication.mHMBPref.getObjectIdUser() != null
						&& !mHMBApplication.mHMBPref.getObjectIdUser().equalsIgnoreCase("")) {
					mPosition = (Integer) v.getTag();
					if (mFragmentArrayList.get(0).getWantArrayList().size() > mPosition) {
						mWant = mFragmentArrayList.get(0).getWantArrayList().get(mPosition);
						if (mWant != null && mFragmentArrayList != null && mFragmentArrayList.get(0) != null
								&& mFragmentArrayList.get(0).getWantArrayList() != null) {

							FragmentManager fm = getSupportFragmentManager();
							WantDialogFragment wantDialogFragment = WantDialogFragment.newInstance(mWant.isFavorite(), this);
							wantDialogFragment.show(fm, TAG_DIALOG);
						}
					}
				} else {
					gotoActivityForResult(mActivity, LoginActivity.class, 92);
				}
			}
		}
	}

	/**
	 * Same help flow as onHelpBuyer, but the row index comes from the view tag and goes straight
	 * into position.
	 */
	public void callOnClickHelpHandler(View v) {
		if (v != null) {
			if (mFragmentArrayList != null && mFragmentArrayList.size() > 0 && mFragmentArrayList.get(0) != null
					&& mFragmentArrayList.get(0).getWantArrayList() != null) {
				position = (Integer) v.getTag();
				mWant = mFragmentArrayList.get(0).getWantArrayList().get(position);
				if (mHMBApplication.mHMBPref.getObjectIdUser() != null
						&& !mHMBApplication.mHMBPref.getObjectIdUser().equalsIgnoreCase("")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle(getString(R.string.help));
					builder.setMessage(getString(R.string.help_content));
					builder.setCancelable(false).setPositiveButton(getString(R.string.help),
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, int id) {
									new Thread(new Runnable() {
										public void run() {
											helperId = mHMBApplication.mHMBPref.getObjectIdUser();
											wantId = mWant.getObjectId();
											wanterId = mWant.getWanterId();
											wanterDisplayName = (mWant.getWanterDisplayName() != null) ? mWant
													.getWanterDisplayName() : "";
											helperDisplayName = (HMBApplication.getInstance().mHMBPref.getDisplayNameUser() != null) ? HMBApplication
													.getInstance().mHMBPref.getDisplayNameUser() : "";
											wantTitle = (mWant.getTitle() != null) ? mWant.getTitle() : "";
											status = 1;
											isBlocked = false;
											isSuspended = false;
											isRated = false;
											wantDescription = mWant.getDescription() != null ? mWant.getDescription() : "";
											if (wanterId.equalsIgnoreCase(HMBApplication.getInstance().getHMBPref()
													.getObjectIdUser())) {
												mActivity.runOnUiThread(new Runnable() {
													public void run() {
														Utils.showAlert(mActivity, getString(R.string.alert),
																getString(R.string.you_can_not_help), getString(R.string.title_ok));
														dialog.dismiss();
													}
												});
											} else {

												mWant = getWant(mWant.getObjectId());
												if (mWant == null) {
													mActivity.runOnUiThread(new Runnable() {

														public void run() {

															handleUpdateDialog.sendEmptyMessage(TAG_LIST_DISCOVERY);
															Utils.showAlert(mActivity, getString(R.string.error),
																	getString(R.string.connect_error_check_network),
																	getString(R.string.title_ok));
															dialog.dismiss();
														}
													});

												} else if (mWant.getHelpsNumber() >= mWant.getMaxHelper()) {
													mActivity.runOnUiThread(new Runnable() {
														public void run() {
															Utils.showAlert(mActivity, getString(R.string.thank_you),
																	getString(R.string.no_more_helpers), getString(R.string.title_ok));
															dialog.dismiss();
														}
													});
												} else if (mWant.isNeedNoMorehelper()) {
													mActivity.runOnUiThread(new Runnable() {
														public void run() {
															Utils.showAlert(mActivity, getString(R.string.thank_you),
																	getString(R.string.need_no_more_help), getString(R.string.title_ok));
															dialog.dismiss();
														}
													});
												} else {

													ratingOfHelper = -2;
													ratingOfWanter = -1;
													mAnsweredQueries = 0;
													handleUpdateDialog.sendEmptyMessage(0);
													ParseQuery<Feedback> feedbackParseQuery = Feedback.getQuery();
													feedbackParseQuery.whereEqualTo("helperId", HMBApplication.getInstance()
															.getHMBPref().getObjectIdUser());
													feedbackParseQuery.findInBackground(new FindCallback<Feedback>() {
														@Override
														public void done(List<Feedback> listFeedback, ParseException e) {

															mAnsweredQueries++;
															if (listFeedback != null && listFeedback.size() > 0) {
																int sum = 0;
																for (Feedback feed : listFeedback) {
																	sum += feed.getRating();
																}
																ratingOfHelper = sum * 1.0 / listFeedback.size();
															}
															handleUpdateDialog.sendEmptyMessage(4);
														}
													});
													ParseQuery<UserPreference> userPreferenceParseQuery = UserPreference.getQuery();
													userPreferenceParseQuery.whereEqualTo("userId", mWant.getWanterId());
													userPreferenceParseQuery.getFirstInBackground(new GetCallback<UserPreference>() {
														@Override
														public void done(UserPreference userPreference, ParseException e) {

															mAnsweredQueries++;
															if (userPreference != null) {
																ratingOfWanter = userPreference.getMinHelperRating();
															}
															handleUpdateDialog.sendEmptyMessage(4);

														}
													});
												}
											}

										}
									}).start();
								}
							}).setNegativeButton(getString(R.string.cancel_lowercase), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					mAlert = builder.create();
					mAlert.show();
				} else {
					gotoActivityForResult(mActivity, LoginActivity.class, 92);
				}
			}
		}
	}

	/**
	 * Blocking fetch of one want by id, called only from the worker thread of the help flow. It
	 * shows the progress dialog and dismisses it on success; on a ParseException it returns null
	 * and leaves the dismiss to the caller's null branch.
	 */
	private Want getWant(String id) {
		Want want = null;
		ParseQuery<Want> query = Want.getQuery();
		query.whereEqualTo("objectId", id);
		handleUpdateDialog.sendEmptyMessage(0);
		try {
			want = query.getFirst();
			handleUpdateDialog.sendEmptyMessage(TAG_LIST_DISCOVERY);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return want;
	}

	/**
	 * Same as onCopyOffer, except the index comes from the view tag and mPosition is left
	 * unchanged.
	 */
	public void callOnClickCopyHandler(View v) {
		if (v != null) {
			if (v != null && mFragmentArrayList != null && mFragmentArrayList.get(0) != null
					&& mFragmentArrayList.get(0).getWantArrayList() != null) {
				if (mHMBApplication.mHMBPref.getObjectIdUser() != null
						&& !mHMBApplication.mHMBPref.getObjectIdUser().equalsIgnoreCase("")) {
					int position = (Integer) v.getTag();
					mWant = mFragmentArrayList.get(0).getWantArrayList().get(position);
					doCopyWant(mWant);
					mHMBApplication.setCopyStatus(1);
					Bundle bundle = new Bundle();
					bundle.putInt("positionList", position);
					Intent intent = new Intent(mContext, QuickWantActivity.class);
					intent.putExtra("keyRequestCodeCreateWant", 2);
					intent.putExtra("copyWantId", mWant.getObjectId());
					intent.putExtras(bundle);
					mActivity.startActivityForResult(intent, 93);
				} else {
					gotoActivityForResult(mActivity, LoginActivity.class, 92);
				}
			}
		}
	}

	/**
	 * Toggles the favourite state of the tapped row: a favourite asks for confirmation and then
	 * deletes the FavoriteWant row; a non-favourite saves a new one.
	 */
	public void callOnClickFavouriteHandler(View v) {
		if (v != null) {
			if (mFragmentArrayList != null && mFragmentArrayList.get(0) != null
					&& mFragmentArrayList.get(0).getWantArrayList() != null) {
				if (mHMBApplication.mHMBPref.getObjectIdUser() != null
						&& !mHMBApplication.mHMBPref.getObjectIdUser().equalsIgnoreCase("")) {
					mPosition = (Integer) v.getTag();
					if (mFragmentArrayList.get(0).getWantArrayList().size() > mPosition) {
						mWant = mFragmentArrayList.get(0).getWantArrayList().get(mPosition);
						if (mFragmentArrayList != null && mFragmentArrayList.get(0) != null
								&& mFragmentArrayList.get(0).getWantArrayList() != null) {
							if (mWant.isFavorite()) {

								AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
								builder.setMessage("Do you want to remove this Want from favorite?")
										.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {

											}
										}).setPositiveButton("Yes", new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												ParseQuery<FavoriteWant> query = ParseQuery.getQuery(FavoriteWant.class);
												query.whereEqualTo("adderId", mHMBApplication.mHMBPref.getObjectIdUser());
												query.whereEqualTo("favoritedWantId", mWant.getObjectId());
												handleUpdateDialog.sendEmptyMessage(0);
												query.getFirstInBackground(new GetCallback<FavoriteWant>() {
													@Override
													public void done(FavoriteWant favouriteobject, ParseException e) {

														if (e == null) {
															if (favouriteobject != null) {
																favouriteobject.deleteInBackground(new DeleteCallback() {

																	public void done(ParseException e) {

																		if (e == null) {
																			if (mFragmentArrayList != null
																					&& mFragmentArrayList.get(0) != null
																					&& mFragmentArrayList.get(0).getWantArrayList() != null
																					&& mFragmentArrayList.get(0).getWantArrayList()
																							.size() > mPosition) {
																				mWant.setIsFavorite(false);
																				mFragmentArrayList.get(0).notificationAdapterWant(mWant,
																						mPosition);
																			}
																			Utils.showAlert(mActivity,
																					getString(R.string.title_done),
																					getString(R.string.removed_from_favorite_list_successfully),
																					getString(R.string.title_ok));
																			handleUpdateDialog.sendEmptyMessage(1);
																		} else {
																			Log.i("delete status", "Delete false");
																			handleUpdateDialog.sendEmptyMessage(2);
																		}
																	}
																});
															}
														} else {
															handleUpdateDialog.sendEmptyMessage(3);
															Log.i("delete status", "Delete false");
														}
													}
												});
											}
										});
								AlertDialog alertDialog = builder.create();
								alertDialog.show();

							} else {
								if (mHMBApplication != null && mHMBApplication.mHMBPref.getObjectIdUser() != null
										&& !"".equals(mHMBApplication.mHMBPref.getObjectIdUser())) {
									FavoriteWant favouriteWant = new FavoriteWant();
									favouriteWant.setAdderId(mHMBApplication.mHMBPref.getObjectIdUser());
									favouriteWant.setFavoritedWantId(mWant.getObjectId());
									handleUpdateDialog.sendEmptyMessage(0);
									favouriteWant.saveInBackground(new SaveCallback() {
										@Override
										public void done(ParseException e) {
											if (e == null) {
												if (mFragmentArrayList != null && mFragmentArrayList.get(0) != null
														&& mFragmentArrayList.get(0).getWantArrayList() != null
														&& mFragmentArrayList.get(0).getWantArrayList().size() > mPosition) {
													mWant.setIsFavorite(true);
													mFragmentArrayList.get(0).notificationAdapterWant(mWant, mPosition);
												}
												handleUpdateDialog.sendEmptyMessage(1);
												Utils.showAlert(mActivity, "", getResources().getString(
														R.string.added_to_favorite_list_successfully), getResources().getString(
														R.string.title_ok));
											} else {
												Utils.showAlert(mActivity, getResources().getString(R.string.error), getResources()
														.getString(R.string.fail_to_add_to_favourite), getResources().getString(
														R.string.title_ok));
												handleUpdateDialog.sendEmptyMessage(2);
											}
										}
									});
								}
							}
						}
					}
				} else {
					gotoActivityForResult(mActivity, LoginActivity.class, 92);
				}
			}
		}
	}

	/**
	 * Returns true without adding items, so the action bar shows no options menu entries.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onDestroy() {
		// Clears the app-wide selections that doCopyWant and the quick-want flow fill, before the
		// receivers are unregistered.
		mHMBApplication.setListCountry(null);
		mHMBApplication.setListAllCurrence(null);
		mHMBApplication.setListPopularCurrency(null);
		mHMBApplication.setCountry(null);
		mHMBApplication.setListCountrySuggest(null);
		mHMBApplication.setCurrency(null);
		mHMBApplication.setCategory(null);
		mHMBApplication.setShippingMethod(null);
		unregisterReceiver(updateChatMessageBroadcast);
		unregisterReceiver(updateBatchesBroadcast);
		unregisterReceiver(updateLoginLogoutBroadcast);
		super.onDestroy();
	}

	/**
	 * Main-thread dispatcher for load results. Codes: 0 hide overlay, 1 load-error toast, 2 show
	 * overlay, 3 build tabs and pager, 4 and 5 search-result display, 6 refresh the discover list,
	 * 7 and 8 report alerts, 9 and 10 open the search screens, 11 rebuild the first three tabs, 12
	 * redraw badges.
	 */
	Handler handleUpdate = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (getBaseContext() != null) {
					showToast(mActivity, getResources().getString(R.string.error_loading_want));
				}
				break;
			case 2:
				if (getBaseContext() != null) {
					startLoading();
				}
				break;
			case 3:
				// Builds the pager only when a load has set mWantArrayList; sending 3 twice would
				// append a second set of four fragments to the tab list.
				if (getBaseContext() != null && mWantArrayList != null) {
					initFragmentData();
					initViewPager(mFragmentArrayList);
				}
				break;
			case 0:
				if (getBaseContext() != null) {
					finishLoading();
				}
				break;
			case 4:
				if (getBaseContext() != null) {
					updateNoSearchResult(true);
				}
				break;
			case 5:
				if (getBaseContext() != null) {
					// Shows the app-wide search results in the discover tab and hides its
					// no-result state.
					if (HMBApplication.getInstance().getWantArrayListSearch() != null) {
						updateNoSearchResult(false);
						mFragmentArrayList.get(0).notificationAdapterWant(HMBApplication.getInstance().getWantArrayListSearch());
					}
				}
				break;
			case 6:
				if (getBaseContext() != null) {
					if (mFragmentArrayList != null && mFragmentArrayList.size() > 0) {
						BaseSherlockFragment fragment = mFragmentArrayList.get(0);
						if (fragment != null) {
							// Refreshes the existing discover fragment in place; this is used
							// after a login reload, where the pager already exists.
							HMBApplication.getInstance().setWantArrayDiscover(mWantArrayList);
							fragment.notificationAdapterWant(mWantArrayList);
						}
					}
				}
				break;
			case 7:
				if (getBaseContext() != null) {
					Utils.showAlert(mActivity, getString(R.string.error),
							getString(R.string.error_inappropriate_want), getString(R.string.title_ok));
				}
				break;
			case 8:
				if (getBaseContext() != null) {
					Utils.showAlert(mActivity, getString(R.string.done),
							getString(R.string.successful_inappropriate_want), getString(R.string.title_ok));
				}
				break;
			case 9:
				if (getBaseContext() != null) {
					// Opens the help search screen for result 902; case 10 opens the want search
					// screen for result 901.
					if (HMBApplication.getInstance().getHelpArrayList() != null) {
						Bundle bundle = new Bundle();
						bundle.putString("searchHelps", mKeySearch);
						gotoActivityForResult(mActivity, SearchMyHelpActivity.class, bundle, 902);
					}
				}
				break;
			case 10:
				if (getBaseContext() != null) {
					if (HMBApplication.getInstance().getWantArrayListSearch() != null) {
						Bundle bundle = new Bundle();
						bundle.putString("searchWants", mKeySearch);
						gotoActivityForResult(mActivity, SearchMyWantActivity.class, bundle, 901);
					}
				}
				break;
			case 11:
				if (getBaseContext() != null) {

					// Rebuilds pages 0 to 2 through the adapter so they pick up the new feed and
					// login state, then shows page 0; the profile tab is left as it is.
					BaseSherlockFragment discoverFragment = DiscoverFragment.newInstance(mWantArrayList, MainActivity.this);
					BaseSherlockFragment myWantFragment = MyWantFragment.newInstance();
					BaseSherlockFragment myHelpFragment = MyHelpFragment.newInstance();
					onSwitchToPage(discoverFragment, 0);
					onSwitchToPage(myWantFragment, 1);
					onSwitchToPage(myHelpFragment, 2);
					if (mPager != null) {
						mPager.setCurrentItem(0);
					}
				}
				break;
			case 12:
				// Passes the current array, then resets the adapter and pager on the tab view so
				// the badges are drawn again.
				if (getBaseContext() != null && mFixedTabsAdapter != null && mFixedTabs != null && mPager != null) {
					mFixedTabsAdapter.notifyNumber(mNumber);
					mFixedTabs.setAdapter(mFixedTabsAdapter);
					mFixedTabs.setViewPager(mPager);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Receives code 0 after the help status message has been posted and opens the help chat on tab
	 * 2 with startFrom 1, storing the discover list and the help on the application object for
	 * that fragment.
	 */
	Handler handleSendMessage = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Bundle bundle = new Bundle();
				BaseSherlockFragment myHelpChatFragment = new MyHelpChatFragment();
				bundle.putInt("startFrom", 1);
				HMBApplication.getInstance().setWantArrayDiscover(mWantArrayList);
				HMBApplication.getInstance().setHelpMyHelp(mHelp);
				myHelpChatFragment.setArguments(bundle);
				onSwitchToPage(myHelpChatFragment, 2);
				if (mPager != null) {
					mPager.setCurrentItem(2);
				}
				break;

			default:
				break;
			}
		}
	};

	Handler handleUpdateDialog = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The dialog is created once and cannot be dismissed by touching outside it, so only
			// codes 1 to 3 close it.
			case 0:
				if (progressDialog == null) {
					progressDialog = new DialogLoading(MainActivity.this);
				}
				progressDialog.show();
				progressDialog.setCanceledOnTouchOutside(false);
				break;
			case 1:
			case 2:
			case 3:
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				break;
			case 4:
				// both rating queries have finished
				if (mAnsweredQueries == 2) {
					// Both answers send this message; when they come together the second one must
					// not offer the help again.
					mAnsweredQueries = 0;
					// The help goes ahead when the wanter set no minimum (-1), set 0, or set a
					// minimum the helper's average meets. For example, a minimum of 3.5 against an
					// average of 4.0 passes; the same minimum against a helper with no feedback
					// (-2) is refused.
					if (ratingOfWanter == -1 || ratingOfWanter == 0 || ratingOfWanter <= ratingOfHelper) {
						mHelp = new Help(helperId, wantId, wanterId, wanterDisplayName, helperDisplayName, wantTitle, status,
								isBlocked, isSuspended, -1, isRated, wantDescription);
						handleUpdateDialog.sendEmptyMessage(0);
						ParseQuery<Help> queryHelp = Help.getQuery();
						queryHelp.whereEqualTo("wantId", wantId);
						queryHelp.whereEqualTo("helperId", helperId);
						queryHelp.getFirstInBackground(new GetCallback<Help>() {
							@Override
							public void done(Help object, ParseException e) {
								if (object == null) { // no help exists yet for this want, so create one
									// helpsNumber is incremented with saveEventually, which Parse
									// queues until it can reach the server, and the row is removed
									// from the feed before the Help itself is saved.
									mWant.increment("helpsNumber");
									mWant.saveEventually();
									if (mFragmentArrayList != null && mFragmentArrayList.get(0) != null) {
										mFragmentArrayList.get(0).removeWantAndNotificationAdapter(position);
									}
									// Only after the Help is saved does it have an object id, and
									// that id is needed for the greeting message. A previous send
									// task is cancelled first.
									mHelp.saveInBackground(new SaveCallback() {

										@Override
										public void done(ParseException e) {
											if (e == null) {
												if (mSendChatMessageTask != null) {
													if (!mSendChatMessageTask.isCancelled()) {
														mSendChatMessageTask.onCancelled();
													}
												}
												// The greeting text is sent to the chat channel
												// derived from the wanter's id.
												mSendChatMessageTask = new SendChatMessageTextTask(getString(R.string.hello),
														HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
														HMBApplication.getInstance().mHMBPref.getDisplayNameUser(), mHelp.getObjectId(),
														ChatUtils.channelChat(mWant.getWanterId()), mWant.getObjectId());
												mSendChatMessageTask.execute();
											} else {
												handleUpdateDialog.sendEmptyMessage(TAG_LIST_DISCOVERY);
												mAlert.dismiss();
											}

										}
									});
								} else {
									// An existing Help for this want and helper is reopened in the
									// chat instead of creating a duplicate.
									mHelp = object;
									handleUpdateDialog.sendEmptyMessage(TAG_LIST_DISCOVERY);
									Bundle bundle = new Bundle();
									BaseSherlockFragment myHelpChatFragment = new MyHelpChatFragment();
									bundle.putInt("startFrom", 1);
									HMBApplication.getInstance().setWantArrayDiscover(mWantArrayList);
									HMBApplication.getInstance().setHelpMyHelp(mHelp);
									myHelpChatFragment.setArguments(bundle);
									onSwitchToPage(myHelpChatFragment, 2);
									if (mPager != null) {
										mPager.setCurrentItem(2);
									}
								}
							}
						});
					} else {
						mAlert.dismiss();
						handleUpdateDialog.sendEmptyMessage(TAG_LIST_DISCOVERY);
						// The refusal message is formatted with the wanter's minimum rating.
						Utils.showAlert(mActivity, getString(R.string.opps),
								String.format(getString(R.string.require_helper_rating_message), ratingOfWanter),
								getString(R.string.title_ok));

					}
				}

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Loads the discover feed and the badge counts on a background thread. mIsLoadLogin selects
	 * whether the result builds the pager (false) or refreshes the existing tabs (true).
	 */
	private class LatestWantTask extends AsyncTask<Void, Void, HashMap<String, Object>> {

		private String mCategoriesId;
		private int mFilterBy;
		private String mUserId;
		private boolean mIsLoadLogin;
		private String mCountry;

		private LatestWantTask(String categoriesId, int filterBy, String userId, String country, boolean isLoadLogin) {
			mCategoriesId = categoriesId;
			mFilterBy = filterBy;
			mUserId = userId;
			mIsLoadLogin = isLoadLogin;
			mCountry = country;
		}

		@Override
		protected void onCancelled() {
			// Hides the loading overlay whenever the task is cancelled.
			handleUpdate.sendEmptyMessage(0);
			super.onCancelled();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected HashMap<String, Object> doInBackground(Void... params) {
			// With no category selection there is nothing to query; onPostExecute then treats the
			// null result as an empty feed.
			if (mCategoriesId == null || "".equals(mCategoriesId)) {
				return null;
			}
			ParseQuery<Want> query = null;

			ArrayList<Want> listWant = null;

			int[] numberBatches = QueryUtils.queryNumberBatches(mUserId);

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("batchesData", numberBatches);

			// Sort modes: 0 newest first, 1 the user's favourites, 2 most copied, 3 fewest helps;
			// any other value keeps the base query's order.
			switch (mFilterBy) {
			case 0:
				query = QueryUtils.queryWantBuyFrom(mCountry);
				query.orderByDescending("createdAt");
				break;

			case 1:
				// Favourites mode takes the ten most recent favourites and leaves out wants this
				// user already helps.
				if (mUserId != null && !"".equals(mUserId)) {
					ParseQuery<FavoriteWant> favoriteWantParseQuery = ParseQuery.getQuery(FavoriteWant.class);
					favoriteWantParseQuery.whereEqualTo("adderId", mUserId);
					favoriteWantParseQuery.orderByDescending("createdAt");
					favoriteWantParseQuery.setLimit(10);
					ParseQuery<Help> queryHelp = ParseQuery.getQuery(Help.class);
					queryHelp.whereEqualTo("helperId", mUserId);
					try {
						List<Help> listCheckHelp = queryHelp.find();
						if (listCheckHelp != null && listCheckHelp.size() > 0) {
							ArrayList<String> listHelpId = new ArrayList<String>();
							for (Help itemHelp : listCheckHelp) {
								listHelpId.add(itemHelp.getWantId());
							}
							favoriteWantParseQuery.whereNotContainedIn("favoritedWantId", listHelpId);
						}
					} catch (ParseException e2) {
					}

					listWant = QueryUtils.queryFavoriteWant(favoriteWantParseQuery, mUserId);
				} else {
					// A logged-out user has no favourites, so the empty list is returned at once
					// and no other filters are applied.
					map.put("wantData", new ArrayList<Want>());
					return map;
				}
				break;

			case 2:
				query = QueryUtils.queryWantBuyFrom(mCountry);
				query.orderByDescending("copiesNumber");
				break;

			case 3:
				query = QueryUtils.queryWantBuyFrom(mCountry);
				query.orderByAscending("helpsNumber");
				break;

			default:
				query = QueryUtils.queryWantBuyFrom(mCountry);
				break;
			}

			if (query != null) {
				// Leaves out the user's own wants and any want they already help. A failed help
				// lookup is ignored, so the feed still loads without that exclusion.
				if (mUserId != null && !"".equals(mUserId)) {
					query.whereNotEqualTo("wanterId", mUserId);
					ParseQuery<Help> queryHelp = ParseQuery.getQuery(Help.class);
					queryHelp.whereEqualTo("helperId", mUserId);
					try {
						List<Help> listCheckHelp = queryHelp.find();
						if (listCheckHelp != null && listCheckHelp.size() > 0) {
							ArrayList<String> listHelpId = new ArrayList<String>();
							for (Help itemHelp : listCheckHelp) {
								listHelpId.add(itemHelp.getWantId());
							}
							query.whereNotContainedIn("objectId", listHelpId);
						}
					} catch (ParseException e2) {
					}
				}
				// Returns at most ten wants. Categories arrive as ids joined by "-": for example
				// "a-b" becomes ["a","b"] for whereContainedIn, while "All" skips the category
				// filter.
				query.setLimit(10);
				if (!"All".equals(mCategoriesId)) {
					String[] listCategoriesId = mCategoriesId.split("-");
					if (listCategoriesId != null && listCategoriesId.length > 0) {
						query.whereContainedIn("category", Arrays.asList(listCategoriesId));
					}
				}
				// Leaves out suspended wants, reported wants, wants that need no more helpers, and
				// wants with status 4.
				query.whereNotEqualTo("isSuspended", true);
				query.whereNotEqualTo("IsInappropriate", true);
				query.whereNotEqualTo("needsNoMoreHelper", true);
				query.whereNotEqualTo("status", 4);
				listWant = QueryUtils.queryWant(query, mUserId);
			}

			// A cancelled task returns null; onPostExecute is not called after a cancellation.
			if (isCancelled()) {
				return null;
			}

			// The final country filter also runs on the favourites list, which skipped the query
			// filters above.
			listWant = Utils.filterWant(listWant, mCountry);

			map.put("wantData", listWant);

			return map;
		}

		@Override
		protected void onPreExecute() {
			handleUpdate.sendEmptyMessage(2);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		/**
		 * Message order matters here: 3 (build) or 6 (refresh) is queued before 0, so the overlay
		 * is hidden only after the tabs are updated; 12 redraws badges after a login reload.
		 */
		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			if (result == null) {
				mWantArrayList = new ArrayList<Want>();
				if (!mIsLoadLogin) {
					handleUpdate.sendEmptyMessage(3);
				} else {
					handleUpdate.sendEmptyMessage(6);
				}
			} else {
				if (result.get("wantData") != null) {
					ArrayList<Want> listWant = (ArrayList<Want>) result.get("wantData");
					mWantArrayList = listWant;
				} else {
					mWantArrayList = new ArrayList<Want>();
				}
				mNumber = (int[]) result.get("batchesData");
				if (!mIsLoadLogin) {
					handleUpdate.sendEmptyMessage(3);
				} else {
					handleUpdate.sendEmptyMessage(6);
					handleUpdate.sendEmptyMessage(12);
				}
			}
			handleUpdate.sendEmptyMessage(0);
		}
	}

	/**
	 * Offline variant of LatestWantTask: the help exclusion and the want list come from the Parse
	 * local datastore, while the favourites branch still runs ordinary queries. Its login reload
	 * does not post 12, because the counts do not change.
	 */
	private class LatestWantTaskFromLocalDatastore extends AsyncTask<Void, Void, HashMap<String, Object>> {

		private String mCategoriesId;
		private int mFilterBy;
		private String mUserId;
		private boolean mIsLoadLogin;
		private String mCountry;

		private LatestWantTaskFromLocalDatastore(String categoriesId, int filterBy, String userId, String country, boolean isLoadLogin) {
			mCategoriesId = categoriesId;
			mFilterBy = filterBy;
			mUserId = userId;
			mIsLoadLogin = isLoadLogin;
			mCountry = country;
		}

		@Override
		protected void onCancelled() {
			handleUpdate.sendEmptyMessage(0);
			super.onCancelled();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected HashMap<String, Object> doInBackground(Void... params) {
			if (mCategoriesId == null || "".equals(mCategoriesId)) {
				return null;
			}
			ParseQuery<Want> query = null;

			ArrayList<Want> listWant = null;

			HashMap<String, Object> map = new HashMap<String, Object>();
			// Offline the unread counts cannot be asked for: the tabs keep the badges they show.
			map.put("batchesData", mNumber);

			switch (mFilterBy) {
			case 0:
				query = QueryUtils.queryWantBuyFrom(mCountry);
				query.orderByDescending("createdAt");
				break;

			case 1:
				if (mUserId != null && !"".equals(mUserId)) {
					ParseQuery<FavoriteWant> favoriteWantParseQuery = ParseQuery.getQuery(FavoriteWant.class);
					favoriteWantParseQuery.whereEqualTo("adderId", mUserId);
					favoriteWantParseQuery.orderByDescending("createdAt");
					favoriteWantParseQuery.setLimit(10);
					ParseQuery<Help> queryHelp = ParseQuery.getQuery(Help.class);
					queryHelp.whereEqualTo("helperId", mUserId);
					try {
						List<Help> listCheckHelp = queryHelp.find();
						if (listCheckHelp != null && listCheckHelp.size() > 0) {
							ArrayList<String> listHelpId = new ArrayList<String>();
							for (Help itemHelp : listCheckHelp) {
								listHelpId.add(itemHelp.getWantId());
							}
							favoriteWantParseQuery.whereNotContainedIn("favoritedWantId", listHelpId);
						}
					} catch (ParseException e2) {
					}

					listWant = QueryUtils.queryFavoriteWant(favoriteWantParseQuery, mUserId);
				} else {
					map.put("wantData", new ArrayList<Want>());
					return map;
				}
				break;

			case 2:
				query = QueryUtils.queryWantBuyFrom(mCountry);
				query.orderByDescending("copiesNumber");
				break;

			case 3:
				query = QueryUtils.queryWantBuyFrom(mCountry);
				query.orderByAscending("helpsNumber");
				break;

			default:
				query = QueryUtils.queryWantBuyFrom(mCountry);
				break;
			}

			if (query != null) {
				if (mUserId != null && !"".equals(mUserId)) {
					query.whereNotEqualTo("wanterId", mUserId);
					ParseQuery<Help> queryHelp = ParseQuery.getQuery(Help.class);
					queryHelp.whereEqualTo("helperId", mUserId);
					// Only this lookup reads the local datastore; the same lookup in the
					// favourites branch above does not.
					queryHelp.fromLocalDatastore();
					try {
						List<Help> listCheckHelp = queryHelp.find();
						if (listCheckHelp != null && listCheckHelp.size() > 0) {
							ArrayList<String> listHelpId = new ArrayList<String>();
							for (Help itemHelp : listCheckHelp) {
								listHelpId.add(itemHelp.getWantId());
							}
							query.whereNotContainedIn("objectId", listHelpId);
						}
					} catch (ParseException e2) {
					}
				}
				query.setLimit(10);
				if (!"All".equals(mCategoriesId)) {
					String[] listCategoriesId = mCategoriesId.split("-");
					if (listCategoriesId != null && listCategoriesId.length > 0) {
						query.whereContainedIn("category", Arrays.asList(listCategoriesId));
					}
				}
				query.whereNotEqualTo("isSuspended", true);
				query.whereNotEqualTo("IsInappropriate", true);
				query.whereNotEqualTo("needsNoMoreHelper", true);
				query.whereNotEqualTo("status", 4);

				listWant = QueryUtils.queryWantFromLocalDatastore(query, mUserId);
			}

			if (isCancelled()) {
				return null;
			}

			listWant = Utils.filterWant(listWant, mCountry);

			map.put("wantData", listWant);

			return map;
		}

		@Override
		protected void onPreExecute() {
			handleUpdate.sendEmptyMessage(2);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			if (result == null) {
				mWantArrayList = new ArrayList<Want>();
				if (!mIsLoadLogin) {
					handleUpdate.sendEmptyMessage(3);
				} else {
					handleUpdate.sendEmptyMessage(6);
				}
			} else {
				if (result.get("wantData") != null) {
					ArrayList<Want> listWant = (ArrayList<Want>) result.get("wantData");
					mWantArrayList = listWant;
				} else {
					mWantArrayList = new ArrayList<Want>();
				}
				mNumber = (int[]) result.get("batchesData");
				if (!mIsLoadLogin) {
					handleUpdate.sendEmptyMessage(3);
				} else {
					handleUpdate.sendEmptyMessage(6);
				}
			}
			handleUpdate.sendEmptyMessage(0);
		}
	}

	/**
	 * Loads the feed and badge counts like LatestWantTask, and also fetches the Help and Want
	 * named in a chat notification, so the pager can be built with the matching chat page already
	 * in place.
	 */
	private class LatestWantChatTask extends AsyncTask<Void, Void, HashMap<String, Object>> {

		private String mCategoriesId;
		private int mFilterBy;
		private String mUserId;
		private String mWantId;
		private String mHelpId;
		private String mCountry;

		private LatestWantChatTask(String categoriesId, int filterBy, String userId, String country, String helpId, String wantId) {
			mCategoriesId = categoriesId;
			mFilterBy = filterBy;
			mUserId = userId;
			mCountry = country;
			mHelpId = helpId;
			mWantId = wantId;
		}

		@Override
		protected void onCancelled() {
			handleUpdate.sendEmptyMessage(0);
			super.onCancelled();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected HashMap<String, Object> doInBackground(Void... params) {
			if (mCategoriesId == null || "".equals(mCategoriesId)) {
				return null;
			}
			HashMap<String, Object> map;
			// All three ids are required; any missing id or a failed fetch returns null, and
			// onPostExecute then builds the default tabs.
			if (mHelpId != null && !"".equals(mHelpId) && mUserId != null && mWantId != null && !"".equals(mWantId)) {
				map = new HashMap<String, Object>();
				try {
					ParseQuery<Help> queryHelp = Help.getQuery();
					queryHelp.whereEqualTo("objectId", mHelpId);
					Help help = queryHelp.getFirst();
					map.put("helpData", help);

					ParseQuery<Want> queryWant = Want.getQuery();
					queryWant.whereEqualTo("objectId", mWantId);
					Want want = queryWant.getFirst();
					map.put("wantData", want);
				} catch (ParseException e2) {
					return null;
				}
			} else {
				return null;
			}

			ParseQuery<Want> query = null;

			ArrayList<Want> listWant = null;

			int[] numberBatches = QueryUtils.queryNumberBatches(mUserId);

			map.put("batchesData", numberBatches);

			switch (mFilterBy) {
			case 0:
				query = QueryUtils.queryWantBuyFrom(mCountry);
				query.orderByDescending("createdAt");
				break;

			case 1:
				if (mUserId != null && !"".equals(mUserId)) {
					ParseQuery<FavoriteWant> favoriteWantParseQuery = ParseQuery.getQuery(FavoriteWant.class);
					favoriteWantParseQuery.whereEqualTo("adderId", mUserId);
					favoriteWantParseQuery.orderByDescending("createdAt");
					favoriteWantParseQuery.setLimit(10);
					ParseQuery<Help> queryHelp = ParseQuery.getQuery(Help.class);
					queryHelp.whereEqualTo("helperId", mUserId);
					try {
						List<Help> listCheckHelp = queryHelp.find();
						if (listCheckHelp != null && listCheckHelp.size() > 0) {
							ArrayList<String> listHelpId = new ArrayList<String>();
							for (Help itemHelp : listCheckHelp) {
								listHelpId.add(itemHelp.getWantId());
							}
							favoriteWantParseQuery.whereNotContainedIn("favoritedWantId", listHelpId);
						}
					} catch (ParseException e2) {
					}

					listWant = QueryUtils.queryFavoriteWant(favoriteWantParseQuery, mUserId);
				} else {
					map.put("wantData", new ArrayList<Want>());
					return map;
				}
				break;

			case 2:
				query = QueryUtils.queryWantBuyFrom(mCountry);
				query.orderByDescending("copiesNumber");
				break;

			case 3:
				query = QueryUtils.queryWantBuyFrom(mCountry);
				query.orderByAscending("helpsNumber");
				break;

			default:
				query = QueryUtils.queryWantBuyFrom(mCountry);
				break;
			}

			if (query != null) {
				if (mUserId != null && !"".equals(mUserId)) {
					query.whereNotEqualTo("wanterId", mUserId);
					ParseQuery<Help> queryHelp = ParseQuery.getQuery(Help.class);
					queryHelp.whereEqualTo("helperId", mUserId);
					try {
						List<Help> listCheckHelp = queryHelp.find();
						if (listCheckHelp != null && listCheckHelp.size() > 0) {
							ArrayList<String> listHelpId = new ArrayList<String>();
							for (Help itemHelp : listCheckHelp) {
								listHelpId.add(itemHelp.getWantId());
							}
							query.whereNotContainedIn("objectId", listHelpId);
						}
					} catch (ParseException e2) {
					}
				}
				query.setLimit(10);
				if (!"All".equals(mCategoriesId)) {
					String[] listCategoriesId = mCategoriesId.split("-");
					if (listCategoriesId != null && listCategoriesId.length > 0) {
						query.whereContainedIn("category", Arrays.asList(listCategoriesId));
					}
				}
				query.whereNotEqualTo("isSuspended", true);
				query.whereNotEqualTo("IsInappropriate", true);
				query.whereNotEqualTo("needsNoMoreHelper", true);
				query.whereNotEqualTo("status", 4);
				listWant = QueryUtils.queryWant(query, mUserId);
			}

			if (isCancelled()) {
				return null;
			}

			listWant = Utils.filterWant(listWant, mCountry);

			// The feed goes under "discoverData" because "wantData" holds the single notified want
			// in this task.
			map.put("discoverData", listWant);

			return map;
		}

		@Override
		protected void onPreExecute() {
			handleUpdate.sendEmptyMessage(2);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			if (result == null) {
				mWantArrayList = new ArrayList<Want>();
				handleUpdate.sendEmptyMessage(3);
			} else {
				if (result.get("discoverData") != null) {
					ArrayList<Want> listWant = (ArrayList<Want>) result.get("discoverData");
					mWantArrayList = listWant;
				} else {
					mWantArrayList = new ArrayList<Want>();
				}
				mNumber = (int[]) result.get("batchesData");
				if (result.get("helpData") != null && result.get("wantData") != null) {
					Help help = (Help) result.get("helpData");
					// The logged-in user is matched against the Help's wanter and helper. The
					// wanter gets tab 1 as the want chat, with the help and want stored on the
					// application object; the helper gets tab 2 as the help chat.
					if (mUserId.equals(help.getWanterId())) {
						HMBApplication.getInstance().setHelpMyWant(help);
						HMBApplication.getInstance().setWantMyWantDetail((Want) result.get("wantData"));

						if (getBaseContext() != null && mWantArrayList != null) {
							initFragmentData(true);
							initViewPager(mFragmentArrayList);
						}
						if (mPager != null) {
							mPager.setCurrentItem(1);
						}

					} else if (mUserId.equals(help.getHelperId())) {
						HMBApplication.getInstance().setHelpMyHelp(help);
						if (getBaseContext() != null && mWantArrayList != null) {
							initFragmentData(false);
							initViewPager(mFragmentArrayList);
						}
						if (mPager != null) {
							mPager.setCurrentItem(2);
						}
					}
				} else {
					// Without both the help and the want, the default tabs are built.
					handleUpdate.sendEmptyMessage(3);
				}
			}
			handleUpdate.sendEmptyMessage(0);
		}
	}

	/**
	 * Fetches the notified Help and Want for a running activity and swaps the matching chat
	 * fragment into page 1 (wanter) or page 2 (helper) of the existing pager.
	 */
	private class LoadHelpChatTask extends AsyncTask<Void, Void, HashMap<String, Object>> {

		private String mHelpId;
		private String mUserId;
		private String mWantId;

		private LoadHelpChatTask(String helpId, String wantId, String userId) {
			mHelpId = helpId;
			mUserId = userId;
			mWantId = wantId;

			Log.i(TAG, "######notification block 13#####");
			Log.i("MainActivity Help ID", helpId);
			Log.i("MainActivity Want ID", wantId);
			Log.i("MainActivity User ID", String.valueOf(userId));
		}

		@Override
		protected void onCancelled() {
			handleUpdate.sendEmptyMessage(0);
			super.onCancelled();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected HashMap<String, Object> doInBackground(Void... params) {
			HashMap<String, Object> map;
			// The same id checks as LatestWantChatTask; a failed fetch is logged and returns null,
			// so nothing is switched.
			if (mHelpId != null && !"".equals(mHelpId) && mUserId != null && mWantId != null && !"".equals(mWantId)) {
				map = new HashMap<String, Object>();
				try {
					ParseQuery<Help> queryHelp = Help.getQuery();
					queryHelp.whereEqualTo("objectId", mHelpId);
					Help help = queryHelp.getFirst();
					map.put("helpData", help);

					Log.i(TAG, "######help.status : " + help.getHelpStatus());

					Log.i(TAG, "######notification block 14a#####");
					Iterator myVeryOwnIterator = map.entrySet().iterator();
					while (myVeryOwnIterator.hasNext()) {
						Map.Entry me = (Map.Entry) myVeryOwnIterator.next();
					}

					ParseQuery<Want> queryWant = Want.getQuery();
					queryWant.whereEqualTo("objectId", mWantId);
					Want want = queryWant.getFirst();
					map.put("wantData", want);

					Log.i(TAG, "######notification block 14b#####");
					myVeryOwnIterator = map.entrySet().iterator();
					while (myVeryOwnIterator.hasNext()) {
						Map.Entry me = (Map.Entry) myVeryOwnIterator.next();
					}
				} catch (ParseException e2) {
					e2.printStackTrace();
					Log.i(TAG, "######exception#####");
					return null;
				}
			} else {
				return null;
			}
			return map;
		}

		@Override
		protected void onPreExecute() {
			handleUpdate.sendEmptyMessage(2);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			// The overlay is hidden first, whether or not a chat is opened.
			handleUpdate.sendEmptyMessage(0);
			if (result != null) {
				if (result.get("helpData") != null && result.get("wantData") != null) {
					Help help = (Help) result.get("helpData");
					if (mUserId.equals(help.getWanterId())) {
						HMBApplication.getInstance().setHelpMyWant(help);
						HMBApplication.getInstance().setWantMyWantDetail((Want) result.get("wantData"));
						BaseSherlockFragment chatFragment = new MyWantChatFragment();
						onSwitchToPage(chatFragment, 1);
						Log.i(TAG, "######notification block 15#####");
						if (mPager != null) {
							mPager.setCurrentItem(1);
						}

					} else if (mUserId.equals(help.getHelperId())) {
						HMBApplication.getInstance().setHelpMyHelp(help);
						BaseSherlockFragment myHelpChatFragment = new MyHelpChatFragment();
						onSwitchToPage(myHelpChatFragment, 2);
						if (mPager != null) {
							mPager.setCurrentItem(2);
						}
					}
				}
			}
		}
	}

	/**
	 * Reloads the feed after a login or logout. Unlike the other loaders, it reads the country
	 * filter from preferences while running, and it ends in message 11, which rebuilds the first
	 * three pages, rather than 3.
	 */
	private class UpdateWantLoginLogoutTask extends AsyncTask<Void, Void, HashMap<String, Object>> {

		private String mCategoriesId;
		private int mFilterBy;
		private String mUserId;

		private UpdateWantLoginLogoutTask(String categoriesId, int filterBy, String userId) {
			mCategoriesId = categoriesId;
			mFilterBy = filterBy;
			mUserId = userId;
		}

		@Override
		protected void onCancelled() {
			handleUpdate.sendEmptyMessage(0);
			super.onCancelled();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected HashMap<String, Object> doInBackground(Void... params) {
			if (mCategoriesId == null || "".equals(mCategoriesId)) {
				return null;
			}
			ParseQuery<Want> query = null;

			ArrayList<Want> listWant = null;

			int[] numberBatches = QueryUtils.queryNumberBatches(mUserId);

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("batchesData", numberBatches);

			switch (mFilterBy) {
			case 0:
				query = QueryUtils.queryWantBuyFrom(HMBApplication.getInstance().mHMBPref.getCountryFilter());
				query.orderByDescending("createdAt");
				break;

			case 1:
				if (mUserId != null && !"".equals(mUserId)) {
					ParseQuery<FavoriteWant> favoriteWantParseQuery = ParseQuery.getQuery(FavoriteWant.class);
					favoriteWantParseQuery.whereEqualTo("adderId", mUserId);
					favoriteWantParseQuery.orderByDescending("createdAt");
					favoriteWantParseQuery.setLimit(10);
					ParseQuery<Help> queryHelp = ParseQuery.getQuery(Help.class);
					queryHelp.whereEqualTo("helperId", mUserId);
					try {
						List<Help> listCheckHelp = queryHelp.find();
						if (listCheckHelp != null && listCheckHelp.size() > 0) {
							ArrayList<String> listHelpId = new ArrayList<String>();
							for (Help itemHelp : listCheckHelp) {
								listHelpId.add(itemHelp.getWantId());
							}
							favoriteWantParseQuery.whereNotContainedIn("favoritedWantId", listHelpId);
						}
					} catch (ParseException e2) {
					}

					listWant = QueryUtils.queryFavoriteWant(favoriteWantParseQuery, mUserId);
				} else {
					map.put("wantData", new ArrayList<Want>());
					return map;
				}
				break;

			case 2:
				query = QueryUtils.queryWantBuyFrom(HMBApplication.getInstance().mHMBPref.getCountryFilter());
				query.orderByDescending("copiesNumber");
				break;

			case 3:
				query = QueryUtils.queryWantBuyFrom(HMBApplication.getInstance().mHMBPref.getCountryFilter());
				query.orderByAscending("helpsNumber");
				break;

			default:
				query = QueryUtils.queryWantBuyFrom(HMBApplication.getInstance().mHMBPref.getCountryFilter());
				break;
			}

			if (query != null) {
				if (mUserId != null && !"".equals(mUserId)) {
					query.whereNotEqualTo("wanterId", mUserId);
					ParseQuery<Help> queryHelp = ParseQuery.getQuery(Help.class);
					queryHelp.whereEqualTo("helperId", mUserId);
					try {
						List<Help> listCheckHelp = queryHelp.find();
						if (listCheckHelp != null && listCheckHelp.size() > 0) {
							ArrayList<String> listHelpId = new ArrayList<String>();
							for (Help itemHelp : listCheckHelp) {
								listHelpId.add(itemHelp.getWantId());
							}
							query.whereNotContainedIn("objectId", listHelpId);
						}
					} catch (ParseException e2) {
					}
				}
				query.setLimit(10);
				if (!"All".equals(mCategoriesId)) {
					String[] listCategoriesId = mCategoriesId.split("-");
					if (listCategoriesId != null && listCategoriesId.length > 0) {
						query.whereContainedIn("category", Arrays.asList(listCategoriesId));
					}
				}
				query.whereNotEqualTo("isSuspended", true);
				query.whereNotEqualTo("IsInappropriate", true);
				query.whereNotEqualTo("needsNoMoreHelper", true);
				query.whereNotEqualTo("status", 4);
				listWant = QueryUtils.queryWant(query, mUserId);
			}

			if (isCancelled()) {
				return null;
			}

			listWant = Utils.filterWant(listWant, HMBApplication.getInstance().mHMBPref.getCountryFilter());

			map.put("wantData", listWant);

			return map;
		}

		@Override
		protected void onPreExecute() {
			handleUpdate.sendEmptyMessage(2);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			if (result == null) {
				// A null result, for example with no category selection, shows the load-error
				// toast and leaves the current feed as it is.
				handleUpdate.sendEmptyMessage(1);
			} else {
				if (result.get("wantData") != null) {
					ArrayList<Want> listWant = (ArrayList<Want>) result.get("wantData");
					mWantArrayList = listWant;
				} else {
					mWantArrayList = new ArrayList<Want>();
				}
				mNumber = (int[]) result.get("batchesData");
				handleUpdate.sendEmptyMessage(11);
				handleUpdate.sendEmptyMessage(12);
			}
			handleUpdate.sendEmptyMessage(0);
		}
	}

	/**
	 * Saves the automatic greeting as a chat message, then builds the push payload for the
	 * wanter's channel; onPostExecute sends it and chains the status message.
	 */
	private class SendChatMessageTextTask extends AsyncTask<Void, Void, HashMap<String, Object>> {

		private String content;
		private String senderId;
		private String senderName;
		private String helpId;
		private String channel;
		private String wantId;

		private SendChatMessageTextTask(String content, String senderId, String senderName, String helpId, String channel, String wantId) {
			this.content = content;
			this.senderId = senderId;
			this.senderName = senderName;
			this.helpId = helpId;
			this.channel = channel;
			this.wantId = wantId;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected HashMap<String, Object> doInBackground(Void... params) {
			HashMap<String, Object> response = null;

			// The content, the sender id, the help id and the channel must be non-empty; the
			// sender name only needs to be non-null. Otherwise null is returned and onPostExecute
			// shows the network toast.
			if (content != null && !"".equals(content) && senderId != null && !"".equals(senderId) && senderName != null && helpId != null
					&& !"".equals(helpId) && channel != null && !"".equals(channel)) {

				// The push alert is the sender name, a colon and a space, then the content.
				String alert = senderName + ": " + content;
				String timeSend = TimeUtils.getCurrentTimeString("d MMM yyyy - hh:mm aa");
				ChatMessage chatMessage = new ChatMessage();
				chatMessage.setMessageType(1);
				chatMessage.setContent(content);
				chatMessage.setSenderId(senderId);
				chatMessage.setSenderName(senderName);
				chatMessage.setTimeSend(TimeUtils.getDateString("d MMM yyyy - hh:mm aa", timeSend));
				chatMessage.setHelpId(helpId);
				chatMessage.setAlert(alert);
				chatMessage.setIsRead(false);
				chatMessage.setSenderIsHelper(true);
				try {
					// Saved synchronously on this worker thread; a failure returns null, so no
					// unread count is updated and no push is sent.
					chatMessage.save();
				} catch (ParseException e1) {
					return response;
				}
				QueryUtils.updateNumberUnread(helpId, false);
				response = ChatUtils.chatText(content, senderId, senderName, helpId, alert, wantId, channel, String.valueOf(System
						.currentTimeMillis()));
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			if (result != null) {
				// Sends the payload through the "push" cloud function and, only after it succeeds,
				// posts the status message with subrecord 9 for the current help.
				ParseCloud.callFunctionInBackground("push", result, new FunctionCallback<Object>() {
					@Override
					public void done(Object object, ParseException e) {
						if (e == null) {
							SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(HMBApplication
									.getInstance().mHMBPref.getObjectIdUser(), mHelp.getHelpStatus(), 9, mHelp.getObjectId(),
									ChatUtils.channelChat(mWant.getWanterId()), HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
									wantId, -1);
							sendChatMessageStatusTask.execute();
						} else {
							handleUpdateDialog.sendEmptyMessage(1);
							// An error with code 0 closes the progress dialog silently; other
							// codes also show the network toast.
							if (e.getCode() != 0) {
								showToast(mActivity, getString(R.string.connect_error_check_network));
							}
						}
					}
				});
			} else {
				handleUpdateDialog.sendEmptyMessage(1);
				showToast(mActivity, getString(R.string.connect_error_check_network));
			}
		}
	}

	/**
	 * Posts a type-5 status chat message for mHelp, updates the want's help-status counts and the
	 * unread count, then sends the status push; its callback finishes the help flow through
	 * handleSendMessage.
	 */
	private class SendChatMessageStatusTask extends AsyncTask<Void, Void, Void> {

		private String senderId;
		private int newHelpStatus;
		private int helpStatusSubRecord;
		private String helpId;
		private String channel;
		private String senderName;
		private String wantId;
		private int status;

		private SendChatMessageStatusTask(String senderId, int newHelpStatus, int helpStatusSubRecord, String helpId, String channel,
				String senderName, String wantId, int status) {
			this.senderId = senderId;
			this.newHelpStatus = newHelpStatus;
			this.helpStatusSubRecord = helpStatusSubRecord;
			this.helpId = helpId;
			this.channel = channel;
			this.senderName = senderName;
			this.wantId = wantId;
			this.status = status;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (senderId != null && !"".equals(senderId) && helpId != null && !"".equals(helpId) && channel != null && !"".equals(channel)) {

				// The alert text is built from the names on mHelp, so mHelp must already be set
				// when this task runs.
				String alert = ChatUtils.stateMessage(mActivity, mHelp.getWanterDisplayName(), mHelp.getHelperDisplayName(), newHelpStatus,
						helpStatusSubRecord, true);
				String timeSend = TimeUtils.getCurrentTimeString("d MMM yyyy - hh:mm aa");
				ChatMessage chatMessage = new ChatMessage();
				chatMessage.setMessageType(5);
				chatMessage.setSenderId(senderId);
				chatMessage.setSenderName(senderName);
				chatMessage.setNewStatus(newHelpStatus);
				chatMessage.setStatusSubrecord(helpStatusSubRecord);
				chatMessage.setTimeSend(TimeUtils.getDateString("d MMM yyyy - hh:mm aa", timeSend));
				chatMessage.setHelpId(helpId);
				chatMessage.setAlert(alert);
				chatMessage.setIsRead(false);
				chatMessage.setSenderIsHelper(true);
				// doInBackground runs off the main thread, so the toast goes through runOnUiThread
				// while the dialog is closed through its Handler.
				try {
					chatMessage.save();
				} catch (ParseException e1) {
					handleUpdateDialog.sendEmptyMessage(TAG_LIST_DISCOVERY);
					runOnUiThread(new Runnable() {
						public void run() {
							showToast(mActivity, getString(R.string.connect_error_check_network));
						}
					});
					return null;
				}

				// Passes the constructor's status argument (the help flow passes -1) along with
				// the new status to QueryUtils.updateNumberHelpStatus.
				QueryUtils.updateNumberHelpStatus(wantId, status, newHelpStatus);
				QueryUtils.updateNumberUnread(helpId, false);

				// The callback closes the progress dialog; on success handleSendMessage 0 opens
				// the help chat, otherwise a network toast is shown.
				ChatUtils.chatStatus(senderId, "" + newHelpStatus, "" + helpStatusSubRecord, helpId, alert, wantId, channel, timeSend,
						new FunctionCallback<Object>() {
							@Override
							public void done(Object object, ParseException e) {
								handleUpdateDialog.sendEmptyMessage(TAG_LIST_DISCOVERY);
								if (e == null) {
									handleSendMessage.sendEmptyMessage(0);
								} else {
									showToast(mActivity, getString(R.string.connect_error_check_network));
								}

							}
						});
				if (isCancelled()) {
					return null;
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		/**
		 * Nothing is done here; the result is handled in the chatStatus callback above.
		 */
		@Override
		protected void onPostExecute(Void result) {

		}
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	/**
	 * Replaces the page at that index through the pager adapter; before the pager is built, calls
	 * are ignored.
	 */
	@Override
	public void onSwitchToPage(BaseSherlockFragment fragment, int position) {
		if (mPagerAdapter != null) {
			mPagerAdapter.replaceBaseSherlockFragment(fragment, position);
		}
	}

	@Override
	public void onShowTab(int position) {
		if (mPager != null) {
			mPager.setCurrentItem(position);
		}
	}

	/**
	 * Moves the task to the background instead of finishing, so the loaded tabs remain when the
	 * app is reopened.
	 */
	@Override
	public void onBackPressed() {
		moveTaskToBack(true);
	}

	/**
	 * The first press of back, not a repeat, is forwarded to the current page's back listener when
	 * it has one; false is returned in every case.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (mPager != null && mFragmentArrayList != null && mFragmentArrayList.size() > mPager.getCurrentItem()
					&& mFragmentArrayList.get(mPager.getCurrentItem()).mIBackFragment != null) {
				mFragmentArrayList.get(mPager.getCurrentItem()).mIBackFragment.onBackFragment();
			}
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled; cancelled screens change nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Shows the returned want detail in place of the discover page, storing the feed on
			// the application object first.
			case 90:
				if (data != null && mPagerAdapter != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						BaseSherlockFragment detailDiscoverFragment = new DetailDiscoverFragment();
						HMBApplication.getInstance().setWantArrayDiscover(mWantArrayList);
						detailDiscoverFragment.setArguments(bundle);
						mPagerAdapter.replaceBaseSherlockFragment(detailDiscoverFragment, 0);
					}
				}
				break;
			// After the want search, page 1 becomes the want detail.
			case 901:
				if (mPagerAdapter != null) {
					BaseSherlockFragment wantDetailFragment = new DetailMyWantFragment();
					HMBApplication.getInstance().setWantArrayDiscover(mWantArrayList);
					mPagerAdapter.replaceBaseSherlockFragment(wantDetailFragment, 1);
				}
				break;
			// After the help search, page 2 becomes the help chat for the returned extras.
			case 902:
				if (data != null) {
					if (mPagerAdapter != null) {
						Bundle bundle = data.getExtras();
						if (bundle != null) {
							BaseSherlockFragment myHelpChatFragment = new MyHelpChatFragment();
							myHelpChatFragment.setArguments(bundle);
							mPagerAdapter.replaceBaseSherlockFragment(myHelpChatFragment, 2);
						}
					}
				}
				break;
			case 69:
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null && bundle.containsKey("loginFromValue")) {
						// The tab the user tried to open before logging in is told to resume with
						// a logged-in user.
						int position = bundle.getInt("loginFromValue");
						if (mFragmentArrayList != null) {
							if (mFragmentArrayList.get(position) != null) {
								mFragmentArrayList.get(position).mIActionMyWant.onResumWant(true);
							}
						}
					}
				}
				// falls through: after a log-in the feed and the badges reload for the user
			case 92:
				// The running load is cancelled and the discover paging is reset to page 0, then
				// the feed reloads with isLoadLogin true, so the existing tabs are refreshed and
				// the badges redrawn.
				if (HMBApplication.getInstance().mHMBPref != null) {
					if (HMBNetworkUtils.isConnected(mActivity)) {
						if (mLatestWantTask != null && !mLatestWantTask.isCancelled()) {
							mLatestWantTask.cancel(true);
						}
						HMBApplication.setCurrentPageDiscover(0);
						mLatestWantTask = new LatestWantTask(HMBApplication.getInstance().mHMBPref.getCategoriesId(), HMBApplication
								.getInstance().mHMBPref.getFilterBy(), HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
								HMBApplication.getInstance().mHMBPref.getCountryFilter(), true);
						mLatestWantTask.execute();
					} else {
						showToast(mActivity, getString(R.string.connect_error_check_network));
					}
				}
				break;

			// Result of the quick-want screen: a published want switches to a new my-wants page on
			// tab 1 and clears the flag; otherwise the copy count is updated where the copy came
			// from.
			case 93:
				if (HMBApplication.getInstance().isWantPublished()) {
					BaseSherlockFragment myWantFragment = new MyWantFragment();
					onSwitchToPage(myWantFragment, 1);
					if (mPager != null) {
						mPager.setCurrentItem(1);
					}
					HMBApplication.getInstance().setWantPublished(false);
				} else {
					if (data != null) {
						Bundle bundle = data.getExtras();
						if (bundle != null) {
							if (bundle.containsKey("positionList")) {
								int positionList = bundle.getInt("positionList");
								if (mFragmentArrayList != null && mFragmentArrayList.get(0) != null
										&& mFragmentArrayList.get(0).getWantArrayList() != null) {
									// A copy from the feed increments that row's count, for
									// example 4 copies become 5, and redraws the row.
									Want want = mFragmentArrayList.get(0).getWantArrayList().get(positionList);
									int copies = want.getCopiesNumber();
									want.setCopiesNumber(copies + 1);
									mFragmentArrayList.get(0).notificationAdapterWant(want, positionList);
								}
							} else {
								// A missing key leaves -1, which matches neither branch; 1 also
								// increments the detail want's copy count before tab 1 refreshes,
								// and 2 only refreshes tab 1.
								int VALUE_REQUEST_CODE_CREATE_WANT = -1;
								if (bundle.containsKey("keyRequestCodeCreateWant")) {
									VALUE_REQUEST_CODE_CREATE_WANT = bundle.getInt("keyRequestCodeCreateWant");
								}
								if (VALUE_REQUEST_CODE_CREATE_WANT == 1) {
									int copy = HMBApplication.getInstance().getWantMyWantDetail().getCopiesNumber();
									HMBApplication.getInstance().getWantMyWantDetail().setCopiesNumber(copy + 1);
									if (mFragmentArrayList != null && mFragmentArrayList.get(1) != null
											&& mFragmentArrayList.get(1).mIUpdateFragment != null) {
										mFragmentArrayList.get(1).mIUpdateFragment.onUpdateFragment();
									}
								} else if (VALUE_REQUEST_CODE_CREATE_WANT == 2) {
									if (mFragmentArrayList != null && mFragmentArrayList.get(1) != null
											&& mFragmentArrayList.get(1).mIUpdateFragment != null) {
										mFragmentArrayList.get(1).mIUpdateFragment.onUpdateFragment();
									}
								}
							}
						}
					}
				}
				break;

			// Refreshes the discover action bar, then reloads the feed as a login reload, so the
			// existing tabs are updated rather than rebuilt.
			case 91:
				if (mFragmentArrayList != null && mFragmentArrayList.size() > 0) {
					mFragmentArrayList.get(0).getIChangeActionBarListener().onChangeActionBar();
				}
				if (HMBApplication.getInstance().mHMBPref != null) {
					if (HMBNetworkUtils.isConnected(mActivity)) {
						if (mLatestWantTask != null && !mLatestWantTask.isCancelled()) {
							mLatestWantTask.onCancelled();
						}
						mLatestWantTask = new LatestWantTask(HMBApplication.getInstance().mHMBPref.getCategoriesId(), HMBApplication
								.getInstance().mHMBPref.getFilterBy(), HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
								HMBApplication.getInstance().mHMBPref.getCountryFilter(), true);
						mLatestWantTask.execute();
					} else {
						showToast(mActivity, getString(R.string.connect_error_check_network));
					}
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Fills the app-wide quick-want draft from an existing want before QuickWantActivity is
	 * started. It also sets ship-to and shipping method on the passed Want itself, which is the
	 * list row object.
	 */
	public void doCopyWant(Want copyObject) {
		SharedPreferences mySharedPreferences;
		mySharedPreferences = mActivity.getSharedPreferences("MyPrefs", MODE_PRIVATE);
		// The ship-to and shipping method come from the "MyPrefs" preferences when present, and
		// from string-resource defaults otherwise.
		if (mySharedPreferences.contains("shiptoKey_country")) {
			copyObject.setShipTo(mySharedPreferences.getString("shiptoKey_country", getString(R.string.hongkong)));
		} else {
			copyObject.setShipTo(getString(R.string.hongkong));
		}
		if (mySharedPreferences.contains("shipingmethodKey")) {
			copyObject.setShippingMethod(mySharedPreferences.getString("shipingmethodKey", getString(R.string.no_preference)));
		} else {
			copyObject.setShippingMethod(getString(R.string.no_preference));
		}
		mHMBApplication.setCurrency(Utils.wantToCurrency(copyObject));
		mHMBApplication.setCountry(Utils.wantToCountry(copyObject));
		mHMBApplication.setShippingMethod(Utils.wantToShippingMethod(copyObject));
		mHMBApplication.setListCountrySelected(Utils.wantToListSuggestBuyFrom(copyObject));
		mHMBApplication.setCategory(Utils.wantToCategory(copyObject));
		mHMBApplication.setTitleQuickWant(copyObject.getTitle());
		mHMBApplication.setDescription(copyObject.getDescription());
		boolean mPriceRnage = copyObject.isPriceRange();
		// "You tell me" is the opposite of having a price range: a want with a range sets it to
		// false, and one without sets it to true.
		mHMBApplication.setYouTellMe((!mPriceRnage ? true : false));
		mHMBApplication.setStartFrom(copyObject.getPriceFrom());
		mHMBApplication.setUpto(copyObject.getPriceTo());
		mHMBApplication.setListURLWantPhoto(copyObject.getWantPhoto());
		mHMBApplication.setCopyNumber(copyObject.getCopiesNumber());
		ApplicationStore.getInstance().setTimeObject(Utils.wantToTimeObject(copyObject));
	}
}
