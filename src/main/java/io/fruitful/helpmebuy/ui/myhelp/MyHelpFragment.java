/*
 * Shows the signed-in user's helps in three tabs, Chat, Confirm and Completed, each a paged list
 * with pull-to-refresh and load-more, filled by background tasks that run Parse queries through
 * QueryUtils. The lists live in the application-wide cache mArrayHashMapMyHelp at indices 0, 1 and
 * 2. The page counter for each tab travels through fragment arguments and the application object,
 * so a new instance can resume from it. A refresh started by updateBackground resets a tab's
 * counter and replaces its list, while a load-more appends the next page and raises the counter.
 * Tab badges come from three count queries split by status, and an action-bar search hands its
 * hits to SearchMyHelpActivity through a Handler whose message codes also drive the loading
 * overlay.
 */
package io.fruitful.helpmebuy.ui.myhelp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.parse.CountCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.IActionMyWant;
import io.fruitful.helpmebuy.ui.IBackFragment;
import io.fruitful.helpmebuy.ui.IChangeFragmentClickItem;
import io.fruitful.helpmebuy.ui.IChangeStateMessage;
import io.fruitful.helpmebuy.ui.IScrollToTopPage;
import io.fruitful.helpmebuy.ui.discover.OtherUserProfileFragment;
import io.fruitful.helpmebuy.ui.login.LoginActivity;
import io.fruitful.helpmebuy.ui.myhelp.chat.MyHelpChatFragment;
import io.fruitful.helpmebuy.ui.quickwant.QuickWantActivity;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.QueryUtils;
import io.fruitful.helpmebuy.widgets.BadgeView;
import io.fruitful.helpmebuy.widgets.FFSearchView;
import io.fruitful.helpmebuy.widgets.IOnHeaderViewChangedListener;
import io.fruitful.helpmebuy.widgets.IOnUpdateTask;
import io.fruitful.helpmebuy.widgets.LoadMoreAndRefreshListView;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * The fragment implements the list, header, update, want-action and item callbacks itself, so
 * every list view and adapter in this class is handed `this` as its listener.
 */
public final class MyHelpFragment extends BaseSherlockFragment implements View.OnClickListener,
		TabHost.OnTabChangeListener, LoadMoreAndRefreshListView.OnLoadMoreListener, IOnHeaderViewChangedListener,
		IOnUpdateTask, IActionMyWant, IChangeFragmentClickItem {

	private static final int CHAT = 1;
	private static final int COMPLETED = 3;
	private static final int CONFIRM = 2;

	private static final String TAG = "MyHelpFragment";

	private TextView mTextEmptyChat;

	public MyHelpFragment() {
	}

	/**
	 * Packs the three page counters under the same keys that initControl reads back. No tab key is
	 * set, so positionTab stays 0 and the Chat tab opens.
	 */
	public static MyHelpFragment newInstance(int numberPageChat, int numberPageConfirm, int numberPageCompleted) {
		MyHelpFragment myHelpFragment = new MyHelpFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("number_page_chat_help", numberPageChat);
		bundle.putInt("number_page_confirm_help", numberPageConfirm);
		bundle.putInt("number_page_completed_help", numberPageCompleted);
		myHelpFragment.setArguments(bundle);
		return myHelpFragment;
	}

	// The method to create a new instance of this fragment with a initial data
	// when back to myhelpfragment again
	public static MyHelpFragment newInstance(int loadAgain) {
		// Only the reload flag is stored. initControl therefore leaves every page counter and the
		// tab at their defaults of 0 and copies this value into mLoadAgain.
		MyHelpFragment myHelpFragment = new MyHelpFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("loadAgainNegotiateMyHelp", loadAgain);
		myHelpFragment.setArguments(bundle);
		return myHelpFragment;
	}

	/**
	 * Has no arguments, so initControl sees a null bundle and keeps all counters, the tab and
	 * mLoadAgain at 0.
	 */
	public static MyHelpFragment newInstance() {
		MyHelpFragment myHelpFragment = new MyHelpFragment();
		return myHelpFragment;
	}

	private ProgressBar mProgressBarChat;
	private ProgressBar mProgressBarConfirm;
	private ProgressBar mProgressBarCompleted;

	private LoadMoreAndRefreshListView mListViewHelpChat;
	private LoadMoreAndRefreshListView mListViewHelpCompleted;
	private LoadMoreAndRefreshListView mListViewHelpConfirm;

	private MyHelpChatAdapter mMyHelpChatAdapter;
	private MyHelpConfirmAdapter mMyHelpConfirmAdapter;
	private MyHelpCompletedAdapter mMyHelpCompletedAdapter;

	private View mView;

	private View indicatorChat;
	private View indicatorConfirm;
	private View indicatorCompleted;

	/**
	 * Same value as Activity.RESULT_OK. onActivityResult compares resultCode against it before
	 * acting on any request code.
	 */
	private final int RESULT_OK = -1;
	/**
	 * Sent to QuickWantActivity in the bundle under keyRequestCodeCreateWant. It is separate from
	 * the request code 93 used to start that activity.
	 */
	private int VALUE_REQUEST_CODE_CREATE_WANT = 1;

	private RelativeLayout mRlLoading;

	private final static String KEY_CONTENT = "MyHelpFragment:Content";

	private BadgeView mChatTabBadge;
	private BadgeView mConfirmTabBadge;
	private BadgeView mCompleteTabBadge;

	/**
	 * Index of the selected tab. onTabChanged and the tab_my_help argument write it, and
	 * onLoadMore and updateBackground read it to decide which tab's task to start.
	 */
	public int positionTab = 0;
	/**
	 * These indices follow the addTab order in setupTabs: Chat is 0, Confirm is 1 and Completed is
	 * 2.
	 */
	private int CHATTAB = 0;
	private int CONFIRMTAB = 1;
	private int COMPLETEDTAB = 2;

	/**
	 * Number of pages loaded so far for each tab. The load tasks pass it to QueryUtils and raise
	 * it by one after each non-empty page, and refreshes set it back to 0.
	 */
	private int mCurrentPageChat = 0;
	private int mCurrentPageConfirm = 0;
	private int mCurrentPageCompleted = 0;
	private DialogLoading progressDialog;

	/**
	 * Set on the worker thread at the start of doInBackground and cleared in onPostExecute.
	 * onActivityCreated reads them to show a tab's spinner again while its load is still running.
	 */
	private boolean isRuningTaskChat;
	private boolean isRuningTaskConfirm;
	private boolean isRuningTaskCompleted;

	/**
	 * Each flag marks a refresh pending for its tab. It stops updateBackground from starting a
	 * second refresh and tells onPostExecute to replace the list instead of appending to it.
	 */
	private boolean isRefreshChat;
	private boolean isRefreshConfirm;
	private boolean isRefreshCompleted;
	/**
	 * Shared by all three tabs. While it is true, a task's onPreExecute skips the full tab
	 * spinner, and the onPostExecute of any task sets it back to false.
	 */
	private boolean isRefreshOrLoadMore;

	private TextView mTextNotLogin;
	private RelativeLayout mLayoutNotLogin;

	private TextView mChatColorTextView;
	private TextView mConfirmColorTextView;
	private TextView mCompletedColorTextView;

	@Override
	protected void initControl() {

		super.initControl();

		// Get data from previous fragment
		Bundle bundle = getArguments();
		// Reset before the arguments are read, so an instance without the loadAgain key starts at
		// 0.
		mLoadAgain = 0;
		// Takes the cached lists from the application. Index 0 feeds the Chat adapter, index 1
		// Confirm and index 2 Completed throughout this class.
		mArrayHashMapMyHelp = HMBApplication.getInstance().getArrayHashMapMyHelp();
		if (bundle != null) {
			if (bundle.containsKey("number_page_chat_help")) {
				mCurrentPageChat = bundle.getInt("number_page_chat_help");
			}
			if (bundle.containsKey("number_page_confirm_help")) {
				mCurrentPageConfirm = bundle.getInt("number_page_confirm_help");
			}
			if (bundle.containsKey("number_page_completed_help")) {
				mCurrentPageCompleted = bundle.getInt("number_page_completed_help");
			}
			// Checked after the explicit page keys, so startFrom 0 overrides them with the
			// counters last saved in the application. For example, arguments with chat page 2 and
			// a saved chat page of 4 leave mCurrentPageChat at 4.
			if (bundle.containsKey("startFrom") && bundle.getInt("startFrom") == 0) {
				mCurrentPageChat = HMBApplication.getInstance().getCurrentPageHelpChat();
				mCurrentPageConfirm = HMBApplication.getInstance().getCurrentPageHelpConfirm();
				mCurrentPageCompleted = HMBApplication.getInstance().getCurrentPageHelpComplete();
			}
			if (bundle.containsKey("tab_my_help")) {
				positionTab = bundle.getInt("tab_my_help");
			}
			if (bundle.containsKey("loadAgainNegotiateMyHelp")) {
				mLoadAgain = bundle.getInt("loadAgainNegotiateMyHelp");
			}
		}

		// Back is forwarded only while the fragment is attached and mActivity is set. In any other
		// case the call does nothing.
		mIBackFragment = new IBackFragment() {

			@Override
			public void onBackFragment() {
				if (getActivity() != null) {
					if (mActivity != null) {
						mActivity.onBackPressed();
					}
				}
			}
		};

		// Only a list that is currently on screen is scrolled. post queues the smooth scroll on
		// the view's message queue instead of running it inside this call.
		mIScrollToTopPage = new IScrollToTopPage() {

			@Override
			public void onScrollToTop() {
				// Scroll each visible list view to the top
				if (mListViewHelpChat != null && mListViewHelpChat.isShown()) {
					mListViewHelpChat.post(new Runnable() {

						@Override
						public void run() {
							mListViewHelpChat.smoothScrollToPosition(0);
						}
					});
				}

				if (mListViewHelpConfirm != null && mListViewHelpConfirm.isShown()) {
					mListViewHelpConfirm.post(new Runnable() {

						@Override
						public void run() {
							mListViewHelpConfirm.smoothScrollToPosition(0);
						}
					});
				}

				if (mListViewHelpCompleted != null && mListViewHelpCompleted.isShown()) {
					mListViewHelpCompleted.post(new Runnable() {

						@Override
						public void run() {
							mListViewHelpCompleted.smoothScrollToPosition(0);
						}
					});
				}
			}
		};

		// When updating state then run this method
		mIChangeStateMessage = new IChangeStateMessage() {

			// When the application holds lists, their reference is taken again, then
			// updateBackground refreshes the selected tab and recounts the badges.
			@Override
			public void onUpdateState() {
				if (HMBApplication.getInstance().getArrayHashMapMyHelp() != null) {
					mArrayHashMapMyHelp = HMBApplication.getInstance().getArrayHashMapMyHelp();
					updateBackground();
					Log.i(TAG, "######onUpdateState#####");
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initControl runs here, before onCreateView, because the view setup needs positionTab and
		// the cached lists that it reads.
		setHasOptionsMenu(true);
		initControl();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(KEY_CONTENT, "onCreateView");

		View root = inflater.inflate(R.layout.layout_my_help_fragment, container, false);

		mRlLoading = (RelativeLayout) root.findViewById(R.id.rlLoading);

		mTextEmptyChat = (TextView) root.findViewById(R.id.tvEmptyChat2);
		// The empty-chat text resource holds HTML markup, so it is rendered through Html.fromHtml
		// instead of being set as plain text.
		mTextEmptyChat.setText(Html.fromHtml(mActivity.getString(R.string.empty_chat2)));

		mLayoutNotLogin = (RelativeLayout) root.findViewById(R.id.layoutNotLogin);
		mTextNotLogin = (TextView) root.findViewById(R.id.tvNotLogin2);
		mTextNotLogin.setOnClickListener(this);

		// The tabs must exist before setCurrentTab restores positionTab, and both must happen
		// before the lists inside the tab content are looked up.
		setupTabs(root);
		myHelpTabHost.setCurrentTab(positionTab);

		mListViewHelpChat = (LoadMoreAndRefreshListView) root.findViewById(R.id.lvChatHelp);
		mLnNoResultMyHelpFragment = (LinearLayout) root.findViewById(R.id.lnNoResultMyHelpFragment);
		mListViewHelpConfirm = (LoadMoreAndRefreshListView) root.findViewById(R.id.lvConfirmHelp);
		mListViewHelpCompleted = (LoadMoreAndRefreshListView) root.findViewById(R.id.lvCompletedHelp);

		mProgressBarChat = (ProgressBar) root.findViewById(R.id.progressBarChatHelp);
		mProgressBarConfirm = (ProgressBar) root.findViewById(R.id.progressBarConfirmHelp);
		mProgressBarCompleted = (ProgressBar) root.findViewById(R.id.progressBarCompletedHelp);

		// Set up the lists of tabs that have no cached data yet
		if (mArrayHashMapMyHelp != null && mArrayHashMapMyHelp.size() > 0) {
			if (mArrayHashMapMyHelp.get(0) == null) {
				initHelpChat(root);
			}
			// The empty branch skips Confirm only when index 1 exists and holds a list. A shorter
			// cache or a null entry falls to the else branch.
			if (mArrayHashMapMyHelp.size() > 1 && mArrayHashMapMyHelp.get(1) != null) {
			} else {
				initHelpConfirm(root);
			}
			if (mArrayHashMapMyHelp.size() > 2 && mArrayHashMapMyHelp.get(2) != null) {
			} else {
				initHelpCompleted(root);
			}
		} else {
			// With no cache at all, every tab starts with an empty list.
			initHelpChat(root);
			initHelpConfirm(root);
			initHelpCompleted(root);
		}

		mView = root;
		// Registers this fragment as the IActionMyWant callback, so onResumWant lands in this
		// class.
		mIActionMyWant = this;

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.i(KEY_CONTENT, "onViewCreated");

		// A user counts as signed in only when the preferences hold a non-null, non-empty user
		// object id. Otherwise the sign-in prompt replaces the three lists. setMenuVisibility,
		// updateBackground and onClick use the same test.
		if (HMBApplication.getInstance() != null && HMBApplication.getInstance().mHMBPref != null
				&& HMBApplication.getInstance().mHMBPref.getObjectIdUser() != null
				&& !"".equals(HMBApplication.getInstance().mHMBPref.getObjectIdUser())) {
			mLayoutNotLogin.setVisibility(View.GONE);
			mListViewHelpChat.setVisibility(View.VISIBLE);
			mListViewHelpConfirm.setVisibility(View.VISIBLE);
			mListViewHelpCompleted.setVisibility(View.VISIBLE);
		} else {
			mLayoutNotLogin.setVisibility(View.VISIBLE);
			mListViewHelpChat.setVisibility(View.GONE);
			mListViewHelpConfirm.setVisibility(View.GONE);
			mListViewHelpCompleted.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(KEY_CONTENT, "onActivityCreated");

		/*
		 * Init screen help chat
		 */
		if (getHashMapMyHelp(mArrayHashMapMyHelp, 0) != null) {
			// Each tab with a cached list gets a new adapter over that list, built on mActivity
			// with the shared image loader. All four list listeners are then attached again.
			mMyHelpChatAdapter = new MyHelpChatAdapter(mActivity, getHashMapMyHelp(mArrayHashMapMyHelp, 0),
					HMBApplication.getImageLoader(), this);
			mListViewHelpChat.setAdapter(mMyHelpChatAdapter);
			mListViewHelpChat.setOnItemClickListener(onItemClickListenerChat);
			mListViewHelpChat.setOnLoadMoreListener(this);
			mListViewHelpChat.setOnUpdateTask(this);
			mListViewHelpChat.setOnHeaderViewChangedListener(this);
		}
		/*
		 * The same way as help chat to init screen of other tabs
		 */
		if (getHashMapMyHelp(mArrayHashMapMyHelp, 1) != null) {
			mMyHelpConfirmAdapter = new MyHelpConfirmAdapter(mActivity, getHashMapMyHelp(mArrayHashMapMyHelp, 1),
					HMBApplication.getImageLoader(), this);
			mListViewHelpConfirm.setAdapter(mMyHelpConfirmAdapter);
			mListViewHelpConfirm.setOnLoadMoreListener(this);
			mListViewHelpConfirm.setOnUpdateTask(this);
			mListViewHelpConfirm.setOnHeaderViewChangedListener(this);
			mListViewHelpConfirm.setOnItemClickListener(onItemClickListenerConfirm);
		}

		if (getHashMapMyHelp(mArrayHashMapMyHelp, 2) != null) {
			mMyHelpCompletedAdapter = new MyHelpCompletedAdapter(mActivity,
					getHashMapMyHelp(mArrayHashMapMyHelp, 2), HMBApplication.getImageLoader(), this);
			mListViewHelpCompleted.setAdapter(mMyHelpCompletedAdapter);
			mListViewHelpCompleted.setOnLoadMoreListener(this);
			mListViewHelpCompleted.setOnUpdateTask(this);
			mListViewHelpCompleted.setOnHeaderViewChangedListener(this);
			mListViewHelpCompleted.setOnItemClickListener(onItemClickListenerCompleted);
		}

		// onPostExecute is what hides these spinners, so a load still running from before the view
		// was recreated gets its spinner back here.
		if (isRuningTaskChat) {
			mProgressBarChat.setVisibility(View.VISIBLE);
		}

		if (isRuningTaskConfirm) {
			mProgressBarConfirm.setVisibility(View.VISIBLE);
		}

		if (isRuningTaskCompleted) {
			mProgressBarCompleted.setVisibility(View.VISIBLE);
		}

		Log.i(TAG, "######MyHelpFragment onActivityCreated #####");
	}

	AdapterView.OnItemClickListener onItemClickListenerChat = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Takes the tapped Help from the adapter and opens MyHelpChatFragment on page 2. The
			// list position is passed shifted down by one, so tapping row 3 gives positionList 2.
			// The three page counters are passed along, and the Help is also stored in the
			// application.
			Help help = (Help) parent.getAdapter().getItem(position);
			Bundle bundle = new Bundle();
			BaseSherlockFragment fragment = new MyHelpChatFragment();
			bundle.putInt("positionList", position - 1);
			bundle.putInt("tab_my_help", 0);
			bundle.putInt("number_page_chat_help", mCurrentPageChat);
			bundle.putInt("number_page_confirm_help", mCurrentPageConfirm);
			bundle.putInt("number_page_completed_help", mCurrentPageCompleted);
			fragment.setArguments(bundle);
			mIChangePositionPage.onSwitchToPage(fragment, 2);

			HMBApplication.getInstance().setHelp(help);
		}
	};

	AdapterView.OnItemClickListener onItemClickListenerConfirm = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Works like the chat click but passes tab 1 and no page counters. The Help is stored
			// through setHelpMyHelp before the page switch and through setHelp after it.
			Help help = (Help) parent.getAdapter().getItem(position);
			Bundle bundle = new Bundle();
			BaseSherlockFragment fragment = new MyHelpChatFragment();
			bundle.putInt("positionList", position - 1);
			bundle.putInt("tab_my_help", 1);

			HMBApplication.getInstance().setHelpMyHelp(help);

			fragment.setArguments(bundle);
			mIChangePositionPage.onSwitchToPage(fragment, 2);
			HMBApplication.getInstance().setHelp(help);
		}
	};

	AdapterView.OnItemClickListener onItemClickListenerCompleted = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Works like the Confirm click, with tab_my_help set to 2.
			Help help = (Help) parent.getAdapter().getItem(position);
			Bundle bundle = new Bundle();
			BaseSherlockFragment fragment = new MyHelpChatFragment();
			bundle.putInt("positionList", position - 1);
			bundle.putInt("tab_my_help", 2);

			HMBApplication.getInstance().setHelpMyHelp(help);

			fragment.setArguments(bundle);
			mIChangePositionPage.onSwitchToPage(fragment, 2);
			HMBApplication.getInstance().setHelp(help);
		}
	};

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Every visibility change brings back the tab host and hides the no-result panel that an
		// earlier search may have left.
		if (myHelpTabHost != null && mLnNoResultMyHelpFragment != null) {
			myHelpTabHost.setVisibility(View.VISIBLE);
			mLnNoResultMyHelpFragment.setVisibility(View.GONE);
		}

		if (isVisibleToUser) {
			// Each time the page becomes visible, a new action-bar view is inflated. The title,
			// quick-want button and search field references are replaced and their listeners set
			// again.
			View view = mActivity.getLayoutInflater().inflate(R.layout.layout_actionbar_myhelp, null);
			mActionBar.setCustomView(view);
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

			mTvTitle = (TextView) view.findViewById(R.id.tvTitle);

			/*
			 * Quick want button
			 */
			mIbQuickWant = (ImageButton) view.findViewById(R.id.ibQuickWant);
			mIbQuickWant.setOnClickListener(this);

			FFSearchView svActionBar = (FFSearchView) view.findViewById(R.id.svActionBar);

			mEtSearch = (EditText) svActionBar.findViewById(R.id.abs__search_src_text);
			mEtSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

			svActionBar.setOnCloseListener(new FFSearchView.OnCloseListener() {
				@Override
				public boolean onClose() {
					// Closing the search brings back the title and the quick-want button, and
					// empties and unfocuses the field. The no-result state is then cleared on the
					// UI thread.
					mIbQuickWant.setVisibility(View.VISIBLE);
					mTvTitle.setVisibility(View.VISIBLE);
					mEtSearch.setText("");
					mEtSearch.clearFocus();
					mEtSearch.setFocusableInTouchMode(false);

					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							updateNoSearchResultMyHelp(false);
						}
					});

					return false;
				}

			});
			svActionBar.setOnSearchClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opening the search hides the title and the button, makes the field focusable
					// and focused, and forces the soft keyboard up.
					mIbQuickWant.setVisibility(View.GONE);
					mTvTitle.setVisibility(View.GONE);
					mEtSearch.setFocusableInTouchMode(true);
					mEtSearch.requestFocus();
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

				}
			});

			mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only the keyboard's search action runs the query and is reported as handled.
					// Any other action returns false and is left to the default handling.
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						searchMyHelp(mEtSearch);
						handled = true;
					}
					return handled;
				}
			});
		}
	}

	/**
	 * Shows the full-screen loading overlay. Handler message 2 calls this, and message 0 calls
	 * finishLoading to hide it.
	 */
	private void startLoading() {
		mRlLoading.setVisibility(View.VISIBLE);
	}

	private void finishLoading() {
		mRlLoading.setVisibility(View.GONE);
	}

	/**
	 * Empty text and text that is a single space are ignored. No search starts when the user
	 * preferences are missing.
	 */
	private void searchMyHelp(EditText v) {
		if (v == null || v.getText() == null || "".equals(v.getText().toString()) || " ".equals(v.getText().toString())) {
		} else {
			if (HMBApplication.getInstance().mHMBPref != null) {
				new SearchMyHelpTask(v.getText().toString(), HMBApplication.getInstance().mHMBPref.getObjectIdUser())
						.execute();
			}
		}
	}

	/**
	 * Runs one title search off the main thread and reports back to the UI only through
	 * handleUpdate messages.
	 */
	private class SearchMyHelpTask extends AsyncTask<Void, Void, ArrayList<Help>> {

		private String keySearch;
		private String userId;

		private SearchMyHelpTask(String keySearch, String userId) {
			this.keySearch = keySearch;
			this.userId = userId;

		}

		@Override
		protected ArrayList<Help> doInBackground(Void... params) {

			// Matches wantTitle case-insensitively, and Pattern.quote makes the keyword literal,
			// so "a.b" matches only that text and not "axb". The query is limited to the user's
			// own helps as helper, newest first, at most 10.
			ParseQuery<Help> query = ParseQuery.getQuery(Help.class);
			query.whereMatches("wantTitle", Pattern.quote(keySearch), "i");
			query.orderByDescending("createdAt");
			query.whereEqualTo("helperId", userId);
			query.setLimit(10);

			// QueryUtils runs the query. If the task was cancelled meanwhile, the result is
			// dropped and null is returned.
			ArrayList<Help> helpArrayList = QueryUtils.queryHelp(query, userId);

			if (isCancelled())
				return null;
			return helpArrayList;
		}

		@Override
		protected void onPreExecute() {
			// Message 2 shows the loading overlay before the background work starts.
			handleUpdate.sendEmptyMessage(2);
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			// Message 0 hides the overlay when the task is cancelled.
			handleUpdate.sendEmptyMessage(0);
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(ArrayList<Help> result) {
			// Hits are saved in the application, and message 9 opens the search screen. No hits,
			// or a null result, sends message 4 for the empty-result view. The handler works
			// through messages in the order they are sent, so the 0 below hides the overlay
			// afterwards.
			if (result != null && result.size() > 0) {
				// Send keyword to the search screen
				mKeySearch = keySearch;
				HMBApplication.getInstance().setHelpArrayList(result);
				handleUpdate.sendEmptyMessage(9);
			} else {
				handleUpdate.sendEmptyMessage(4);
			}
			// Hide the loading layout
			handleUpdate.sendEmptyMessage(0);
		}
	};

	@Override
	public void setMenuVisibility(boolean menuVisible) {

		super.setMenuVisibility(menuVisible);

		if (menuVisible) { // if MyHelpFragment is displayed, do below
			// When signed in, the lists are shown, and each tab whose cached list is null or empty
			// loads from page 0. A tab that already holds items keeps them.
			if (HMBApplication.getInstance() != null && HMBApplication.getInstance().mHMBPref != null
					&& HMBApplication.getInstance().mHMBPref.getObjectIdUser() != null
					&& !"".equals(HMBApplication.getInstance().mHMBPref.getObjectIdUser())) {
				if (mLayoutNotLogin != null) {
					mLayoutNotLogin.setVisibility(View.GONE);
				}

				if (mListViewHelpChat != null) {
					mListViewHelpChat.setVisibility(View.VISIBLE);
				}

				if (mListViewHelpConfirm != null) {
					mListViewHelpConfirm.setVisibility(View.VISIBLE);
				}

				if (mListViewHelpCompleted != null) {
					mListViewHelpCompleted.setVisibility(View.VISIBLE);
				}

				if (getHashMapMyHelp(mArrayHashMapMyHelp, 0) == null
						|| getHashMapMyHelp(mArrayHashMapMyHelp, 0).size() <= 0) {
					mCurrentPageChat = 0;
					new LoadHelpChatTask(HMBApplication.getInstance().getHMBPref().getObjectIdUser(),
							getHashMapMyHelp(mArrayHashMapMyHelp, 0)).execute();
				}

				if (getHashMapMyHelp(mArrayHashMapMyHelp, 1) == null
						|| getHashMapMyHelp(mArrayHashMapMyHelp, 1).size() <= 0) {
					mCurrentPageConfirm = 0;
					new LoadHelpConfirmTask(HMBApplication.getInstance().getHMBPref().getObjectIdUser(),
							getHashMapMyHelp(mArrayHashMapMyHelp, 1)).execute();
				}

				if (getHashMapMyHelp(mArrayHashMapMyHelp, 2) == null
						|| getHashMapMyHelp(mArrayHashMapMyHelp, 2).size() <= 0) {
					mCurrentPageCompleted = 0;
					new LoadHelpCompletedTask(HMBApplication.getInstance().getHMBPref().getObjectIdUser(),
							getHashMapMyHelp(mArrayHashMapMyHelp, 2)).execute();
				}
			} else {
				// When signed out, only the sign-in prompt is shown. Each view is checked because
				// this can run before onCreateView.
				if (mLayoutNotLogin != null) {
					mLayoutNotLogin.setVisibility(View.VISIBLE);
				}

				if (mListViewHelpChat != null) {
					mListViewHelpChat.setVisibility(View.GONE);
				}

				if (mListViewHelpConfirm != null) {
					mListViewHelpConfirm.setVisibility(View.GONE);
				}

				if (mListViewHelpCompleted != null) {
					mListViewHelpCompleted.setVisibility(View.GONE);
				}
			}
		}

	}

	private void setupTabs(View root) {
		// setup() is required before addTab when the TabHost is found by id rather than hosted by
		// a TabActivity.
		myHelpTabHost = (TabHost) root.findViewById(R.id.myHelpTabHost);
		myHelpTabHost.setup();
		indicatorChat = View.inflate(mActivity, R.layout.layout_chat_indicator, null);
		mChatColorTextView = (TextView) indicatorChat.findViewById(R.id.tvChatColor);
		// Only the Chat strip starts green, matching the default tab. onTabChanged recolours the
		// strips when the tab changes.
		mChatColorTextView.setBackgroundColor(mActivity.getResources().getColor(R.color.title_tab_green));

		indicatorConfirm = View.inflate(mActivity, R.layout.layout_confirm_indicator, null);
		mConfirmColorTextView = (TextView) indicatorConfirm.findViewById(R.id.tvConfirmColor);

		indicatorCompleted = View.inflate(mActivity, R.layout.layout_completed_indicator, null);
		mCompletedColorTextView = (TextView) indicatorCompleted.findViewById(R.id.tvCompletedColor);

		TabHost.TabSpec chatTabSpec = myHelpTabHost.newTabSpec("Chat");
		chatTabSpec.setContent(R.id.layoutChat);
		chatTabSpec.setIndicator(indicatorChat);

		TabHost.TabSpec confirmTabSpec = myHelpTabHost.newTabSpec("Confirm");
		confirmTabSpec.setContent(R.id.layoutConfirm);
		confirmTabSpec.setIndicator(indicatorConfirm);

		TabHost.TabSpec completedTabSpec = myHelpTabHost.newTabSpec("Completed");
		completedTabSpec.setContent(R.id.layoutCompleted);
		completedTabSpec.setIndicator(indicatorCompleted);

		// Tabs are added in the fixed order Chat, Confirm, Completed, which CHATTAB, CONFIRMTAB
		// and COMPLETEDTAB, as well as the badge indices, rely on.
		myHelpTabHost.addTab(chatTabSpec);
		myHelpTabHost.addTab(confirmTabSpec);
		myHelpTabHost.addTab(completedTabSpec);

		// Runs after all three tabs are added, so the loop covers each tab view of the widget.
		for (int i = 0; i < myHelpTabHost.getTabWidget().getChildCount(); i++) {
			myHelpTabHost.getTabWidget().getChildAt(i)
					.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_tab_host));
		}

		myHelpTabHost.setOnTabChangedListener(this);
	}

	// Set up the help chat list
	private void initHelpChat(View root) {
		// Uses the cached list when there is one, else a new empty list. The adapter is then built
		// on that list.
		ArrayList<Help> listHelpChat;
		if (getHashMapMyHelp(mArrayHashMapMyHelp, 0) == null) {
			listHelpChat = new ArrayList<Help>();
		} else {
			listHelpChat = getHashMapMyHelp(mArrayHashMapMyHelp, 0);
		}

		mMyHelpChatAdapter = new MyHelpChatAdapter(mActivity, listHelpChat, HMBApplication.getImageLoader(), this);
		mListViewHelpChat.setAdapter(mMyHelpChatAdapter);
		mListViewHelpChat.setOnLoadMoreListener(this);
		mListViewHelpChat.setOnUpdateTask(this);
		mListViewHelpChat.setOnHeaderViewChangedListener(this);
		mListViewHelpChat.setOnItemClickListener(onItemClickListenerChat);
	}

	// Set up the help confirm list
	private void initHelpConfirm(View root) {
		// Does the same as initHelpChat for index 1 and the Confirm adapter and listener.
		ArrayList<Help> listHelpComfirm;
		if (getHashMapMyHelp(mArrayHashMapMyHelp, 1) == null) {
			listHelpComfirm = new ArrayList<Help>();
		} else {
			listHelpComfirm = getHashMapMyHelp(mArrayHashMapMyHelp, 1);
		}

		mMyHelpConfirmAdapter = new MyHelpConfirmAdapter(mActivity, listHelpComfirm, HMBApplication.getImageLoader(),
				this);
		mListViewHelpConfirm.setAdapter(mMyHelpConfirmAdapter);
		mListViewHelpConfirm.setOnLoadMoreListener(this);
		mListViewHelpConfirm.setOnUpdateTask(this);
		mListViewHelpConfirm.setOnHeaderViewChangedListener(this);
		mListViewHelpConfirm.setOnItemClickListener(onItemClickListenerConfirm);

	}

	// Set up the help completed list
	private void initHelpCompleted(View root) {
		// Does the same as initHelpChat for index 2 and the Completed adapter and listener.
		ArrayList<Help> listHelpCompleted;
		if (getHashMapMyHelp(mArrayHashMapMyHelp, 2) == null) {
			listHelpCompleted = new ArrayList<Help>();
		} else {
			listHelpCompleted = getHashMapMyHelp(mArrayHashMapMyHelp, 2);
		}

		mMyHelpCompletedAdapter = new MyHelpCompletedAdapter(mActivity, listHelpCompleted,
				HMBApplication.getImageLoader(), this);

		mListViewHelpCompleted.setAdapter(mMyHelpCompletedAdapter);
		mListViewHelpCompleted.setOnLoadMoreListener(this);
		mListViewHelpCompleted.setOnUpdateTask(this);
		mListViewHelpCompleted.setOnHeaderViewChangedListener(this);
		mListViewHelpCompleted.setOnItemClickListener(onItemClickListenerCompleted);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/*
		 * when click quick want button
		 */
		case R.id.ibQuickWant:
			// Quick want opens the want form with request code 93 when the user is signed in.
			// Otherwise login opens with loginFromValue 2 and request code 69, the same as tapping
			// the sign-in text.
			if (HMBApplication.getInstance() != null && HMBApplication.getInstance().mHMBPref != null
					&& HMBApplication.getInstance().mHMBPref.getObjectIdUser() != null
					&& !"".equals(HMBApplication.getInstance().mHMBPref.getObjectIdUser())) {
				Bundle bundle = new Bundle();
				bundle.putInt("keyRequestCodeCreateWant", VALUE_REQUEST_CODE_CREATE_WANT);
				gotoActivityForResultActivity(mActivity, QuickWantActivity.class, bundle, 93);
			} else {
				Bundle bundle = new Bundle();
				bundle.putInt("loginFromValue", 2);
				gotoActivityForResultActivity(HMBApplication.getAppContext(), LoginActivity.class, bundle, 69);
			}
			break;
		case R.id.tvNotLogin2:
			Bundle bundle = new Bundle();
			bundle.putInt("loginFromValue", 2);
			gotoActivityForResultActivity(HMBApplication.getAppContext(), LoginActivity.class, bundle, 69);
			break;
		default:
			break;
		}

	}

	@Override
	public void onTabChanged(String tabId) {
		// Tab ids are the tags given in setupTabs. The selected tab's strip turns green and the
		// other two take the tab host background. An unknown id changes nothing.
		if (tabId.equals("Chat")) {
			positionTab = CHATTAB;
			mChatColorTextView.setBackgroundColor(mActivity.getResources().getColor(R.color.title_tab_green));
			mConfirmColorTextView.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_tab_host));
			mCompletedColorTextView.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_tab_host));
		} else if (tabId.equals("Confirm")) {
			positionTab = CONFIRMTAB;
			mChatColorTextView.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_tab_host));
			mConfirmColorTextView.setBackgroundColor(mActivity.getResources().getColor(R.color.title_tab_green));
			mCompletedColorTextView.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_tab_host));
		} else if (tabId.equals("Completed")) {
			positionTab = COMPLETEDTAB;
			mChatColorTextView.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_tab_host));
			mConfirmColorTextView.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_tab_host));
			mCompletedColorTextView.setBackgroundColor(mActivity.getResources().getColor(R.color.title_tab_green));
		}
	}

	/**
	 * Loads one page of chat helps. The list passed in only supplies its current size to the
	 * query, and results go into the cache in onPostExecute.
	 */
	private class LoadHelpChatTask extends AsyncTask<Void, Void, ArrayList<Help>> {
		private String userId;
		private ArrayList<Help> treeMap;

		private LoadHelpChatTask(String userId, ArrayList<Help> treeMap) {
			this.userId = userId;
			this.treeMap = treeMap;
		}

		@Override
		protected ArrayList<Help> doInBackground(Void... params) {
			int size = 0;
			if (treeMap != null) {
				size = treeMap.size();
			}

			// Set on the worker thread so that onActivityCreated can bring the spinner back if the
			// view is recreated during the load.
			isRuningTaskChat = true;

			ParseQuery<Help> query = ParseQuery.getQuery(Help.class);
			// The page counter and the size are read when the worker runs, not when the task is
			// created.
			return QueryUtils.queryHelpChat(query, userId, mCurrentPageChat, size, false);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The large spinner shows only on a first load, not on pull-to-refresh or load-more.
			if (!isRefreshOrLoadMore && mProgressBarChat != null) {
				mProgressBarChat.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Help> result) {
			super.onPostExecute(result);
			if (mProgressBarChat != null) {
				mProgressBarChat.setVisibility(View.GONE);
			}
			isRefreshOrLoadMore = false;
			isRuningTaskChat = false;

			// On a refresh with a result, the counter becomes 1 for the page just loaded. The old
			// list is cleared and replaced, and the list view is redrawn and laid out again.
			if (isRefreshChat && result != null) {
				isRefreshChat = false;
				mCurrentPageChat = 0;
				mCurrentPageChat++;
				if (getHashMapMyHelp(mArrayHashMapMyHelp, 0) != null) {
					(getHashMapMyHelp(mArrayHashMapMyHelp, 0)).clear();
					setHashMapMyHelp(result, 0);
					mMyHelpChatAdapter.notifyDataChanged((getHashMapMyHelp(mArrayHashMapMyHelp, 0)));
				} else {
					setHashMapMyHelp(result, 0);
					mMyHelpChatAdapter.notifyDataChanged((getHashMapMyHelp(mArrayHashMapMyHelp, 0)));
				}
				mListViewHelpChat.onLoadMoreComplete();
				mListViewHelpChat.invalidateViews();
				mListViewHelpChat.requestLayout();
			} else {
				// On a load-more, a non-empty page is appended and the counter goes up, for
				// example from 2 to 3. An empty page only ends the footer's loading state. Only
				// this branch saves the counter to the application, which initControl reads back
				// for startFrom 0.
				if (result != null && result.size() > 0) {
					mCurrentPageChat++;
					addHashMapMyHelp(result, 0);
					mMyHelpChatAdapter.notifyDataChanged((getHashMapMyHelp(mArrayHashMapMyHelp, 0)));
					mListViewHelpChat.onLoadMoreComplete();
				} else {
					// don't need call service to load more data
					mListViewHelpChat.onLoadMoreComplete();
				}
				HMBApplication.getInstance().setCurrentPageHelpChat(mCurrentPageChat);
			}

		}
	}

	@Override
	public void onLoadMore() {
		// Marks the load as a load-more so the tab spinner stays hidden, then loads the next page
		// for the selected tab only.
		isRefreshOrLoadMore = true;
		if (positionTab == CHATTAB) {
			new LoadHelpChatTask(HMBApplication.getInstance().getHMBPref().getObjectIdUser(),
					getHashMapMyHelp(mArrayHashMapMyHelp, 0)).execute();
		} else if (positionTab == CONFIRMTAB) {
			new LoadHelpConfirmTask(HMBApplication.getInstance().getHMBPref().getObjectIdUser(),
					getHashMapMyHelp(mArrayHashMapMyHelp, 1)).execute();
		} else if (positionTab == COMPLETEDTAB) {
			new LoadHelpCompletedTask(HMBApplication.getInstance().getHMBPref().getObjectIdUser(),
					getHashMapMyHelp(mArrayHashMapMyHelp, 2)).execute();
		}
	}

	/**
	 * The header spinner shows as soon as the pull header changes.
	 */
	@Override
	public void onViewChanged(View contentView, boolean canUpdate) {
		((ProgressBar) contentView.findViewById(R.id.progressBarHeader)).setVisibility(View.VISIBLE);
	}

	/**
	 * The header spinner also stays visible while the header is updating.
	 */
	@Override
	public void onViewUpdating(View contentView) {
		((ProgressBar) contentView.findViewById(R.id.progressBarHeader)).setVisibility(View.VISIBLE);
	}

	/**
	 * INVISIBLE hides the spinner but keeps its space in the header.
	 */
	@Override
	public void onViewUpdateFinish(View contentView) {
		((ProgressBar) contentView.findViewById(R.id.progressBarHeader)).setVisibility(View.INVISIBLE);
	}

	@Override
	public void onUpdateStart() {

	}

	@Override
	public void updateUI() {

	}

	@Override
	public void updateBackground() {
		Log.i(TAG, "######MyHelpFragment updateBackground #####");

		// Runs only when signed in. It refreshes just the selected tab from page 0, unless that
		// tab's refresh is still pending. The badges are recounted either way.
		if (HMBApplication.getInstance() != null && HMBApplication.getInstance().mHMBPref != null
				&& HMBApplication.getInstance().mHMBPref.getObjectIdUser() != null
				&& !"".equals(HMBApplication.getInstance().mHMBPref.getObjectIdUser())) {
			isRefreshOrLoadMore = true;
			if (positionTab == CHATTAB) {
				if (!isRefreshChat) {
					mCurrentPageChat = 0;
					isRefreshChat = true;
					new LoadHelpChatTask(HMBApplication.getInstance().getHMBPref().getObjectIdUser(),
							getHashMapMyHelp(mArrayHashMapMyHelp, 0)).execute();
				}
			} else if (positionTab == CONFIRMTAB) {
				if (!isRefreshConfirm) {
					mCurrentPageConfirm = 0;
					isRefreshConfirm = true;
					new LoadHelpConfirmTask(HMBApplication.getInstance().getHMBPref().getObjectIdUser(),
							getHashMapMyHelp(mArrayHashMapMyHelp, 1)).execute();
				}
			} else if (positionTab == COMPLETEDTAB) {
				if (!isRefreshCompleted) {
					mCurrentPageCompleted = 0;
					isRefreshCompleted = true;
					new LoadHelpCompletedTask(HMBApplication.getInstance().getHMBPref().getObjectIdUser(),
							getHashMapMyHelp(mArrayHashMapMyHelp, 2)).execute();
				}
			}

			updateMyHelpChatConfirmCompleteUIBadge();
		}
	}

	/**
	 * Follows the same flow as LoadHelpChatTask for the Confirm tab, using index 1 and
	 * QueryUtils.queryHelpConfirm.
	 */
	private class LoadHelpConfirmTask extends AsyncTask<Void, Void, ArrayList<Help>> {
		private String userId;
		private ArrayList<Help> treeMap;

		private LoadHelpConfirmTask(String userId, ArrayList<Help> treeMap) {
			this.userId = userId;
			this.treeMap = treeMap;
		}

		@Override
		protected ArrayList<Help> doInBackground(Void... params) {
			int size = 0;
			if (treeMap != null) {
				size = treeMap.size();
			}
			isRuningTaskConfirm = true;
			ParseQuery<Help> query = ParseQuery.getQuery(Help.class);
			return QueryUtils.queryHelpConfirm(query, userId, mCurrentPageConfirm, size, false);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Like the chat task, the large spinner is skipped on refresh and load-more.
			if (!isRefreshOrLoadMore && mProgressBarConfirm != null) {
				mProgressBarConfirm.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Help> result) {
			super.onPostExecute(result);
			if (mProgressBarConfirm != null) {
				mProgressBarConfirm.setVisibility(View.GONE);
			}

			isRuningTaskConfirm = false;
			isRefreshOrLoadMore = false;

			// A refresh with a result replaces index 1 and sets the counter to 1. A load-more
			// appends and saves the counter in the application.
			if (isRefreshConfirm && result != null) {
				isRefreshConfirm = false;
				mCurrentPageConfirm = 0;
				mCurrentPageConfirm++;
				if (getHashMapMyHelp(mArrayHashMapMyHelp, 1) != null) {
					(getHashMapMyHelp(mArrayHashMapMyHelp, 1)).clear();
					setHashMapMyHelp(result, 1);
					mMyHelpConfirmAdapter.notifyDataChanged((getHashMapMyHelp(mArrayHashMapMyHelp, 1)));
				} else {
					setHashMapMyHelp(result, 1);
					mMyHelpConfirmAdapter.notifyDataChanged((getHashMapMyHelp(mArrayHashMapMyHelp, 1)));
				}
				mListViewHelpConfirm.onLoadMoreComplete();
			} else {
				if (result != null && result.size() > 0) {
					mCurrentPageConfirm++;
					addHashMapMyHelp(result, 1);
					mMyHelpConfirmAdapter.notifyDataChanged((getHashMapMyHelp(mArrayHashMapMyHelp, 1)));
					mListViewHelpConfirm.onLoadMoreComplete();
				} else {
					// don't need call service to load more data
					mListViewHelpConfirm.onLoadMoreComplete();
				}
				HMBApplication.getInstance().setCurrentPageHelpConfirm(mCurrentPageConfirm);
			}
		}
	}

	/**
	 * Follows the same flow as LoadHelpChatTask for the Completed tab, using index 2 and
	 * QueryUtils.queryHelpCompleted.
	 */
	private class LoadHelpCompletedTask extends AsyncTask<Void, Void, ArrayList<Help>> {
		private String userId;
		private ArrayList<Help> treeMap;

		private LoadHelpCompletedTask(String userId, ArrayList<Help> treeMap) {
			this.userId = userId;
			this.treeMap = treeMap;
		}

		@Override
		protected ArrayList<Help> doInBackground(Void... params) {
			int size = 0;
			if (treeMap != null) {
				size = treeMap.size();
			}

			isRuningTaskCompleted = true;

			ParseQuery<Help> query = ParseQuery.getQuery(Help.class);
			return QueryUtils.queryHelpCompleted(query, userId, mCurrentPageCompleted, size, false);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isRefreshOrLoadMore && mProgressBarCompleted != null) {
				mProgressBarCompleted.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Help> result) {
			super.onPostExecute(result);
			if (mProgressBarCompleted != null) {
				mProgressBarCompleted.setVisibility(View.GONE);
			}
			isRuningTaskCompleted = false;
			isRefreshOrLoadMore = false;

			// A refresh with a result replaces index 2 and sets the counter to 1. A non-empty
			// load-more appends and raises it, and an empty page only ends the footer's loading
			// state.
			if (isRefreshCompleted && result != null) {
				isRefreshCompleted = false;
				mCurrentPageCompleted = 0;
				mCurrentPageCompleted++;
				if (getHashMapMyHelp(mArrayHashMapMyHelp, 2) != null) {
					(getHashMapMyHelp(mArrayHashMapMyHelp, 2)).clear();
					setHashMapMyHelp(result, 2);
					mMyHelpCompletedAdapter.notifyDataChanged((getHashMapMyHelp(mArrayHashMapMyHelp, 2)));
				} else {
					setHashMapMyHelp(result, 2);
					mMyHelpCompletedAdapter.notifyDataChanged((getHashMapMyHelp(mArrayHashMapMyHelp, 2)));
				}
				mListViewHelpCompleted.onLoadMoreComplete();

			} else {
				if (result != null && result.size() > 0) {
					mCurrentPageCompleted++;
					addHashMapMyHelp(result, 2);
					mMyHelpCompletedAdapter.notifyDataChanged((getHashMapMyHelp(mArrayHashMapMyHelp, 2)));
					mListViewHelpCompleted.onLoadMoreComplete();
					Log.i("Completed1", "Completed1");
				} else {
					// don't need call service to load more data
					mListViewHelpCompleted.onLoadMoreComplete();
					Log.i("Completed2", "Completed2");
				}
				HMBApplication.getInstance().setCurrentPageHelpComplete(mCurrentPageCompleted);
			}
		}
	}

	/**
	 * Counts, for the current user as helper, the helps with unread helper messages in three
	 * status bands and shows each count as a badge on its tab. The three countInBackground calls
	 * run independently, and each callback touches only its own badge.
	 */
	public void updateMyHelpChatConfirmCompleteUIBadge() {
		// A final array lets the anonymous callbacks write into it. Each callback writes only its
		// own index.
		final int number[] = { 0, 0, 0 };
		// Get current user id
		String currentUserId = HMBApplication.getInstance().getHMBPref().getObjectIdUser();

		Log.i("QueryUtils", "######MyHelp: Get My Helps badges for user" + currentUserId + "#####");
		// Query chat notification
		ParseQuery<Help> queryChatBadge = ParseQuery.getQuery(Help.class);
		queryChatBadge.whereEqualTo("helperId", currentUserId);
		// The chat band is status at most 3.
		queryChatBadge.whereLessThanOrEqualTo("status", 3);
		queryChatBadge.whereGreaterThan("numberOfUnreadMessageOfHelper", 0);

		queryChatBadge.countInBackground(new CountCallback() {
			public void done(int count, ParseException e) {
				if (e == null) {
					number[0] = count;
					Log.i("QueryUtils", "######MyHelp: Chat Badge:" + number[0] + "#####");
					// Any earlier chat badge is set to 0 and shown, then a new BadgeView is built
					// on the tab widget with index 0 and shows the fresh count.
					if (mChatTabBadge != null) {
						mChatTabBadge.setText(Integer.toString(0));
						mChatTabBadge.show();
					}

					// mView is the root kept from onCreateView, and android.R.id.tabs is the
					// TabWidget inside myHelpTabHost.
					TabWidget tw = (TabWidget) mView.findViewById(android.R.id.tabs);
					mChatTabBadge = new BadgeView(mActivity, tw, 0);
					mChatTabBadge.setBadgePosition(2);
					mChatTabBadge.setText(Integer.toString(number[0]));
					mChatTabBadge.show();
				} else {
					Log.i("QueryUtils", "######MyHelp: Chat badge exception#####");
				}
			}
		});

		// Query confirm notification
		ParseQuery<Help> queryConfirmBadge = ParseQuery.getQuery(Help.class);
		queryConfirmBadge.whereEqualTo("helperId", currentUserId);
		// The confirm band is status above 3 and at most 8, so a help with status 5 counts here.
		queryConfirmBadge.whereGreaterThan("status", 3);
		queryConfirmBadge.whereLessThanOrEqualTo("status", 8);
		queryConfirmBadge.whereGreaterThan("numberOfUnreadMessageOfHelper", 0);

		queryConfirmBadge.countInBackground(new CountCallback() {
			public void done(int count, ParseException e) {
				if (e == null) {
					number[1] = count;
					Log.i("QueryUtils", "######MyHelp: Confirm Badge:" + number[1] + "#####");
					if (mConfirmTabBadge != null) {
						mConfirmTabBadge.setText(Integer.toString(0));
						mConfirmTabBadge.show();
					}

					TabWidget tw = (TabWidget) mView.findViewById(android.R.id.tabs);
					mConfirmTabBadge = new BadgeView(mActivity, tw, 1);
					mConfirmTabBadge.setBadgePosition(2);
					mConfirmTabBadge.setText(Integer.toString(number[1]));
					mConfirmTabBadge.show();
				} else {
					Log.i("QueryUtils", "######MyHelp: Confirm badge exception#####");
				}
			}
		});

		// Query complete notification
		ParseQuery<Help> queryCompleteBadge = ParseQuery.getQuery(Help.class);
		queryCompleteBadge.whereEqualTo("helperId", currentUserId);
		// The completed band is status above 8. Together with the other two bands, every status
		// value falls in exactly one band: 3 goes to chat, 8 to confirm and 9 here.
		queryCompleteBadge.whereGreaterThan("status", 8);
		queryCompleteBadge.whereGreaterThan("numberOfUnreadMessageOfHelper", 0);

		queryCompleteBadge.countInBackground(new CountCallback() {
			public void done(int count, ParseException e) {
				if (e == null) {
					number[2] = count;
					Log.i("QueryUtils", "######MyHelp: Complete Badge:" + number[2] + "#####");
					// Works the same as the chat callback, replacing the Completed badge at index
					// 2.
					if (mCompleteTabBadge != null) {
						mCompleteTabBadge.setText(Integer.toString(0));
						mCompleteTabBadge.show();
					}

					TabWidget tw = (TabWidget) mView.findViewById(android.R.id.tabs);
					mCompleteTabBadge = new BadgeView(mActivity, tw, 2);
					mCompleteTabBadge.setBadgePosition(2);
					mCompleteTabBadge.setText(Integer.toString(number[2]));
					mCompleteTabBadge.show();
				} else {

					Log.i("QueryUtils", "######MyHelp: Complete badge exception#####");
				}
			}
		});
	}

	@Override
	public void onCancelWant() {
	}

	@Override
	public void onResumWant(boolean showLoadingHomeFragment) {
		// When asked, this shows the lists and starts all three tasks. It resets neither the
		// counters nor the refresh flags, so each result is appended as the next page.
		if (showLoadingHomeFragment == true) {
			mLayoutNotLogin.setVisibility(View.GONE);
			mListViewHelpChat.setVisibility(View.VISIBLE);
			mListViewHelpConfirm.setVisibility(View.VISIBLE);
			mListViewHelpCompleted.setVisibility(View.VISIBLE);
			new LoadHelpChatTask(HMBApplication.getInstance().getHMBPref().getObjectIdUser(),
					getHashMapMyHelp(mArrayHashMapMyHelp, 0)).execute();

			new LoadHelpConfirmTask(HMBApplication.getInstance().getHMBPref().getObjectIdUser(),
					getHashMapMyHelp(mArrayHashMapMyHelp, 1)).execute();

			new LoadHelpCompletedTask(HMBApplication.getInstance().getHMBPref().getObjectIdUser(),
					getHashMapMyHelp(mArrayHashMapMyHelp, 2)).execute();
		}
	}

	@Override
	public void onEditWant(Want want) {
	}

	/**
	 * On click item changeToOtherUserProfileFragment
	 */
	@Override
	public void onClickItemChangeFragment(String userId, int tab) {
		// Opens the other user's profile on page 2. It passes the tab, the current page counters
		// under the keys initControl reads, and fromMyHelpFragment 2.
		BaseSherlockFragment fragment = new OtherUserProfileFragment();
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		bundle.putInt("tab_my_help", tab);
		bundle.putInt("fromMyHelpFragment", 2);
		bundle.putInt("number_page_chat_help", mCurrentPageChat);
		bundle.putInt("number_page_confirm_help", mCurrentPageConfirm);
		bundle.putInt("number_page_completed_help", mCurrentPageCompleted);

		fragment.setArguments(bundle);
		mIChangePositionPage.onSwitchToPage(fragment, 2);
	}

	@Override
	public void onScrollToPosition(int position) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result from the search screen, request 902, acts here. It opens
		// MyHelpChatFragment with an empty searchHelps value and the current counters.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 902:
				Bundle dataHelp = new Bundle();
				BaseSherlockFragment fragment = new MyHelpChatFragment();
				dataHelp.putString("searchHelps", "");
				dataHelp.putInt("number_page_chat_help", mCurrentPageChat);
				dataHelp.putInt("number_page_confirm_help", mCurrentPageConfirm);
				dataHelp.putInt("number_page_completed_help", mCurrentPageCompleted);
				fragment.setArguments(dataHelp);
				mIChangePositionPage.onSwitchToPage(fragment, 2);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Created without a looper, so it runs on the looper of the thread that builds the fragment.
	 * Code 0 hides the overlay, 2 shows it, 4 shows the no-result view and 9 opens the search
	 * screen with request code 902. Each code is skipped once the fragment is detached.
	 */
	Handler handleUpdate = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (getActivity() != null) {
					finishLoading();
				}
				break;
			case 2:
				if (getActivity() != null) {
					startLoading();
				}
				break;
			case 4:
				if (getActivity() != null) {
					updateNoSearchResultMyHelp(true);
				}
				break;
			case 9:
				// The search screen opens only while the results saved by SearchMyHelpTask are
				// still in the application, with mKeySearch passed as searchHelps.
				if (getActivity() != null && HMBApplication.getInstance().getHelpArrayList() != null) {
					Bundle bundle = new Bundle();
					bundle.putString("searchHelps", mKeySearch);
					gotoActivityForResult(mActivity, SearchMyHelpActivity.class, bundle, 902);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
}
