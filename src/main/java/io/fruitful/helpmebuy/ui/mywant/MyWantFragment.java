/*
 * Shows the signed-in user's own wants in three tabs: Chat, Confirm and Completed. Each tab is a
 * paged list backed by one slot, 0, 1 or 2, of the inherited mArrayHashMapMyWant store and by its
 * own adapter. Lifecycle callbacks build the tabs and bind the adapters. When a user id is stored,
 * they start AsyncTasks that query Parse through QueryUtils and then either replace or extend the
 * slot's list before pushing it to the adapter. Per-tab page counters and refresh flags, shared
 * with those tasks, decide which of the two happens. The fragment also runs an action-bar title
 * search, shows unread-count badges on the tabs, and fills application-wide state for copying a
 * want or opening its detail page.
 */
package io.fruitful.helpmebuy.ui.mywant;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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

import io.fruitful.helpmebuy.ApplicationStore;
import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.IUpdateFragment;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Country;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.ShippingMethod;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.IActionMyWant;
import io.fruitful.helpmebuy.ui.IBackFragment;
import io.fruitful.helpmebuy.ui.IChangeStateMessage;
import io.fruitful.helpmebuy.ui.IScrollToTopPage;
import io.fruitful.helpmebuy.ui.login.LoginActivity;
import io.fruitful.helpmebuy.ui.quickwant.QuickWantActivity;
import io.fruitful.helpmebuy.ui.splash.ICopyWantClickItem;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.HMBNetworkUtils;
import io.fruitful.helpmebuy.utils.QueryUtils;
import io.fruitful.helpmebuy.utils.Utils;
import io.fruitful.helpmebuy.widgets.BadgeView;
import io.fruitful.helpmebuy.widgets.FFSearchView;
import io.fruitful.helpmebuy.widgets.IOnHeaderViewChangedListener;
import io.fruitful.helpmebuy.widgets.IOnUpdateTask;
import io.fruitful.helpmebuy.widgets.LoadMoreAndRefreshListView;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Implements the tab-change, paging, header, click and copy callbacks itself, so the three list
 * views and the adapters hand their events straight back to this instance.
 */
public final class MyWantFragment extends BaseSherlockFragment implements
        View.OnClickListener,
        TabHost.OnTabChangeListener, LoadMoreAndRefreshListView.OnLoadMoreListener, IOnHeaderViewChangedListener,
        IOnUpdateTask, IActionMyWant, IUpdateFragment, ICopyWantClickItem {
    /**
     * Equal to Activity.RESULT_OK, -1; onActivityResult compares the incoming result code against
     * it.
     */
    private final int RESULT_OK = -1;
    /**
     * Index of the selected tab, 0, 1 or 2 as in CHATTAB, CONFIRMTAB and COMPLETEDTAB;
     * onTabChanged writes it and onLoadMore reads it to choose which tab loads its next page.
     */
    public int positionTab = 0;
    private LoadMoreAndRefreshListView mListViewWantChat;
    private LoadMoreAndRefreshListView mListViewWantConfirm;
    private LoadMoreAndRefreshListView mListViewWantCompleted;
    private MyWantChatAdapter mMyWantChatAdapter;
    private MyWantConfirmAdapter mMyWantConfirmAdapter;
    private MyWantCompletedAdapter mMyWantCompletedAdapter;
    /**
     * Per-tab empty-state layouts; only the load tasks' onPostExecute methods show or hide them.
     */
    private RelativeLayout mLayoutEmptyChat;
    private RelativeLayout mLayoutEmptyConfirm;
    private RelativeLayout mLayoutEmptyCompleted;
    private RelativeLayout mLayoutNotLogin;
    private RelativeLayout mRlLoading;
    private TextView mChatColorTextView, mConfirmColorTextView, mCompletedColorTextView;
    private TextView mTextNotLogin, mTextEmptyChat;
    private View indicatorChat, indicatorConfirm, indicatorCompleted;
    /**
     * Created on the first successful count in updateMyWantChatConfirmCompleteUIBadge and set back
     * to null in onDestroyView.
     */
    private BadgeView mChatTabBadge, mConfirmTabBadge, mCompleteTabBadge;
    /**
     * Root view kept from onCreateView; the badge callbacks look up the TabWidget inside it, so
     * badges can only be built after onCreateView has run.
     */
    private View mView;
    private DialogLoading progressDialog;

    /**
     * Per-tab flags. While one is set, the next non-null result of that tab's task replaces the
     * stored list and resets the page counter instead of appending. The task clears its own flag
     * when it takes that branch.
     */
    private boolean isRefreshChat;
    private boolean isRefreshConfirm;
    private boolean isRefreshCompleted;
    /**
     * Shared by all three tabs: true while a pull-to-refresh or load-more is running. It keeps
     * each tab's centre progress bar hidden and stops an empty page from showing the empty layout.
     * The network tasks clear it in both branches; the local-datastore tasks clear it only on
     * their append path.
     */
    private boolean isRefreshOrLoadMore;

    /**
     * Centre progress bars, one per tab. A task's onPreExecute shows its bar only when
     * isRefreshOrLoadMore is false, and every onPostExecute hides it again.
     */
    private ProgressBar mProgressBarChat;
    private ProgressBar mProgressBarConfirm;
    private ProgressBar mProgressBarCompleted;

    private static final String KEY_CONTENT = "MyWantFragment:Content";
    private static final String TAG = "MyWantFragment";

    private static final int CHAT = 1;
    private static final int CONFIRM = CHAT + 1;
    private static final int COMPLETED = CONFIRM + 1;

    /**
     * Tab indices in the order setupTabs adds the tabs; they match the store slots 0, 1 and 2 and
     * the child indices the badges attach to.
     */
    private int CHATTAB = 0, CONFIRMTAB = 1, COMPLETEDTAB = 2;

    /**
     * Pages already loaded per tab. Each is passed to QueryUtils together with the list size and
     * goes up by one for each non-empty result. Example: a refresh with rows leaves it at 1, and
     * each further non-empty load-more raises it to 2, 3 and so on.
     */
    private int mCurrentPageChat = 0;
    private int mCurrentPageConfirm = 0;
    private int mCurrentPageCompleted = 0;

    /**
     * Static, so every instance shares it. The first two newInstance overloads set it.
     * setMenuVisibility consumes it once, wiping all three lists and reloading them from page 0.
     */
    private static boolean isCancelWant = false;



    /**
     * Stores the starting page counters of the three tabs in the arguments, which initControl
     * reads back during onCreate. The static isCancelWant flag is written at creation time, so it
     * acts on whichever instance next has its menu made visible while a user is signed in.
     */
    public static MyWantFragment newInstance(int numberPageChat, int numberPageConfirm, int numberPageCompleted, boolean isCancelWantMyWant) {
        MyWantFragment fragment = new MyWantFragment();
        Bundle args = new Bundle();
        args.putInt("number_page_chat", numberPageChat);
        args.putInt("number_page_confirm", numberPageConfirm);
        args.putInt("number_page_completed", numberPageCompleted);
        fragment.setArguments(args);
        isCancelWant = isCancelWantMyWant;
        return fragment;
    }

    /**
     * Same as the overload above, plus a value under loadAgainNegotiateMyWant that initControl
     * copies into the inherited mLoadAgain.
     */
    public static MyWantFragment newInstance(int numberPageChat, int numberPageConfirm, int numberPageCompleted, boolean isCancelWantMyWant, int loadAgain) {
        MyWantFragment fragment = new MyWantFragment();
        Bundle args = new Bundle();
        args.putInt("number_page_chat", numberPageChat);
        args.putInt("number_page_confirm", numberPageConfirm);
        args.putInt("number_page_completed", numberPageCompleted);
        args.putInt("loadAgainNegotiateMyWant", loadAgain);
        fragment.setArguments(args);
        isCancelWant = isCancelWantMyWant;
        return fragment;
    }


    /**
     * The three lists are not stored and the argument bundle stays empty, so initControl leaves
     * every page counter at 0 and isCancelWant keeps its current value.
     */
    public static MyWantFragment newInstance(ArrayList<Want> listMyWantChat, ArrayList<Want> listMyWantConfirm, ArrayList<Want> listMyWantCompleted) {
        MyWantFragment fragment = new MyWantFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No arguments are set, so getArguments returns null and initControl reads no keys.
     */
    public static MyWantFragment newInstance() {
        MyWantFragment fragment = new MyWantFragment();
        return fragment;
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

        // Reset first, so that arguments without loadAgainNegotiateMyWant leave the value at 0
        // rather than whatever an earlier call set.
        mLoadAgain = 0;
        // Each key is read only if it is present; a missing key keeps the counter at its current
        // value, which is 0 for a fresh instance.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            if (bundle.containsKey("number_page_chat")) {
                mCurrentPageChat = bundle.getInt("number_page_chat");
            }
            if (bundle.containsKey("number_page_confirm")) {
                mCurrentPageConfirm = bundle.getInt("number_page_confirm");
            }
            if (bundle.containsKey("number_page_completed")) {
                mCurrentPageCompleted = bundle.getInt("number_page_completed");
            }
            if (bundle.containsKey("loadAgainNegotiateMyWant")) {
                mLoadAgain = bundle.getInt("loadAgainNegotiateMyWant");
            }

        }
        // Forwards back presses to the activity only while the fragment is attached; once
        // getActivity returns null, the call is skipped.
        mIBackFragment = new IBackFragment() {
            @Override
            public void onBackFragment() {
                if (getActivity() != null && mActivity != null) {
                    mActivity.onBackPressed();
                }
            }
        };
        // On a message-state change, takes the application's current want store, pushes it into
        // the adapters and then starts a full background reload through updateBackground. Nothing
        // happens while the application holds no store.
        mIChangeStateMessage = new IChangeStateMessage() {


            @Override
            public void onUpdateState() {

                if (HMBApplication.getInstance().getArrayHashMapMyWant() != null) {
                    mArrayHashMapMyWant = HMBApplication.getInstance().getArrayHashMapMyWant();
                    updateUI();
                    updateBackground();
                    Log.i(TAG, "######onUpdateState#####");
                }
            }
        };
        // Scrolls whichever of the three lists is currently shown back to its first row. post
        // queues each scroll on the list's message queue, so it runs after layout work already
        // queued for that list.
        mIScrollToTopPage = new IScrollToTopPage() {
            @Override
            public void onScrollToTop() {


                if (mListViewWantChat != null && mListViewWantChat.isShown()) {
                    mListViewWantChat.post(new Runnable() {


                        @Override
                        public void run() {
                            mListViewWantChat.smoothScrollToPosition(0);
                        }
                    });
                }
                if (mListViewWantConfirm != null && mListViewWantConfirm.isShown()) {
                    mListViewWantConfirm.post(new Runnable() {


                        @Override
                        public void run() {
                            mListViewWantConfirm.smoothScrollToPosition(0);
                        }
                    });
                }
                if (mListViewWantCompleted != null && mListViewWantCompleted.isShown()) {
                    mListViewWantCompleted.post(new Runnable() {


                        @Override
                        public void run() {
                            mListViewWantCompleted.smoothScrollToPosition(0);
                        }
                    });
                }
            }
        };
    }

    /**
     * Inflates the page and finds every view the tasks touch. An adapter is attached here only to
     * tabs that have no stored list yet; tabs that already have one get their adapter in
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_my_want_fragment,
                container, false);
        mRlLoading = (RelativeLayout) rootView.findViewById(R.id.rlLoading);

        mTextEmptyChat = (TextView) rootView.findViewById(R.id.tvEmptyChat2);
        // The empty-chat message is parsed with Html.fromHtml, so any markup in the string
        // resource is rendered rather than shown as text.
        mTextEmptyChat.setText(Html.fromHtml(mActivity.getString(R.string.empty_chat2)));
        mTextNotLogin = (TextView) rootView.findViewById(R.id.tvNotLogin2);
        mTextNotLogin.setOnClickListener(this);

        mLnNoResultMyWantFragment = (LinearLayout) rootView.findViewById(R.id.lnNoResultMyWantFragment);
        // setupTabs also assigns myWantTabHost, which onActivityCreated and setUserVisibleHint
        // read later.
        setupTabs(rootView);
        mListViewWantChat = (LoadMoreAndRefreshListView) rootView
                .findViewById(R.id.lvChat);
        mListViewWantConfirm = (LoadMoreAndRefreshListView) rootView
                .findViewById(R.id.lvConfirm);
        mListViewWantCompleted = (LoadMoreAndRefreshListView) rootView
                .findViewById(R.id.lvCompleted);


        mLayoutEmptyChat = (RelativeLayout) rootView.findViewById(R.id.layoutEmptyMyWantChat);
        mLayoutEmptyConfirm = (RelativeLayout) rootView.findViewById(R.id.layoutEmptyMyWantConfirm);
        mLayoutEmptyCompleted = (RelativeLayout) rootView.findViewById(R.id.layoutEmptyMyWantCompleted);

        mProgressBarChat = (ProgressBar) rootView.findViewById(R.id.progressBarChat);
        mProgressBarConfirm = (ProgressBar) rootView.findViewById(R.id.progressBarConfirm);
        mProgressBarCompleted = (ProgressBar) rootView.findViewById(R.id.progressBarCompleted);
        mLayoutNotLogin = (RelativeLayout) rootView.findViewById(R.id.layoutNotLogin);
        // Slot 0 is read only once size() > 0 is known, and slots 1 and 2 check the size first as
        // well, so missing trailing slots still get fresh empty lists. Example: a store of size 1
        // with a list in slot 0 initialises only Confirm and Completed here.
        if (mArrayHashMapMyWant != null && mArrayHashMapMyWant.size() > 0) {
            if (mArrayHashMapMyWant.get(0) == null) {
                initWantChat(rootView);
            }
            if (mArrayHashMapMyWant.size() <= 1 || mArrayHashMapMyWant.get(1) == null) {
                initWantConfirm(rootView);
            }
            if (mArrayHashMapMyWant.size() <= 2 || mArrayHashMapMyWant.get(2) == null) {
                initWantCompleted(rootView);
            }
        } else {
            initWantChat(rootView);
            initWantConfirm(rootView);
            initWantCompleted(rootView);
        }

        mView = rootView;
        mIUpdateFragment = this;
        mIActionMyWant = this;
        // Both actions go to the same receiver object; a single unregisterReceiver call in
        // onDestroyView drops every filter registered for it.
        mActivity.registerReceiver(myBroadcastReceiver, new IntentFilter("IntentCreateWant"));
        mActivity.registerReceiver(myBroadcastReceiver, new IntentFilter("IntentLogin"));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // the receivers and badges belong to this view; a replaced or rebuilt page registers its own
        try {
            mActivity.unregisterReceiver(myBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            // already dropped along with the activity's receivers
        }
        // With the badges nulled, the next badge refresh builds new ones against the new view's
        // TabWidget.
        mChatTabBadge = null;
        mConfirmTabBadge = null;
        mCompleteTabBadge = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i("onViewCreated", "onViewCreated");
        if (HMBApplication.getInstance() != null && HMBApplication.getInstance().mHMBPref != null
                && HMBApplication.getInstance().mHMBPref.getObjectIdUser() != null
                && !"".equals(HMBApplication.getInstance().mHMBPref.getObjectIdUser())) {
            mLayoutNotLogin.setVisibility(View.GONE);
            mListViewWantChat.setVisibility(View.VISIBLE);
            mListViewWantConfirm.setVisibility(View.VISIBLE);
            mListViewWantCompleted.setVisibility(View.VISIBLE);
        } else {
            mLayoutNotLogin.setVisibility(View.VISIBLE);
            mListViewWantChat.setVisibility(View.GONE);
            mListViewWantConfirm.setVisibility(View.GONE);
            mListViewWantCompleted.setVisibility(View.GONE);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mLnNoResultMyWantFragment.setVisibility(View.GONE);

        Log.i(TAG + ":Content", "onActivityCreated");
        if (getHashMapMyWant(mArrayHashMapMyWant, 0) != null) {
            mMyWantChatAdapter = new MyWantChatAdapter(mActivity,
                    getHashMapMyWant(mArrayHashMapMyWant, 0),
                    HMBApplication.getImageLoader(), this);
            // Each tab uses this fragment as its load-more, update-task and header listener, so
            // paging events from all three lists arrive at onLoadMore and the header methods
            // below.
            mListViewWantChat.setAdapter(mMyWantChatAdapter);
            mListViewWantChat.setOnItemClickListener(onItemClickListenerChat);


            mListViewWantChat.setOnLoadMoreListener(this);
            mListViewWantChat.setOnUpdateTask(this);
            mListViewWantChat.setOnHeaderViewChangedListener(this);
        }
        if (getHashMapMyWant(mArrayHashMapMyWant, 1) != null) {
            mMyWantConfirmAdapter = new MyWantConfirmAdapter(mActivity,
                    getHashMapMyWant(mArrayHashMapMyWant, 1),
                    HMBApplication.getImageLoader(), this);
            mListViewWantConfirm.setAdapter(mMyWantConfirmAdapter);
            mListViewWantConfirm.setOnLoadMoreListener(this);
            mListViewWantConfirm.setOnUpdateTask(this);
            mListViewWantConfirm.setOnHeaderViewChangedListener(this);

            mListViewWantConfirm.setOnItemClickListener(onItemClickListenerConfirm);

        }
        if (getHashMapMyWant(mArrayHashMapMyWant, 2) != null) {
            mMyWantCompletedAdapter = new MyWantCompletedAdapter(mActivity,
                    getHashMapMyWant(mArrayHashMapMyWant, 2),
                    HMBApplication.getImageLoader(), this);
            mListViewWantCompleted.setAdapter(mMyWantCompletedAdapter);
            mListViewWantCompleted.setOnLoadMoreListener(this);
            mListViewWantCompleted.setOnUpdateTask(this);
            mListViewWantCompleted.setOnHeaderViewChangedListener(this);

            mListViewWantCompleted.setOnItemClickListener(onItemClickListenerCompleted);

        }


        Log.i(TAG, "######onActivityCreated  LoadWant#####");
        // Computed once and used for both the reload and the badge refresh. With no user id
        // neither runs, but the adapters above are still bound.
        boolean isLoggedIn = HMBApplication.getInstance() != null && HMBApplication.getInstance().mHMBPref != null
                && HMBApplication.getInstance().mHMBPref.getObjectIdUser() != null
                && !"".equals(HMBApplication.getInstance().mHMBPref.getObjectIdUser());
        if (isLoggedIn) {
            loadEveryTabFromFirstPage();
        }
        mLoadAgain = 0;

        if (myWantTabHost != null) {
            // Restores the tab index that the item-click listeners saved (0, 1 or 2). When that
            // index differs from the current tab, TabHost calls onTabChanged, which recolours the
            // strips and updates positionTab.
            myWantTabHost.setCurrentTab(HMBApplication.getInstance().getCurrentTabWant());
        }

        if (isLoggedIn) {
            updateMyWantChatConfirmCompleteUIBadge();
        }

    }

    /** Loads every tab again from its first page; each result replaces the tab's list. */
    private void loadEveryTabFromFirstPage() {
        // Counters are reset and refresh flags set before execute, because doInBackground reads
        // the counters and onPostExecute reads the flags. The lists passed in still hold their old
        // rows, so their size when the background runs is what the query receives as k.
        mCurrentPageChat = 0;
        mCurrentPageConfirm = 0;
        mCurrentPageCompleted = 0;
        isRefreshChat = true;
        isRefreshConfirm = true;
        isRefreshCompleted = true;
        new LoadWantChatTask(HMBApplication.getInstance().getHMBPref().getObjectIdUser(), getHashMapMyWant(mArrayHashMapMyWant, 0)).execute();
        new LoadWantConfirmTask(HMBApplication.getInstance().getHMBPref().getObjectIdUser(), getHashMapMyWant(mArrayHashMapMyWant, 1)).execute();
        new LoadWantCompletedTask(HMBApplication.getInstance().getHMBPref().getObjectIdUser(), getHashMapMyWant(mArrayHashMapMyWant, 2)).execute();
    }

    /**
     * Full-page overlay; only handleUpdate messages 2 and 0 show and hide it around a search.
     */
    private void startLoading() {
        mRlLoading.setVisibility(View.VISIBLE);
    }

    private void finishLoading() {
        mRlLoading.setVisibility(View.GONE);
    }

    /**
     * Handles search outcomes on the thread whose looper this Handler was created on. Message 2
     * shows the overlay and 0 hides it; 4 shows the no-result view. Message 10 opens
     * SearchMyWantActivity with request code 901 when the application holds search results. Every
     * case skips UI work once the fragment is detached.
     */
    Handler handleUpdate = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    if (getActivity() != null) {
                        if (HMBApplication.getInstance().getWantArrayListSearch() != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("searchWants", mKeySearch);
                            // The result comes back to onActivityResult under the same request
                            // code, 901.
                            gotoActivityForResult(mActivity, SearchMyWantActivity.class, bundle, 901);
                        }
                    }
                    break;
                case 4:
                    if (getActivity() != null) {
                        // no search result
                        updateNoSearchResultMyWant(true);
                    }
                    break;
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

            }
            super.handleMessage(msg);
        }

        ;
    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (mLnNoResultMyWantFragment != null && myWantTabHost != null) {
            mLnNoResultMyWantFragment.setVisibility(View.GONE);
            myWantTabHost.setVisibility(View.VISIBLE);
        }
        if (isVisibleToUser) {
            View abCustomView = mActivity.getLayoutInflater().inflate(
                    R.layout.layout_actionbar_mywant, null);
            mActionBar.setCustomView(abCustomView);
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            mTvTitle = (TextView) abCustomView.findViewById(R.id.tvTitle);
            mIbQuickWant = (ImageButton) abCustomView.findViewById(R.id.ibQuickWant);
            mIbQuickWant.setOnClickListener(this);
            FFSearchView svActionBar = (FFSearchView) abCustomView
                    .findViewById(R.id.svActionBar);
            // The editable field is found by the ActionBarSherlock search-text id inside
            // FFSearchView. Its IME action is set to search, so the editor listener below receives
            // IME_ACTION_SEARCH.
            mEtSearch = (EditText) svActionBar.findViewById(R.id.abs__search_src_text);
            mEtSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            // Closing the search restores the title and the quick-want button, empties and
            // unfocuses the field, and hides the no-result view.
            svActionBar.setOnCloseListener(new FFSearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    mIbQuickWant.setVisibility(View.VISIBLE);
                    mTvTitle.setVisibility(View.VISIBLE);
                    mEtSearch.setText("");
                    mEtSearch.clearFocus();
                    mEtSearch.setFocusableInTouchMode(false);
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            updateNoSearchResultMyWant(false);
                        }
                    });
                    return false;
                }
            });

            // Opening the search hides the title and the quick-want button, focuses the field and
            // toggles the soft keyboard so typing can start at once.
            svActionBar.setOnSearchClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mIbQuickWant.setVisibility(View.GONE);
                    mTvTitle.setVisibility(View.GONE);
                    mEtSearch.setFocusableInTouchMode(true);
                    mEtSearch.requestFocus();
                    final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                }
            });
            // Only the search action starts a query; for any other action the listener returns
            // false and leaves it to default handling.
            mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView view, int actionId,
                                              KeyEvent event) {
                    boolean isHandled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        searchMyWant(mEtSearch);
                        isHandled = true;
                    }
                    return isHandled;
                }
            });
        }
    }


    /**
     * Starts a title search over the signed-in user's wants. Only the exact texts "" and " " are
     * rejected, so any other input, including longer runs of spaces, goes to SearchMyWantTask.
     */
    private void searchMyWant(EditText etSearch) {
        if (etSearch != null && etSearch.getText() != null && !"".equals(etSearch.getText().toString())
                && !" ".equals(etSearch.getText().toString())
                && HMBApplication.getInstance().mHMBPref != null) {
            new SearchMyWantTask(etSearch.getText().toString(), HMBApplication.getInstance().mHMBPref.getObjectIdUser()).execute();
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible && HMBApplication.getInstance() != null
                && HMBApplication.getInstance().mHMBPref != null
                && HMBApplication.getInstance().mHMBPref.getObjectIdUser() != null
                && !"".equals(HMBApplication.getInstance().mHMBPref.getObjectIdUser())) {

            // Setting the refresh flags makes the local tasks below take their refresh branch, so
            // each tab's first result replaces its list. The cleared lists have size 0, so all
            // three conditions below hold and every tab reloads.
            if (isCancelWant) {
                Log.i("get lai", "get lai");
                isRefreshChat = true;
                isRefreshConfirm = true;
                isRefreshCompleted = true;
                mCurrentPageChat = 0;
                mCurrentPageConfirm = 0;
                mCurrentPageCompleted = 0;
                if (getHashMapMyWant(mArrayHashMapMyWant, 0) != null) {
                    getHashMapMyWant(mArrayHashMapMyWant, 0).clear();
                }
                if (getHashMapMyWant(mArrayHashMapMyWant, 1) != null) {
                    getHashMapMyWant(mArrayHashMapMyWant, 1).clear();
                }
                if (getHashMapMyWant(mArrayHashMapMyWant, 2) != null) {
                    getHashMapMyWant(mArrayHashMapMyWant, 2).clear();
                }
                isCancelWant = false;
            }
            // Each empty tab restarts at page 0 with the local-datastore task, which passes true
            // as the last QueryUtils argument. Without a refresh flag, the result goes through
            // that task's append branch, which then starts the network task if a connection
            // exists.
            if (getHashMapMyWant(mArrayHashMapMyWant, 0) == null || getHashMapMyWant(mArrayHashMapMyWant, 0).size() <= 0) {
                Log.i("WantChat", "Chat");
                mCurrentPageChat = 0;
                new LoadWantChatTaskFromLocalDataStore(HMBApplication.getInstance().getHMBPref().getObjectIdUser(), getHashMapMyWant(mArrayHashMapMyWant, 0))
                        .execute();
            }
            if (getHashMapMyWant(mArrayHashMapMyWant, 1) == null || getHashMapMyWant(mArrayHashMapMyWant, 1).size() <= 0) {
                Log.i("WantConfirm", "Confirm");
                mCurrentPageConfirm = 0;
                new LoadWantConfirmTaskFromLocalDatastore(HMBApplication.getInstance().getHMBPref().getObjectIdUser(), getHashMapMyWant(mArrayHashMapMyWant, 1))
                        .execute();
            }
            if (getHashMapMyWant(mArrayHashMapMyWant, 2) == null || getHashMapMyWant(mArrayHashMapMyWant, 2).size() <= 0) {
                Log.i("WantCompleted", "Completed");
                mCurrentPageCompleted = 0;
                new LoadWantCompletedTaskFromLocalDatastore(HMBApplication.getInstance().getHMBPref().getObjectIdUser(), getHashMapMyWant(mArrayHashMapMyWant, 2))
                        .execute();
            }
        }


    }

    /**
     * Adds the tabs in a fixed order (Chat, Confirm, Completed), giving them indices 0, 1 and 2.
     * onTabChanged compares these tag strings, so renaming a tag here needs the same change there.
     */
    private void setupTabs(View view) {
        myWantTabHost = (TabHost) view.findViewById(R.id.myWantTabHost);
        myWantTabHost.setup();
        indicatorChat = View.inflate(mActivity, R.layout.layout_chat_indicator, null);
        mChatColorTextView = (TextView) indicatorChat.findViewById(R.id.tvChatColor);
        // Chat starts highlighted because TabHost selects the first tab added. The change listener
        // is attached only after all tabs exist, so onTabChanged does not colour that first
        // selection.
        mChatColorTextView.setBackgroundColor(mActivity.getResources().getColor(R.color.title_tab_green));

        indicatorConfirm = View.inflate(mActivity, R.layout.layout_confirm_indicator, null);
        mConfirmColorTextView = (TextView) indicatorConfirm.findViewById(R.id.tvConfirmColor);

        indicatorCompleted = View.inflate(mActivity, R.layout.layout_completed_indicator, null);
        mCompletedColorTextView = (TextView) indicatorCompleted.findViewById(R.id.tvCompletedColor);
        TabHost.TabSpec setContent = myWantTabHost.newTabSpec("Chat");
        setContent.setContent(R.id.layoutChat);
        setContent.setIndicator(indicatorChat);

        TabHost.TabSpec setContent2 = myWantTabHost.newTabSpec("Confirm");
        setContent2.setContent(R.id.layoutConfirm);
        setContent2.setIndicator(indicatorConfirm);

        TabHost.TabSpec setContent3 = myWantTabHost.newTabSpec("Completed");
        setContent3.setContent(R.id.layoutCompleted);
        setContent3.setIndicator(indicatorCompleted);

        myWantTabHost.addTab(setContent);
        myWantTabHost.addTab(setContent2);
        myWantTabHost.addTab(setContent3);

        // Every indicator view gets the same background; the selected tab is marked only by the
        // coloured strip inside its indicator.
        for (int i = 0; i < myWantTabHost.getTabWidget().getChildCount(); i++) {
            myWantTabHost.getTabWidget().getChildAt(i)
                    .setBackgroundColor(mActivity.getResources().getColor(R.color.bg_want_discover));
        }
        myWantTabHost.setOnTabChangedListener(this);
    }

    /**
     * Binds the chat list to the stored slot 0 list, or to a new empty list when none is stored.
     * That new list is not put into the store, so the first loaded rows enter it only through
     * setHashMapMyWant or addHashMapMyWant.
     */
    private void initWantChat(View view) {
        ArrayList<Want> arrList = null;
        if (getHashMapMyWant(mArrayHashMapMyWant, 0) == null) {
            arrList = new ArrayList<Want>();
        } else {
            arrList = getHashMapMyWant(mArrayHashMapMyWant, 0);
        }
        mMyWantChatAdapter = new MyWantChatAdapter(mActivity, arrList, HMBApplication.getImageLoader(), this);
        mListViewWantChat.setAdapter(mMyWantChatAdapter);
        mListViewWantChat.setOnLoadMoreListener(this);
        mListViewWantChat.setOnUpdateTask(this);
        mListViewWantChat.setOnHeaderViewChangedListener(this);
        mListViewWantChat.setOnItemClickListener(onItemClickListenerChat);
    }

    /**
     * Same as initWantChat, for slot 1 and the confirm list.
     */
    private void initWantConfirm(View view) {
        ArrayList<Want> arrList = null;
        if (getHashMapMyWant(mArrayHashMapMyWant, 1) == null) {
            arrList = new ArrayList<Want>();
        } else {
            arrList = getHashMapMyWant(mArrayHashMapMyWant, 1);
        }
        mMyWantConfirmAdapter = new MyWantConfirmAdapter(mActivity, arrList, HMBApplication.getImageLoader(), this);
        mListViewWantConfirm.setAdapter(mMyWantConfirmAdapter);
        mListViewWantConfirm.setOnLoadMoreListener(this);
        mListViewWantConfirm.setOnUpdateTask(this);
        mListViewWantConfirm.setOnHeaderViewChangedListener(this);
        mListViewWantConfirm.setOnItemClickListener(onItemClickListenerConfirm);
    }

    /**
     * Same as initWantChat, for slot 2 and the completed list.
     */
    private void initWantCompleted(View view) {
        ArrayList<Want> arrList = null;
        if (getHashMapMyWant(mArrayHashMapMyWant, 2) == null) {
            arrList = new ArrayList<Want>();
        } else {
            arrList = getHashMapMyWant(mArrayHashMapMyWant, 2);
        }
        mMyWantCompletedAdapter = new MyWantCompletedAdapter(mActivity, arrList, HMBApplication.getImageLoader(), this);
        mListViewWantCompleted.setAdapter(mMyWantCompletedAdapter);
        mListViewWantCompleted.setOnLoadMoreListener(this);
        mListViewWantCompleted.setOnUpdateTask(this);
        mListViewWantCompleted.setOnHeaderViewChangedListener(this);
        mListViewWantCompleted.setOnItemClickListener(onItemClickListenerCompleted);
    }

    @Override
    public void onClick(View view) {
        // The quick-want button opens QuickWantActivity for a signed-in user. Without a user id it
        // behaves like the not-signed-in text: it starts LoginActivity with loginFromValue 1 and
        // request code 69.
        switch (view.getId()) {
            case R.id.ibQuickWant:
                if (HMBApplication.getInstance() != null && HMBApplication.getInstance().mHMBPref != null
                        && HMBApplication.getInstance().mHMBPref.getObjectIdUser() != null
                        && !"".equals(HMBApplication.getInstance().mHMBPref.getObjectIdUser())) {
                    gotoActivity(mActivity, QuickWantActivity.class);
                } else {
                    Bundle mBundle = new Bundle();
                    mBundle.putInt("loginFromValue", 1);
                    this.gotoActivityForResultActivity(
                            HMBApplication.getAppContext(), LoginActivity.class,
                            mBundle, 69);
                }
                break;
            case R.id.tvNotLogin2:
                Bundle mBundle = new Bundle();
                mBundle.putInt("loginFromValue", 1);
                this.gotoActivityForResultActivity(
                        HMBApplication.getAppContext(), LoginActivity.class,
                        mBundle, 69);
                break;


        }
    }

    @Override
    public void onTabChanged(String tabId) {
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

    @Override
    public void onLoadMore() {
        isRefreshOrLoadMore = true;
        if (positionTab == CHATTAB) {
            new LoadWantChatTask(HMBApplication.getInstance().getHMBPref().getObjectIdUser(), getHashMapMyWant(mArrayHashMapMyWant, 0)).execute();
        } else if (positionTab == CONFIRMTAB) {
            new LoadWantConfirmTask(HMBApplication.getInstance().getHMBPref().getObjectIdUser(), getHashMapMyWant(mArrayHashMapMyWant, 1)).execute();
        } else if (positionTab == COMPLETEDTAB) {
            new LoadWantCompletedTask(HMBApplication.getInstance().getHMBPref().getObjectIdUser(), getHashMapMyWant(mArrayHashMapMyWant, 2)).execute();
        }
    }


    /**
     * Loads chat wants through QueryUtils.queryWantChat with false as the last argument; the
     * local-datastore variant below passes true.
     */
    private class LoadWantChatTask extends AsyncTask<Void, Void, ArrayList<Want>> {

        private ArrayList<Want> wantList;
        private String userId;

        private LoadWantChatTask(String userId, ArrayList<Want> wantList) {
            this.userId = userId;
            this.wantList = wantList;
            Log.i("LoadWantChatTask", "#######LoadWantChatTask######");
        }

        @Override
        protected ArrayList<Want> doInBackground(Void... voids) {
            // k is the size of the list handed in, read on the background thread when the task
            // runs; a null list counts as 0.
            int k = 0;
            if (wantList != null) {
                k = wantList.size();
            }

            ParseQuery<Want> wantQuery = ParseQuery.getQuery(Want.class);
            return QueryUtils.queryWantChat(wantQuery, userId, mCurrentPageChat, k, false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("isRefreshOrLoadMore", "" + isRefreshOrLoadMore);
            // The centre progress bar appears only when no pull-to-refresh or load-more is in
            // progress.
            if (!isRefreshOrLoadMore) {
                if (mProgressBarChat != null) {
                    mProgressBarChat.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Want> result) {
            super.onPostExecute(result);
            if (mProgressBarChat != null) {
                mProgressBarChat.setVisibility(View.GONE);
            }
            ArrayList<Want> resultWants = result;
            // The refresh branch is taken only for a non-null result while isRefreshChat is set. A
            // null result falls to the else branch and leaves the flag set, so the next non-null
            // chat result still replaces the list.
            if (isRefreshChat && resultWants != null) {
                isRefreshChat = false;
                isRefreshOrLoadMore = false;
                mCurrentPageChat = 0;
                // With rows, slot 0 is replaced and the counter ends at 1; for example, a refresh
                // returning 10 wants leaves 10 rows and mCurrentPageChat at 1. With no rows the
                // counter stays 0 and the adapter gets a new empty list, while the stored slot 0
                // list is left as it was.
                if (resultWants.size() > 0) {
                    mCurrentPageChat++;
                    if (getHashMapMyWant(mArrayHashMapMyWant, 0) != null) {
                        getHashMapMyWant(mArrayHashMapMyWant, 0).clear();
                    }
                    setHashMapMyWant(resultWants, 0);
                    mMyWantChatAdapter.notifyDataChanged(getHashMapMyWant(mArrayHashMapMyWant, 0));
                } else {
                    mCurrentPageChat = 0;
                    mMyWantChatAdapter.notifyDataChanged(new ArrayList<Want>());
                }
                mListViewWantChat.setVisibility(View.VISIBLE);
                mListViewWantChat.onLoadMoreComplete();
                mListViewWantChat.invalidateViews();
                mListViewWantChat.requestLayout();
                // The empty layout reflects this result alone: visible for zero rows, hidden
                // otherwise.
                mLayoutEmptyChat.setVisibility(resultWants.size() > 0 ? View.GONE : View.VISIBLE);
            } else {
                // Append branch: each non-empty result adds one page. Example: a counter of 1 and
                // 10 new rows becomes 2, with the rows added to slot 0.
                if (resultWants != null && resultWants.size() > 0) {
                    mCurrentPageChat++;
                    addHashMapMyWant(resultWants, 0);
                    mMyWantChatAdapter.notifyDataChanged(getHashMapMyWant(mArrayHashMapMyWant, 0));
                    mListViewWantChat.setVisibility(View.VISIBLE);
                    mListViewWantChat.onLoadMoreComplete();
                    mLayoutEmptyChat.setVisibility(View.GONE);
                } else {
                    // An empty page shows the empty layout only when it was not a load-more and
                    // the adapter has no rows. Running past the last page of a filled list
                    // therefore keeps the rows on screen.
                    if (!isRefreshOrLoadMore && mMyWantChatAdapter != null
                            && mMyWantChatAdapter.isEmpty()) {
                        mLayoutEmptyChat.setVisibility(View.VISIBLE);
                    }
                    mListViewWantChat.onLoadMoreComplete();

                }
                // The counter is mirrored to the application only on this path; the refresh branch
                // does not write it.
                HMBApplication.getInstance().setCurrentPageChat(mCurrentPageChat);
                isRefreshOrLoadMore = false;
            }
        }
    }

    /**
     * Same query as LoadWantChatTask but with true as the last QueryUtils argument. After an
     * append-branch result, it chains a LoadWantChatTask when the device is connected.
     */
    private class LoadWantChatTaskFromLocalDataStore extends AsyncTask<Void, Void, ArrayList<Want>> {

        private ArrayList<Want> wantList;
        private String userId;

        private LoadWantChatTaskFromLocalDataStore(String userId, ArrayList<Want> wantList) {
            this.userId = userId;
            this.wantList = wantList;
            Log.i("LoadWantChatTaskFromLocalDataStore", "#######LoadWantChatTaskFromLocalDataStore######");
        }

        @Override
        protected ArrayList<Want> doInBackground(Void... voids) {
            int k = 0;
            if (wantList != null) {
                k = wantList.size();
            }

            ParseQuery<Want> wantQuery = ParseQuery.getQuery(Want.class);
            return QueryUtils.queryWantChat(wantQuery, userId, mCurrentPageChat, k, true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("isRefreshOrLoadMore", "" + isRefreshOrLoadMore);
            if (!isRefreshOrLoadMore) {
                if (mProgressBarChat != null) {
                    mProgressBarChat.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Want> result) {
            super.onPostExecute(result);
            if (mProgressBarChat != null) {
                mProgressBarChat.setVisibility(View.GONE);
            }
            ArrayList<Want> resultWants = result;
            if (isRefreshChat && resultWants != null) {
                isRefreshChat = false;
                mCurrentPageChat = 0;
                if (resultWants.size() > 0) {
                    mCurrentPageChat++;
                    if (getHashMapMyWant(mArrayHashMapMyWant, 0) != null) {
                        getHashMapMyWant(mArrayHashMapMyWant, 0).clear();
                    }
                    setHashMapMyWant(resultWants, 0);
                    mMyWantChatAdapter.notifyDataChanged(getHashMapMyWant(mArrayHashMapMyWant, 0));
                } else {
                    mCurrentPageChat = 0;
                    mMyWantChatAdapter.notifyDataChanged(new ArrayList<Want>());
                }
                mListViewWantChat.setVisibility(View.VISIBLE);
                mListViewWantChat.onLoadMoreComplete();
                mListViewWantChat.invalidateViews();
                mListViewWantChat.requestLayout();
                // Unlike the network task, this refresh branch always hides the empty layout, even
                // for zero rows. It leaves isRefreshOrLoadMore unchanged and starts no follow-up
                // load.
                mLayoutEmptyChat.setVisibility(View.GONE);
            } else {
                if (resultWants != null && resultWants.size() > 0) {
                    mCurrentPageChat++;
                    addHashMapMyWant(resultWants, 0);
                    mMyWantChatAdapter.notifyDataChanged(getHashMapMyWant(mArrayHashMapMyWant, 0));
                    mListViewWantChat.setVisibility(View.VISIBLE);
                    mListViewWantChat.onLoadMoreComplete();
                    mLayoutEmptyChat.setVisibility(View.GONE);
                } else {
                    if (!isRefreshOrLoadMore && mMyWantChatAdapter != null
                            && mMyWantChatAdapter.isEmpty()) {
                        mLayoutEmptyChat.setVisibility(View.VISIBLE);
                    }
                    mListViewWantChat.onLoadMoreComplete();

                }
                HMBApplication.getInstance().setCurrentPageChat(mCurrentPageChat);
                isRefreshOrLoadMore = false;
                // The chained task is built after the counter and the list have been updated, so
                // it queries with the new state. Example: 10 local rows leave the counter at 1,
                // and the network task then runs with page 1 and k = 10.
                if (HMBNetworkUtils.isConnected(mActivity)) {
                    new LoadWantChatTask(HMBApplication.getInstance().getHMBPref().getObjectIdUser(), getHashMapMyWant(mArrayHashMapMyWant, 0)).execute();
                }
            }
        }


    }


    /**
     * Confirm-tab counterpart of LoadWantChatTask, using queryWantConfirm, slot 1 and
     * mCurrentPageConfirm.
     */
    private class LoadWantConfirmTask extends AsyncTask<Void, Void, ArrayList<Want>> {

        private ArrayList<Want> wantList;
        private String userId;

        private LoadWantConfirmTask(String userId, ArrayList<Want> wantList) {
            this.userId = userId;
            this.wantList = wantList;
        }

        @Override
        protected ArrayList<Want> doInBackground(Void... voids) {
            int k = 0;
            if (wantList != null) {
                k = wantList.size();
            }
            ParseQuery<Want> wantQuery = ParseQuery.getQuery(Want.class);
            return QueryUtils.queryWantConfirm(wantQuery, userId, mCurrentPageConfirm, k, false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isRefreshOrLoadMore) {
                if (mProgressBarConfirm != null) {
                    mProgressBarConfirm.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Want> result) {
            super.onPostExecute(result);
            if (mProgressBarConfirm != null) {
                mProgressBarConfirm.setVisibility(View.GONE);
            }
            ArrayList<Want> resultWants = result;
            // Same rules as the chat refresh branch. A null result keeps isRefreshConfirm set.
            // Zero rows leave the counter at 0 and show the empty layout. Rows replace slot 1 and
            // set the counter to 1.
            if (isRefreshConfirm && resultWants != null) {
                isRefreshConfirm = false;
                isRefreshOrLoadMore = false;
                mCurrentPageConfirm = 0;
                if (resultWants.size() > 0) {
                    mCurrentPageConfirm++;
                    if (getHashMapMyWant(mArrayHashMapMyWant, 1) != null) {
                        getHashMapMyWant(mArrayHashMapMyWant, 1).clear();
                    }
                    setHashMapMyWant(resultWants, 1);
                    mMyWantConfirmAdapter.notifyDataChanged(getHashMapMyWant(mArrayHashMapMyWant, 1));
                } else {
                    mCurrentPageConfirm = 0;
                    mMyWantConfirmAdapter.notifyDataChanged(new ArrayList<Want>());
                }
                mListViewWantConfirm.setVisibility(View.VISIBLE);
                mListViewWantConfirm.onLoadMoreComplete();
                mLayoutEmptyConfirm.setVisibility(resultWants.size() > 0 ? View.GONE : View.VISIBLE);
            } else {
                // Each non-empty page appends to slot 1 and advances mCurrentPageConfirm by one.
                if (resultWants != null && resultWants.size() > 0) {
                    mCurrentPageConfirm++;
                    addHashMapMyWant(resultWants, 1);
                    mMyWantConfirmAdapter.notifyDataChanged(getHashMapMyWant(mArrayHashMapMyWant, 1));
                    mListViewWantConfirm.setVisibility(View.VISIBLE);
                    mListViewWantConfirm.onLoadMoreComplete();
                    mLayoutEmptyConfirm.setVisibility(View.GONE);
                } else {
                    mListViewWantConfirm.onLoadMoreComplete();
                    if (!isRefreshOrLoadMore && mMyWantConfirmAdapter != null
                            && mMyWantConfirmAdapter.isEmpty()) {
                        mLayoutEmptyConfirm.setVisibility(View.VISIBLE);
                    }

                }
                // Only this append path mirrors the confirm counter to the application.
                HMBApplication.getInstance().setCurrentPageConfirm(mCurrentPageConfirm);
                isRefreshOrLoadMore = false;
            }
        }


    }

    /**
     * Confirm-tab counterpart of LoadWantChatTaskFromLocalDataStore: calls queryWantConfirm with
     * true, and on the append path starts a LoadWantConfirmTask when connected.
     */
    private class LoadWantConfirmTaskFromLocalDatastore extends AsyncTask<Void, Void, ArrayList<Want>> {

        private ArrayList<Want> wantList;
        private String userId;

        private LoadWantConfirmTaskFromLocalDatastore(String userId, ArrayList<Want> wantList) {
            this.userId = userId;
            this.wantList = wantList;
        }

        @Override
        protected ArrayList<Want> doInBackground(Void... voids) {
            int k = 0;
            if (wantList != null) {
                k = wantList.size();
            }
            ParseQuery<Want> wantQuery = ParseQuery.getQuery(Want.class);
            return QueryUtils.queryWantConfirm(wantQuery, userId, mCurrentPageConfirm, k, true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isRefreshOrLoadMore) {
                if (mProgressBarConfirm != null) {
                    mProgressBarConfirm.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Want> result) {
            super.onPostExecute(result);
            if (mProgressBarConfirm != null) {
                mProgressBarConfirm.setVisibility(View.GONE);
            }
            ArrayList<Want> resultWants = result;
            if (isRefreshConfirm && resultWants != null) {
                isRefreshConfirm = false;
                mCurrentPageConfirm = 0;
                if (resultWants.size() > 0) {
                    mCurrentPageConfirm++;
                    if (getHashMapMyWant(mArrayHashMapMyWant, 1) != null) {
                        getHashMapMyWant(mArrayHashMapMyWant, 1).clear();
                    }
                    setHashMapMyWant(resultWants, 1);
                    mMyWantConfirmAdapter.notifyDataChanged(getHashMapMyWant(mArrayHashMapMyWant, 1));
                } else {
                    mCurrentPageConfirm = 0;
                    mMyWantConfirmAdapter.notifyDataChanged(new ArrayList<Want>());
                }
                mListViewWantConfirm.setVisibility(View.VISIBLE);
                mListViewWantConfirm.onLoadMoreComplete();
                // This local refresh branch hides the empty layout even for zero rows and leaves
                // isRefreshOrLoadMore unchanged.
                mLayoutEmptyConfirm.setVisibility(View.GONE);
            } else {
                if (resultWants != null && resultWants.size() > 0) {
                    mCurrentPageConfirm++;
                    addHashMapMyWant(resultWants, 1);
                    mMyWantConfirmAdapter.notifyDataChanged(getHashMapMyWant(mArrayHashMapMyWant, 1));
                    mListViewWantConfirm.setVisibility(View.VISIBLE);
                    mListViewWantConfirm.onLoadMoreComplete();
                    mLayoutEmptyConfirm.setVisibility(View.GONE);
                } else {
                    mListViewWantConfirm.onLoadMoreComplete();
                    if (!isRefreshOrLoadMore && mMyWantConfirmAdapter != null
                            && mMyWantConfirmAdapter.isEmpty()) {
                        mLayoutEmptyConfirm.setVisibility(View.VISIBLE);
                    }

                }
                HMBApplication.getInstance().setCurrentPageConfirm(mCurrentPageConfirm);
                isRefreshOrLoadMore = false;
                // The follow-up network load starts from the updated page counter and the current
                // slot 1 size.
                if (HMBNetworkUtils.isConnected(mActivity)) {
                    new LoadWantConfirmTask(HMBApplication.getInstance().getHMBPref().getObjectIdUser(), getHashMapMyWant(mArrayHashMapMyWant, 1)).execute();
                }
            }
        }


    }


    /**
     * Completed-tab counterpart of LoadWantChatTask, using queryWantCompleted, slot 2 and
     * mCurrentPageCompleted.
     */
    private class LoadWantCompletedTask extends AsyncTask<Void, Void, ArrayList<Want>> {

        private ArrayList<Want> wantList;
        private String userId;

        private LoadWantCompletedTask(String userId, ArrayList<Want> wantList) {
            this.userId = userId;
            this.wantList = wantList;
        }

        @Override
        protected ArrayList<Want> doInBackground(Void... voids) {
            int k = 0;
            if (wantList != null) {
                k = wantList.size();
            }
            ParseQuery<Want> wantQuery = ParseQuery.getQuery(Want.class);
            return QueryUtils.queryWantCompleted(wantQuery, userId, mCurrentPageCompleted, k, false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isRefreshOrLoadMore) {
                if (mProgressBarCompleted != null) {
                    mProgressBarCompleted.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Want> result) {
            super.onPostExecute(result);
            if (mProgressBarCompleted != null) {
                mProgressBarCompleted.setVisibility(View.GONE);
            }
            ArrayList<Want> resultWants = result;
            // Same rules as the other refresh branches. A null result keeps isRefreshCompleted
            // set. Zero rows leave the counter at 0 and show the empty layout. Rows replace slot 2
            // and set the counter to 1.
            if (isRefreshCompleted && resultWants != null) {
                isRefreshCompleted = false;
                isRefreshOrLoadMore = false;
                mCurrentPageCompleted = 0;
                if (resultWants.size() > 0) {
                    mCurrentPageCompleted++;
                    if (getHashMapMyWant(mArrayHashMapMyWant, 2) != null) {
                        getHashMapMyWant(mArrayHashMapMyWant, 2).clear();
                    }
                    setHashMapMyWant(resultWants, 2);
                    mMyWantCompletedAdapter.notifyDataChanged(getHashMapMyWant(mArrayHashMapMyWant, 2));
                } else {
                    mCurrentPageCompleted = 0;
                    mMyWantCompletedAdapter.notifyDataChanged(new ArrayList<Want>());
                }
                mListViewWantCompleted.setVisibility(View.VISIBLE);
                mListViewWantCompleted.onLoadMoreComplete();
                mLayoutEmptyCompleted.setVisibility(resultWants.size() > 0 ? View.GONE : View.VISIBLE);
            } else {
                if (resultWants != null && resultWants.size() > 0) {
                    mCurrentPageCompleted++;
                    addHashMapMyWant(resultWants, 2);
                    mMyWantCompletedAdapter.notifyDataChanged(getHashMapMyWant(mArrayHashMapMyWant, 2));
                    mListViewWantCompleted.setVisibility(View.VISIBLE);
                    mListViewWantCompleted.onLoadMoreComplete();
                    mLayoutEmptyCompleted.setVisibility(View.GONE);
                } else {
                    mListViewWantCompleted.onLoadMoreComplete();
                    if (!isRefreshOrLoadMore && mMyWantCompletedAdapter != null
                            && mMyWantCompletedAdapter.isEmpty()) {
                        mLayoutEmptyCompleted.setVisibility(View.VISIBLE);
                    }

                }
                // The application setter for this tab is setCurrentPageComplete; only the append
                // path calls it.
                HMBApplication.getInstance().setCurrentPageComplete(mCurrentPageCompleted);
                isRefreshOrLoadMore = false;
            }
        }


    }

    /**
     * Completed-tab counterpart of the local chat task: calls queryWantCompleted with true, and on
     * the append path starts a LoadWantCompletedTask when connected.
     */
    private class LoadWantCompletedTaskFromLocalDatastore extends AsyncTask<Void, Void, ArrayList<Want>> {

        private ArrayList<Want> wantList;
        private String userId;

        private LoadWantCompletedTaskFromLocalDatastore(String userId, ArrayList<Want> wantList) {
            this.userId = userId;
            this.wantList = wantList;
        }

        @Override
        protected ArrayList<Want> doInBackground(Void... voids) {
            int k = 0;
            if (wantList != null) {
                k = wantList.size();
            }
            ParseQuery<Want> wantQuery = ParseQuery.getQuery(Want.class);
            return QueryUtils.queryWantCompleted(wantQuery, userId, mCurrentPageCompleted, k, true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isRefreshOrLoadMore) {
                if (mProgressBarCompleted != null) {
                    mProgressBarCompleted.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Want> result) {
            super.onPostExecute(result);
            if (mProgressBarCompleted != null) {
                mProgressBarCompleted.setVisibility(View.GONE);
            }
            ArrayList<Want> resultWants = result;
            if (isRefreshCompleted && resultWants != null) {
                isRefreshCompleted = false;
                mCurrentPageCompleted = 0;
                if (resultWants.size() > 0) {
                    mCurrentPageCompleted++;
                    if (getHashMapMyWant(mArrayHashMapMyWant, 2) != null) {
                        getHashMapMyWant(mArrayHashMapMyWant, 2).clear();
                    }
                    setHashMapMyWant(resultWants, 2);
                    mMyWantCompletedAdapter.notifyDataChanged(getHashMapMyWant(mArrayHashMapMyWant, 2));
                } else {
                    mCurrentPageCompleted = 0;
                    mMyWantCompletedAdapter.notifyDataChanged(new ArrayList<Want>());
                }
                mListViewWantCompleted.setVisibility(View.VISIBLE);
                mListViewWantCompleted.onLoadMoreComplete();
                // As in the other local tasks, the refresh branch hides the empty layout whatever
                // the row count.
                mLayoutEmptyCompleted.setVisibility(View.GONE);
            } else {
                if (resultWants != null && resultWants.size() > 0) {
                    mCurrentPageCompleted++;
                    addHashMapMyWant(resultWants, 2);
                    mMyWantCompletedAdapter.notifyDataChanged(getHashMapMyWant(mArrayHashMapMyWant, 2));
                    mListViewWantCompleted.setVisibility(View.VISIBLE);
                    mListViewWantCompleted.onLoadMoreComplete();
                    mLayoutEmptyCompleted.setVisibility(View.GONE);
                } else {
                    mListViewWantCompleted.onLoadMoreComplete();
                    if (!isRefreshOrLoadMore && mMyWantCompletedAdapter != null
                            && mMyWantCompletedAdapter.isEmpty()) {
                        mLayoutEmptyCompleted.setVisibility(View.VISIBLE);
                    }

                }
                HMBApplication.getInstance().setCurrentPageComplete(mCurrentPageCompleted);
                isRefreshOrLoadMore = false;
                // The follow-up network load uses the counter and slot 2 size as just updated.
                if (HMBNetworkUtils.isConnected(mActivity)) {
                    new LoadWantCompletedTask(HMBApplication.getInstance().getHMBPref().getObjectIdUser(), getHashMapMyWant(mArrayHashMapMyWant, 2)).execute();
                }
            }
        }

    }

    /**
     * Searches the user's wants by title off the UI thread. It reports only through handleUpdate
     * messages, so the overlay, the no-result view and navigation all run in the handler.
     */
    private class SearchMyWantTask extends AsyncTask<Void, Void, ArrayList<Want>> {
        private String keySearch;
        private String userId;

        private SearchMyWantTask(String keySearch, String userId) {
            this.keySearch = keySearch;
            this.userId = userId;
        }

        @Override
        protected ArrayList<Want> doInBackground(Void... params) {
            ArrayList<Want> resultWants = null;
            ParseQuery<Want> wantQuery = ParseQuery.getQuery(Want.class);
            // the keyword is matched literally, not as a regular expression
            wantQuery.whereMatches("title", Pattern.quote(keySearch), "i");
            // Newest first, limited to wants whose wanterId is this user, with at most 10 rows;
            // the "i" option makes the title match ignore case.
            wantQuery.orderByDescending("createdAt");
            wantQuery.whereEqualTo("wanterId", userId);
            wantQuery.setLimit(10);
            // The query runs through SearchMyWantActivity.queryMyWant; a cancel during that call
            // discards whatever it returned.
            resultWants = SearchMyWantActivity.queryMyWant(wantQuery);
            if (isCancelled()) {
                resultWants = null;
            }
            return resultWants;
        }

        @Override
        protected void onPreExecute() {
            // Message 2 shows the full-page overlay before the query starts.
            handleUpdate.sendEmptyMessage(2);
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            // A cancelled search only hides the overlay; neither results nor the no-result view
            // are shown.
            handleUpdate.sendEmptyMessage(0);

            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(ArrayList<Want> result) {
            // A non-empty result is stored in the application and the keyword kept in mKeySearch
            // before message 10 is sent, because case 10 reads both. Null or empty sends 4.
            // Message 0 is queued last in both cases, so the overlay hides after the outcome is
            // handled.
            if (result != null && result.size() > 0) {
                mKeySearch = keySearch;
                HMBApplication.getInstance().setWantArrayListSearch(result);
                handleUpdate.sendEmptyMessage(10);
            } else {
                handleUpdate.sendEmptyMessage(4);
            }
            handleUpdate.sendEmptyMessage(0);

        }

    }


    @Override
    public void onViewChanged(View footer, boolean isHighlight) {
        ProgressBar prg = (ProgressBar) footer.findViewById(R.id.progressBarHeader);
        prg.setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewUpdating(View footer) {
        ProgressBar prg = (ProgressBar) footer.findViewById(R.id.progressBarHeader);
        prg.setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewUpdateFinish(View footer) {
        ProgressBar prg = (ProgressBar) footer.findViewById(R.id.progressBarHeader);
        prg.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onUpdateStart() {

    }

    @Override
    public void updateBackground() {
        if (HMBApplication.getInstance() != null && HMBApplication.getInstance().mHMBPref != null
                && HMBApplication.getInstance().mHMBPref.getObjectIdUser() != null
                && !"".equals(HMBApplication.getInstance().mHMBPref.getObjectIdUser())) {
                isRefreshOrLoadMore = true;
                Log.i(TAG, "######updateBackground#####");
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // a pull reloads every tab from its first page, whatever tab is shown
                        loadEveryTabFromFirstPage();
                    }
                });
                // The badge queries start at once; the tab loads start when the posted runnable
                // runs.
                updateMyWantChatConfirmCompleteUIBadge();
        }

    }

    @Override
    public void updateUI() {
        if (mMyWantChatAdapter != null && getHashMapMyWant(mArrayHashMapMyWant, 0) != null) {
            mMyWantChatAdapter.notifyDataChanged(getHashMapMyWant(mArrayHashMapMyWant, 0));
        }
        if (mMyWantConfirmAdapter != null && getHashMapMyWant(mArrayHashMapMyWant, 1) != null) {
            mMyWantConfirmAdapter.notifyDataChanged(getHashMapMyWant(mArrayHashMapMyWant, 1));
        }
        if (mMyWantCompletedAdapter != null && getHashMapMyWant(mArrayHashMapMyWant, 2) != null) {
            mMyWantCompletedAdapter.notifyDataChanged(getHashMapMyWant(mArrayHashMapMyWant, 2));
        }
        Log.i(TAG, "######updateUI#####");
    }

    /**
     * Counts, per tab, this user's Help records that have unread messages for the wanter, split by
     * status. Chat counts status at most 3; Confirm above 3 and up to 8; Completed above 8. The
     * ranges do not overlap, so each record counts toward at most one badge. The three counts run
     * independently and each one updates only its own badge.
     */
    public void updateMyWantChatConfirmCompleteUIBadge() {

        // A final array lets the anonymous callbacks store their counts; each slot is written by
        // exactly one callback.
        final int[] number = {0, 0, 0};
        // The user id is read once, so all three queries filter on the same value.
        String currentUserId = HMBApplication.getInstance().getHMBPref().getObjectIdUser();

        Log.i("QueryUtils", "######MyWant: Get My Wants badges for user" + currentUserId + "#####");

        //Query the wants where you are a wanter
        ParseQuery<Help> chatObjectParseQuery = ParseQuery.getQuery(Help.class);
        chatObjectParseQuery.whereEqualTo("wanterId", currentUserId);
        chatObjectParseQuery.whereLessThanOrEqualTo("status", 3);
        chatObjectParseQuery.whereGreaterThan("numberOfUnreadMessageOfWanter", 0);
        chatObjectParseQuery.countInBackground(new CountCallback() {
            public void done(int count, ParseException e) {
                if (e == null) {
                    number[0] = count;

                    Log.i("QueryUtils", "######MyWant: Chat Badge:" + number[0] + "#####");
                    // The badge is built on the first successful count and attached to child 0 of
                    // the TabWidget in mView; later counts only change its text. A count of 0 is
                    // still shown, as "0".
                    if (mChatTabBadge == null) {
                        TabWidget targetView = (TabWidget) mView.findViewById(android.R.id.tabs);
                        mChatTabBadge = new BadgeView(mActivity, targetView, 0);
                        mChatTabBadge.setBadgePosition(2);
                    }
                    mChatTabBadge.setText(Integer.toString(number[0]));
                    mChatTabBadge.show();
                } else {
                    Log.i("QueryUtils", "######MyWant: Chat badge exception#####");
                }
            }
        });

        ParseQuery<Help> confirmObjectParseQuery = ParseQuery.getQuery(Help.class);
        confirmObjectParseQuery.whereEqualTo("wanterId", currentUserId);
        confirmObjectParseQuery.whereGreaterThan("status", 3);
        confirmObjectParseQuery.whereLessThanOrEqualTo("status", 8);
        confirmObjectParseQuery.whereGreaterThan("numberOfUnreadMessageOfWanter", 0);
        confirmObjectParseQuery.countInBackground(new CountCallback() {
            public void done(int count, ParseException e) {
                if (e == null) {
                    number[1] = count;

                    Log.i("QueryUtils", "######MyWant: Confirm Badge:" + number[1] + "#####");
                    // Same lazy creation for the Confirm badge, attached to child 1 of the
                    // TabWidget.
                    if (mConfirmTabBadge == null) {
                        TabWidget targetView = (TabWidget) mView.findViewById(android.R.id.tabs);
                        mConfirmTabBadge = new BadgeView(mActivity, targetView, 1);
                        mConfirmTabBadge.setBadgePosition(2);
                    }
                    mConfirmTabBadge.setText(Integer.toString(number[1]));
                    mConfirmTabBadge.show();
                } else {
                    Log.i("QueryUtils", "######MyWant: Confirm badge exception#####");
                }
            }
        });

        ParseQuery<Help> completeObjectParseQuery = ParseQuery.getQuery(Help.class);
        completeObjectParseQuery.whereEqualTo("wanterId", currentUserId);
        completeObjectParseQuery.whereGreaterThan("status", 8);
        completeObjectParseQuery.whereGreaterThan("numberOfUnreadMessageOfWanter", 0);
        completeObjectParseQuery.countInBackground(new CountCallback() {
            public void done(int count, ParseException e) {
                if (e == null) {
                    number[2] = count;

                    Log.i("QueryUtils", "######MyWant: Complete Badge:" + number[2] + "#####");
                    // Same lazy creation for the Completed badge, attached to child 2 of the
                    // TabWidget.
                    if (mCompleteTabBadge == null) {
                        TabWidget targetView = (TabWidget) mView.findViewById(android.R.id.tabs);
                        mCompleteTabBadge = new BadgeView(mActivity, targetView, 2);
                        mCompleteTabBadge.setBadgePosition(2);
                    }
                    mCompleteTabBadge.setText(Integer.toString(number[2]));
                    mCompleteTabBadge.show();
                } else {
                    Log.i("QueryUtils", "######MyWant: Complete badge exception#####");
                }
            }
        });
    }

    @Override
    public void onCancelWant() {
    }

    @Override
    public void onResumWant(boolean isFirtTime) {
        Log.i(TAG, "######onResumWant#####");
        if (isFirtTime) {
            mLayoutNotLogin.setVisibility(View.GONE);
            mListViewWantChat.setVisibility(View.VISIBLE);
            mListViewWantCompleted.setVisibility(View.VISIBLE);
            mListViewWantConfirm.setVisibility(View.VISIBLE);
            new LoadWantChatTask(HMBApplication.getInstance().getHMBPref().getObjectIdUser(), getHashMapMyWant(mArrayHashMapMyWant, 0)).execute();
            new LoadWantConfirmTask(HMBApplication.getInstance().getHMBPref().getObjectIdUser(), getHashMapMyWant(mArrayHashMapMyWant, 1)).execute();
            new LoadWantCompletedTask(HMBApplication.getInstance().getHMBPref().getObjectIdUser(), getHashMapMyWant(mArrayHashMapMyWant, 2)).execute();
            updateMyWantChatConfirmCompleteUIBadge();
        }
    }

    @Override
    public void onEditWant(Want want) {
    }

    @Override
    public void onUpdateFragment() {
        mCurrentPageChat = 0;

        if (getHashMapMyWant(mArrayHashMapMyWant, 0) != null) {
            getHashMapMyWant(mArrayHashMapMyWant, 0).clear();
        }
        new LoadWantChatTask(HMBApplication.getInstance().getHMBPref().getObjectIdUser(), getHashMapMyWant(mArrayHashMapMyWant, 0)).execute();
        Log.i(TAG, "######onUpdateFragment#####");
    }

    @Override
    public void onUpdateUI() {
        mLayoutNotLogin.setVisibility(View.GONE);
        mListViewWantChat.setVisibility(View.VISIBLE);
        mListViewWantCompleted.setVisibility(View.VISIBLE);
        mListViewWantConfirm.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCopyWant(Want want) {
        doCopyWant(want);
        HMBApplication.getInstance().setCopyStatus(2);
        Intent myIntent = new Intent(mContext, QuickWantActivity.class);
        myIntent.putExtra("keyRequestCodeCreateWant", 1);
        myIntent.putExtra("copyWantId", want.getObjectId());
        mActivity.startActivityForResult(myIntent, 93);
    }

    /**
     * The shipping destination and method come from the MyPrefs shared preferences, falling back
     * to string resources when a key is absent. All other draft fields are copied from the want
     * through Utils helpers and its getters.
     */
    public void doCopyWant(Want want) {
        SharedPreferences userPrefs = mContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        String shipTo;
        if (userPrefs.contains("shiptoKey_country")) {
            shipTo = userPrefs.getString("shiptoKey_country", mContext.getString(R.string.hongkong));
        } else {
            shipTo = mContext.getString(R.string.hongkong);
        }

        String shippingMethod;
        if (userPrefs.contains("shipingmethodKey")) {
            shippingMethod = userPrefs.getString("shipingmethodKey", mContext.getString(R.string.no_preference));
        } else {
            shippingMethod = mContext.getString(R.string.no_preference);
        }

        HMBApplication.getInstance().setCurrency(Utils.wantToCurrency(want));
        HMBApplication.getInstance().setCountry(new Country(shipTo, true));
        HMBApplication.getInstance().setShippingMethod(new ShippingMethod(shippingMethod, true));
        HMBApplication.getInstance().setListCountrySelected(Utils.wantToListSuggestBuyFrom(want));
        HMBApplication.getInstance().setCategory(Utils.wantToCategory(want));
        HMBApplication.getInstance().setTitleQuickWant(want.getTitle());
        HMBApplication.getInstance().setDescription(want.getDescription());
        // The flag is the inverse of isPriceRange: a want with a price range sets it to false.
        HMBApplication.getInstance().setYouTellMe(!want.isPriceRange());
        HMBApplication.getInstance().setStartFrom(want.getPriceFrom());
        HMBApplication.getInstance().setUpto(want.getPriceTo());

        // Want photo
        HMBApplication.getInstance().setListURLWantPhoto(want.getWantPhoto());

        // Update Number Copy
        HMBApplication.getInstance().setCopyNumber(want.getCopiesNumber());

        ApplicationStore.getInstance().setTimeObject(Utils.wantToTimeObject(want));

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 901:
                    BaseSherlockFragment detailMyWantFragment = new DetailMyWantFragment();
                    Bundle mBundle = new Bundle();
                    mBundle.putString("searchWants", "");
                    mBundle.putInt("number_page_chat", mCurrentPageChat);
                    mBundle.putInt("number_page_confirm", mCurrentPageConfirm);
                    mBundle.putInt("number_page_completed", mCurrentPageCompleted);
                    detailMyWantFragment.setArguments(mBundle);
                    mIChangePositionPage.onSwitchToPage(detailMyWantFragment, 1);
                    break;
            }
        }
    }

    /**
     * Opens the detail page for a chat row. The want is saved in the application, and the current
     * tab is set to 0 so onActivityCreated restores Chat later. positionList is the click position
     * minus one; for example, a click at position 3 passes 2. The page counters are passed as
     * well.
     */
    AdapterView.OnItemClickListener onItemClickListenerChat = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                long id) {
            Want want = (Want) adapterView.getAdapter().getItem(position);

            Bundle mBundle = new Bundle();
            BaseSherlockFragment detailMyWantFragment = new DetailMyWantFragment();
            mBundle.putInt("positionList", position - 1);
            mBundle.putInt("tab_my_want", 0);
            mBundle.putInt("number_page_chat", mCurrentPageChat);
            mBundle.putInt("number_page_confirm", mCurrentPageConfirm);
            mBundle.putInt("number_page_completed", mCurrentPageCompleted);
            detailMyWantFragment.setArguments(mBundle);
            HMBApplication.getInstance().setWantMyWantDetail(want);
            HMBApplication.getInstance().setCurrentTabWant(0);
            mIChangePositionPage.onSwitchToPage(detailMyWantFragment, 1);

        }
    };

    /**
     * Confirm counterpart, without the page counters. Here the want is saved in the application
     * after the page-switch call, whereas the chat listener saves it before.
     */
    AdapterView.OnItemClickListener onItemClickListenerConfirm = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                long id) {
            Want want = (Want) adapterView.getAdapter().getItem(position);

            Bundle mBundle = new Bundle();
            BaseSherlockFragment detailMyWantFragment = new DetailMyWantFragment();
            mBundle.putInt("positionList", position - 1);
            mBundle.putInt("tab_my_want", 1);
            detailMyWantFragment.setArguments(mBundle);
            HMBApplication.getInstance().setCurrentTabWant(1);
            mIChangePositionPage.onSwitchToPage(detailMyWantFragment, 1);
            HMBApplication.getInstance().setWantMyWantDetail(want);
        }
    };
    /**
     * Completed counterpart with tab index 2; like the confirm listener, it saves the want after
     * the page-switch call and passes no page counters.
     */
    AdapterView.OnItemClickListener onItemClickListenerCompleted = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                long id) {
            Want want = (Want) adapterView.getAdapter().getItem(position);

            Bundle mBundle = new Bundle();
            BaseSherlockFragment detailMyWantFragment = new DetailMyWantFragment();
            mBundle.putInt("positionList", position - 1);
            mBundle.putInt("tab_my_want", 2);
            detailMyWantFragment.setArguments(mBundle);
            HMBApplication.getInstance().setCurrentTabWant(2);
            mIChangePositionPage.onSwitchToPage(detailMyWantFragment, 1);
            HMBApplication.getInstance().setWantMyWantDetail(want);
        }
    };
}
