/*
 * Shows the negotiations (Help records) for the user's selected Want. It loads them first from the
 * Parse local datastore and then, if the device is online, from the network. onCreate reads the
 * page counters and the Want from the arguments, then starts the local load, whose onPostExecute
 * starts the network load. The page counters and Want go into every Bundle used to switch to chat,
 * to a user profile or back to the detail screen, so the next screen can rebuild this one.
 * Callbacks kept in base-class fields handle back, scroll-to-top and message-state updates; a
 * message-state update re-runs the network load.
 */
package io.fruitful.helpmebuy.ui.mywant.chat;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.parse.ParseQuery;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.ListHelpsObject;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.IBackFragment;
import io.fruitful.helpmebuy.ui.IChangeFragmentClickItem;
import io.fruitful.helpmebuy.ui.IChangeStateMessage;
import io.fruitful.helpmebuy.ui.IScrollToTopPage;
import io.fruitful.helpmebuy.ui.discover.OtherUserProfileFragment;
import io.fruitful.helpmebuy.ui.mywant.DetailMyWantFragment;
import io.fruitful.helpmebuy.ui.quickwant.QuickWantActivity;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.HMBNetworkUtils;
import io.fruitful.helpmebuy.utils.QueryUtils;
import io.fruitful.helpmebuy.widgets.AmazingListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener for the action bar buttons and IChangeFragmentClickItem so that
 * NegotiateAdapter, which receives this instance, can ask it to open a user profile.
 */
public class NegotiateFragment extends BaseSherlockFragment implements View.OnClickListener,
		IChangeFragmentClickItem {
	private static final String TAG = "NegotiateFragment";
	private TextView mTvTitle;
	private Want mWantDetail;

	/**
	 * These three counters are never read here except to copy them into outgoing Bundles, so the
	 * previous screens can restore their paging.
	 */
	private int mCurrentPageChat;
	private int mCurrentPageConfirm;
	private int mCurrentPageCompleted;
	/**
	 * This same list instance is given to NegotiateAdapter in onViewCreated and stored in the
	 * application when an item is clicked.
	 */
	private List<Pair<String, ArrayList<Help>>> mListNegotiates;
	private NegotiateAdapter mNegotiateAdapter;
	private AmazingListView mListViewNegotiate;
	private DialogLoading progressDialog;

	private static final String KEY_CONTENT = "NegotiateFragment:Content";

	/**
	 * Leaves the arguments null, so initControl keeps its defaults: counters 0, mWantDetail null,
	 * mLoadAgain 0.
	 */
	public static NegotiateFragment newInstance() {
		return new NegotiateFragment();
	}

	public static NegotiateFragment newInstance(int numberPageChat, int numberPageConfirm,
			int numberPageCompleted, Want want) {
		NegotiateFragment negotiateFragment = new NegotiateFragment();
		Bundle data = new Bundle();
		data.putInt("number_page_chat", numberPageChat);
		data.putInt("number_page_confirm", numberPageConfirm);
		data.putInt("number_page_completed", numberPageCompleted);
		data.putParcelable("wantDetail", want);
		negotiateFragment.setArguments(data);
		return negotiateFragment;
	}

	/**
	 * keyLoad is stored under "loadAgainNegotiateMyWant" and later returned to
	 * DetailMyWantFragment by backToFragmentPrevious; the four-argument overload leaves it at 0.
	 */
	public static NegotiateFragment newInstance(int numberPageChat, int numberPageConfirm,
			int numberPageCompleted, Want want, int keyLoad) {
		NegotiateFragment negotiateFragment = new NegotiateFragment();
		Bundle data = new Bundle();
		data.putInt("number_page_chat", numberPageChat);
		data.putInt("number_page_confirm", numberPageConfirm);
		data.putInt("number_page_completed", numberPageCompleted);
		data.putInt("loadAgainNegotiateMyWant", keyLoad);
		data.putParcelable("wantDetail", want);
		negotiateFragment.setArguments(data);
		return negotiateFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Arguments and callbacks must be set before anything navigates. The local load starts
		// before the view exists, and its result is handed to the adapter built in onViewCreated.
		initControl();

		LoadDataTaskFromLocalDatastore taskLocal = new LoadDataTaskFromLocalDatastore();
		taskLocal.execute();

	}

	@Override
	protected void initControl() {
		super.initControl();
		Bundle bundle = getArguments();
		// Reset first so that a Bundle without "loadAgainNegotiateMyWant" yields 0 rather than a
		// value left from an earlier call.
		mLoadAgain = 0;
		mArrayHashMapMyWant = HMBApplication.getInstance().getArrayHashMapMyWant();
		if (bundle != null) {
			// "positionList" is not written by the newInstance overloads, so it is only present
			// when a caller builds the Bundle itself.
			if (bundle.containsKey("positionList")) {
				mPositionList = bundle.getInt("positionList");
			}
			if (bundle.containsKey("number_page_chat")) {
				mCurrentPageChat = bundle.getInt("number_page_chat");
			}
			if (bundle.containsKey("number_page_confirm")) {
				mCurrentPageConfirm = bundle.getInt("number_page_confirm");
			}
			if (bundle.containsKey("number_page_completed")) {
				mCurrentPageCompleted = bundle.getInt("number_page_completed");
			}
			if (bundle.containsKey("wantDetail")) {
				mWantDetail = bundle.getParcelable("wantDetail");
			}
			if (bundle.containsKey("loadAgainNegotiateMyWant")) {
				mLoadAgain = bundle.getInt("loadAgainNegotiateMyWant");
			}
		}

		// The host's back action takes the same route as the action bar's back layout.
		mIBackFragment = new IBackFragment() {

			@Override
			public void onBackFragment() {
				backToFragmentPrevious();
			}
		};

		mIScrollToTopPage = new IScrollToTopPage() {

			@Override
			public void onScrollToTop() {
				if (mListViewNegotiate != null && mListViewNegotiate.isShown()) {
					// Posting defers the scroll to the list's message queue so it runs after any
					// pending layout pass.
					mListViewNegotiate.post(new Runnable() {
						@Override
						public void run() {
							mListViewNegotiate.smoothScrollToPosition(0);
						}
					});
				}
			}
		};
		// A message-state change re-queries only the network, not the local datastore, and shows
		// no loading dialog.
		mIChangeStateMessage = new IChangeStateMessage() {
			@Override
			public void onUpdateState() {
				LoadDataTask task = new LoadDataTask();
				task.execute();
			}
		};
	}

	@Override
	public void onScrollToPosition(int position) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.layout_negotiate_fragment, container, false);
		mListViewNegotiate = (AmazingListView) rootView.findViewById(R.id.lvNegotiate);
		mListViewNegotiate.setOnItemClickListener(onItemClickListener);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A fresh empty list and adapter are made each time the view is created; loaded Helps
		// reach the adapter through notifyDataChanged.
		mListNegotiates = new ArrayList<Pair<String, ArrayList<Help>>>();
		mNegotiateAdapter = new NegotiateAdapter(mActivity, mListNegotiates,
				HMBApplication.getImageLoader(), NegotiateFragment.this);
		mListViewNegotiate.setAdapter(mNegotiateAdapter);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The cast requires that the adapter return a Help for every clickable position.
			Help help = (Help) parent.getAdapter().getItem(position);
			mHelp = help;
			Bundle data = new Bundle();
			BaseSherlockFragment chatFragment = new MyWantChatFragment();
			// The chosen Help is passed through the application rather than the Bundle; the Bundle
			// carries the paging state and the Want so that the chat screen can return here.
			HMBApplication.getInstance().setHelpMyWant(mHelp);

			data.putInt("positionList", mPositionList);
			data.putInt("tab_my_want", 0);
			data.putInt("number_page_chat", mCurrentPageChat);
			data.putInt("number_page_confirm", mCurrentPageConfirm);
			data.putInt("number_page_completed", mCurrentPageCompleted);
			data.putParcelable("wantDetail", mWantDetail);

			chatFragment.setArguments(data);

			// Uses page index 1, the same index every navigation in this class passes to the host.
			mIChangePositionPage.onSwitchToPage(chatFragment, 1);

			// The current list is stored in the application after the switch.
			HMBApplication.getInstance().setListNegotiates(mListNegotiates);
		}
	};

	/**
	 * Rebuilds the action bar's custom view each time the page becomes visible; the back layout
	 * and the quick-want button are both routed to onClick.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			View actionBarView = mActivity.getLayoutInflater().inflate(
					R.layout.layout_actionbar_negotiate, null);
			mActionBar.setCustomView(actionBarView);
			// set options actionbar: show custom view only
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			RelativeLayout layoutBack = (RelativeLayout) actionBarView.findViewById(R.id.layoutBack);
			mTvTitle = (TextView) actionBarView.findViewById(R.id.tvTitle);
			mTvTitle.setText(getString(R.string.title_detail));
			layoutBack.setOnClickListener(this);
			mIbQuickWant = (ImageButton) actionBarView.findViewById(R.id.ibQuickWant);
			mIbQuickWant.setOnClickListener(this);
		}
	}

	/**
	 * Dismisses any dialog still showing and builds a new one, so at most one loading dialog is on
	 * screen. Touches outside it do not cancel it.
	 */
	private void startLoading() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (progressDialog == null) {
			progressDialog = new DialogLoading(mActivity);
		}
		progressDialog.show();
		progressDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Can be called when no dialog was ever started; both load tasks call it unconditionally.
	 */
	private void finishLoading() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ibQuickWant:
			gotoActivity(mActivity, QuickWantActivity.class);
			break;
		case R.id.layoutBack:
			backToFragmentPrevious();
			break;
		default:
			break;
		}
	}

	/**
	 * Rebuilds DetailMyWantFragment from the carried state, including mLoadAgain, instead of
	 * popping a back stack.
	 */
	private void backToFragmentPrevious() {
		BaseSherlockFragment baseSherlockFragment = DetailMyWantFragment.newInstance(mCurrentPageChat,
				mCurrentPageConfirm, mCurrentPageCompleted, mWantDetail, mLoadAgain);
		mIChangePositionPage.onSwitchToPage(baseSherlockFragment, 1);
	}

	@Override
	public void onClickItemChangeFragment(String userId, int tab) {
		BaseSherlockFragment myOtherProfileChatFragment = new OtherUserProfileFragment();
		Bundle data = new Bundle();
		data.putString("userId", userId);
		data.putInt("fromNegotiate", 1);
		data.putInt("number_page_chat", mCurrentPageChat);
		data.putInt("number_page_confirm", mCurrentPageConfirm);
		data.putInt("number_page_completed", mCurrentPageCompleted);
		data.putInt("loadAgainNegotiateMyWant", mLoadAgain);
		data.putParcelable("wantDetail", mWantDetail);

		myOtherProfileChatFragment.setArguments(data);

		mIChangePositionPage.onSwitchToPage(myOtherProfileChatFragment, 1);
	}

	/**
	 * Load Data Task
	 * 
	 */
	private class LoadDataTask extends AsyncTask<Void, Void, ListHelpsObject> {

		@Override
		protected ListHelpsObject doInBackground(Void... params) {
			// Queries Helps for the Want held by the application and the stored user id, not for
			// mWantDetail. The final false is the only difference from the local task's query,
			// which passes true.
			ParseQuery<Help> query = ParseQuery.getQuery(Help.class);
			ListHelpsObject listHelpsObject = QueryUtils.getListNegotiate(query, HMBApplication
					.getInstance().getWantMyWantDetail().getObjectId(), HMBApplication.getInstance()
					.getHMBPref().getObjectIdUser(), mActivity, false);
			if (listHelpsObject != null && listHelpsObject.getListHelpIds() != null
					&& listHelpsObject.getListHelpIds().size() <= 0) {
			}

			return listHelpsObject;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(ListHelpsObject listHelpsObject) {
			super.onPostExecute(listHelpsObject);
			finishLoading();
			// A null result or a null list leaves the display unchanged. If there is no adapter
			// yet, one is built over mListNegotiates; otherwise the loaded Helps are handed to the
			// existing adapter.
			if (listHelpsObject != null && listHelpsObject.getListHelps() != null) {
				// set data to list
				if (mNegotiateAdapter == null) {
					mNegotiateAdapter = new NegotiateAdapter(mActivity, mListNegotiates,
							HMBApplication.getImageLoader(), NegotiateFragment.this);
					mListViewNegotiate.setAdapter(mNegotiateAdapter);
				} else {
					mNegotiateAdapter.notifyDataChanged(listHelpsObject.getListHelps());
				}
			}

		}
	}

	/**
	 * Load Data Task, load from datastore
	 * 
	 */
	private class LoadDataTaskFromLocalDatastore extends AsyncTask<Void, Void, ListHelpsObject> {

		@Override
		protected ListHelpsObject doInBackground(Void... params) {
			ParseQuery<Help> query = ParseQuery.getQuery(Help.class);
			ListHelpsObject listHelpsObject = QueryUtils.getListNegotiate(query, HMBApplication
					.getInstance().getWantMyWantDetail().getObjectId(), HMBApplication.getInstance()
					.getHMBPref().getObjectIdUser(), mActivity, true);
			if (listHelpsObject != null && listHelpsObject.getListHelpIds() != null
					&& listHelpsObject.getListHelpIds().size() <= 0) {
			}

			return listHelpsObject;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(ListHelpsObject listHelpsObject) {
			super.onPostExecute(listHelpsObject);
			finishLoading();
			// If the local result is null, the network reload below is skipped as well, so nothing
			// is fetched from the network in that case.
			if (listHelpsObject != null) {
				if (listHelpsObject.getListHelps() != null) {
					// set data to list
					if (mNegotiateAdapter == null) {
						mNegotiateAdapter = new NegotiateAdapter(mActivity, mListNegotiates,
								HMBApplication.getImageLoader(), NegotiateFragment.this);
						mListViewNegotiate.setAdapter(mNegotiateAdapter);
					} else {
						mNegotiateAdapter.notifyDataChanged(listHelpsObject.getListHelps());
					}
				}
				// load again from network
				if (HMBNetworkUtils.isConnected(mActivity)) {
					LoadDataTask task = new LoadDataTask();
					task.execute();
				}
			}

		}
	}
}
