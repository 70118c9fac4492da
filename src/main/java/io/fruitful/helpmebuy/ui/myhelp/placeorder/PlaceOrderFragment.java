/*
 * Builds a purchase-order form for the current help record, keeps running subtotal, service-fee
 * and total figures, and submits the order to Parse. The product rows live in a list held by the
 * application singleton, and the adapter reports edits back through onUpdateUiPlaceOrder and
 * onDeletedItem, which refresh the totals. Submitting runs a chain: validation, a lookup of the
 * helper user, saving the order, CreatePurchaseTask saving each item, setting the help status to
 * 3, then SendChatMessageStatusTask posting a status chat message. A Handler maps codes 0, 1 and 2
 * to showing the loading dialog, hiding it and switching back to the chat page.
 */
package io.fruitful.helpmebuy.ui.myhelp.placeorder;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.ProductItem;
import io.fruitful.helpmebuy.model.PurchaseOrder;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.IBackFragment;
import io.fruitful.helpmebuy.ui.mywant.chat.MyWantChatFragment;
import io.fruitful.helpmebuy.utils.ChatUtils;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.QueryUtils;
import io.fruitful.helpmebuy.utils.TimeUtils;
import io.fruitful.helpmebuy.utils.Utils;
import io.fruitful.helpmebuy.widgets.ExpandableHeightListView;

import java.util.Vector;
import java.util.ArrayList;

/**
 * Serves as the click listener for both the form and the action bar buttons, and as the
 * OnPlaceOrderListener that PlaceOrderAdapter calls back.
 */
public class PlaceOrderFragment extends BaseSherlockFragment implements
		View.OnClickListener, OnPlaceOrderListener {
	private TextView mTvToName;
	private TextView mTvCurrency;
	private TextView mTvShippingFee;
	private TextView mTvSubTotal;
	private TextView mTvSeviceFee;
	private TextView mTvTotal;
	private EditText mEdtDescription;
	private EditText mEdtShippingFee;
	private EditText mEdtShippingAddress;
	private Button mButtonAddItem;
	/**
	 * Cached money figures: mSubTotal and mServiceFee are set by adapter callbacks or by a
	 * deletion, mTotal is rebuilt from them by calculatorTotal, and all three are copied into the
	 * order on submit.
	 */
	private double mTotal = 0;
	private double mSubTotal = 0;
	private double mServiceFee = 0;
	private TextView mTvTitle;
	/**
	 * Background callbacks post codes 0, 1 and 2 here so that the dialog and page work runs in
	 * handleMessage.
	 */
	Handler handlerUpdate;
	private Help mHelp;
	private PlaceOrderAdapter mAdapter;
	private ExpandableHeightListView mListViewProduct;
	private AlertDialog mAlertDialog;
	private DialogLoading progressDialog;
	private Switch mSwitchPlace;
	private Button mButtonProPose;

	public PlaceOrderFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		initControl();
		// The no-argument Handler binds to the looper of the thread running onCreate, which is the
		// main thread, so handleMessage can touch views and dialogs.
		handlerUpdate = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// The loading dialog is built with mActivity, so codes 0 and 1 are ignored
					// when no activity is attached.
					if (mActivity != null) {
						startLoading();
					}
					break;
				case 1:
					if (mActivity != null) {
						finishLoading();
					}
					break;

				// CreatePurchaseTask posts 1 before 2, and messages are handled in order, so the
				// dialog is hidden before the page changes.
				case 2:
					backToFragmentPrevious();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			};
		};
	}

	@Override
	protected void initControl() {
		super.initControl();
		// mHelp comes from the application singleton, and later code such as createPurchaseOrder
		// dereferences it without a null check.
		mHelp = HMBApplication.getInstance().getHelpMyHelp();
		// Back navigation leads to the same page switch as handler code 2.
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

		final View rootView = inflater.inflate(
				R.layout.layout_place_order_fragment, container, false);
		// Applies to the activity's whole window, so the keyboard no longer resizes or pans it,
		// even outside this fragment.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		mTvToName = (TextView) rootView.findViewById(R.id.tvToName);
		mTvCurrency = (TextView) rootView.findViewById(R.id.tvCurrency);
		mTvShippingFee = (TextView) rootView.findViewById(R.id.tvShippingFee);
		mTvSubTotal = (TextView) rootView.findViewById(R.id.tvSubTotal);
		mTvSeviceFee = (TextView) rootView.findViewById(R.id.tvServiceFee);
		mTvTotal = (TextView) rootView.findViewById(R.id.tvTotal);

		mListViewProduct = (ExpandableHeightListView) rootView
				.findViewById(R.id.lvProduct);
		mListViewProduct.setExpanded(true);
		mButtonAddItem = (Button) rootView.findViewById(R.id.btnAddItem);
		mButtonAddItem.setOnClickListener(this);
		mSwitchPlace = (Switch) rootView.findViewById(R.id.switchPlace);
		mEdtDescription = (EditText) rootView.findViewById(R.id.edtDescription);
		mEdtShippingAddress = (EditText) rootView.findViewById(R.id.edtShippingAddress);
		mEdtShippingFee = (EditText) rootView.findViewById(R.id.etdShippingFee);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mTvToName != null && mHelp != null)
			mTvToName.setText(mHelp.getHelperDisplayName());

		// Before any price is entered the total shows the currency followed by "0", e.g. "$0" for
		// currency "$".
		mTvTotal.setText(HMBApplication.getInstance().getWantMyWantDetail()
				.getPriceCurrency() + "0");
		mTvCurrency.setText(HMBApplication.getInstance()
				.getWantMyWantDetail().getPriceCurrency());
		mTvShippingFee.setText(HMBApplication.getInstance()
				.getWantMyWantDetail().getPriceCurrency());
		// Seeds the shared product list with one row named after the want's title with quantity 1.
		// Each call of onActivityCreated appends another such row.
		ProductItem item = new ProductItem();
		item.setProducName(HMBApplication.getInstance().getWantMyWantDetail()
				.getTitle());
		item.setQuantity(1);

		HMBApplication.getInstance().getListProductItems().add(item);

		// The adapter is created after the seed row is added and receives this fragment as its
		// listener.
		mAdapter = new PlaceOrderAdapter(mActivity, this);
		mListViewProduct.setAdapter(mAdapter);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

		super.setUserVisibleHint(isVisibleToUser);

		// The action bar view is inflated again on each visible hint. mActivity and mActionBar are
		// used without null checks, so this relies on both being set when the fragment becomes
		// visible.
		if (isVisibleToUser) {
			View view = mActivity.getLayoutInflater().inflate(
					R.layout.layout_actionbar_place_order, null);
			mActionBar.setCustomView(view);
			mActionBar.setDisplayOptions(mActionBar.DISPLAY_SHOW_CUSTOM);
			ImageButton ibArrowBack = (ImageButton) view
					.findViewById(R.id.ibArrowBack);
			mTvTitle = (TextView) view.findViewById(R.id.tvTitle);
			ibArrowBack.setOnClickListener(this);

			// The propose button lives in the action bar view, and its clicks reach onClick under
			// R.id.btnProPose.
			mButtonProPose = (Button) view.findViewById(R.id.btnProPose);
			mButtonProPose.setOnClickListener(this);
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btnProPose:
			// validateData returns "" when every check passes; any other string is the first error
			// message found.
			String error = validateData();
			if (error.equals("")) {
				createPurchaseOrder();
			} else {
				mAlertDialog = Utils.createMessageBox(mActivity);
				mAlertDialog.setTitle(mActivity.getString(R.string.error_title));
				mAlertDialog.setMessage(error);
				mAlertDialog.show();
			}
			break;
		case R.id.btnAddItem:
			// A new row starts with quantity 1 and no name or price, so validateData blocks
			// submission until it is filled in.
			ProductItem itemNew = new ProductItem();

			itemNew.setQuantity(1);
			HMBApplication.getInstance().getListProductItems().add(itemNew);
			mAdapter.notifyDataChanged(HMBApplication.getInstance()
					.getListProductItems());
			break;
		default:
			break;
		}

	}

	@Override
	public void onDeletedItem(ProductItem item) {
		HMBApplication.getInstance().getListProductItems().remove(item);
		mAdapter.notifyDataChanged(HMBApplication.getInstance()
				.getListProductItems());
		// The local variable hides the field. The subtotal is recomputed from the remaining rows
		// and the fee is derived from it, and only then is the field updated.
		double mSubTotal = Utils.calcutorSubTotal(HMBApplication.getInstance()
				.getListProductItems());
		this.mSubTotal = mSubTotal;
		mServiceFee = Utils.calculatorFee(mSubTotal);

		// Concatenating a double gives text like "$12.5", and 10 shows as "$10.0".
		mTvSubTotal.setText(HMBApplication.getInstance()
				.getWantMyWantDetail().getPriceCurrency()
				+ mSubTotal);
		mTvSeviceFee.setText(HMBApplication.getInstance()
				.getWantMyWantDetail().getPriceCurrency()
				+ mServiceFee);
		calculatorTotal();

	}

	@Override
	public void onUpdateUiPlaceOrder(double total, double serviceFee) {
		mSubTotal = total;
		mServiceFee = serviceFee;
		mTvSubTotal.setText(HMBApplication.getInstance()
				.getWantMyWantDetail().getPriceCurrency()
				+ total);
		mTvSeviceFee.setText(HMBApplication.getInstance()
				.getWantMyWantDetail().getPriceCurrency()
				+ serviceFee);
		calculatorTotal();
	}

	private void createPurchaseOrder() {
		// Code 0 shows the loading dialog. The helper lookup posts 1 to hide it when no user is
		// found, and the success path posts 1 after the help is saved.
		handlerUpdate.sendEmptyMessage(0);

		final PurchaseOrder purchaseOder = new PurchaseOrder();
		purchaseOder.setCurrency(HMBApplication.getInstance()
				.getWantMyWantDetail().getPriceCurrency());
		if (mEdtDescription.getText().toString() != null)
			purchaseOder.setDescription(mEdtDescription.getText().toString()
					.trim());
		
		purchaseOder.setHelpId(mHelp.getObjectId());
		
		String sfee = mEdtShippingFee.getText().toString();
		if(sfee != null || sfee.isEmpty()) {
			purchaseOder.setShippingFee(0);
		}
		
		purchaseOder.setIncludeChatRecords(mSwitchPlace.isChecked());
		purchaseOder.setShipperName(HMBApplication.getInstance()
				.getHMBPref().getDisplayNameUser());
		purchaseOder.setShippingAddress(mEdtShippingAddress.getText().toString());
		// These are the figures from the last recalculation and are not recomputed here.
		purchaseOder.setServiceFee(mServiceFee);
		purchaseOder.setSubTotalFee(mSubTotal);
		purchaseOder.setTotalFee(mTotal);
		ParseQuery<ParseUser> query = ParseUser.getQuery();

		// Looks up the helper's Parse user by objectId in the background to get the receiver
		// email.
		query.whereEqualTo("objectId", mHelp.getHelperId());
		query.getFirstInBackground(new GetCallback<ParseUser>() {
			@Override
			public void done(ParseUser parseUser, ParseException e) {
				// With no matching user, the dialog is hidden and nothing is saved.
				if (parseUser == null) {
					handlerUpdate.sendEmptyMessage(1);
					return;
				}
				Log.i("Email", parseUser.getEmail());
				purchaseOder.setReceiverEmail(parseUser.getEmail());
				purchaseOder.setReceiverName(mHelp.getHelperDisplayName());

				// The order is saved first so that it has the objectId CreatePurchaseTask needs
				// for the PO number and the item links. Only a successful save goes on to the item
				// task.
				purchaseOder.saveInBackground(new SaveCallback() {
					@Override
					public void done(ParseException e) {
						if (e == null) {
							CreatePurchaseTask task = new CreatePurchaseTask(
									purchaseOder, handlerUpdate);
							task.execute();

						}

					}
				});

			}
		});

	}

	/**
	 * Saves a type-5 chat message that describes a help status change, then updates the status and
	 * unread counters and sends the status through ChatUtils.chatStatus.
	 */
	private class SendChatMessageStatusTask extends
			AsyncTask<Void, Void, Void> {
		private String senderId;
		private int newHelpStatus;
		private int helpStatusSubRecord;
		private String helpId;
		private String channel;
		private String senderName;
		private String wantId;
		private int status;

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

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// If the sender, help or channel id is null or empty, nothing is saved or sent.
			if (senderId == null || "".equals(senderId) || helpId == null
					|| "".equals(helpId) || channel == null
					|| "".equals(channel)) {
				return null;
			}
			String alert = ChatUtils.stateMessage(
					mActivity, mHelp.getWanterDisplayName(),
					mHelp.getHelperDisplayName(), newHelpStatus,
					helpStatusSubRecord, true);
			// The formatted time is parsed back with the same pattern to give the message its
			// date, and the string itself is passed to chatStatus.
			String timeSend = TimeUtils
					.getCurrentTimeString("d MMM yyyy - hh:mm aa");
			ChatMessage chatMessage = new ChatMessage();
			chatMessage.setMessageType(5);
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
			
			// The save blocks because it runs off the main thread. If it fails, the counter
			// updates and the status push are skipped.
			try {
				chatMessage.save();
			} catch (ParseException e) {
				return null;
			}
		
			QueryUtils.updateNumberHelpStatus(wantId,status,newHelpStatus);
			QueryUtils.updateNumberUnread(helpId,false);
			// Prefixing "" turns the status numbers into the strings chatStatus takes.
			ChatUtils.chatStatus(senderId, "" + newHelpStatus, ""
					+ helpStatusSubRecord, helpId, alert, wantId, channel,
					timeSend, new FunctionCallback<Object>() {
						@Override
						public void done(Object object, ParseException e) {
						}
					});
			if (isCancelled())
				return null;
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

		@Override
		protected void onPostExecute(Void result) {

		}
	}

	private class CreatePurchaseTask extends AsyncTask<Void, Void, Integer> {
		private PurchaseOrder mPurchaseOrder;
		private Handler mHandler;

		public CreatePurchaseTask(PurchaseOrder mPurchaseOder, Handler handler) {
			this.mPurchaseOrder = mPurchaseOder;
			this.mHandler = handler;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			
			// The PO number is derived from the objectId assigned by the save that came before,
			// and the order is saved again in the background.
			mPurchaseOrder.setPONumber(Utils.createPONumber(mPurchaseOrder.getObjectId()));
			mPurchaseOrder.saveInBackground();
			// Holds one marker per finished item save. Vector is synchronized, so the save
			// callbacks can add to it safely from other threads.
			final Vector<Byte> itemNumber = new Vector<Byte>();
			int count = 0;
			for (int i = 0; i < HMBApplication.getInstance()
					.getListProductItems().size(); i++) {
				ProductItem item = HMBApplication.getInstance()
						.getListProductItems().get(i);
				Log.i("Name", mPurchaseOrder.getObjectId());
				item.setPurchaseOderId(mPurchaseOrder.getObjectId());
				// count is the number of saves started, and the loop below compares the markers
				// against it.
				count = count + 1;
				item.saveInBackground(new SaveCallback() {

					@Override
					public void done(ParseException e) {
						// A marker is added whether or not e is null, so a failed save also counts
						// as finished.
						Byte item = new Byte("1");
						itemNumber.add(item);
					}
				});
			}
			// Wait until every product item's save callback has fired
			while (true)
				if (itemNumber.size() >= count)
					break;
			// This task only ever returns 1, which onPostExecute checks for.
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 1) {
				// The previous status is kept before the status is set to 3, so both values reach
				// QueryUtils.updateNumberHelpStatus.
				final int oldStatus = mHelp.getHelpStatus();
				mHelp.setHelpStatus(3);

				mHelp.saveInBackground(new SaveCallback() {
					@Override
					public void done(ParseException e) {

						// Sender is the current user's objectId and name, the new status is 3 with
						// sub-record 0, and the channel is derived from the wanter id. The want id
						// and old status go along for the counter update.
						SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
								HMBApplication.getInstance().mHMBPref
										.getObjectIdUser(), mHelp
										.getHelpStatus(),
								0,
								mHelp.getObjectId(), ChatUtils
										.channelChat(mHelp.getWanterId()),
								HMBApplication.getInstance().mHMBPref
										.getDisplayNameUser(), mHelp
										.getWantId(), oldStatus);

						sendChatMessageStatusTask.execute();
						handlerUpdate.sendEmptyMessage(1);
						handlerUpdate.sendEmptyMessage(2);
					}
				});
			}
		}
	}

	/**
	 * Stores mHelp as the my-want help in the singleton, then switches page 1 to a new
	 * MyWantChatFragment with an empty argument bundle.
	 */
	private void backToFragmentPrevious() {
		Bundle data = new Bundle();
		BaseSherlockFragment baseSherlockFragment = new MyWantChatFragment();
		HMBApplication.getInstance().setHelpMyWant(mHelp);
		baseSherlockFragment.setArguments(data);
		mIChangePositionPage.onSwitchToPage(baseSherlockFragment, 1);
	}

	/**
	 * Example: subtotal 100, fee 5 and shipping text "10" give 115.0. Empty text, or text that
	 * Utils.isNumeric rejects, gives 105.0.
	 */
	private void calculatorTotal() {

		String sFee = mEdtShippingFee.getText().toString();
		if (sFee == null || sFee.isEmpty()) {
			mTotal = mSubTotal + mServiceFee;
		} else {
			if (!Utils.isNumeric(sFee)) {
				mTotal = mSubTotal + mServiceFee;
			} else {
				mTotal = mSubTotal + mServiceFee + Double.parseDouble(sFee);
			}
		}

		mTvTotal.setText(HMBApplication.getInstance()
				.getWantMyWantDetail().getPriceCurrency()
				+ mTotal);

	}

	/**
	 * A dialog that is already showing is dismissed and replaced, and a hidden one is reused.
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
	 * The instance is kept so that startLoading can show it again.
	 */
	private void finishLoading() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Checks the shipping address first and scans the items only when it is present. The scan
	 * stops at the first item with no name, a unit price of 0 or less, or a quantity of 0 or less.
	 * An empty list with an address gives "".
	 */
	private String validateData() {
		String error = "";
		String shippigAddress = mEdtShippingAddress.getText().toString();
		if (shippigAddress == null || shippigAddress.isEmpty()) {
			error = mActivity.getString(R.string.error_shipping_address);
		} else {
			for (ProductItem productItem : HMBApplication.getInstance()
					.getListProductItems()) {
				if (productItem.getProducName() == null
						|| productItem.getProducName().isEmpty()) {
					error = mActivity.getString(R.string.error_product_name);
					break;
				} else if (productItem.getUnitPrice() <= 0) {
					error = mActivity.getString(R.string.error_product_price);
					break;

				} else if (productItem.getQuantity() <= 0) {
					error = mActivity
							.getString(R.string.error_product_quantity);
					break;

				}

			}

		}

		return error;

	}

}
