/*
 * Shows the purchase order linked to the help record held by the application, and lets the helper
 * move that help to new status codes. onCreateView binds the views and shows an initial product
 * list. It then calls initData, which looks up the PurchaseOrder whose helpId matches the help,
 * fills the text fields, and replaces the list with that order's ProductItems. Each status button
 * writes a new status on mHelp and saves it in the background, restoring the old value if the save
 * fails. On success it runs SendChatMessageStatusTask, which stores a chat message, updates
 * counters and calls the chat status function. All of these paths share handleUpdateDialog:
 * message 0 shows the loading dialog and message 1 dismisses it.
 */
package io.fruitful.helpmebuy.ui.myhelp.placeorder;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.ProductItem;
import io.fruitful.helpmebuy.model.PurchaseOrder;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.IBackFragment;
import io.fruitful.helpmebuy.ui.mywant.placeorder.IPurchaseOrder;
import io.fruitful.helpmebuy.utils.ChatUtils;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.HMBNetworkUtils;
import io.fruitful.helpmebuy.utils.QueryUtils;
import io.fruitful.helpmebuy.utils.TimeUtils;
import io.fruitful.helpmebuy.utils.Utils;
import io.fruitful.helpmebuy.widgets.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles its own button clicks and the action-bar back and share buttons, which
 * setUserVisibleHint wires to this same listener.
 */
public final class DetailPurchaseOderFragment extends BaseSherlockFragment implements
        View.OnClickListener,IPurchaseOrder {
    private static final String KEY_CONTENT = "PurchaseOderFragment:Content";
    private static final String TAG = "PurchaseOderFragment";
	/**
	 * Divider views between pairs of action buttons; statusUIPurchaseOrder toggles them together
	 * with the buttons so the visible buttons are separated correctly.
	 */
	private View mVCanCelOrderPay, mVPayReceivedRefund, mVReceivedRefundAskForRefund,
			mVAskForRefundConfirmReceivedProduct;
	private TextView mTvAccountNameOne, mTvAcountNameTwo, mTvAddressTwo, mTvDescription,
			mTvChatRecord, mTvAskForRefund, mTvConfirmReceivedProduct, mTvCancelOrder, mTvPay,
			mTvReceivedRefund, mTvResume, mTvChangeStatus, mTvSubTotal, mTvShippingFee,
			mTvServiceFee, mTvTotal, mTvPoNumber, mTvTimeOfOrder, mTvTimeOfDealAcceptance;
	private ImageButton mIbShare;
	private ExpandableHeightListView mLvPurchaseOder;
	/**
	 * Backs the list adapter; initData replaces both this list and the adapter once the product
	 * query returns, and the share dialog receives whichever list is current.
	 */
	private ArrayList<ProductItem> mListProduct;
	private AdapterPurchaseOder mAdapterPurchaseOder;
	/**
	 * The single help record that every status button mutates and saves, so a failed save must put
	 * the old status back on this same object.
	 */
	private Help mHelp;
	/**
	 * Created lazily by handleUpdateDialog on the first show request and reused afterwards.
	 */
	private DialogLoading progressDialog;
    private IPurchaseOrder mIPurchaseOrder;

    public static DetailPurchaseOderFragment newInstance() {
        return new DetailPurchaseOderFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initControl runs here so that mHelp is set before onCreateView, where initData and
        // statusUIPurchaseOrder read it.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        initControl();
    }

    @Override
    protected void initControl() {
        super.initControl();
        // The reference is read once; the rest of the fragment works on this object.
        mHelp = HMBApplication.getInstance().getHelpMyHelp();
        // Back navigation from the base class is routed to backToFragmentPrevious, the same method
        // the ibBack click uses.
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
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(
				R.layout.layout_purchase_oder_status, container, false);
		mTvAccountNameOne = (TextView) rootView
				.findViewById(R.id.tvAccountNameOne_purchaseOder);
		mTvAcountNameTwo = (TextView) rootView
				.findViewById(R.id.tvAccountNameTwo_purchaseOder);
		mTvAddressTwo = (TextView) rootView
				.findViewById(R.id.tvAddressTwo_purchaseOder);
		mTvDescription = (TextView) rootView
				.findViewById(R.id.tvDescription_purchaseOder);
		mTvChatRecord = (TextView) rootView
				.findViewById(R.id.tvChatRecord_purchaseOder);
		mTvTimeOfOrder = (TextView) rootView.findViewById(R.id.tvTimeOfOrder);
		mTvTimeOfDealAcceptance = (TextView) rootView.findViewById(R.id.tvTimeOfAcceptance);
		mLvPurchaseOder = (ExpandableHeightListView) rootView
				.findViewById(R.id.lvPurchaseOder);
		mVCanCelOrderPay = rootView.findViewById(R.id.vCanCelOrderPay);
		mVPayReceivedRefund = rootView.findViewById(R.id.vPayReceivedRefund);
		mVReceivedRefundAskForRefund = rootView
				.findViewById(R.id.vReceivedRefundAskForRefund);
		mVAskForRefundConfirmReceivedProduct = rootView
				.findViewById(R.id.vAskForRefundConfirmReceivedProduct);

		mTvAskForRefund = (TextView) rootView.findViewById(R.id.tvAskForRefund);
		mTvConfirmReceivedProduct = (TextView) rootView.findViewById(R.id.tvConfirmReceivedProduct);
		mTvCancelOrder = (TextView) rootView.findViewById(R.id.tvCancelOrder);
		mTvResume = (TextView) rootView.findViewById(R.id.tvResume);
		mTvPay = (TextView) rootView.findViewById(R.id.tvPay);
		mTvReceivedRefund = (TextView) rootView.findViewById(R.id.tvReceivedRefund);
		mTvTotal = (TextView) rootView.findViewById(R.id.tvTotal);
		mTvSubTotal = (TextView) rootView.findViewById(R.id.tvSubTotal);
		mTvShippingFee = (TextView) rootView.findViewById(R.id.tvShippingFee);
		mTvServiceFee = (TextView) rootView.findViewById(R.id.tvServiceFee);
		mTvPoNumber = (TextView) rootView.findViewById(R.id.tvPoNumber_purchaseOder);

		// Every action button is routed to onClick, which dispatches on the view id.
		mTvAskForRefund.setOnClickListener(this);
		mTvConfirmReceivedProduct.setOnClickListener(this);
		mTvCancelOrder.setOnClickListener(this);
		mTvPay.setOnClickListener(this);
		mTvResume.setOnClickListener(this);
		mTvReceivedRefund.setOnClickListener(this);
		mTvChangeStatus.setOnClickListener(this);

		// Three fixed items, each built from a name, a count and a long value, are shown until the
		// product query in initData succeeds and replaces the list.
		mListProduct = new ArrayList<ProductItem>();
		mListProduct.add(new ProductItem("product name product name", 100, 1000L));
		mListProduct.add(new ProductItem("product name product name product name", 100, 1000L));
		mListProduct.add(new ProductItem("product name product name product name", 100, 1000L));

		mAdapterPurchaseOder = new AdapterPurchaseOder(mActivity, mListProduct);
		mLvPurchaseOder.setAdapter(mAdapterPurchaseOder);
		mLvPurchaseOder.setExpanded(true);
		// initData only starts asynchronous queries, so statusUIPurchaseOrder runs right away
		// against the current status of mHelp without waiting for the order to load.
		initData();
		statusUIPurchaseOrder();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only when the page becomes visible is the action bar swapped to the purchase-order
        // layout, with only the custom view shown; the back and share buttons are looked up in it
        // and bound to this fragment.
        if (isVisibleToUser) {
            View actionBarView = mActivity.getLayoutInflater()
                    .inflate(R.layout.layout_actionbar_purchase_oder, null);
            mActionBar.setCustomView(actionBarView);
            // show the custom view only
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

			ImageButton ibBack = (ImageButton) actionBarView.findViewById(R.id.ibBack);
			mIbShare = (ImageButton) actionBarView.findViewById(R.id.ibShare);

            ibBack.setOnClickListener(this);
            mIbShare.setOnClickListener(this);
        }
    }
    
    @Override
    public void onClick(View view) {
        
        // The four status branches follow one pattern. Each checks the network and that mHelp and
        // the preferences exist, shows the dialog and remembers the old status. It then sets the
        // new code and saves. On error it dismisses the dialog, restores the status and shows a
        // toast; on success it hands off to SendChatMessageStatusTask.
        switch (view.getId()) {
            case R.id.ibBack:
				if (getActivity() != null) {
					backToFragmentPrevious();
				}
				break;
            case R.id.ibShare:
                // Passes mPurcharOrder, which initData fills in once the order query returns,
                // together with the product list currently on screen.
                PlaceOrderDialogFragment dl = new PlaceOrderDialogFragment(this, mPurcharOrder, mListProduct, mActivity, "");
                FragmentManager fmChatFragment = getActivity().getSupportFragmentManager();
                dl.show(fmChatFragment, "PurchaseOderFragment");
                break;
            case R.id.tvAskForRefund:
				if (HMBNetworkUtils.isConnected(mActivity)) {
					if (mHelp != null && HMBApplication.getInstance().mHMBPref != null) {
						//begin ask for refund
						handleUpdateDialog.sendEmptyMessage(0);
						// The current status is recorded as the pre-refund status before it
						// changes to 7, so both fields travel in the same save.
						mHelp.setPreRefundStatus(mHelp.getHelpStatus());
						// Kept so the error path can restore it, and passed as the task's last
						// argument, which QueryUtils.updateNumberHelpStatus receives alongside the
						// new status.
						final int oldStatus = mHelp.getHelpStatus();
						mHelp.setHelpStatus(7);
						mHelp.saveInBackground(new SaveCallback() {
							@Override
							public void done(ParseException e) {
								if (e != null) {
									handleUpdateDialog.sendEmptyMessage(1);
									mHelp.setHelpStatus(oldStatus);
									showToast(mActivity, getString(R.string.cancel_order_error));
								} else {
									// Arguments in order: sender id, new status, sub-record 0,
									// help object id, chat channel built from the wanter id,
									// sender display name, want id and old status.
									SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
											HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
											mHelp.getHelpStatus(), 0, mHelp.getObjectId(),
											ChatUtils.channelChat(mHelp.getWanterId()), HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
											mHelp.getWantId(), oldStatus);
									sendChatMessageStatusTask.execute();
								}
							}
						});
					}
				} else {
					showToast(mActivity, getString(R.string.connect_error_check_network));
				}
                break;
            case R.id.tvConfirmReceivedProduct:
				if (HMBNetworkUtils.isConnected(mActivity)) {
					if (mHelp != null && HMBApplication.getInstance().mHMBPref != null) {
						// confirm received product
						handleUpdateDialog.sendEmptyMessage(0);
						final int oldStatus = mHelp.getHelpStatus();
						// Both this branch and tvReceivedRefund write status 10; they differ only
						// in the error toast they show.
						mHelp.setHelpStatus(10);
						mHelp.saveInBackground(new SaveCallback() {
							@Override
							public void done(ParseException e) {
								if (e != null) {
									handleUpdateDialog.sendEmptyMessage(1);
									mHelp.setHelpStatus(oldStatus);
									showToast(mActivity, getString(R.string.confirm_received_product_error));
								} else {
									SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
											HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
											mHelp.getHelpStatus(), 0, mHelp.getObjectId(),
											ChatUtils.channelChat(mHelp.getWanterId()), HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
											mHelp.getWantId(), oldStatus);
									sendChatMessageStatusTask.execute();
								}
							}
						});
					}
				} else {
					showToast(mActivity, getString(R.string.connect_error_check_network));
				}
                break;
            case R.id.tvCancelOrder:
				if (HMBNetworkUtils.isConnected(mActivity)) {
					if (mHelp != null && HMBApplication.getInstance().mHMBPref != null) {
						//begin cancel order
						handleUpdateDialog.sendEmptyMessage(0);
						final int oldStatus = mHelp.getHelpStatus();
						// Unlike the other branches, cancelling passes sub-record 2 to the task,
						// so the chat alert text and the pushed status carry a different
						// sub-record.
						mHelp.setHelpStatus(2);
						mHelp.saveInBackground(new SaveCallback() {
							@Override
							public void done(ParseException e) {
								if (e != null) {
									handleUpdateDialog.sendEmptyMessage(1);
									mHelp.setHelpStatus(oldStatus);
									showToast(mActivity, getString(R.string.cancel_order_error));
								} else {
									SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
											HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
											mHelp.getHelpStatus(), 2,
											mHelp.getObjectId(), ChatUtils.channelChat(mHelp.getWanterId()),
											HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
											mHelp.getWantId(), oldStatus);
									sendChatMessageStatusTask.execute();
								}
							}
						});
					}
				} else {
					showToast(mActivity, getString(R.string.connect_error_check_network));
				}
                break;
            case R.id.tvReceivedRefund:
				if (HMBNetworkUtils.isConnected(mActivity)) {
					if (mHelp != null && HMBApplication.getInstance().mHMBPref != null) {
						// confirm received refund
						handleUpdateDialog.sendEmptyMessage(0);
						final int oldStatus = mHelp.getHelpStatus();
						// Same target status 10 and the same follow-up as confirming receipt.
						mHelp.setHelpStatus(10);
						mHelp.saveInBackground(new SaveCallback() {
							@Override
							public void done(ParseException e) {
								if (e != null) {
									handleUpdateDialog.sendEmptyMessage(1);
									mHelp.setHelpStatus(oldStatus);
									showToast(mActivity, getString(R.string.ask_for_refund_error));
								} else {
									SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
											HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
											mHelp.getHelpStatus(), 0, mHelp.getObjectId(),
											ChatUtils.channelChat(mHelp.getWanterId()), HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
											mHelp.getWantId(), oldStatus);
									sendChatMessageStatusTask.execute();
								}
							}
						});
					}
				} else {
					showToast(mActivity, getString(R.string.connect_error_check_network));
				}
                break;
            default:
                break;
        }
    }
    
    /**
     * For each handled status (3, 4, 5, 6 and 8), every button, the share icon and all four
     * dividers get an explicit visibility. Any other status, or a null mHelp, leaves the layout's
     * defaults in place. Example: status 6 shows ask-for-refund and confirm-received with the
     * divider between them. Status 8 shows only received-refund and hides share.
     */
    private void statusUIPurchaseOrder() {
		if (mHelp != null) {
			switch (mHelp.getHelpStatus()) {
				case 3:
					mTvAskForRefund.setVisibility(View.GONE);
					mTvConfirmReceivedProduct.setVisibility(View.GONE);
					mTvCancelOrder.setVisibility(View.VISIBLE);
					mTvResume.setVisibility(View.GONE);
					mTvPay.setVisibility(View.GONE);
					mIbShare.setVisibility(View.VISIBLE);
					mTvReceivedRefund.setVisibility(View.GONE);
					mVCanCelOrderPay.setVisibility(View.GONE);
					mVPayReceivedRefund.setVisibility(View.GONE);
					mVReceivedRefundAskForRefund.setVisibility(View.GONE);
					mVAskForRefundConfirmReceivedProduct.setVisibility(View.GONE);
					break;
				case 4:
					mTvAskForRefund.setVisibility(View.GONE);
					mTvConfirmReceivedProduct.setVisibility(View.GONE);
					mTvCancelOrder.setVisibility(View.VISIBLE);
					mTvResume.setVisibility(View.GONE);
					mTvPay.setVisibility(View.VISIBLE);
					mIbShare.setVisibility(View.GONE);
					mTvReceivedRefund.setVisibility(View.GONE);
					mVCanCelOrderPay.setVisibility(View.GONE);
					mVPayReceivedRefund.setVisibility(View.VISIBLE);
					mVReceivedRefundAskForRefund.setVisibility(View.GONE);
					mVAskForRefundConfirmReceivedProduct.setVisibility(View.GONE);
					break;
				case 5:
					mTvAskForRefund.setVisibility(View.VISIBLE);
					mTvConfirmReceivedProduct.setVisibility(View.GONE);
					mTvCancelOrder.setVisibility(View.GONE);
					mTvResume.setVisibility(View.GONE);
					mTvPay.setVisibility(View.GONE);
					mIbShare.setVisibility(View.VISIBLE);
					mTvReceivedRefund.setVisibility(View.GONE);
					mVCanCelOrderPay.setVisibility(View.GONE);
					mVPayReceivedRefund.setVisibility(View.VISIBLE);
					mVReceivedRefundAskForRefund.setVisibility(View.GONE);
					mVAskForRefundConfirmReceivedProduct.setVisibility(View.GONE);
					break;
				case 6:
					mTvAskForRefund.setVisibility(View.VISIBLE);
					mTvConfirmReceivedProduct.setVisibility(View.VISIBLE);
					mTvCancelOrder.setVisibility(View.GONE);
					mTvResume.setVisibility(View.GONE);
					mTvPay.setVisibility(View.GONE);
					mTvReceivedRefund.setVisibility(View.GONE);
					mIbShare.setVisibility(View.VISIBLE);
					mVCanCelOrderPay.setVisibility(View.GONE);
					mVPayReceivedRefund.setVisibility(View.GONE);
					mVReceivedRefundAskForRefund.setVisibility(View.GONE);
					mVAskForRefundConfirmReceivedProduct.setVisibility(View.VISIBLE);
					break;
				case 8:
					mTvAskForRefund.setVisibility(View.GONE);
					mTvConfirmReceivedProduct.setVisibility(View.GONE);
					mTvCancelOrder.setVisibility(View.GONE);
					mTvResume.setVisibility(View.GONE);
					mTvPay.setVisibility(View.GONE);
					mIbShare.setVisibility(View.GONE);
					mTvReceivedRefund.setVisibility(View.VISIBLE);
					mVCanCelOrderPay.setVisibility(View.GONE);
					mVPayReceivedRefund.setVisibility(View.GONE);
					mVReceivedRefundAskForRefund.setVisibility(View.GONE);
					mVAskForRefundConfirmReceivedProduct.setVisibility(View.GONE);
					break;
				default:
					break;
			}
		}
    }

    @Override
    public void doPurchaseOrder() {
    }
    
    private void backToFragmentPrevious() {
        
    }

	private PurchaseOrder mPurcharOrder;
	private PlaceOrderDialogFragment mPlaceOrderDialogFragment;

	/**
	 * Chains two queries. The first fetches the first PurchaseOrder whose helpId equals mHelp's
	 * object id and fills the header and fee fields. The second, started only from that callback,
	 * loads ProductItems by the order's object id. The dialog is closed when the product query
	 * returns or when no order is found. mHelp must be non-null here because its object id is read
	 * directly.
	 */
	private void initData() {
		handleUpdateDialog.sendEmptyMessage(0);
		// Declared final and created up front so the nested order callback can add its filter and
		// run it.
		final ParseQuery<ProductItem> productItemParseQuery = ProductItem.getQuery();
		ParseQuery<PurchaseOrder> purchaseOrderParseQuery = PurchaseOrder.getQuery();
		purchaseOrderParseQuery.whereEqualTo("helpId", mHelp.getObjectId());
		purchaseOrderParseQuery.getFirstInBackground(new GetCallback<PurchaseOrder>() {
			@Override
			public void done(PurchaseOrder purchaseOrder, ParseException e) {
				if (purchaseOrder != null) {
					mPurcharOrder = purchaseOrder;
					mTvAccountNameOne.setText(mPurcharOrder.getShipperName());
					mTvAcountNameTwo.setText(mPurcharOrder.getReceiverName());
					mTvDescription.setText(mPurcharOrder.getDescription());
					mTvAddressTwo.setText(mPurcharOrder.getShippingAddress());
					// Each fee line is the currency, a space, then the amount, built the same way
					// for subtotal, shipping, service and total.
					mTvSubTotal.setText(mPurcharOrder.getCurrency() + " " + mPurcharOrder.getSubTotalFee());
					mTvShippingFee.setText(mPurcharOrder.getCurrency() + " " + mPurcharOrder.getShippingFee());
					mTvServiceFee.setText(mPurcharOrder.getCurrency() + " " + mPurcharOrder.getServiceFee());
					mTvTotal.setText(mPurcharOrder.getCurrency() + " " + mPurcharOrder.getTotalFee());
					// Appends to the label's existing text, so the result is the layout label
					// followed by ": " and the PO number; running this again would append a second
					// time.
					mTvPoNumber.setText(mTvPoNumber.getText().toString() + ": " + mPurcharOrder.getPONumber());
					if (mPurcharOrder.getIncludeChatRecords()) {
						mTvChatRecord.setText(R.string.chat_records_included);
					} else {
						mTvChatRecord.setText(R.string.chat_records_not_included);
					}
					// The order time line is filled from createdAt. If an accepted date exists,
					// that line is hidden and the acceptance time is shown in its place, using the
					// same format.
					if(mPurcharOrder.getCreatedAt() != null){
						mTvTimeOfOrder.setText(mTvTimeOfOrder.getText().toString() + ": "
								+ Utils.formatDate(mPurcharOrder.getCreatedAt(), "yyyy-MM-dd hh:mm:ss"));
					}
					if(mPurcharOrder.getAcceptedDate() != null){
						mTvTimeOfOrder.setVisibility(View.GONE);
						mTvTimeOfDealAcceptance.setVisibility(View.VISIBLE);
						mTvTimeOfDealAcceptance.setText(mContext.getString(R.string.time_of_deal_acceptance) + ": "
								+ Utils.formatDate(mPurcharOrder.getAcceptedDate(), "yyyy-MM-dd hh:mm:ss"));
					}

					productItemParseQuery.whereEqualTo("purchaseOrderId", mPurcharOrder.getObjectId());
					productItemParseQuery.findInBackground(new FindCallback<ProductItem>() {
						@Override
						public void done(List<ProductItem> productItems, ParseException e) {
							// Dismissed before the result is checked so the dialog closes on both
							// success and failure.
							handleUpdateDialog.sendEmptyMessage(1);
							if (productItems != null) {
								// A new adapter is built over the returned list rather than
								// updating the old one, and the list height is expanded again for
								// the new content.
								mListProduct = (ArrayList<ProductItem>) productItems;
								mAdapterPurchaseOder = new AdapterPurchaseOder(mActivity, mListProduct);
								mLvPurchaseOder.setAdapter(mAdapterPurchaseOder);
								mLvPurchaseOder.setExpanded(true);
							} else {
								Utils.showAlert(mActivity, getString(R.string.error),
										getString(R.string.connect_error_check_network),
										getString(R.string.title_ok));
							}
						}
					});
				} else {
					// A missing order and a query error both arrive here as a null result and
					// produce the same network alert.
					handleUpdateDialog.sendEmptyMessage(1);
					Utils.showAlert(mActivity, getString(R.string.error),
							getString(R.string.connect_error_check_network),
							getString(R.string.title_ok));
				}
			}
		});
	}


	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the fragment. Parse callbacks and the background task send plain what codes to it, so the
	 * dialog is touched only on that thread.
	 */
	Handler handleUpdateDialog = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					// One dialog instance is reused for every show request; tapping outside it
					// does not cancel it.
					if (progressDialog == null) {
						progressDialog = new DialogLoading(mActivity);
					}
					progressDialog.show();
					progressDialog.setCanceledOnTouchOutside(false);
					break;

				case 1:
					// The isShowing guard makes repeated dismiss messages harmless, since several
					// paths send message 1 more than once.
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

	/**
	 * Saves one status-change chat message and notifies the chat channel for a help record. It
	 * runs off the UI thread so the blocking save does not stall the screen.
	 */
	private class SendChatMessageStatusTask extends AsyncTask<Void, Void, Void> {
		/**
		 * status holds the help status before the change; newHelpStatus is the value just saved.
		 */
		private int newHelpStatus, helpStatusSubRecord, status;
		private String helpId, senderId, senderName, channel, wantId;
		/**
		 * Written on the background thread and read in onPostExecute after doInBackground returns.
		 */
		private boolean saveFailed;

		private SendChatMessageStatusTask(String senderId, int newHelpStatus,
										  int helpStatusSubRecord, String helpId, String channel, String senderName,
										  String wantId, int status) {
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
			// Cancelling the task closes the loading dialog.
			handleUpdateDialog.sendEmptyMessage(1);
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Without a sender id, help id or channel, the task returns before building or saving
			// any message.
			if (senderId == null || "".equals(senderId)
					|| helpId == null || "".equals(helpId)
					|| channel == null || "".equals(channel)) {
				return null;
			}
			// One alert string, built from both display names and the new status and sub-record,
			// is stored on the message and also sent with chatStatus.
			String alert = ChatUtils.stateMessage(mActivity, mHelp.getWanterDisplayName(),
					mHelp.getHelperDisplayName(), newHelpStatus, helpStatusSubRecord, true);
			// The send time is formatted once. The same pattern parses it back into the stored
			// date, so the saved time keeps only minutes, and the text form goes to chatStatus.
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
			// save() blocks, which is acceptable on this background thread. On failure the counter
			// updates and the chat call are skipped, and onPostExecute reports the error.
			try {
				chatMessage.save();
			} catch (ParseException e1) {
				saveFailed = true;
				return null;
			}
			// Counters are updated only after the message is saved: the want's status counts move
			// from the old to the new status, then the help's unread count is updated.
			QueryUtils.updateNumberHelpStatus(wantId, status, newHelpStatus);
			QueryUtils.updateNumberUnread(helpId, false);
			// The cloud call returns asynchronously, and its callback is what closes the dialog
			// after a successful save.
			ChatUtils.chatStatus(senderId, String.valueOf(newHelpStatus), String.valueOf(helpStatusSubRecord),
					helpId, alert, wantId, channel, timeSend, new FunctionCallback<Object>() {
						@Override
						public void done(Object o, ParseException e) {
							if (e != null) {
								handleUpdateDialog.sendEmptyMessage(1);
							} else {
								handleUpdateDialog.sendEmptyMessage(1);
							}
							handleUpdateDialog.sendEmptyMessage(1);
						}
					});
			if (isCancelled()) {
				return null;
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// The click handler has already shown the dialog; this second show request reuses the
			// same instance.
			handleUpdateDialog.sendEmptyMessage(0);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Only a failed save is reported here; on success the dialog is left for the
			// chatStatus callback to close.
			if (saveFailed) {
				handleUpdateDialog.sendEmptyMessage(1);
				showToast(mActivity, mActivity.getString(R.string.connect_error_check_network));
			}
		}
	}
}
