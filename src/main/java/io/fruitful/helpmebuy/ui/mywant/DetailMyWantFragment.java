package io.fruitful.helpmebuy.ui.mywant;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.IUpdateFragment;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.HMBImageLoadingListener;
import io.fruitful.helpmebuy.ui.IActionMyWant;
import io.fruitful.helpmebuy.ui.IBackFragment;
import io.fruitful.helpmebuy.ui.IChangeStateMessage;
import io.fruitful.helpmebuy.ui.IFinishDialog;
import io.fruitful.helpmebuy.ui.discover.ImageDiscoverActivity;
import io.fruitful.helpmebuy.ui.mywant.chat.MyWantChatFragment;
import io.fruitful.helpmebuy.ui.mywant.chat.NegotiateFragment;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.LocalizationUtils;
import io.fruitful.helpmebuy.utils.Utils;
import io.fruitful.helpmebuy.widgets.PageControl;
import io.fruitful.helpmebuy.widgets.SwipeImageLoader;
import io.fruitful.helpmebuy.widgets.SwipeView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

final public class DetailMyWantFragment extends BaseSherlockFragment implements
		View.OnClickListener, IActionMyWant, IUpdateFragment, IFinishDialog {

	private static final String KEY_CONTENT = "DetailMyWantFragment:Content";

	private static final String TAG = "DetailMyWantFragment";

	public static DetailMyWantFragment newInstance(
			ArrayList<Want> listWantDiscover, int position) {
		DetailMyWantFragment fragment = new DetailMyWantFragment();
		Bundle data = new Bundle();
		data.putInt("positionList", position);
		HMBApplication.getInstance().setWantArrayDiscover(listWantDiscover);
		fragment.setArguments(data);
		return fragment;
	}

	public static DetailMyWantFragment newInstance(int numberPageChat,
			int numberPageConfirm, int numberPageComplete, Want wantDetail) {
		DetailMyWantFragment detailMyWantFragment = new DetailMyWantFragment();
		Bundle data = new Bundle();
		data.putInt("number_page_chat", numberPageChat);
		data.putInt("number_page_confirm", numberPageConfirm);
		data.putInt("number_page_completed", numberPageComplete);
		data.putParcelable("wantDetail", wantDetail);
		detailMyWantFragment.setArguments(data);
		return detailMyWantFragment;
	}

	public static DetailMyWantFragment newInstance(int numberPageChat,
			int numberPageConfirm, int numberPageComplete, Want wantDetail,
			int keyLoad) {
		DetailMyWantFragment detailMyWantFragment = new DetailMyWantFragment();
		Bundle data = new Bundle();
		data.putInt("loadAgainNegotiateMyWant", keyLoad);
		data.putInt("number_page_chat", numberPageChat);
		data.putInt("number_page_confirm", numberPageConfirm);
		data.putInt("number_page_completed", numberPageComplete);
		data.putParcelable("wantDetail", wantDetail);
		detailMyWantFragment.setArguments(data);
		return detailMyWantFragment;
	}

	private PageControl mPageControl;
	private SwipeView mSwipeView;
	private SwipeImageLoader mSwipeImageLoader;

	private RelativeLayout mRlNoNeedMore;

	private TextView mTvNumberHelper;

	private TextView mTvOfferedHelp;

	private RelativeLayout mRlCancelled;

	private RelativeLayout mRlLoading;

	private TextView mTvNumberOfCommendUnread;

	private RelativeLayout mRlShowShare;

	private RelativeLayout mRlSuspend;

	private Want mWantDetail;

	private TextView mTvTitleMyWantDetailItem;

	private TextView mTvCopiesNumber;

	private TextView mTvBuyFrom;

	private TextView mTvShipTo;

	private TextView mTvTitle;

	private TextView mTvTitleTime;

	private RelativeLayout mRlCompleted;

	private TextView mTvShippingMethod;

	private TextView mTvOfferNumber;

	private TextView mTvDeliverBefore;

	private RelativeLayout mRLHelp;

	private boolean isVisibleRLHelp;

	private TextView mTvAccountName;

	private LinearLayout mLnNoImageMyWantDetail;

	private int			mCurrentPageChat;

	private int			mCurrentPageConfirm;

	private int			mCurrentPageCompleted;

	private boolean		isCancelWant;

	private int			mTag;

	private int			mBackToFragment;

	/** Lists of wants for each My Want tab */
	private ArrayList<ArrayList<Want>>	mArrayHashMapMyWant;

	private DialogLoading		progressDialog;

	// 0 shows the loading dialog, 1 dismisses it
	Handler						handleUpdateDialog				= new Handler() {
																	@Override
																	public void handleMessage(Message msg) {
																		switch (msg.what) {
																			case 0:
																				if (progressDialog == null) {
																					progressDialog = new DialogLoading(
																							mActivity);
																				}
																				progressDialog
																						.show();
																				progressDialog
																						.setCanceledOnTouchOutside(false);
																				break;
																			case 1:

																				if (progressDialog != null
																						&& progressDialog
																								.isShowing()) {
																					progressDialog
																							.dismiss();
																				}

																				break;
																			default:
																				break;
																		}
																		super.handleMessage(msg);
																	}
																};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		initControl();
	}

	@Override
	protected void initControl() {
		super.initControl();
		mLoadAgain = 0;
		Bundle bundle = getArguments();

		mArrayHashMapMyWant = HMBApplication.getInstance()
				.getArrayHashMapMyWant();

		mHelp = HMBApplication.getInstance().getHelpMyWant();
		mWantDetail = HMBApplication.getInstance().getWantDetail();
		if (bundle != null) {
			// get the position of the item was selected in the list
			if (bundle.containsKey("positionList")) {
				mPositionList = bundle.getInt("positionList");
			}
			// get the current page of the tab ( first page)
			if (bundle.containsKey("number_page_chat")) {
				mCurrentPageChat = bundle.getInt("number_page_chat");
			}

			// get the current page of the tab ( first page)
			if (bundle.containsKey("number_page_confirm")) {
				mCurrentPageConfirm = bundle.getInt("number_page_confirm");
			}

			// get the current page of the tab ( first page)
			if (bundle.containsKey("number_page_completed")) {
				mCurrentPageCompleted = bundle.getInt("number_page_completed");
			}

			// get the current tab selected of MyWant Fragment
			if (bundle.containsKey("tab_my_want")) {
				mTag = bundle.getInt("tab_my_want");

				if (mTag == 0 && getHashMapMyWant(mArrayHashMapMyWant, 0) != null
						&& getHashMapMyWant(mArrayHashMapMyWant, 0).size() > mPositionList) {
					mWantDetail = getHashMapMyWant(mArrayHashMapMyWant, 0).get(mPositionList);
				} else if (mTag == 1
						&& getHashMapMyWant(mArrayHashMapMyWant, 1) != null
						&& getHashMapMyWant(mArrayHashMapMyWant, 1).size() > mPositionList) {
					mWantDetail = getHashMapMyWant(mArrayHashMapMyWant, 1).get(mPositionList);
				} else if (mTag == 2
						&& getHashMapMyWant(mArrayHashMapMyWant, 2) != null
						&& getHashMapMyWant(mArrayHashMapMyWant, 2).size() > mPositionList) {
					mWantDetail = getHashMapMyWant(mArrayHashMapMyWant, 2).get(mPositionList);
				}

			} else if (bundle.containsKey("fragmentReplace")) {
				mBackToFragment = bundle.getInt("fragmentReplace");
				mWantDetail = HMBApplication.getInstance().getWantMyWantDetail();

				if (bundle.containsKey("fromChatFragment")) {
					isVisibleRLHelp = true;
				}
			}

			if (bundle.containsKey("startFrom")) {
				mWantDetail = HMBApplication.getInstance().getWantDetail();
				mCurrentPageConfirm = HMBApplication.getInstance()
						.getCurrentPageConfirm();
				mCurrentPageCompleted = HMBApplication.getInstance()
						.getCurrentPageComplete();
				mCurrentPageChat = HMBApplication.getInstance()
						.getCurrentPageChat();
			}

			if (bundle.containsKey("wantDetail")) {
				mWantDetail = bundle.getParcelable("wantDetail");
			}

			if (bundle.containsKey("searchWants")) {
				mWantDetail = HMBApplication.getInstance().getWantDetail();
			}

			if (bundle.containsKey("loadAgainNegotiateMyWant")) {
				mLoadAgain = bundle.getInt("loadAgainNegotiateMyWant");
				mWantDetail = HMBApplication.getInstance()
						.getWantMyWantDetail();
				ParseQuery<Help> queryHelp = Help.getQuery();
				queryHelp.whereEqualTo("wanterId",
						HMBApplication.getInstance().mHMBPref.getObjectIdUser());
				queryHelp.whereEqualTo("wantId",
						mWantDetail.getObjectId());
				queryHelp.findInBackground(new FindCallback<Help>() {
					@Override
					public void done(List<Help> helps, ParseException parseException) {
						if (helps != null && helps.size() > 0) {
							int countMessage = 0;
							for (Help help : helps) {
								countMessage += help
										.getNumberUnreadMessageWanter();
							}
							mWantDetail
									.setNumberUnreadMessage(countMessage);
							if (mTvNumberOfCommendUnread != null) {
								if (mWantDetail
										.getNumberUnreadMessage() > 0) {
									mTvNumberOfCommendUnread
											.setText(mWantDetail
													.getNumberUnreadMessage()
													+ "");
									mTvNumberOfCommendUnread.setVisibility(View.VISIBLE);
								} else {
									mTvNumberOfCommendUnread.setVisibility(View.INVISIBLE);
								}
							}
						}
					}
				});
			}
		}

		mIChangeStateMessage = new IChangeStateMessage() {
			@Override
			public void onUpdateState() {
				Log.i(TAG, "######onUpdateState 1#####");
				if (mWantDetail != null
						&& HMBApplication.getInstance().getWantDetail() != null
						&& HMBApplication.getInstance().getWantDetail()
								.getObjectId()
								.equals(mWantDetail.getObjectId())) {
					mWantDetail = HMBApplication.getInstance().getWantDetail();
					updateUI();
					Log.i(TAG, "######onUpdateState 2#####");
				}

				if (mWantDetail != null
						&& HMBApplication.getInstance().getWantMyWantDetail() != null
						&& HMBApplication.getInstance().getWantMyWantDetail()
								.getObjectId()
								.equals(mWantDetail.getObjectId())) {
					mWantDetail = HMBApplication.getInstance()
							.getWantMyWantDetail();
					ParseQuery<Help> queryHelp = Help.getQuery();
					queryHelp.whereEqualTo("wanterId",
							HMBApplication.getInstance().mHMBPref
									.getObjectIdUser());
					queryHelp.whereEqualTo("wantId",
							mWantDetail.getObjectId());
					queryHelp.findInBackground(new FindCallback<Help>() {

						@Override
						public void done(List<Help> objects, ParseException e) {
							if (objects != null && objects.size() > 0) {
								int countMessage = 0;
								for (Help help : objects) {
									countMessage += help
											.getNumberUnreadMessageWanter();
								}
								mWantDetail
										.setNumberUnreadMessage(countMessage);
								if (mTvNumberOfCommendUnread != null) {
									if (mWantDetail
											.getNumberUnreadMessage() > 0) {
										mTvNumberOfCommendUnread
												.setText(mWantDetail
														.getNumberUnreadMessage()
														+ "");
										mTvNumberOfCommendUnread.setVisibility(View.VISIBLE);
									} else {
										mTvNumberOfCommendUnread.setVisibility(View.INVISIBLE);
									}
								}
							}
							updateUI();
						}
					});
					Log.i(TAG, "######onUpdateState 3#####");
				}
			}
		};

		mIBackFragment = new IBackFragment() {

			@Override
			public void onBackFragment() {
				backToFragmentPrevious(mBackToFragment);
			}
		};

	}

	private void updateUI() {
		if (mWantDetail != null) {
			if (mWantDetail.getHelpsNumber() > 0) {
				if (mTvNumberHelper != null) {
					if (mWantDetail.getHelpsNumber() == 1) {
						mTvNumberHelper.setText(getResources().getString(
								R.string.one_person));
						mRlShowShare.setVisibility(View.VISIBLE);
					} else {
						mTvNumberHelper
								.setText(mWantDetail.getHelpsNumber()
										+ " "
										+ getResources().getString(
												R.string.people));
						mRlShowShare.setVisibility(View.VISIBLE);
					}
				}
				if (mRlShowShare != null) {
					mRlShowShare.setVisibility(View.VISIBLE);
				}
			} else {
				if (mTvNumberHelper != null) {
					mTvNumberHelper.setText(getResources().getString(
							R.string.no_one));
				}
				if (mRlShowShare != null) {
					mRlShowShare.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the MyWant_Detail Layout
		View rootView = inflater.inflate(R.layout.layout_mywant_detail, container, false);
		mPageControl = (PageControl) rootView.findViewById(R.id.page_control);
		mSwipeView = (SwipeView) rootView.findViewById(R.id.swipe_view);

		mRLHelp = (RelativeLayout) rootView.findViewById(R.id.layoutHelp);

		if (isVisibleRLHelp) {
			mRLHelp.setVisibility(View.GONE);
			isVisibleRLHelp = false;
		}

		mTvDeliverBefore = (TextView) rootView
				.findViewById(R.id.tvDeliverBefore_MyWantDetail);

		mRlShowShare = (RelativeLayout) rootView
				.findViewById(R.id.rlNumberOfCommend_myWantDetail);
		mRlShowShare.setOnClickListener(this);
		mLnNoImageMyWantDetail = (LinearLayout) rootView
				.findViewById(R.id.lnNoImageMyWantDetail);
		mTvTitleMyWantDetailItem = (TextView) rootView
				.findViewById(R.id.tvTitleMyWantDetailItem);
		mTvOfferNumber = (TextView) rootView
				.findViewById(R.id.tvOferr_myWantDetail);

		mTvCopiesNumber = (TextView) rootView
				.findViewById(R.id.tvCopiesNumber);

		mTvShipTo = (TextView) rootView.findViewById(R.id.tvShipto_MyWantDetail);

		mTvShippingMethod = (TextView) rootView
				.findViewById(R.id.tvShippingMethod_MyWantDetail);

		mTvBuyFrom = (TextView) rootView.findViewById(R.id.tvBuy_MyWantDetail);

		// Number people participant
		mTvNumberHelper = (TextView) rootView
				.findViewById(R.id.tvNumberOfHelp_myWantDetail);

		mTvOfferedHelp = (TextView) rootView.findViewById(R.id.tvOfferedHelp);
		
		mTvOfferedHelp.setOnClickListener(this);

		mTvNumberOfCommendUnread = (TextView) rootView
				.findViewById(R.id.tvNumberOfCommend_myWantDetail);

		mRlCancelled = (RelativeLayout) rootView
				.findViewById(R.id.rlCancelledMyWantDetail);
		mRlCompleted = (RelativeLayout) rootView
				.findViewById(R.id.rlCompleteMyWantDetail);

		mRlSuspend = (RelativeLayout) rootView
				.findViewById(R.id.rlSupspendMyWantDetail);

		// find layout shown when no more helpers are needed
		mRlNoNeedMore = (RelativeLayout) rootView.findViewById(R.id.rlNeedNoMore);

		if (mWantDetail == null || mWantDetail.getWantPhoto() == null
				|| mWantDetail.getWantPhoto().size() <= 0) {
			mLnNoImageMyWantDetail.setVisibility(View.VISIBLE);
			mPageControl.setVisibility(View.GONE);
			mSwipeView.setVisibility(View.GONE);
		} else {
			ArrayList<String> photoWant = mWantDetail.getWantPhoto();
			for (int i = 0; i < photoWant.size(); i++) {
				FrameLayout frameLayout = new FrameLayout(mContext);
				frameLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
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
			if (photoWant.size() > 1) {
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
			mSwipeImageLoader = new SwipeImageLoader(mContext, mSwipeView, photoWant, true, HMBApplication.getImageLoader());
			mSwipeView.setOnPageChangedListener(mSwipeImageLoader);
			mSwipeView.setPageControl(mPageControl);
		}
		if (mWantDetail != null) {
			// Number People Copies
			mTvCopiesNumber.setText(String.format(getResources().getString(R.string.copied_times), mWantDetail.getCopiesNumber()));
			// Number Helper
			if (mWantDetail.getHelpsNumber() > 0) {
				if (mWantDetail.getHelpsNumber() == 1) {
					mTvNumberHelper.setText(getResources().getString(
							R.string.one_person));
					mRlShowShare.setVisibility(View.VISIBLE);
				} else {
					mTvNumberHelper
							.setText(mWantDetail.getHelpsNumber()
									+ " "
									+ getResources()
											.getString(R.string.people));
					mRlShowShare.setVisibility(View.VISIBLE);
				}
			} else {
				mTvNumberHelper.setText(getResources().getString(R.string.no_one));
				mRlShowShare.setVisibility(View.GONE);
			}

			// Display Shipping Method
			mTvShippingMethod.setText(LocalizationUtils.localize(mWantDetail.getShippingMethod()));
			// Display Ship to
			mTvShipTo.setText(LocalizationUtils.localize(mWantDetail.getShipTo()));
			// Display Buy from
			mTvBuyFrom.setText(LocalizationUtils.localizeList((mWantDetail.getBuyFrom())));
			// Display Wanted Price
			if (mWantDetail.getPriceCurrency() != null) {
				mTvOfferNumber.setText(Utils.makeOfferPriceString(mWantDetail, mContext));
			}
			// Display Title of want which you created
			mTvTitleMyWantDetailItem.setText(mWantDetail.getTitle());

			if (mWantDetail.getNumberUnreadMessage() == 0) {
				mTvNumberOfCommendUnread.setVisibility(View.INVISIBLE);
			} else {
				mTvNumberOfCommendUnread.setVisibility(View.VISIBLE);
				mTvNumberOfCommendUnread.setText(""
						+ mWantDetail.getNumberUnreadMessage());
			}

			if (mWantDetail.getDeliverDate() != null) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(mWantDetail.getDeliverDate());
				String dateBefore = Utils.convertDateToString(calendar);
				if (dateBefore.contains("1970")) {
					mTvDeliverBefore.setText(getString(R.string.no_preference));
				} else {
					mTvDeliverBefore.setText(dateBefore);
				}
			}
			
			mRlCompleted.setVisibility(View.GONE);
			mRlCancelled.setVisibility(View.GONE);
			mRlSuspend.setVisibility(View.GONE);
			
			if (mWantDetail.has("isSuspended")
					&& mWantDetail.isSuspended()) {
				mRlCompleted.setVisibility(View.GONE);
				mRlSuspend.setVisibility(View.VISIBLE);
				mRlCancelled.setVisibility(View.GONE);
			}

			if (mWantDetail.isNeedNoMorehelper()) {
				mRlNoNeedMore.setVisibility(View.VISIBLE);
				mRlCompleted.setVisibility(View.GONE);
				mRlSuspend.setVisibility(View.GONE);
				mRlCancelled.setVisibility(View.GONE);
			} else {
				// status 4: want cancelled
				if (mWantDetail.getStatus() == 4) {
					mRlCompleted.setVisibility(View.GONE);
					mRlSuspend.setVisibility(View.GONE);
					mRlCancelled.setVisibility(View.VISIBLE);
				} else {
					ParseQuery<Help> helpParseQuery = Help.getQuery();
					helpParseQuery.whereEqualTo("wantId",
							mWantDetail.getObjectId());
					helpParseQuery.findInBackground(new FindCallback<Help>() {

						@Override
						public void done(List<Help> objects, ParseException e) {
							handleUpdateDialog
									.sendEmptyMessage(1);
							if (e == null) {
								if (objects != null && objects.size() > 0) {
									for (Help item : objects) {
										// help statuses 9, 10 and 11 mark a completed want
										switch (item.getHelpStatus()) {
										case 9:
										case 10:
										case 11:
											mRlCompleted.setVisibility(View.VISIBLE);
											mRlSuspend.setVisibility(View.GONE);
											mRlCancelled.setVisibility(View.GONE);
											break;
										}
									}
								}
							}
						}

					});
				}
			}
		}

		mIUpdateFragment = this;

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mWantDetail != null && mTvTitleTime != null) {
			showPostedOn(mTvTitleTime, mWantDetail);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			View actionBarView = mActivity.getLayoutInflater().inflate(
					R.layout.layout_actionbar_detail_discover, null);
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
			mTvTitleTime.setOnClickListener(this);
			mTvTitle.setOnClickListener(this);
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
		case R.id.ibBack:
			if (getActivity() != null) {
				backToFragmentPrevious(mBackToFragment);
			}
			break;

		case R.id.ibShare:
			DialogMyWantDetailAction dialogAction = new DialogMyWantDetailAction(
					mActivity, mWantDetail, this, this);
			dialogAction.show();
			break;

		case R.id.rlNumberOfCommend_myWantDetail:
			Bundle data = new Bundle();
			BaseSherlockFragment baseSherlockFragment = new NegotiateFragment();
			data.putInt("positionList", mPositionList);
			data.putInt("tab_my_want", mTag);
			data.putInt("number_page_chat", mCurrentPageChat);
			data.putInt("number_page_confirm", mCurrentPageConfirm);
			data.putInt("number_page_completed", mCurrentPageCompleted);
			data.putParcelable("wantDetail", mWantDetail);
			baseSherlockFragment.setArguments(data);
			mIChangePositionPage.onSwitchToPage(baseSherlockFragment, 1);
			break;

		default:
			break;
		}
	}

	private void backToFragmentPrevious(int backToFragment) {
		BaseSherlockFragment baseSherlockFragment = null;
		switch (backToFragment) {
		case 1: {
			Bundle data = new Bundle();
			baseSherlockFragment = new MyWantChatFragment();
			HMBApplication.getInstance().setHelpMyWant(mHelp);
			data.putInt("tab_my_want", mTag);
			data.putInt("positionList", mPositionList);
			data.putInt("number_page_chat", mCurrentPageChat);
			data.putInt("number_page_confirm", mCurrentPageConfirm);
			data.putInt("number_page_completed", mCurrentPageCompleted);
			data.putParcelable("wantDetail", mWantDetail);
			data.putInt("loadAgainNegotiateMyWant", mLoadAgain);
			baseSherlockFragment.setArguments(data);
		}

			break;

		default:
			baseSherlockFragment = MyWantFragment.newInstance(
					mCurrentPageChat,
					mCurrentPageConfirm,
					mCurrentPageCompleted,
					isCancelWant,
					mLoadAgain);
			break;
		}
		mIChangePositionPage.onSwitchToPage(baseSherlockFragment, 1);
	}

	@Override
	public void onCancelWant() {
		mRlCancelled.setVisibility(View.VISIBLE);
		mRlCompleted.setVisibility(View.GONE);
		mRlSuspend.setVisibility(View.GONE);
		mRlNoNeedMore.setVisibility(View.GONE);
		isCancelWant = true;
	}

	@Override
	public void onResumWant(boolean status) {
		if (status) {
			mRlSuspend.setVisibility(View.VISIBLE);
			mRlCompleted.setVisibility(View.GONE);
			mRlCancelled.setVisibility(View.GONE);
		} else {
			mRlSuspend.setVisibility(View.GONE);
		}
	}

	@Override
	public void onEditWant(Want want) {
		if (want != null) {
			mWantDetail = want;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DetailMyWantFragment detailMyWantFragment = new DetailMyWantFragment();
					Bundle data = new Bundle();
					data.putInt("number_page_chat", mCurrentPageChat);
					data.putInt("number_page_confirm", mCurrentPageConfirm);
					data.putInt("number_page_completed", mCurrentPageCompleted);
					data.putParcelable("wantDetail", mWantDetail);
					detailMyWantFragment.setArguments(data);
					mIChangePositionPage.onSwitchToPage(detailMyWantFragment, 1);
					Toast.makeText(mActivity,
							mActivity.getString(R.string.edit_want_message), Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	@Override
	public void onUpdateUI() {
		// Do Nothing
	}

	@Override
	public void onUpdateFragment() {
		mWantDetail = HMBApplication.getInstance().getWantMyWantDetail();
		mTvCopiesNumber.setText(String.format(getResources().getString(R.string.copied_times), mWantDetail.getCopiesNumber()));
		mWantDetail.saveInBackground();
	}

	@Override
	public void onFinishDialog() {
		handleUpdateDialog
				.sendEmptyMessage(0);
		final boolean previousNeedNoMore = mWantDetail.isNeedNoMorehelper();
		mWantDetail.setNeedNoMoreHelper(true);
		mWantDetail.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					handleUpdateDialog
							.sendEmptyMessage(1);
					mRlNoNeedMore.setVisibility(View.VISIBLE);
				} else {
					handleUpdateDialog
							.sendEmptyMessage(1);
					mWantDetail.setNeedNoMoreHelper(previousNeedNoMore);
					if (mActivity != null) {
						Toast.makeText(mActivity, e.getMessage(),
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

}
