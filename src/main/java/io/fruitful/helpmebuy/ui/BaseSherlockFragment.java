/*
 * Provides a shared base for the app's fragments. It captures the host activity and action bar in
 * onCreate, holds listener interfaces and optional views that subclasses assign, and toggles those
 * views only once they are set. Two three-slot lists, one of want lists and one of help lists, are
 * read from the application at construction and written back to it after each set or append.
 * Incoming chat messages are looked up by help id and message key in the application's
 * unread-message map, the help is refetched from Parse, and the message is appended to the chat
 * list inside the query callback. It also wraps activity launches with optional extras, intent
 * flags and result codes.
 */
package io.fruitful.helpmebuy.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.IUpdateFragment;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.discover.DiscoverListAdapter;
import io.fruitful.helpmebuy.ui.myhelp.MyHelpFragment;
import io.fruitful.helpmebuy.ui.mywant.DetailMyWantFragment;
import io.fruitful.helpmebuy.ui.mywant.MyWantFragment;
import io.fruitful.helpmebuy.ui.mywant.chat.ChatMessageAdapter;
import io.fruitful.helpmebuy.ui.mywant.chat.NegotiateFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseSherlockFragment extends SherlockFragment {
	/**
	 * List shown by the discover adapter; notificationAdapterWant replaces it and never leaves it
	 * null.
	 */
	protected ArrayList<Want> mWantArrayList;
	private final String REQUEST_TAG = "requestTag";
	protected int mPositionList;

	protected DiscoverListAdapter mDiscoverListAdapter;
	protected int mLoadAgain;
	protected Context mContext;
	protected Activity mActivity;

	protected ActionBar mActionBar;

	protected IUpdateFragment mIUpdateFragment;
	protected IActionSendMessage mIActionSendMessage;
	protected IBackFragment mIBackFragment;
	protected IActionMyWant mIActionMyWant;
	protected TextView mTvTitle;

	protected Help mHelp;

	/**
	 * Reset to 0 by initControl.
	 */
	protected int mIsShowFilter;

	protected ImageButton mIbFilter;

	protected LinearLayout mLnDiscoverList;
	protected LinearLayout mLnDiscoverListSearch;
	protected LinearLayout mLnNoResultMyWantFragment;
	protected LinearLayout mLnNoResultMyHelpFragment;
	protected EditText mEtSearch;
	protected String mKeySearch;
	protected ImageButton mIbQuickWant;

	protected AlertDialog mAlertDialogTag;

	protected TabHost myWantTabHost;
	protected TabHost myHelpTabHost;

	protected ChatMessageAdapter mChatMessageAdapter;
	protected ArrayList<ChatMessage> mChatMessageArrayList;

	protected ISendDataToActivity mISendDataToActivity;
	protected IChangeStateMessage mIChangeStateMessage;
	protected IChangePositionPage mIChangePositionPage;
	protected IChangeActionBar mIChangeActionBar;
	protected IScrollToTopPage mIScrollToTopPage;

	public ArrayList<Want> getWantArrayList() {
		return mWantArrayList;
	}

	public void setWantArrayList(ArrayList<Want> mWantArrayList) {
		this.mWantArrayList = mWantArrayList;
	}

	/**
	 * Returns the slot at the position, or null when the outer list is null or the position is not
	 * below its size; it never creates a slot.
	 */
	protected ArrayList<Want> getHashMapMyWant(
			ArrayList<ArrayList<Want>> arrayHashMapMyWant, int positon) {
		if (arrayHashMapMyWant != null
				&& arrayHashMapMyWant.size() > positon) {
			return arrayHashMapMyWant.get(positon);
		}
		return null;
	}

	protected void setHashMapMyWant(ArrayList<Want> arrayHashMapMyWant,
			int positon) {

		// Builds three empty slots when the application handed back no list at construction.
		if (mArrayHashMapMyWant == null) {
			mArrayHashMapMyWant = new ArrayList<ArrayList<Want>>();
			mArrayHashMapMyWant.add(new ArrayList<Want>());
			mArrayHashMapMyWant.add(new ArrayList<Want>());
			mArrayHashMapMyWant.add(new ArrayList<Want>());
		}

		// A null argument is stored as an empty list, so later appends to this slot always find a
		// list.
		if (arrayHashMapMyWant == null) {
			arrayHashMapMyWant = new ArrayList<Want>();
		}
		// The position must be below the outer list's size, which is three when built here;
		// otherwise set throws IndexOutOfBoundsException.
		mArrayHashMapMyWant.set(positon, arrayHashMapMyWant);

		if (HMBApplication.getInstance() != null) {
			HMBApplication.getInstance().setArrayHashMapMyWant(
					mArrayHashMapMyWant);
		}
	}

	protected void addHashMapMyWant(ArrayList<Want> arrayHashMapMyWant,
			int positon) {
		if (arrayHashMapMyWant != null) {
			if (mArrayHashMapMyWant == null) {
				mArrayHashMapMyWant = new ArrayList<ArrayList<Want>>();
				mArrayHashMapMyWant.add(new ArrayList<Want>());
				mArrayHashMapMyWant.add(new ArrayList<Want>());
				mArrayHashMapMyWant.add(new ArrayList<Want>());
			}

			// When the slot holds a list, that same list is extended in place. For example, a slot
			// with 2 wants plus 3 new ones ends with 5, and set writes back the same object.
			ArrayList<Want> arrayHashMapMyWantOld = new ArrayList<Want>();
			if (mArrayHashMapMyWant.get(positon) != null) {
				arrayHashMapMyWantOld = mArrayHashMapMyWant.get(positon);
			}
			arrayHashMapMyWantOld.addAll(arrayHashMapMyWantOld.size(),
					arrayHashMapMyWant);

			mArrayHashMapMyWant.set(positon, arrayHashMapMyWantOld);
			if (HMBApplication.getInstance() != null) {
				HMBApplication.getInstance().setArrayHashMapMyWant(
						mArrayHashMapMyWant);
			}
		}
	}

	protected ArrayList<Help> getHashMapMyHelp(
			ArrayList<ArrayList<Help>> arrayHashMapMyHelp, int positon) {
		if (arrayHashMapMyHelp != null
				&& arrayHashMapMyHelp.size() > positon) {
			return arrayHashMapMyHelp.get(positon);
		}
		return null;
	}

	/**
	 * Replaces any existing slots with three empty ones and, unlike set and add, does not push the
	 * result to the application.
	 */
	protected void initHashMapMyHelp() {
		mArrayHashMapMyHelp = new ArrayList<ArrayList<Help>>();
		mArrayHashMapMyHelp.add(new ArrayList<Help>());
		mArrayHashMapMyHelp.add(new ArrayList<Help>());
		mArrayHashMapMyHelp.add(new ArrayList<Help>());
	}

	protected void setHashMapMyHelp(ArrayList<Help> arrayHashMapMyHelp,
			int positon) {

		if (mArrayHashMapMyHelp == null) {
			mArrayHashMapMyHelp = new ArrayList<ArrayList<Help>>();
			mArrayHashMapMyHelp.add(new ArrayList<Help>());
			mArrayHashMapMyHelp.add(new ArrayList<Help>());
			mArrayHashMapMyHelp.add(new ArrayList<Help>());
		}

		if (arrayHashMapMyHelp == null) {
			arrayHashMapMyHelp = new ArrayList<Help>();
		}
		mArrayHashMapMyHelp.set(positon, arrayHashMapMyHelp);

		if (HMBApplication.getInstance() != null) {
			HMBApplication.getInstance().setArrayHashMapMyHelp(
					mArrayHashMapMyHelp);
		}
	}

	protected void addHashMapMyHelp(ArrayList<Help> arrayHashMapMyHelp,
			int positon) {

		if (arrayHashMapMyHelp != null) {
			if (mArrayHashMapMyHelp == null) {
				mArrayHashMapMyHelp = new ArrayList<ArrayList<Help>>();
				mArrayHashMapMyHelp.add(new ArrayList<Help>());
				mArrayHashMapMyHelp.add(new ArrayList<Help>());
				mArrayHashMapMyHelp.add(new ArrayList<Help>());
			}

			ArrayList<Help> arrayHashMapMyHelpOld = new ArrayList<Help>();
			if (mArrayHashMapMyHelp.get(positon) != null) {
				arrayHashMapMyHelpOld = mArrayHashMapMyHelp.get(positon);
			}
			arrayHashMapMyHelpOld.addAll(arrayHashMapMyHelpOld.size(),
					arrayHashMapMyHelp);
			mArrayHashMapMyHelp.set(positon, arrayHashMapMyHelpOld);

			if (HMBApplication.getInstance() != null) {
				HMBApplication.getInstance().setArrayHashMapMyHelp(
						mArrayHashMapMyHelp);
			}
		}
	}

	/**
	 * Forwards one changed want and its position to the adapter; does nothing before an adapter is
	 * assigned.
	 */
	public void notificationAdapterWant(Want want, int postion) {
		if (mDiscoverListAdapter != null) {
			mDiscoverListAdapter.notificationWant(want, postion);
		}

	}

	/**
	 * Removes only an index inside the list, then refreshes the adapter in every case. For
	 * example, with 3 wants and index 5, nothing is removed but the list is still pushed again.
	 */
	public void removeWantAndNotificationAdapter(int postion) {
		if (mWantArrayList != null && mWantArrayList.size() > postion) {
			mWantArrayList.remove(postion);
		}

		notificationAdapterWant(mWantArrayList);
	}

	public void notificationAdapterWant(ArrayList<Want> wantArrayList) {
		if (wantArrayList == null) {
			wantArrayList = new ArrayList<Want>();
		}
		mWantArrayList = wantArrayList;
		if (mDiscoverListAdapter != null) {
			mDiscoverListAdapter.notificationWant(wantArrayList);

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getSherlockActivity();
		mActivity = getSherlockActivity();
		mActionBar = getSherlockActivity().getSupportActionBar();
	}

	/**
	 * Field initializers run when the fragment is constructed, before onCreate. They need
	 * HMBApplication.getInstance() to be non-null at that point, or construction throws
	 * NullPointerException.
	 */
	protected ArrayList<ArrayList<Want>> mArrayHashMapMyWant = HMBApplication
			.getInstance().getArrayHashMapMyWant();
	protected ArrayList<ArrayList<Help>> mArrayHashMapMyHelp = HMBApplication
			.getInstance().getArrayHashMapMyHelp();

	protected void initView() {

	}

	/**
	 * Shows "Posted on" and the want's update time in a detail bar's time view, or hides the view
	 * when the want has no time.
	 */
	protected void showPostedOn(TextView tvTitleTime, Want want) {
		// A null or empty time string hides the view instead of showing the bare label.
		if (want.getUpdatedAtString() != null
				&& !"".equals(want.getUpdatedAtString().toString())) {
			tvTitleTime.setText(tvTitleTime.getResources().getString(
					R.string.title_posted_on)
					+ " " + want.getUpdatedAtString());
		} else {
			tvTitleTime.setVisibility(View.GONE);
		}
	}

	protected void showToast(final Activity activity, final String content) {
		// Posts to the UI thread, so this may be called from a background callback. Concatenating
		// with "" makes a null content show as the text "null".
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(activity, "" + content, Toast.LENGTH_LONG).show();

			}
		});

	}

	protected void initControl() {
		mIsShowFilter = 0;
	}

	public interface ISendDataToActivity {
		public void onSend(String data);

		public void onToggleFragment();
	}

	/**
	 * True hides the list and shows the search layout, false does the reverse. Nothing changes
	 * until both views are assigned.
	 */
	public void updateNoSearchResultDiscover(boolean visible) {
		if (mLnDiscoverList != null && mLnDiscoverListSearch != null) {
			if (visible) {
				mLnDiscoverList.setVisibility(View.GONE);
				mLnDiscoverListSearch.setVisibility(View.VISIBLE);
			} else {
				mLnDiscoverList.setVisibility(View.VISIBLE);
				mLnDiscoverListSearch.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * This method will hide soft keyboard
	 * 
	 * @param activity
	 */
	public void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// A window token is needed to hide the keyboard, so nothing happens while no view has
		// focus.
		if (activity.getCurrentFocus() != null) {
			inputMethodManager.hideSoftInputFromWindow(activity
					.getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Same toggle as the discover one, between the My Want tab host and its no-result layout; the
	 * My Help method below does the same for its views.
	 */
	public void updateNoSearchResultMyWant(boolean visible) {

		if (myWantTabHost != null && mLnNoResultMyWantFragment != null) {
			if (visible) {
				myWantTabHost.setVisibility(View.GONE);
				mLnNoResultMyWantFragment.setVisibility(View.VISIBLE);
			} else {
				myWantTabHost.setVisibility(View.VISIBLE);
				mLnNoResultMyWantFragment.setVisibility(View.GONE);
			}
		}
	}

	public void updateNoSearchResultMyHelp(boolean visible) {

		if (myHelpTabHost != null && mLnNoResultMyHelpFragment != null) {
			if (visible) {
				myHelpTabHost.setVisibility(View.GONE);
				mLnNoResultMyHelpFragment.setVisibility(View.VISIBLE);
			} else {
				myHelpTabHost.setVisibility(View.VISIBLE);
				mLnNoResultMyHelpFragment.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Create-want extras are checked first, so an intent carrying both extras only triggers
	 * onUpdateFragment.
	 */
	public BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getStringExtra("IntentCreateWant") != null
					&& intent.getStringExtra("IntentCreateWant")
							.equals("createWant")) {
				if (mIUpdateFragment != null) {
					mIUpdateFragment.onUpdateFragment();
				}
			}

			else if (intent.getStringExtra("IntentLogin") != null
					&& intent.getStringExtra("IntentLogin").equals(
							"broadcastLogin")) {
				// UI will change after user login into app
				if (mIUpdateFragment != null) {
					mIUpdateFragment.onUpdateUI();
				}
			}
		}
	};

	/**
	 * These four fragment types get a state refresh before any early return, so they refresh even
	 * when the message cannot be found. Past that, temp is only checked for null, and its value is
	 * never read.
	 */
	public synchronized void updateChatMessage(final String codeUnique, String temp) {

		Log.i("BaseSherlockFragment", "######updateChatMessage#####");

		if (this instanceof DetailMyWantFragment
				|| this instanceof MyWantFragment
				|| this instanceof MyHelpFragment
				|| this instanceof NegotiateFragment) {
			if (mIChangeStateMessage != null) {
				mIChangeStateMessage.onUpdateState();
			}
		}

		if (temp == null || mHelp == null || mHelp.getObjectId() == null) {
			return;
		}

		// Messages are keyed first by help object id, then by the unique message code; a miss at
		// either level ends the call.
		final HashMap<String, HashMap<String, ChatMessage>> hashMapChatMessages = HMBApplication
				.getInstance().getHashMapChatMessage();

		if (hashMapChatMessages == null
				|| !hashMapChatMessages.containsKey(mHelp.getObjectId())) {
			return;
		}

		final HashMap<String, ChatMessage> hashMapNotReadMessages = hashMapChatMessages
				.get(mHelp.getObjectId());
		if (hashMapNotReadMessages == null
				|| hashMapNotReadMessages.get(codeUnique) == null) {
			return;
		}

		if (mChatMessageArrayList == null) {
			mChatMessageArrayList = new ArrayList<ChatMessage>();
		}

		// A new status of 0 leaves the help's current status unchanged.
		if (hashMapNotReadMessages.get(codeUnique).getNewStatus() != 0) {
			mHelp.setHelpStatus(hashMapNotReadMessages.get(codeUnique)
					.getNewStatus());
		}

		// update help
		ParseQuery<Help> helpParseQuery = Help.getQuery();
		helpParseQuery.whereEqualTo("objectId", mHelp.getObjectId());
		// The query runs in the background; the callback fires after this method has returned and
		// the synchronized lock has been released.
		helpParseQuery.getFirstInBackground(new GetCallback<Help>() {

			@Override
			public void done(Help help, ParseException e) {
				// On failure the locally set status stays; the message is appended either way.
				if (e == null) {
					// Updates the application's cached helps before mHelp is swapped, so both
					// views of the help match the fetched object.
					replaceCachedHelp(help);
					mHelp = help;
				}

				if (mIChangeStateMessage != null) {
					mIChangeStateMessage.onUpdateState();
				}
				mChatMessageArrayList.add(hashMapNotReadMessages.get(codeUnique));
				if (mChatMessageAdapter != null) {
					mChatMessageAdapter.notifyChatMessage(mChatMessageArrayList);
				}
			}
		});

	}

	/**
	 * Replaces the application's cached My Want help and My Help help with the fetched one when
	 * their object ids match. If both match, both are replaced.
	 */
	private static void replaceCachedHelp(Help help) {
		if (HMBApplication.getInstance().getHelpMyWant() != null
				&& HMBApplication.getInstance().getHelpMyWant()
						.getObjectId() != null
				&& help.getObjectId().equals(
						HMBApplication.getInstance().getHelpMyWant()
								.getObjectId())) {
			HMBApplication.getInstance().setHelpMyWant(help);
		}
		if (HMBApplication.getInstance().getHelpMyHelp() != null
				&& HMBApplication.getInstance().getHelpMyHelp()
						.getObjectId() != null
				&& help.getObjectId().equals(
						HMBApplication.getInstance().getHelpMyHelp()
								.getObjectId())) {
			HMBApplication.getInstance().setHelpMyHelp(help);
		}
	}

	/**
	 * Same lookup, status update and refetch as the two-argument form, but without the early state
	 * refresh or the temp check.
	 */
	public synchronized void updateChatMessage(final String codeUnique) {

		if (mHelp == null || mHelp.getObjectId() == null) {
			return;
		}

		final HashMap<String, HashMap<String, ChatMessage>> hashMapChatMessages = HMBApplication
				.getInstance().getHashMapChatMessage();

		if (hashMapChatMessages == null
				|| !hashMapChatMessages.containsKey(mHelp.getObjectId())) {
			return;
		}

		final HashMap<String, ChatMessage> hashMapNotReadMessages = hashMapChatMessages
				.get(mHelp.getObjectId());
		if (hashMapNotReadMessages == null
				|| hashMapNotReadMessages.get(codeUnique) == null) {
			return;
		}

		if (mChatMessageArrayList == null) {
			mChatMessageArrayList = new ArrayList<ChatMessage>();
		}

		// update mHelp
		if (hashMapNotReadMessages.get(codeUnique).getNewStatus() != 0) {
			mHelp.setHelpStatus(hashMapNotReadMessages.get(codeUnique)
					.getNewStatus());
		}
		// update mHelp
		ParseQuery<Help> helpParseQuery = Help.getQuery();
		helpParseQuery.whereEqualTo("objectId", mHelp.getObjectId());
		helpParseQuery.getFirstInBackground(new GetCallback<Help>() {

			@Override
			public void done(Help help, ParseException e) {
				if (e == null) {
					replaceCachedHelp(help);
					mHelp = help;
				}

				if (mIChangeStateMessage != null) {
					mIChangeStateMessage.onUpdateState();
				}

				mChatMessageArrayList.add(hashMapNotReadMessages
						.get(codeUnique));
				if (mChatMessageAdapter != null) {
					mChatMessageAdapter
							.notifyChatMessage(mChatMessageArrayList);
				}

			}
		});

	}

	public IChangePositionPage getIChangePositionPageListener() {
		return mIChangePositionPage;
	}

	public IChangeActionBar getIChangeActionBarListener() {
		return mIChangeActionBar;
	}

	protected String getVersionOSDevice() {
		return Build.VERSION.RELEASE;
	}

	protected String getNameDevice() {
		return Build.MODEL;
	}

	protected String getNameManufacturerDevice() {
		return Build.MANUFACTURER;
	}

	public void gotoActivity(Context fromContext, Class<?> toActivity) {
		Intent intent = new Intent(fromContext, toActivity);
		// Suppresses the transition animation for this launch.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
	}
	
	public void gotoActivity(Context fromContext, Class<?> toActivity, int animation) {
		Intent intent = new Intent(fromContext, toActivity);
		// The animation argument is used as the intent's whole flag set; setFlags replaces any
		// flags already present.
		intent.setFlags(animation);
        startActivity(intent);
	}
	
	public void gotoActivity(Context fromContext, Class<?> toActivity,
			Bundle extras) {
		Intent intent = new Intent(fromContext, toActivity);
		intent.putExtras(extras);
		startActivity(intent);
	}
	
	public void gotoActivity(Context fromContext, Class<?> toActivity,
			Bundle extras, int animation) {
		Intent intent = new Intent(fromContext, toActivity);
		intent.putExtras(extras);
		intent.setFlags(animation);
		startActivity(intent);
	}

	public void gotoActivityForResult(Context fromContext,
			Class<?> toActivity, int requestCode) {
		Intent intent = new Intent(fromContext, toActivity);
		// Started through the fragment, so the result comes back to this fragment's
		// onActivityResult.
		startActivityForResult(intent, requestCode);
	}
	
	public void gotoActivityForResultActivity(Context fromContext,
			Class<?> toActivity, int requestCode) {
		Intent intent = new Intent(fromContext, toActivity);
		// Started through the host activity, so the result is delivered to the activity's
		// onActivityResult, not to this fragment.
		getActivity().startActivityForResult(intent, requestCode);
	}
	
	public void gotoActivityForResultActivity(Context fromContext,
			Class<?> toActivity, Bundle extras, int requestCode) {
		Intent intent = new Intent(fromContext, toActivity);
		intent.putExtras(extras);
		getActivity().startActivityForResult(intent, requestCode);
	}

	public void gotoActivityForResult(Context fromContext, Class<?> toActivity,
			int requestCode, int animation) {
		Intent intent = new Intent(fromContext, toActivity);
		intent.setFlags(animation);
		startActivityForResult(intent, requestCode);
	}
	
	public void gotoActivityForResult(Context fromContext,
			Class<?> toActivity, Bundle extras, int requestCode) {
		Intent intent = new Intent(fromContext, toActivity);
		intent.putExtras(extras);
		startActivityForResult(intent, requestCode);
	}
	
	public void gotoActivityForResult(Context fromContext,
			Class<?> toActivity, Bundle extras, int requestCode, int animation) {
		Intent intent = new Intent(fromContext, toActivity);
		intent.putExtras(extras);
		intent.setFlags(animation);
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement IChangePositionPage, or this cast throws
		// ClassCastException during attach.
		mIChangePositionPage = (IChangePositionPage) activity;
	}
}
