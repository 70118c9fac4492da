/*
 * Builds the detail page for one want and keeps it in step with MainActivity's handlers. onCreate
 * runs initControl, which settles the want, its list and its position and installs the back,
 * action-bar and scroll-to-top callbacks. onCreateView then builds the photo pager and fills the
 * fields through updateUI. The action bar is rebuilt each time the page becomes visible once the
 * activity and bar exist. mPositionList is the shared key: it tags the action buttons, is matched
 * by notificationAdapterWant and is passed on to the profile page. Whenever a want is found,
 * initControl picks it so that it indexes mWantDetail in mWantArrayList.
 */
package io.fruitful.helpmebuy.ui.discover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.HMBImageLoadingListener;
import io.fruitful.helpmebuy.ui.IActionSheet;
import io.fruitful.helpmebuy.ui.IBackFragment;
import io.fruitful.helpmebuy.ui.IChangeActionBar;
import io.fruitful.helpmebuy.ui.IScrollToTopPage;
import io.fruitful.helpmebuy.ui.MainActivity;
import io.fruitful.helpmebuy.utils.LocalizationUtils;
import io.fruitful.helpmebuy.utils.Utils;
import io.fruitful.helpmebuy.widgets.PageControl;
import io.fruitful.helpmebuy.widgets.SwipeImageLoader;
import io.fruitful.helpmebuy.widgets.SwipeView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Discover page (position 0) showing one want of the feed: its photos, title, price, ship-to,
 * buy-from, shipping method, deliver date, description, counts and the wanter. The want is
 * App.getWantArrayDiscover().get("positionList"), or App.getWantDetail() when the arguments hold
 * "startFrom" (a search result). The favourite, help, copy and action-sheet buttons are tagged
 * with the want's position and handed to MainActivity's callOnClick*Handler methods, which read
 * the want from this page's getWantArrayList(), as they do for the Discover rows.
 */
public final class DetailDiscoverFragment extends BaseSherlockFragment implements View.OnClickListener {

	/**
	 * Null when neither the arguments nor the feed give a want; initPhotos then shows the no-image
	 * panel and updateUI leaves every field as inflated.
	 */
	private Want mWantDetail;

	private ScrollView mSvDetailDiscover;
	private SwipeView mSwipeView;
	private PageControl mPageControl;
	private SwipeImageLoader mSwipeImageLoader;
	private LinearLayout mLnNoImage;
	private ImageView mIvAvatar;
	private TextView mTvWanterDisplayName;
	private TextView mTvTitleWant;
	private TextView mTvOfferPrice;
	private TextView mTvShipTo;
	private TextView mTvBuyFrom;
	private TextView mTvShippingMethod;
	private TextView mTvDeliverBefore;
	private TextView mTvDescription;
	private TextView mTvHelpsNumber;
	private TextView mTvCopiesNumber;
	private ImageView mIvFavourite;
	private LinearLayout mLnFavourite;
	private LinearLayout mLnHelp;
	private LinearLayout mLnCopy;
	private LinearLayout mLnActionSheet;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// initControl runs here, before onCreateView, so mWantDetail and mPositionList are settled
		// by the time the views are filled.
		initControl();
	}

	@Override
	protected void initControl() {
		super.initControl();
		// Starts from the whole Discover feed; the search branch below may swap in a one-item
		// list.
		mWantArrayList = HMBApplication.getInstance().getWantArrayDiscover();
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Without this key mPositionList keeps whatever value it already had, and the range
			// check below decides whether it is usable.
			if (bundle.containsKey("positionList")) {
				mPositionList = bundle.getInt("positionList");
			}
			// Only the key's presence matters; its value is never read.
			if (bundle.containsKey("startFrom")) {
				mWantDetail = HMBApplication.getInstance().getWantDetail();
			}
		}

		if (mWantDetail == null) {
			// Guards both ends of the range: position 5 in a feed of 5 wants fails size() > 5 and
			// leaves mWantDetail null instead of throwing.
			if (mWantArrayList != null && mPositionList >= 0 && mWantArrayList.size() > mPositionList) {
				mWantDetail = mWantArrayList.get(mPositionList);
			}
		} else {
			// A want opened from a search: the action handlers need it at the tagged position of
			// this page's list, so find it in the feed or keep it in a list of its own.
			int index = indexOfWant(mWantArrayList, mWantDetail);
			// For example, a search want whose objectId matches feed entry 3 gives position 3,
			// while mWantDetail stays the search object.
			if (index >= 0) {
				mPositionList = index;
			} else {
				// This page's list then holds only the search want at index 0; the feed kept by
				// the application is not changed.
				mWantArrayList = new ArrayList<Want>();
				mWantArrayList.add(mWantDetail);
				mPositionList = 0;
			}
		}

		// Takes the same path back to the Discover list as the ibBack button.
		mIBackFragment = new IBackFragment() {

			@Override
			public void onBackFragment() {
				backToFragmentPrevious();
			}
		};

		mIChangeActionBar = new IChangeActionBar() {

			@Override
			public void onChangeActionBar() {
				// setUpActionBar dereferences both, so nothing happens until they are set.
				if (mActivity != null && mActionBar != null) {
					setUpActionBar();
				}
			}
		};

		mIScrollToTopPage = new IScrollToTopPage() {

			@Override
			public void onScrollToTop() {
				if (mSvDetailDiscover != null) {
					mSvDetailDiscover.smoothScrollTo(0, 0);
				}
			}
		};
	}

	/**
	 * Matches by objectId, so a separate Want object for the same record is still found. Returns
	 * -1 for a null list, want or objectId, and skips null entries.
	 */
	private static int indexOfWant(ArrayList<Want> wants, Want want) {
		if (wants == null || want == null || want.getObjectId() == null) {
			return -1;
		}
		for (int i = 0; i < wants.size(); i++) {
			if (wants.get(i) != null && want.getObjectId().equals(wants.get(i).getObjectId())) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_detail_discover, container, false);
		mSvDetailDiscover = (ScrollView) rootView.findViewById(R.id.svDetailDiscover);
		mSwipeView = (SwipeView) rootView.findViewById(R.id.swipe_view);
		mPageControl = (PageControl) rootView.findViewById(R.id.page_control);
		mLnNoImage = (LinearLayout) rootView.findViewById(R.id.lnNoImageDetailDiscover);
		mIvAvatar = (ImageView) rootView.findViewById(R.id.ivAvatar);
		mTvWanterDisplayName = (TextView) rootView.findViewById(R.id.tvWanterDisplayName);
		mTvTitleWant = (TextView) rootView.findViewById(R.id.tvTitleDetailDiscover);
		mTvOfferPrice = (TextView) rootView.findViewById(R.id.tvOfferPriceDetailDiscover);
		mTvShipTo = (TextView) rootView.findViewById(R.id.tvShipToDetailDiscover);
		mTvBuyFrom = (TextView) rootView.findViewById(R.id.tvBuyFromDetailDiscover);
		mTvShippingMethod = (TextView) rootView.findViewById(R.id.tvShippingMethodDetailDiscover);
		mTvDeliverBefore = (TextView) rootView.findViewById(R.id.tvDeliverBeforeDetailDiscover);
		mTvDescription = (TextView) rootView.findViewById(R.id.tvDescriptionDetailDiscover);
		mTvHelpsNumber = (TextView) rootView.findViewById(R.id.tvHelpsNumberDetailDiscover);
		mTvCopiesNumber = (TextView) rootView.findViewById(R.id.tvCopiesNumberDetailDiscover);
		mIvFavourite = (ImageView) rootView.findViewById(R.id.ivFavourite);
		mLnFavourite = (LinearLayout) rootView.findViewById(R.id.lnFavourite);
		mLnHelp = (LinearLayout) rootView.findViewById(R.id.lnHelp);
		mLnCopy = (LinearLayout) rootView.findViewById(R.id.lnCopy);
		mLnActionSheet = (LinearLayout) rootView.findViewById(R.id.lnActionSheet);

		// The avatar and the display name both lead to openWanterProfile.
		mIvAvatar.setOnClickListener(this);
		mTvWanterDisplayName.setOnClickListener(this);
		mLnFavourite.setOnClickListener(this);
		mLnHelp.setOnClickListener(this);
		mLnCopy.setOnClickListener(this);
		mLnActionSheet.setOnClickListener(this);

		initPhotos();
		updateUI();
		return rootView;
	}

	/**
	 * One page per photo; the first two are loaded now, later ones by SwipeImageLoader as the
	 * user swipes. A tap on a photo opens the full-screen viewer.
	 */
	private void initPhotos() {
		// A null or empty photo list shows the no-image panel and hides the pager and its dots.
		if (mWantDetail == null || mWantDetail.getWantPhoto() == null || mWantDetail.getWantPhoto().size() <= 0) {
			mLnNoImage.setVisibility(View.VISIBLE);
			mPageControl.setVisibility(View.GONE);
			mSwipeView.setVisibility(View.GONE);
			return;
		}
		mLnNoImage.setVisibility(View.GONE);
		ArrayList<String> photoWant = mWantDetail.getWantPhoto();
		// Every page frame is added first so the pager knows the full count; each tap stores the
		// want in the application before opening ImageDiscoverActivity.
		for (int i = 0; i < photoWant.size(); i++) {
			FrameLayout frameLayout = new FrameLayout(mContext);
			frameLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					HMBApplication.getInstance().setWantDetail(mWantDetail);
					gotoActivity(mContext, ImageDiscoverActivity.class);
				}
			});
			mSwipeView.addView(frameLayout);
		}

		ImageView i0 = new ImageView(mContext);
		i0.setScaleType(ImageView.ScaleType.CENTER_CROP);
		HMBApplication.getImageLoader().displayImage(photoWant.get(0), i0,
				new HMBImageLoadingListener(R.drawable.ic_no_image));
		((FrameLayout) mSwipeView.getChildContainer().getChildAt(0)).addView(i0);
		// The dots appear only with two or more photos; a single photo gives one page and hides
		// them.
		if (photoWant.size() > 1) {
			mPageControl.setVisibility(View.VISIBLE);
			ImageView i1 = new ImageView(mContext);
			i1.setScaleType(ImageView.ScaleType.CENTER_CROP);
			HMBApplication.getImageLoader().displayImage(photoWant.get(1), i1,
					new HMBImageLoadingListener(R.drawable.ic_no_image));
			((FrameLayout) mSwipeView.getChildContainer().getChildAt(1)).addView(i1);
		} else {
			mPageControl.setVisibility(View.GONE);
		}
		mSwipeImageLoader = new SwipeImageLoader(mContext, mSwipeView, photoWant, true,
				HMBApplication.getImageLoader());
		mSwipeView.setOnPageChangedListener(mSwipeImageLoader);
		mSwipeView.setPageControl(mPageControl);
	}

	/** Fills the texts, counts, favourite star and action tags from mWantDetail. */
	private void updateUI() {
		// A null title view means onCreateView has not run yet, so a notification arriving earlier
		// only updates the fields.
		if (mWantDetail == null || mTvTitleWant == null) {
			return;
		}
		mTvWanterDisplayName.setText(mWantDetail.getWanterDisplayName());
		// With no picture URL the avatar keeps the image from the layout.
		if (mWantDetail.getUserProfilePicture() != null && !"".equals(mWantDetail.getUserProfilePicture())) {
			HMBApplication.getImageLoader().displayImage(mWantDetail.getUserProfilePicture(), mIvAvatar,
					new HMBImageLoadingListener(R.drawable.male_placeholder));
		}
		mTvTitleWant.setText(mWantDetail.getTitle());
		mTvOfferPrice.setText(Utils.makeOfferPriceString(mWantDetail, mContext));

		// With extra info "E" and a ship-to localized to "S" the text is "E, S"; with a null
		// ship-to it becomes "E, ".
		String shipTo = mWantDetail.getShipTo() != null ? LocalizationUtils.localize(mWantDetail.getShipTo()) : "";
		if (mWantDetail.getExtraInfo() != null && !"".equals(mWantDetail.getExtraInfo())) {
			shipTo = mWantDetail.getExtraInfo() + ", " + shipTo;
		}
		mTvShipTo.setText(shipTo);
		// A null or empty buy-from reads as no preference; otherwise the list is localized as a
		// whole.
		if (mWantDetail.getBuyFrom() != null && !"".equals(mWantDetail.getBuyFrom())) {
			mTvBuyFrom.setText(LocalizationUtils.localizeList(mWantDetail.getBuyFrom()));
		} else {
			mTvBuyFrom.setText(getString(R.string.no_preference));
		}
		// A null method leaves whatever text the view already shows.
		if (mWantDetail.getShippingMethod() != null) {
			mTvShippingMethod.setText(LocalizationUtils.localize(mWantDetail.getShippingMethod()));
		}

		// A deliver date in 1970 is how "no preference" is stored.
		mTvDeliverBefore.setText(getString(R.string.no_preference));
		// The default is set first, so a null date, a null string from convertDateToString or one
		// containing "1970" all end as no preference.
		if (mWantDetail.getDeliverDate() != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(mWantDetail.getDeliverDate());
			String dateBefore = Utils.convertDateToString(calendar);
			if (dateBefore != null && !dateBefore.contains("1970")) {
				mTvDeliverBefore.setText(dateBefore);
			}
		}

		// A blank or whitespace-only description hides the view; a non-blank one is shown
		// untrimmed.
		if (mWantDetail.getDescription() != null && !"".equals(mWantDetail.getDescription().trim())) {
			mTvDescription.setText(mWantDetail.getDescription());
			mTvDescription.setVisibility(View.VISIBLE);
		} else {
			mTvDescription.setVisibility(View.GONE);
		}

		// Both strings are format patterns that take the count as their argument.
		mTvHelpsNumber.setText(String.format(getString(R.string.help_offered_detail_my_help),
				mWantDetail.getHelpsNumber()));
		mTvCopiesNumber.setText(String.format(getString(R.string.copied_times),
				mWantDetail.getCopiesNumber()));
		mIvFavourite.setImageResource(mWantDetail.isFavorite() ? R.drawable.star_icon_active
				: R.drawable.ic_favourite);

		// Re-tagged on each refresh, so the buttons carry the same position that
		// notificationAdapterWant matches.
		mLnFavourite.setTag(mPositionList);
		mLnHelp.setTag(mPositionList);
		mLnCopy.setTag(mPositionList);
		mLnActionSheet.setTag(mPositionList);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The pager may have made this page visible before it was attached.
		if (getUserVisibleHint()) {
			setUpActionBar();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && mActivity != null && mActionBar != null) {
			setUpActionBar();
		}
	}

	/** Back arrow, posted time and the share button that opens the want's action sheet. */
	private void setUpActionBar() {
		// A fresh view is inflated on each call and replaces the previous custom view, along with
		// its listeners.
		View actionBarView = mActivity.getLayoutInflater().inflate(R.layout.layout_actionbar_detail_discover, null);
		mActionBar.setCustomView(actionBarView);
		// show the custom view only
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ImageButton ibBack = (ImageButton) actionBarView.findViewById(R.id.ibBack);
		ImageButton ibShare = (ImageButton) actionBarView.findViewById(R.id.ibShare);
		TextView tvTitleTime = (TextView) actionBarView.findViewById(R.id.tvTitleTime);
		ibBack.setOnClickListener(this);
		// Tagged like the action-sheet button, since both go to callOnClickWantHandler.
		ibShare.setTag(mPositionList);
		ibShare.setOnClickListener(this);
		// The posted time shows only when the want has a non-empty updated-at string; otherwise
		// the view is hidden.
		if (mWantDetail != null && mWantDetail.getUpdatedAtString() != null
				&& !"".equals(mWantDetail.getUpdatedAtString())) {
			tvTitleTime.setText(getString(R.string.title_posted_on) + " " + mWantDetail.getUpdatedAtString());
			tvTitleTime.setVisibility(View.VISIBLE);
		} else {
			tvTitleTime.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ibBack:
			// Skipped once the fragment is detached from its activity.
			if (getActivity() != null) {
				backToFragmentPrevious();
			}
			break;
		case R.id.ivAvatar:
		case R.id.tvWanterDisplayName:
			openWanterProfile();
			break;
		case R.id.lnFavourite:
			// In any activity other than MainActivity these buttons do nothing.
			if (mActivity instanceof MainActivity) {
				((MainActivity) mActivity).callOnClickFavouriteHandler(view);
			}
			break;
		case R.id.lnHelp:
			if (mActivity instanceof MainActivity) {
				((MainActivity) mActivity).callOnClickHelpHandler(view);
			}
			break;
		case R.id.lnCopy:
			if (mActivity instanceof MainActivity) {
				((MainActivity) mActivity).callOnClickCopyHandler(view);
			}
			break;
		case R.id.lnActionSheet:
		case R.id.ibShare:
			if (mActivity instanceof MainActivity) {
				((MainActivity) mActivity).callOnClickWantHandler(view);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The profile comes back here (its origin 0, "fromDetailHelpFragment") at the same position.
	 */
	private void openWanterProfile() {
		// Without a wanter id there is no profile to open.
		if (mWantDetail == null || mWantDetail.getWanterId() == null) {
			return;
		}
		OtherUserProfileFragment fragment = new OtherUserProfileFragment();
		Bundle data = new Bundle();
		data.putString("userId", mWantDetail.getWanterId());
		data.putInt("fromDetailHelpFragment", 0);
		// The position goes with the profile page so it can come back to this same want.
		data.putInt("positionList", mPositionList);
		fragment.setArguments(data);
		mIChangePositionPage.onSwitchToPage(fragment, 0);
	}

	private void backToFragmentPrevious() {
		// DiscoverFragment gets a null action sheet when the activity does not implement
		// IActionSheet.
		IActionSheet iActionSheet = mActivity instanceof IActionSheet ? (IActionSheet) mActivity : null;
		// Rebuilt from the application's feed, not from mWantArrayList, so a one-item search list
		// is dropped on the way back.
		DiscoverFragment discoverFragment = DiscoverFragment.newInstance(
				HMBApplication.getInstance().getWantArrayDiscover(), iActionSheet);
		mIChangePositionPage.onSwitchToPage(discoverFragment, 0);
	}

	/**
	 * MainActivity reports a changed want (favourite added or removed, copies counted) here, as
	 * it does to the Discover list.
	 */
	@Override
	public void notificationAdapterWant(Want want, int postion) {
		super.notificationAdapterWant(want, postion);
		// Only a change at this page's position counts: a report for position 3 refreshes the page
		// when mPositionList is 3 and is ignored for any other position.
		if (want != null && postion == mPositionList) {
			// The size check matters for the search case, whose list has only index 0.
			if (mWantArrayList != null && mWantArrayList.size() > postion) {
				mWantArrayList.set(postion, want);
			}
			mWantDetail = want;
			updateUI();
		}
	}
}
