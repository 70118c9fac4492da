/*
 * Shows one want to the user who is helping with it: photo pager, offered-help count, shipping and
 * buy-from details, price, delivery date, description and the wanter's name and avatar.
 * initControl runs from onCreate and picks the want, list position, page numbers and back target
 * from the arguments and the application-wide HMBApplication state; onCreateView then renders that
 * want. setUserVisibleHint installs a custom action bar whose back button returns to the chat page
 * through mIChangePositionPage and whose share button opens DialogMyHelpDetailAction, which calls
 * back through IActionMyHelp. Copying a want loads its fields into HMBApplication before
 * QuickWantActivity starts, so that activity can read them.
 */
package io.fruitful.helpmebuy.ui.myhelp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import io.fruitful.helpmebuy.ApplicationStore;
import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.IUpdateFragment;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Country;
import io.fruitful.helpmebuy.model.ShippingMethod;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.HMBImageLoadingListener;
import io.fruitful.helpmebuy.ui.IActionMyHelp;
import io.fruitful.helpmebuy.ui.IBackFragment;
import io.fruitful.helpmebuy.ui.IChangeStateMessage;
import io.fruitful.helpmebuy.ui.discover.ImageDiscoverActivity;
import io.fruitful.helpmebuy.ui.login.LoginActivity;
import io.fruitful.helpmebuy.ui.myhelp.chat.MyHelpChatFragment;
import io.fruitful.helpmebuy.ui.mywant.chat.NegotiateFragment;
import io.fruitful.helpmebuy.ui.quickwant.QuickWantActivity;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.LocalizationUtils;
import io.fruitful.helpmebuy.utils.Utils;
import io.fruitful.helpmebuy.widgets.PageControl;
import io.fruitful.helpmebuy.widgets.SwipeImageLoader;
import io.fruitful.helpmebuy.widgets.SwipeView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The Class DetailMyHelpFragment.
 */
public final class DetailMyHelpFragment extends BaseSherlockFragment implements
		View.OnClickListener, IActionMyHelp, IUpdateFragment {
	private static final String KEY_CONTENT = "DetailMyWantFragment:Content";

	/** The Constant TAG. */
	private static final String TAG = "DetailMyWantFragment";

	/** The progress dialog. */
	private DialogLoading progressDialog;

	/** The tv offer number. */
	private TextView mTvOfferNumber;

	/** The tv ship to. */
	private TextView mTvShipTo;

	/** The tv shipping method. */
	private TextView mTvShippingMethod;

	/** The tv want detail. */
	private TextView mTvTitleMyWantDetailItem;

	/** The tv buy from. */
	private TextView mTvBuyFrom;

	/** The tv deliver before. */
	private TextView mTvDeliverBefore;

	/**
	 * Shows the number of helps offered on the want, or the no-one text when that number is zero
	 * or less.
	 */
	private TextView mTvOfferedHelp;

	/** The ln no image my want detail. */
	private LinearLayout mLnNoImageMyWantDetail;

	/**
	 * Title view inside the custom action bar; it is bound each time setUserVisibleHint(true)
	 * inflates that bar.
	 */
	private TextView mTvTitle;

	/** Whether the fragment was opened from the chat fragment. */
	private boolean isVisibleRLHelp;

	/** The swipe view. */
	private SwipeView mSwipeView;

	/** The swipe image loader. */
	private SwipeImageLoader mSwipeImageLoader;

	/** The page control. */
	private PageControl mPageControl;

	/** The want detail. */
	private Want mWantDetail;

	/** The Constant TAG_DIALOG. */
	private final String TAG_DIALOG = "DialogMyHelpDetailAction";

	/** The tv description want. */
	private TextView mTvDescriptionWant;

	/** The tv username want. */
	private TextView mTvUsernameWant;

	/** The tv title time. */
	private TextView mTvTitleTime;

	/** The tag. */
	private int mTag;

	/** The current page chat. */
	private int mCurrentPageChat;

	/** The current page confirm. */
	private int mCurrentPageConfirm;

	/** The current page completed. */
	private int mCurrentPageCompleted;

	/** The back to fragment. */
	private int mBackToFragment;

	/** The user profile. */
	private UserProfile mUserProfile;

	/** The m avatar. */
	private ImageView mAvatar;

	/**
	 * Creates the new instance with a list of wants.
	 * 
	 * @param wantArrayList
	 *            the list of wants
	 * @param position
	 *            the position in the list
	 * @return the want detail fragment
	 */
	public static DetailMyHelpFragment newInstance(
			ArrayList<Want> wantArrayList, int position) {
		// The position is always stored, but the selected want only when the position is inside
		// the list. For a two-item list and position 2, no "selectedWant" is stored, and
		// initControl falls back to the want held in HMBApplication.
		DetailMyHelpFragment fragment = new DetailMyHelpFragment();
		Bundle data = new Bundle();
		data.putInt("positionList", position);
		if (wantArrayList != null && position >= 0 && position < wantArrayList.size()) {
			data.putParcelable("selectedWant", wantArrayList.get(position));
		}
		// The whole list goes into the application state, even when it is null.
		HMBApplication.getInstance().setWantArrayDiscover(wantArrayList);
		fragment.setArguments(data);
		return fragment;
	}

	/**
	 * Creates the new instance, saves number of page chat, confirm, completed
	 * 
	 * @param numberPageChat
	 *            the number page chat
	 * @param numberPageConfirm
	 *            the number page confirm
	 * @param numberPageCompleted
	 *            the number page completed
	 * @return the detail my help fragment
	 */
	public static DetailMyHelpFragment newInstance(int numberPageChat,
			int numberPageConfirm, int numberPageCompleted) {
		// No want is passed here, so initControl uses the want from
		// HMBApplication.getWantMyWantDetail().
		DetailMyHelpFragment fragment = new DetailMyHelpFragment();
		Bundle data = new Bundle();
		data.putInt("number_page_chat", numberPageChat);
		data.putInt("number_page_confirm", numberPageConfirm);
		data.putInt("number_page_completed", numberPageCompleted);
		fragment.setArguments(data);
		return fragment;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Runs before onCreateView so that mWantDetail and mUserProfile are resolved before the
		// views are filled.
		initControl();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * io.fruitful.helpmebuy.ui.BaseSherlockFragment#initControl()
	 */
	@Override
	protected void initControl() {
		super.initControl();
		Bundle bundle = getArguments();
		// These application-wide values are defaults. The argument checks below override them in
		// order, and the last match wins.
		mHelp = HMBApplication.getInstance().getHelpMyHelp();
		mWantDetail = HMBApplication.getInstance().getWantMyWantDetail();
		if (bundle != null) {
			// check to get data what put in fragment
			// and get data from my want adapter
			if (bundle.containsKey("positionList")) {
				// newInstance(list, 3) yields positionList 3 and selectedWant list.get(3), which
				// replaces the default want.
				mPositionList = bundle.getInt("positionList");
				if (bundle.containsKey("selectedWant")) {
					mWantDetail = bundle.getParcelable("selectedWant");
				}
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
			if (bundle.containsKey("tab_my_want")) {
				mTag = bundle.getInt("tab_my_want");
				// mTag selects one of three my-want lists (0, 1 or 2). The entry at mPositionList
				// is used only when that list exists and is longer than the position. Otherwise
				// the earlier want is kept.
				if (mTag == 0 && getHashMapMyWant(mArrayHashMapMyWant, 0) != null
						&& getHashMapMyWant(mArrayHashMapMyWant, 0).size() > mPositionList) {
					mWantDetail = getHashMapMyWant(mArrayHashMapMyWant, 0).get(
							mPositionList);
				} else if (mTag == 1 && getHashMapMyWant(mArrayHashMapMyWant, 1) != null
						&& getHashMapMyWant(mArrayHashMapMyWant, 1).size() > mPositionList) {
					mWantDetail = getHashMapMyWant(mArrayHashMapMyWant, 1).get(
							mPositionList);
				} else if (mTag == 2 && getHashMapMyWant(mArrayHashMapMyWant, 2) != null
						&& getHashMapMyWant(mArrayHashMapMyWant, 2).size() > mPositionList) {
					mWantDetail = getHashMapMyWant(mArrayHashMapMyWant, 2).get(
							mPositionList);
				}
			} else if (bundle.containsKey("fragmentReplace")) {
				// mBackToFragment decides which chat fragment backToFragmentPrevious builds. It
				// stays 0 unless this argument is present.
				mBackToFragment = bundle.getInt("fragmentReplace");
				if (bundle.containsKey("wantDetail")) {
					mWantDetail = bundle.getParcelable("wantDetail");
				}
				if (bundle.containsKey("fromChatFragment")) {
					isVisibleRLHelp = true;
				}
			}

			if (bundle.containsKey("startFrom")) {
				// A "startFrom" argument overrides everything read above. The want and all three
				// page numbers are then taken from the application state.
				mWantDetail = HMBApplication.getInstance().getWantDetail();
				mCurrentPageConfirm = HMBApplication.getInstance()
						.getCurrentPageConfirm();
				mCurrentPageCompleted = HMBApplication.getInstance()
						.getCurrentPageComplete();
				mCurrentPageChat = HMBApplication.getInstance()
						.getCurrentPageChat();
			}
			if (bundle.containsKey("userProfileDetail")) {
				mUserProfile = bundle.getParcelable("userProfileDetail");
			}

		}
		mIChangeStateMessage = new IChangeStateMessage() {

			@Override
			public void onUpdateState() {
				// Re-reads the help from the application state, so later back navigation passes
				// the current help.
				mHelp = HMBApplication.getInstance().getHelpMyHelp();

			}
		};
		mIBackFragment = new IBackFragment() {

			@Override
			public void onBackFragment() {
				// Uses the same return path as the action-bar back button.
				backToFragmentPrevious(mBackToFragment);
			}
		};

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.
	 * LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.layout_myhelp_detail,
				container, false);
		mPageControl = (PageControl) rootView.findViewById(R.id.page_control);
		mSwipeView = (SwipeView) rootView.findViewById(R.id.swipe_view);
		mTvDeliverBefore = (TextView) rootView
				.findViewById(R.id.tvDeliverBefore_MyWantDetail);
		mLnNoImageMyWantDetail = (LinearLayout) rootView
				.findViewById(R.id.lnNoImageMyWantDetail);
		mTvTitleMyWantDetailItem = (TextView) rootView
				.findViewById(R.id.tvTitleMyWantDetailItem);
		mTvOfferNumber = (TextView) rootView.findViewById(R.id.tvOferr_myWantDetail);
		mTvShipTo = (TextView) rootView.findViewById(R.id.tvShipto_MyWantDetail);
		mTvShippingMethod = (TextView) rootView.findViewById(R.id.tvShippingMethod_MyWantDetail);
		mTvBuyFrom = (TextView) rootView.findViewById(R.id.tvBuy_MyWantDetail);
		mTvOfferedHelp = (TextView) rootView.findViewById(R.id.tvOfferedHelp);
		mTvUsernameWant = (TextView) rootView.findViewById(R.id.tvUsernameWant);
		mAvatar = (ImageView) rootView.findViewById(R.id.ivAvatar);

		mTvDescriptionWant = (TextView) rootView
				.findViewById(R.id.tvDescriptionWant);

		// The pager is built only when the want has at least one photo. Otherwise the no-image
		// layout is shown and the pager and page dots are hidden.
		if (mWantDetail != null && mWantDetail.getWantPhoto() != null && mWantDetail.getWantPhoto().size() > 0) {
			final ArrayList<String> photoWant = mWantDetail.getWantPhoto();
			// add swipe view
			for (int i = 0; i < photoWant.size(); i++) {
				// One FrameLayout is added per photo, so the getChildAt(0) and getChildAt(1) calls
				// below point at frames created here.
				FrameLayout frameLayout = new FrameLayout(mContext);

				frameLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// The want is stored in the application state before ImageDiscoverActivity
						// starts.
						HMBApplication.getInstance().setWantDetail(
								mWantDetail);
						gotoActivity(mContext, ImageDiscoverActivity.class);

					}
				});
				mSwipeView.addView(frameLayout);
			}

			// add image view
			ImageView i0 = new ImageView(mContext);
			i0.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Only the first photo, and the second when it exists, get an ImageView here. The
			// whole photo list is handed to SwipeImageLoader, which is registered as the
			// page-change listener.
			HMBApplication.getImageLoader().displayImage(photoWant.get(0), i0,
					new HMBImageLoadingListener(R.drawable.ic_no_image));
			if (photoWant.size() > 1) {
				// The page dots are made visible only for two or more photos. With one photo their
				// visibility is left as the layout sets it.
				mPageControl.setVisibility(View.VISIBLE);
				ImageView i1 = new ImageView(mContext);
				i1.setScaleType(ImageView.ScaleType.CENTER_CROP);
				HMBApplication.getImageLoader().displayImage(photoWant.get(1), i1,
						new HMBImageLoadingListener(R.drawable.ic_no_image));
				((FrameLayout) mSwipeView.getChildContainer().getChildAt(1))
				.addView(i1);
			}
			((FrameLayout) mSwipeView.getChildContainer().getChildAt(0))
			.addView(i0);

			mSwipeImageLoader = new SwipeImageLoader(mContext, mSwipeView,
					photoWant, true, HMBApplication.getImageLoader());
			mSwipeView.setOnPageChangedListener(mSwipeImageLoader);
			mSwipeView.setPageControl(mPageControl);

		} else {
			mLnNoImageMyWantDetail.setVisibility(View.VISIBLE);
			mPageControl.setVisibility(View.GONE);
			mSwipeView.setVisibility(View.GONE);
		}

		if (mWantDetail != null) {
			// For example, a count of 3 is formatted into the help-offered string. A count of 0
			// shows the no-one string.
			if (mWantDetail.getHelpsNumber() > 0) {
				mTvOfferedHelp.setText(String.format(getResources().getString(
						R.string.help_offered_detail_my_help), mWantDetail
						.getHelpsNumber()));
			} else {
				mTvOfferedHelp.setText(getResources().getString(R.string.no_one));
			}

			// put information
			mTvShippingMethod.setText(LocalizationUtils.localize(mWantDetail
					.getShippingMethod()));
			mTvShipTo.setText(LocalizationUtils.localize(mWantDetail.getShipTo()));
			mTvBuyFrom.setText(LocalizationUtils.localizeList(mWantDetail.getBuyFrom()));

			// With no price currency, the offer text is left as the layout sets it.
			if (mWantDetail.getPriceCurrency() != null) {
				mTvOfferNumber.setText(Utils.makeOfferPriceStringV2(
						mWantDetail, mContext));
			}
			mTvTitleMyWantDetailItem.setText(mWantDetail.getTitle());
			if (mWantDetail.getDeliverDate() != null)
			{
				// The delivery date is formatted through a Calendar. With a null date the field
				// keeps its layout text.
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(mWantDetail.getDeliverDate());
				String dateBefore = Utils.convertDateToString(calendar);
				//Check if delivery has changed to "No preference" then set "No preference" as meaning.
				if (dateBefore.contains("1970"))
				{
					mTvDeliverBefore.setText(getString(R.string.no_preference));
				}
				else
				{
					mTvDeliverBefore.setText(dateBefore);
				}
			}

			if (mWantDetail.getDescription() != null) {
				mTvDescriptionWant.setText(mWantDetail.getDescription());
			}

			// The profile comes only from the "userProfileDetail" argument. Without it, the name
			// and avatar are not set.
			if (mUserProfile != null) {

				if (mUserProfile.getDisplayName() != null) {
					mTvUsernameWant.setText(mUserProfile.getDisplayName());

				}

				if (mUserProfile.getProfilePicture() != null) {
					HMBApplication.getImageLoader().displayImage(mUserProfile.getProfilePicture().getUrl(), mAvatar);
				}
			}

		}
		// Registers this fragment as the update target, which sends onUpdateFragment calls here.
		mIUpdateFragment = this;

		return rootView;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (mWantDetail != null && mTvTitleTime != null) {
			// mTvTitleTime is bound by setUserVisibleHint(true), which also sets the time when it
			// runs later. A null or empty timestamp hides the time view.
			showPostedOn(mTvTitleTime, mWantDetail);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#setUserVisibleHint(boolean)
	 */
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// create toolbar with back icon and share icon similar to Discover
			// section
			View actionBarView = mActivity.getLayoutInflater().inflate(
					R.layout.layout_actionbar_detail_discover, null);
			// A fresh action-bar view is inflated every time the fragment becomes visible, and the
			// view references below point into it.
			mActionBar.setCustomView(actionBarView);
			// show the custom view only
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			ImageButton ibBack = (ImageButton) actionBarView
					.findViewById(R.id.ibBack);
			ImageButton ibShare = (ImageButton) actionBarView
					.findViewById(R.id.ibShare);
			mTvTitleTime = (TextView) actionBarView
					.findViewById(R.id.tvTitleTime);
			mTvTitle = (TextView) actionBarView.findViewById(R.id.tvTitle);
			if (mWantDetail != null) {
				showPostedOn(mTvTitleTime, mWantDetail);
			}
			ibBack.setOnClickListener(this);
			ibShare.setOnClickListener(this);
			// The time and title views share this listener, but onClick has no case for their ids,
			// so they reach the default branch.
			mTvTitleTime.setOnClickListener(this);
			mTvTitle.setOnClickListener(this);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.ibBack:
			// Both action-bar buttons act only while the fragment is attached to an activity.
			if (getActivity() != null) {
				backToFragmentPrevious(mBackToFragment);
			}

			break;

		case R.id.ibShare:
			if (getActivity() != null) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				// The dialog gets this fragment as its IActionMyHelp, so its actions come back as
				// onCopyWant or onCancelWant.
				DialogMyHelpDetailAction dialog = new DialogMyHelpDetailAction(
						DetailMyHelpFragment.this);
				dialog.show(fm, TAG_DIALOG);
			}

			break;
		// switch tab, change fragment to chat page, put value bundle
		case R.id.rlNumberOfCommend_myWantDetail: {
			Bundle data = new Bundle();
			BaseSherlockFragment baseSherlockFragment = new NegotiateFragment();
			// These are the same keys initControl reads, so the NegotiateFragment receives the
			// list position, tab and page numbers. It is then shown on page 1.
			data.putInt("positionList", mPositionList);
			
			data.putInt("tab_my_want", mTag);
			data.putInt("number_page_chat", mCurrentPageChat);
			data.putInt("number_page_confirm", mCurrentPageConfirm);
			data.putInt("number_page_completed", mCurrentPageCompleted);
			baseSherlockFragment.setArguments(data);

			mIChangePositionPage.onSwitchToPage(baseSherlockFragment, 1);
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Back to fragment previous.
	 * 
	 * @param tag
	 *            the tag
	 */
	private void backToFragmentPrevious(int tag) {
		BaseSherlockFragment baseSherlockFragment;
		// A tag of 1 leaves the help in the application state for a plain MyHelpChatFragment. Any
		// other value, including the default 0, passes the help through newInstance. Either way
		// the chat fragment goes to page 2.
		switch (tag) {
		case 1:
			baseSherlockFragment = new MyHelpChatFragment();
			HMBApplication.getInstance().setHelpMyHelp(mHelp);
			break;

		default:
			baseSherlockFragment = MyHelpChatFragment.newInstance(mHelp);
			break;
		}

		// change fragment
		mIChangePositionPage.onSwitchToPage(baseSherlockFragment, 2);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see io.fruitful.helpmebuy.ui.IActionMyHelp#onCancelWant()
	 */
	@Override
	public void onCancelWant() {
	}

	// copy this want into a new quick want, or ask the user to log in first
	@Override
	public void onCopyWant() {
		// Nothing happens if the want or the preference store is missing.
		if (mWantDetail != null
				&& HMBApplication.getInstance().mHMBPref != null) {
			// A null or empty user object id counts as logged out, and LoginActivity is started
			// for result with request code 92.
			if ((HMBApplication.getInstance().mHMBPref.getObjectIdUser() == null)
					|| HMBApplication.getInstance().mHMBPref.getObjectIdUser()
							.equalsIgnoreCase("")) {
				gotoActivityForResult(mActivity, LoginActivity.class,
						92);

			} else {
				// doCopyWant must run before QuickWantActivity starts, because it loads the want's
				// data into the application state. The activity is started with request code 93
				// and carries the copied want's object id.
				doCopyWant(mWantDetail);
				HMBApplication.getInstance().setCopyStatus(
						1);
				Intent intent = new Intent(mContext, QuickWantActivity.class);
				intent.putExtra("keyRequestCodeCreateWant", 2);
				intent.putExtra("copyWantId", mWantDetail.getObjectId());
				mActivity.startActivityForResult(intent,
						93);
			}
		}
	}

	/**
	 * Do copy want.
	 * 
	 * @param want
	 *            the want
	 */
	public void doCopyWant(Want want) {
		// Mode 0 is Context.MODE_PRIVATE. The copy's ship-to and shipping method come from the
		// saved preferences, falling back to fixed defaults; the want itself is not modified.
		SharedPreferences sharedpreferences = mContext.getSharedPreferences(
				"MyPrefs", 0);

		// check exist data shipping to
		String shipTo;
		// getString with a default would also cover a missing key. Both branches return the
		// hong-kong string when nothing is saved.
		if (sharedpreferences.contains("shiptoKey_country")) {
			shipTo = sharedpreferences.getString("shiptoKey_country",
					getString(R.string.hongkong));
		} else {
			shipTo = getString(R.string.hongkong);
		}

		// check exist data shipping method
		String shippingMethod;
		if (sharedpreferences.contains("shipingmethodKey")) {
			shippingMethod = sharedpreferences.getString("shipingmethodKey",
					getString(R.string.no_preference));
		} else {
			shippingMethod = getString(R.string.no_preference);
		}

		// Each want field is converted into the form the quick-want flow reads from the
		// application state.
		HMBApplication.getInstance().setCurrency(Utils.wantToCurrency(want));
		HMBApplication.getInstance().setCountry(new Country(shipTo, true));
		HMBApplication.getInstance();
		HMBApplication.getInstance().setShippingMethod(
				new ShippingMethod(shippingMethod, true));
		HMBApplication.getInstance().setListCountrySelected(
				Utils.wantToListSuggestBuyFrom(want));
		HMBApplication.getInstance().setCategory(Utils.wantToCategory(want));
		HMBApplication.getInstance().setTitleQuickWant(want.getTitle());
		HMBApplication.getInstance().setDescription(want.getDescription());
		// The you-tell-me flag is the inverse of isPriceRange: a want with a price range gives
		// false. The from and to prices are copied either way.
		HMBApplication.getInstance().setYouTellMe(!want.isPriceRange());
		HMBApplication.getInstance().setStartFrom(want.getPriceFrom());
		HMBApplication.getInstance().setUpto(want.getPriceTo());

		// set list photos for copy want
		HMBApplication.getInstance().setListURLWantPhoto(
				want.getWantPhoto());
		// Also carries the photo URLs and the copies count over to the new want.
		HMBApplication.getInstance().setCopyNumber((want.getCopiesNumber()));

		// The time object goes into ApplicationStore, not HMBApplication.
		ApplicationStore.getInstance().setTimeObject(Utils.wantToTimeObject(want));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see io.fruitful.helpmebuy.IUpdateFragment#onUpdateUI()
	 */
	@Override
	public void onUpdateUI() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see io.fruitful.helpmebuy.IUpdateFragment#onUpdateFragment()
	 */
	@Override
	public void onUpdateFragment() {
		// Re-reads the want from the application state and asks it to save itself in the
		// background.
		mWantDetail = HMBApplication.getInstance().getWantMyWantDetail();
		mWantDetail.saveInBackground();

	}

	/** The handle update dialog. */
	Handler handleUpdateDialog = new Handler() {

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Message 0 creates the loading dialog once and reuses it afterwards. It then shows
			// the dialog and stops outside touches from closing it.
			case 0:
				if (progressDialog == null) {
					progressDialog = new DialogLoading(mActivity);
				}
				progressDialog.show();
				progressDialog.setCanceledOnTouchOutside(false);
				break;
			case 1:
				// Message 1 dismisses the dialog only if it is showing. Any other message is
				// ignored.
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
}
