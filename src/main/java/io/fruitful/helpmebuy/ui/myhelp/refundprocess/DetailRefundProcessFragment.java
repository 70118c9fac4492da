/*
 * Shows the refund-process screen for the help record held by the application, loading its
 * purchase order and product items and showing only the action buttons that fit the help's numeric
 * status. initControl sets mHelp before onCreateView runs initData and statusUIRefundFragment, and
 * both of those read it. Each action tap follows the same steps: it sets a new status on the
 * shared mHelp, saves it in the background and restores the old status if the save fails. On
 * success it runs SendChatMessageStatusTask, which stores a status chat message and pushes it to
 * the wanter's chat channel. One Handler, sent message 0 to show and 1 to dismiss, drives a single
 * loading dialog shared by the queries, the saves and the task.
 */
package io.fruitful.helpmebuy.ui.myhelp.refundprocess;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.Html;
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
import io.fruitful.helpmebuy.ui.mywant.paypal.PaypalLoginActivity;
import io.fruitful.helpmebuy.ui.mywant.placeorder.AdapterPurchaseOder;
import io.fruitful.helpmebuy.ui.mywant.placeorder.IPurchaseOrder;
import io.fruitful.helpmebuy.ui.mywant.placeorder.PlaceOrderDialogFragment;
import io.fruitful.helpmebuy.utils.ChatUtils;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.HMBNetworkUtils;
import io.fruitful.helpmebuy.utils.QueryUtils;
import io.fruitful.helpmebuy.utils.TextUtils;
import io.fruitful.helpmebuy.utils.TimeUtils;
import io.fruitful.helpmebuy.utils.Utils;
import io.fruitful.helpmebuy.widgets.ClickSpan;
import io.fruitful.helpmebuy.widgets.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.List;

public final class DetailRefundProcessFragment extends BaseSherlockFragment
		implements View.OnClickListener, IPurchaseOrder {

	private static final String KEY_CONTENT = "PurchaseOderFragment:Content";
	private TextView mTvAccountNameOne, mTvAcountNameTwo, mTvAddressTwo,
			mTvDescription, mTvChatRecord;
	private ExpandableHeightListView mLvPurchaseOder;
	private PlaceOrderDialogFragment mPlaceOrderDialogFragment;
	/**
	 * Filled by the purchase-order query in initData and handed to PlaceOrderDialogFragment when
	 * the share button is tapped.
	 */
	private PurchaseOrder mPurcharOrder;
	/**
	 * Product items of the loaded purchase order, set in the nested product query callback and
	 * also passed to the share dialog.
	 */
	private ArrayList<ProductItem> mListProduct;
	private AdapterPurchaseOder mAdapterPurchaseOder;
	private IPurchaseOrder mIPurchaseOrder;
	private DialogLoading progressDialog;
	private Help mHelp;
	/**
	 * Used as the fragment tag when the share dialog is shown.
	 */
	private static final String TAG = "PurchaseOderFragment";
	private ImageButton mIbShare;

	private View mVCanCelOrderPay, mVPayReceivedRefund,
			mVReceivedRefundAskForRefund, mVAskForRefundConfirmReceivedProduct;
	private TextView mTvAskForRefund, mTvConfirmReceivedProduct,
			mTvCancelOrder, mTvPay, mTvReceivedRefund;
	private TextView mTvLoginPayPal,mTvNotifyRefundCompleted;
	private View vLine;

	
	 /**
	  * Message 0 builds the loading dialog the first time it is needed and reuses it after that,
	  * and makes it ignore outside touches. Message 1 dismisses it only while it is showing, so
	  * repeated dismiss requests do nothing. Because the Handler is created with the fragment, its
	  * messages run on that thread, which lets background callbacks and the AsyncTask request show
	  * or dismiss.
	  */
	 Handler handleUpdateDialog = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	                case 0:
	                    if (progressDialog == null) {
	                        progressDialog = new DialogLoading(mActivity);
	                    }
	                    progressDialog.show();
	                    progressDialog.setCanceledOnTouchOutside(false);
	                    break;
	                case 1:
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
	
	
	public static DetailRefundProcessFragment newInstance() {
		return new DetailRefundProcessFragment();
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
		getArguments();
		// Every action in onClick changes and saves this same object, and the chat task reads its
		// display names and ids.
		mHelp = HMBApplication.getInstance().getHelpMyHelp();

		// Back navigation from the host goes through the same method as the action bar back
		// button.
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

		// attachToRoot is false because the fragment returns the view and the system attaches it.
		View rootView = inflater.inflate(R.layout.layout_refund_process,
				container, false);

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

		mLvPurchaseOder = (ExpandableHeightListView) rootView
				.findViewById(R.id.lvPurchaseOder);

		mVCanCelOrderPay = rootView.findViewById(R.id.vCanCelOrderPay);
		mVPayReceivedRefund = rootView.findViewById(R.id.vPayReceivedRefund);
		mVReceivedRefundAskForRefund = rootView
				.findViewById(R.id.vReceivedRefundAskForRefund);
		mVAskForRefundConfirmReceivedProduct = rootView
				.findViewById(R.id.vAskForRefundConfirmReceivedProduct);

		mTvAskForRefund = (TextView) rootView.findViewById(R.id.tvAskForRefund);
		mTvConfirmReceivedProduct = (TextView) rootView
				.findViewById(R.id.tvConfirmReceivedProduct);
		mTvCancelOrder = (TextView) rootView.findViewById(R.id.tvCancelOrder);
		mTvPay = (TextView) rootView.findViewById(R.id.tvPay);
		mTvReceivedRefund = (TextView) rootView
				.findViewById(R.id.tvReceivedRefund);
	    mTvLoginPayPal=(TextView)rootView.findViewById(R.id.tvLogin_refundProcess);
	    mTvNotifyRefundCompleted=(TextView)rootView.findViewById(R.id.tvNotifyRefundCompleted_refundProcess);
	    
	    // Html.fromHtml lets markup inside the string resources render before clickifyWhite turns
	    // part of the text into a clickable span.
	    mTvNotifyRefundCompleted.setText(Html
	    .fromHtml(getString(R.string.tap_on_notify_refund)));
	      mTvLoginPayPal.setText(Html
			  .fromHtml(getString(R.string.please_login_into_your_paypal)));
		 vLine=rootView.findViewById(R.id.vLine);
		
		// Only the login title portion of the text is clickable, and tapping it opens
		// PaypalLoginActivity.
		TextUtils.clickifyWhite(mTvLoginPayPal,
				getResources().getString(R.string.login_title),
				new ClickSpan.OnClickListener() {
					@Override
					public void onClick() {
						Intent i = new Intent(mActivity, PaypalLoginActivity.class);
						startActivity(i);
					}
				});
		TextUtils.clickifyWhite(mTvNotifyRefundCompleted,
				getResources().getString(R.string.notify_refund_completed),
				new ClickSpan.OnClickListener() {
					@Override
					public void onClick() {
					}
		});

		mTvAskForRefund.setOnClickListener(this);
		mTvConfirmReceivedProduct.setOnClickListener(this);
		mTvCancelOrder.setOnClickListener(this);
		mTvPay.setOnClickListener(this);
		mTvReceivedRefund.setOnClickListener(this);

		// Both calls come after every view lookup because both write to those views. initData
		// fills the fields asynchronously, while statusUIRefundFragment sets visibility at once
		// from the current status.
		initData();
		statusUIRefundFragment();

		return rootView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * When the page becomes visible, replaces the action bar with a custom view and routes its
	 * back and share buttons to onClick. mIbShare is only assigned here, which is why
	 * statusUIRefundFragment checks it for null.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			View actionBarView = mActivity.getLayoutInflater().inflate(
					R.layout.layout_actionbar_purchase_oder, null);
			mActionBar.setCustomView(actionBarView);
			// DISPLAY_SHOW_CUSTOM
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			ImageButton ibBack = (ImageButton) actionBarView
					.findViewById(R.id.ibBack);
			mIbShare = (ImageButton) actionBarView.findViewById(R.id.ibShare);

			ibBack.setOnClickListener(this);
			mIbShare.setOnClickListener(this);

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibBack:
			if (getActivity() != null) {
				backToFragmentPrevious();
			}
			break;
		case R.id.ibShare:
			// Passes this fragment as the IPurchaseOrder callback, along with the order and
			// products loaded by initData; both may still be unset if the queries have not
			// finished.
			PlaceOrderDialogFragment dl = new PlaceOrderDialogFragment(this,
					mPurcharOrder, mListProduct, mActivity, "");
			FragmentManager fmChatFragment = getActivity()
					.getSupportFragmentManager();
			dl.show(fmChatFragment, TAG);
			break;

		case R.id.tvAskForRefund:
			
			// The connectivity check only decides whether to try. The save callback's error branch
			// handles failures that happen after the check.
			if (HMBNetworkUtils.isConnected(mActivity)) {
				
				
				if(mHelp!=null&&HMBApplication.getInstance().mHMBPref!=null)
				{
					// Shows the loader before the save. Only the error branch dismisses it here;
					// on success the chat task's callbacks dismiss it.
					handleUpdateDialog.sendEmptyMessage(0);
				  // Records the status in force before the refund request in preRefundStatus,
				  // which goes out in the same save as the new status 7. Example: from status 5,
				  // preRefundStatus becomes 5 and helpStatus 7; if the save fails, helpStatus goes
				  // back to 5.
				  mHelp.setPreRefundStatus(mHelp.getHelpStatus());
				  // Captured as final so the callback can roll back, and passed as the task's last
				  // argument so QueryUtils.updateNumberHelpStatus receives both the old and the
				  // new status.
				  final int oldStatus=mHelp.getHelpStatus();
				  mHelp.setHelpStatus(7);
				  mHelp.saveInBackground(new SaveCallback() {
					
					@Override
					public void done(ParseException e) {
						
						if(e!=null)
						{
							handleUpdateDialog.sendEmptyMessage(1);
							mHelp.setHelpStatus(oldStatus);
							showToast(mActivity,
									getString(R.string.cancel_order_error));
						}
						else
						{
							// The third argument is the status sub-record stored on the chat
							// message and used to build the alert text; this action passes 0.
							SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
									HMBApplication.getInstance().mHMBPref
											.getObjectIdUser(), mHelp.getHelpStatus(), 0,
									mHelp.getObjectId(),
									ChatUtils.channelChat(mHelp.getWanterId()),
									HMBApplication.getInstance().mHMBPref
											.getDisplayNameUser(), mHelp.getWantId(),oldStatus);
									sendChatMessageStatusTask.execute();	
							
						}
					}
				});
				}

				

			} else {
				showToast(mActivity,
						getString(R.string.connect_error_check_network));
			}

			break;

		case R.id.tvConfirmReceivedProduct:

			if (HMBNetworkUtils.isConnected(mActivity)) {
				
				if(mHelp!=null&&HMBApplication.getInstance().mHMBPref!=null)
				{
					handleUpdateDialog.sendEmptyMessage(0);
				 final int oldStatus=mHelp.getHelpStatus();
				  // Confirming receipt moves the help to status 10. The received-refund action
				  // also ends in status 10, so the task gets the same new status and only the old
				  // status differs.
				  mHelp.setHelpStatus(10);
				  mHelp.saveInBackground(new SaveCallback() {
					
					@Override
					public void done(ParseException e) {
						
						if(e!=null)
						{  
							handleUpdateDialog.sendEmptyMessage(1);
							mHelp.setHelpStatus(oldStatus);
							showToast(mActivity,
									getString(R.string.confirm_received_product_error));
						}
						else
						{
							
							
							SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
									HMBApplication.getInstance().mHMBPref
											.getObjectIdUser(), mHelp.getHelpStatus(), 0,
									mHelp.getObjectId(),
									ChatUtils.channelChat(mHelp.getWanterId()),
									HMBApplication.getInstance().mHMBPref
											.getDisplayNameUser(), mHelp.getWantId(),oldStatus);
									sendChatMessageStatusTask.execute();	
						}
					}
				});
				}

			} else {
				showToast(mActivity,
						getString(R.string.connect_error_check_network));
			}

			break;
		case R.id.tvCancelOrder:

			if (HMBNetworkUtils.isConnected(mActivity)) {

				
				if(mHelp!=null&&HMBApplication.getInstance().mHMBPref!=null)
				{   
					handleUpdateDialog.sendEmptyMessage(0);
				  // Cancelling moves the help to status 2, and the catch path restores the
				  // previous value so the local object matches the server again.
				  final int oldStatus=mHelp.getHelpStatus();
				  mHelp.setHelpStatus(2);
				  mHelp.saveInBackground(new SaveCallback() {
					
					@Override
					public void done(ParseException e) {
						
						if(e!=null)
						{
							handleUpdateDialog.sendEmptyMessage(1);
							mHelp.setHelpStatus(oldStatus);
							showToast(mActivity,
									getString(R.string.cancel_order_error));
						}
						else
						{
							
							// Cancelling passes sub-record 2 where the other actions pass 0. That
							// value reaches both ChatUtils.stateMessage and the stored chat
							// message.
							SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
									HMBApplication.getInstance().mHMBPref
											.getObjectIdUser(), mHelp.getHelpStatus(), 2,
									mHelp.getObjectId(),
									ChatUtils.channelChat(mHelp.getWanterId()),
									HMBApplication.getInstance().mHMBPref
											.getDisplayNameUser(), mHelp.getWantId(),oldStatus);
									sendChatMessageStatusTask.execute();	
						}
					}
				});
				}

			} else {
				showToast(mActivity,
						getString(R.string.connect_error_check_network));
			}

			break;
		case R.id.tvReceivedRefund:

			if (HMBNetworkUtils.isConnected(mActivity)) {

				
				if(mHelp!=null&&HMBApplication.getInstance().mHMBPref!=null)
				{
		           handleUpdateDialog.sendEmptyMessage(0);
					
				   final int oldStatus=mHelp.getHelpStatus();
		           // Same steps as confirm received, from a different starting status; see
		           // statusUIRefundFragment, where this button is shown only for status 8.
		           mHelp.setHelpStatus(10);
				   mHelp.saveInBackground(new SaveCallback() {
					
					@Override
					public void done(ParseException e) {
						
						if(e!=null)
						{
							handleUpdateDialog.sendEmptyMessage(1);
							mHelp.setHelpStatus(oldStatus);
							showToast(mActivity,
									getString(R.string.ask_for_refund_error));
						}
						else
						{
							SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
									HMBApplication.getInstance().mHMBPref
											.getObjectIdUser(), mHelp.getHelpStatus(), 0,
									mHelp.getObjectId(),
									ChatUtils.channelChat(mHelp.getWanterId()),
									HMBApplication.getInstance().mHMBPref
											.getDisplayNameUser(), mHelp.getWantId(),oldStatus);
							sendChatMessageStatusTask.execute();	
						}
					}
				});
				}
			

			} else {
				showToast(mActivity,
						getString(R.string.connect_error_check_network));
			}

			break;

		default:
			break;
		
		

		}
		
	}
	/**
	 * Maps the help status to which action texts, separators and share button are visible. Only
	 * statuses 3, 4, 5, 6 and 8 change anything; any other status, or a null mHelp, leaves the
	 * layout's own visibility. Example: status 6 shows ask-for-refund and confirm-received with
	 * the separator between them, while status 8 shows only received-refund.
	 */
	private void statusUIRefundFragment() {  
			
		   if(mHelp!=null)
		   {
			  
			    switch (mHelp.getHelpStatus()) {
				 // Status 3 offers only cancel, plus the share button once the action bar exists.
				 case 3:

					   mTvAskForRefund.setVisibility(View.GONE);
					   mTvConfirmReceivedProduct.setVisibility(View.GONE);
					   mTvCancelOrder.setVisibility(View.VISIBLE);
					   mTvPay.setVisibility(View.GONE);
					  if(mIbShare!=null)
						   mIbShare.setVisibility(View.VISIBLE);
					   mTvReceivedRefund.setVisibility(View.GONE);
					   
					   mVCanCelOrderPay.setVisibility(View.GONE);
					   mVPayReceivedRefund.setVisibility(View.GONE);
					   mVReceivedRefundAskForRefund.setVisibility(View.GONE);
					   mVAskForRefundConfirmReceivedProduct.setVisibility(View.GONE);
					   vLine.setVisibility(View.VISIBLE);
					   
					   break;
					   
				 // Status 4 offers cancel and pay and hides the share button.
				 case 4:
					 
					 mTvAskForRefund.setVisibility(View.GONE);
					 mTvConfirmReceivedProduct.setVisibility(View.GONE);
					 mTvCancelOrder.setVisibility(View.VISIBLE);
					 mTvPay.setVisibility(View.VISIBLE);
					 if(mIbShare!=null)
						 mIbShare.setVisibility(View.GONE);
					 mTvReceivedRefund.setVisibility(View.GONE);
					 
					 mVCanCelOrderPay.setVisibility(View.GONE);
					 mVPayReceivedRefund.setVisibility(View.VISIBLE);
					 mVReceivedRefundAskForRefund.setVisibility(View.GONE);
					 mVAskForRefundConfirmReceivedProduct.setVisibility(View.GONE);
					 vLine.setVisibility(View.VISIBLE);
					 break;
					 
				 // Status 5 offers only the refund request; the pay/received separator is shown
				 // even though pay is hidden.
				 case 5:
					 mTvAskForRefund.setVisibility(View.VISIBLE);
					 mTvConfirmReceivedProduct.setVisibility(View.GONE);
					 mTvCancelOrder.setVisibility(View.GONE);
					 mTvPay.setVisibility(View.GONE);
					 if(mIbShare!=null)
						 mIbShare.setVisibility(View.VISIBLE);
					 mTvReceivedRefund.setVisibility(View.GONE);
					 
					 mVCanCelOrderPay.setVisibility(View.GONE);
					 mVPayReceivedRefund.setVisibility(View.VISIBLE);
					 mVReceivedRefundAskForRefund.setVisibility(View.GONE);
					 mVAskForRefundConfirmReceivedProduct.setVisibility(View.GONE);
					 vLine.setVisibility(View.VISIBLE);
					 break;
					 
				 case 6:

					 mTvAskForRefund.setVisibility(View.VISIBLE);
					 mTvConfirmReceivedProduct.setVisibility(View.VISIBLE);
					 mTvCancelOrder.setVisibility(View.GONE);
					 mTvPay.setVisibility(View.GONE);
					 mTvReceivedRefund.setVisibility(View.GONE);
					 
					  if(mIbShare!=null)
						   mIbShare.setVisibility(View.VISIBLE);
					   
					   mVCanCelOrderPay.setVisibility(View.GONE);
					   mVPayReceivedRefund.setVisibility(View.GONE);
					   mVReceivedRefundAskForRefund.setVisibility(View.GONE);
					   mVAskForRefundConfirmReceivedProduct.setVisibility(View.VISIBLE);
					   vLine.setVisibility(View.VISIBLE);
					   break;
					 
				 case 8:
					 
					 mTvAskForRefund.setVisibility(View.GONE);
					 mTvConfirmReceivedProduct.setVisibility(View.GONE);
					 mTvCancelOrder.setVisibility(View.GONE);
					 mTvPay.setVisibility(View.GONE);
				  	 if(mIbShare!=null)
						   mIbShare.setVisibility(View.GONE);
					 mTvReceivedRefund.setVisibility(View.VISIBLE);
					 
					 mVCanCelOrderPay.setVisibility(View.GONE);
					 mVPayReceivedRefund.setVisibility(View.GONE);
					 mVReceivedRefundAskForRefund.setVisibility(View.GONE);
					 mVAskForRefundConfirmReceivedProduct.setVisibility(View.GONE);
					 vLine.setVisibility(View.VISIBLE);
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

	
	/**
	 * Runs two queries in a chain, because the product items are keyed by the order's object id,
	 * which is only known after the first query returns. The loader is shown at the start and
	 * dismissed on each branch: order missing, products returned, or products null. A missing
	 * order or a null product list raises the network error alert. An empty product list still
	 * gets an adapter and an empty list.
	 */
	private void initData() {
		handleUpdateDialog.sendEmptyMessage(0);
		// Created up front so the nested callback only has to add the purchaseOrderId filter
		// before running it.
		final ParseQuery<ProductItem> productItemParseQuery = ProductItem
				.getQuery();

		final ParseQuery<PurchaseOrder> purchaseOrderParseQuery = PurchaseOrder
				.getQuery();
			// Looks up the order whose helpId equals the current help's object id;
			// getFirstInBackground delivers at most one match.
			purchaseOrderParseQuery.whereEqualTo("helpId",
					mHelp.getObjectId());
			purchaseOrderParseQuery
					.getFirstInBackground(new GetCallback<PurchaseOrder>() {

						@Override
						public void done(PurchaseOrder object, ParseException e) {

							if (object != null) {
								mPurcharOrder = object;
								mTvAccountNameOne.setText(mPurcharOrder
										.getShipperName());
								mTvAcountNameTwo.setText(mPurcharOrder
										.getReceiverName());
								mTvDescription.setText(mPurcharOrder
										.getDescription());
								mTvAddressTwo.setText(mPurcharOrder
										.getShippingAddress());

								productItemParseQuery
										.whereEqualTo(
												"purchaseOrderId",
												mPurcharOrder.getObjectId());

								productItemParseQuery
										.findInBackground(new FindCallback<ProductItem>() {

											@Override
											public void done(
													List<ProductItem> objects,
													ParseException e) {
												handleUpdateDialog.sendEmptyMessage(1);
												if (objects != null) {
													mListProduct = (ArrayList<ProductItem>) objects;
													mAdapterPurchaseOder = new AdapterPurchaseOder(
															mActivity,
															mListProduct);
													mLvPurchaseOder
															.setAdapter(mAdapterPurchaseOder);
													// setExpanded lets the list show all its rows at
													// full height inside the surrounding layout.
													mLvPurchaseOder
															.setExpanded(true);

												} else {
													Utils.showAlert(
															mActivity,
															getString(R.string.error),
															getString(R.string.connect_error_check_network),
															getString(R.string.title_ok));
												}
											}
										});

							} else {
								
								handleUpdateDialog.sendEmptyMessage(1);

								Utils.showAlert(mActivity,
										getString(R.string.error),
										getString(R.string.connect_error_check_network),
										getString(R.string.title_ok));
							}
						}
					});

		}

	
	
	/**
	 * Saves a status-change chat message and pushes it to the chat channel off the UI thread. Ids,
	 * names and statuses are captured when the task is built; mHelp and mActivity are still read
	 * at run time. The status field holds the help status from before the change.
	 */
	private class SendChatMessageStatusTask extends AsyncTask<Void, Void, Void> {

		private String senderId, helpId, channel, senderName;
		/**
		 * The -1 defaults are always replaced, because the only constructor assigns both.
		 */
		private int newHelpStatus = -1, helpStatusSubRecord = -1;
		private String wantId;
		private int status;
		/**
		 * Set on the worker thread and read in onPostExecute, which AsyncTask runs on the UI
		 * thread after doInBackground returns.
		 */
		private boolean saveFailed;

		private SendChatMessageStatusTask(String senderId, int newHelpStatus,
				int helpStatusSubRecord, String helpId, String channel,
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

		/**
		 * Dismisses the loader so a cancelled task does not leave it showing.
		 */
		@Override
		protected void onCancelled() {
			
			handleUpdateDialog.sendEmptyMessage(1);
			
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Void... voids) {

			// If the sender id, help id or channel is null or empty, nothing is saved, no push is
			// sent and saveFailed stays false.
			if (senderId != null && !"".equals(senderId) && helpId != null
					&& !"".equals(helpId) && channel != null
					&& !"".equals(channel)) {
				// The same alert text is stored on the message and sent through chatStatus, so the
				// stored message and the push carry the same wording.
				String alert = ChatUtils.stateMessage(mActivity,
						mHelp.getWanterDisplayName(),
						mHelp.getHelperDisplayName(), newHelpStatus,
						helpStatusSubRecord, true);
				// The time is formatted once as a string. It is parsed back with the same pattern
				// to get the stored date, and passed unchanged to chatStatus.
				String timeSend = TimeUtils
						.getCurrentTimeString("d MMM yyyy - hh:mm aa");

				ChatMessage chatMessage = new ChatMessage();
				chatMessage
						.setMessageType(5);
				chatMessage.setSenderId(senderId);
				chatMessage.setSenderName(senderName);
				chatMessage.setNewStatus(newHelpStatus);
				chatMessage.setStatusSubrecord(helpStatusSubRecord);
				chatMessage.setTimeSend(TimeUtils.getDateString(
						"d MMM yyyy - hh:mm aa", timeSend));
				chatMessage.setHelpId(helpId);
				chatMessage.setAlert(alert);

				chatMessage.setIsRead(false);
				chatMessage.setSenderIsHelper(true);

				// save() blocks, which is allowed on the worker thread. On failure the task
				// returns before the counters and the push, so those run only after the message is
				// stored.
				try {
					chatMessage.save();
				} catch (ParseException e1) {
					saveFailed = true;
					return null;
				}
				// Receives the want id together with the old and new status.
				QueryUtils
						.updateNumberHelpStatus(wantId, status, newHelpStatus);
				QueryUtils.updateNumberUnread(helpId, false);
				
				// Numbers are turned into strings for the cloud call. Its callback dismisses the
				// loader whether or not the call failed, which ends the loading begun at the tap.
				ChatUtils.chatStatus(senderId,
						newHelpStatus + "",
						helpStatusSubRecord + "", helpId, alert, wantId,
						channel, timeSend, new FunctionCallback<Object>() {
							@Override
							public void done(Object result, ParseException e) {

								if (e != null) {
									handleUpdateDialog.sendEmptyMessage(1);
								} else {
									handleUpdateDialog.sendEmptyMessage(1);
								}
								handleUpdateDialog.sendEmptyMessage(1);
							}
						});
				if (isCancelled()) {

				}
			}

			return null;
		}

		/**
		 * Sends show again before the work starts; the Handler reuses the one dialog, so this does
		 * not stack dialogs.
		 */
		@Override
		protected void onPreExecute() {
			handleUpdateDialog.sendEmptyMessage(0);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);

		}

		/**
		 * Only the chat-message save failure is reported here; a successful run relies on the
		 * chatStatus callback to dismiss the loader.
		 */
		@Override
		protected void onPostExecute(Void aVoid) {
			if (saveFailed) {
				handleUpdateDialog.sendEmptyMessage(1);
				showToast(mActivity, mActivity.getString(R.string.connect_error_check_network));
			}
		}
	}
}
