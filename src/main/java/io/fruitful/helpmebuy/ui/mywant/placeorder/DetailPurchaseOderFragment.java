/*
 * Displays the purchase order linked to the current help record and drives its status changes from
 * the wanter's side. It loads the newest order and its product items, shows the action labels that
 * match the help status, and writes each new status back. Every status action follows one path:
 * keep the old status, set the new one on the shared mHelp, and save it in the background. On
 * failure the old status is restored locally; on success SendChatMessageStatusTask posts a state
 * chat message, updates counters and navigates back to the chat fragment. Paying runs a longer
 * chain: Timer and worker-thread setup of the PayPal library, then hRefresh, payPalButtonClick, an
 * exchange-rate request, a two-receiver payment, checkout, and finally onActivityResult, with
 * every dialog and navigation change routed through handleUpdateDialog.
 */
package io.fruitful.helpmebuy.ui.mywant.placeorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.android.volley.VolleyError;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalAdvancedPayment;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalReceiverDetails;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.model.ProductItem;
import io.fruitful.helpmebuy.model.PurchaseOrder;
import io.fruitful.helpmebuy.model.ResultDelegate;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.IBackFragment;
import io.fruitful.helpmebuy.ui.IChangeStateMessage;
import io.fruitful.helpmebuy.ui.mywant.chat.MyWantChatFragment;
import io.fruitful.helpmebuy.utils.ChatUtils;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.HMBNetworkUtils;
import io.fruitful.helpmebuy.utils.QueryUtils;
import io.fruitful.helpmebuy.utils.StringUtils;
import io.fruitful.helpmebuy.utils.TimeUtils;
import io.fruitful.helpmebuy.utils.Utils;
import io.fruitful.helpmebuy.utils.WebServiceUtil;
import io.fruitful.helpmebuy.widgets.ExpandableHeightListView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the status of a purchase order and lets the wanter pay, cancel, ask for a refund
 * or confirm receipt of the product.
 */
public final class DetailPurchaseOderFragment extends BaseSherlockFragment implements
        View.OnClickListener, IPurchaseOrder {

    private static final String KEY_CONTENT = "DetailPurchaseOderFragment:Content";
    /**
     * Used as the fragment-manager tag when the share button opens PlaceOrderDialogFragment.
     */
    private static final String TAG = DetailPurchaseOderFragment.class.getSimpleName();

    // Control
    private View vCanCelOrderPay, vPayReceivedRefund, vReceivedRefundAskForRefund, vAskForRefundConfirmReceivedProduct;
    /**
     * Action labels and order details; statusUIPurchaseOrder decides which action labels are
     * visible for each help status, and onCreateView registers this fragment as their click
     * listener.
     */
    private TextView mTvAskForRefund, mTvConfirmReceivedProduct, mTvCancelOrder, mTvPay, mTvReceivedRefund,
            mTvAccountNameOne, mTvAcountNameTwo, mTvDescription, mTvChatRecord, mTvTimeOfOrder, mTvTimeOfDealAcceptance,
            mTvTotal, mTvSubTotal, mTvShippingFee, mTvServiceFee, mTvAddressTwo, mTvPoNumber, mTvDoneAdd;
    private TextView mTvCancelAdd;
    /**
     * Email input read by the tvDoneAdd click; that handler accepts it being null or blank and
     * shows an error dialog instead of continuing.
     */
    private EditText mEtEmail;
    private ExpandableHeightListView mLvPurchaseOder;
    /**
     * Product items of the loaded order; null until the product query in initData returns, then
     * shared by the list adapter, the share dialog and the PayPal description.
     */
    private ArrayList<ProductItem> mListProduct;
    private AdapterPurchaseOder mAdapterPurchaseOder;

    private IPurchaseOrder mIPurchaseOrder;
    // Timer delaying the PayPal library setup
    private Timer mPayTimer;
    /**
     * Single loading dialog reused by every SHOW_DIALOG_LOADING message; shows are not counted, so
     * one HIDE_DIALOG_LOADING closes it however many shows came before.
     */
    private DialogLoading progressDialog;

    /**
     * Newest purchase order for the help, set by initData; SHOW_PAYMENT_PAYPAL and chainedPayment
     * check it for null before using it.
     */
    private PurchaseOrder mPurcharOrder;
    /**
     * Read from the arguments and handed back unchanged to the chat fragment by
     * backToFragmentPrevious.
     */
    private Want mWantDetail;
    private View vLine;

    /**
     * Assigned only when setUserVisibleHint(true) inflates the custom action bar;
     * statusUIPurchaseOrder changes its visibility, so it relies on that call having happened
     * first.
     */
    private ImageButton mIbShare;

    /**
     * Receiving email accepted from the add dialog; kept in a field because the asynchronous
     * callback in addAccount reads it later.
     */
    private String mEmail;

    private AlertDialog mAlertDialogAdd;
    private AlertDialog mAlertDialogError;

    private PlaceOrderDialogFragment mPlaceOrderDialogFragment;

    // Position Tab
    private int mCurrentPageChat, mCurrentPageConfirm, mCurrentPageCompleted;

    /**
     * Message codes for hRefresh; they share numeric values with the dialog codes below, which
     * works because each family is only ever sent to its own Handler.
     */
    private static final int STATUS_ERROR = 1;
    private static final int STATUS_FRAGMENT_PLACE_ORDER_DETAILS = 0;
    /**
     * Message codes handled by handleUpdateDialog.
     */
    private static final int SHOW_DIALOG_LOADING = 0;
    private static final int HIDE_DIALOG_LOADING = 1;
    private static final int SHOW_PAYMENT_PAYPAL = 2;
    private static final int BACK_TO_FRAGMENT_PREVIOUS = 3;

    public DetailPurchaseOderFragment() {
    }

    /**
     * The help is not put into the fragment arguments: it is stored on the application singleton
     * and read back in initControl, so the singleton must hold the right help before onCreate
     * runs.
     */
    public static DetailPurchaseOderFragment newInstance(Help help) {
        DetailPurchaseOderFragment fragment = new DetailPurchaseOderFragment();
        HMBApplication.getInstance().setHelpMyWant(help);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // initControl runs here, before onCreateView, so mHelp is already set when initData starts
        // its queries.
        initControl();
    }

    @Override
    protected void initControl() {
        super.initControl();
        mHelp = HMBApplication.getInstance().getHelpMyWant();

        // Lets other code make the fragment re-read the help from the singleton; it only swaps the
        // reference and does not redraw the action labels.
        mIChangeStateMessage = new IChangeStateMessage() {
            @Override
            public void onUpdateState() {
                mHelp = HMBApplication.getInstance().getHelpMyWant();
            }
        };

        // Every key is optional and a missing one leaves the field at its default (0 or null). The
        // keys match those written by backToFragmentPrevious, so list position and page numbers
        // survive a round trip to the chat fragment.
        Bundle bundle = getArguments();
        if (bundle != null) {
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
        }

        // Back navigation requested from outside the fragment takes the same route as the
        // action-bar back button.
        mIBackFragment = new IBackFragment() {
            @Override
            public void onBackFragment() {
                backToFragmentPrevious();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All view lookups must finish before initData is called, because its query callbacks
        // write straight into these TextViews.
        View rootView = inflater.inflate(R.layout.layout_purchase_oder_status, container, false);
        mTvAccountNameOne = (TextView) rootView.findViewById(R.id.tvAccountNameOne_purchaseOder);
        mTvAcountNameTwo = (TextView) rootView.findViewById(R.id.tvAccountNameTwo_purchaseOder);
        mTvAddressTwo = (TextView) rootView.findViewById(R.id.tvAddressTwo_purchaseOder);
        mTvDescription = (TextView) rootView.findViewById(R.id.tvDescription_purchaseOder);
        mTvChatRecord = (TextView) rootView.findViewById(R.id.tvChatRecord_purchaseOder);
        mTvTimeOfOrder = (TextView) rootView.findViewById(R.id.tvTimeOfOrder);
        mTvTimeOfDealAcceptance = (TextView) rootView.findViewById(R.id.tvTimeOfAcceptance);
        mLvPurchaseOder = (ExpandableHeightListView) rootView.findViewById(R.id.lvPurchaseOder);
        vCanCelOrderPay = rootView.findViewById(R.id.vCanCelOrderPay);
        vPayReceivedRefund = rootView.findViewById(R.id.vPayReceivedRefund);
        vReceivedRefundAskForRefund = rootView.findViewById(R.id.vReceivedRefundAskForRefund);
        vAskForRefundConfirmReceivedProduct = rootView.findViewById(R.id.vAskForRefundConfirmReceivedProduct);
        mTvAskForRefund = (TextView) rootView.findViewById(R.id.tvAskForRefund);
        mTvConfirmReceivedProduct = (TextView) rootView.findViewById(R.id.tvConfirmReceivedProduct);
        mTvCancelOrder = (TextView) rootView.findViewById(R.id.tvCancelOrder);
        mTvPay = (TextView) rootView.findViewById(R.id.tvPay);
        mTvReceivedRefund = (TextView) rootView.findViewById(R.id.tvReceivedRefund);
        mTvTotal = (TextView) rootView.findViewById(R.id.tvTotal);
        mTvSubTotal = (TextView) rootView.findViewById(R.id.tvSubTotal);
        mTvShippingFee = (TextView) rootView.findViewById(R.id.tvShippingFee);
        mTvServiceFee = (TextView) rootView.findViewById(R.id.tvServiceFee);
        mTvPoNumber = (TextView) rootView.findViewById(R.id.tvPoNumber_purchaseOder);
        vLine = rootView.findViewById(R.id.vLine);

        mTvAskForRefund.setOnClickListener(this);
        mTvConfirmReceivedProduct.setOnClickListener(this);
        mTvCancelOrder.setOnClickListener(this);
        mTvPay.setOnClickListener(this);
        mTvReceivedRefund.setOnClickListener(this);
        // initData only starts background queries; the view is returned before they finish, so the
        // text fields and list are filled in afterwards.
        initData();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Label visibility depends only on the cached help status, so it is set here without
        // waiting for the order query.
        statusUIPurchaseOrder();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The custom action bar is installed only when this page becomes visible, and the share
        // button reference it yields is the one statusUIPurchaseOrder later shows or hides.
        if (isVisibleToUser) {
            // Change action bar
            View actionBarView = mActivity.getLayoutInflater().inflate(R.layout.layout_actionbar_purchase_oder, null);
            mActionBar.setCustomView(actionBarView);
            // Show the custom view only
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            ImageButton ibBack = (ImageButton) actionBarView.findViewById(R.id.ibBack);
            mIbShare = (ImageButton) actionBarView.findViewById(R.id.ibShare);
            ibBack.setOnClickListener(this);
            mIbShare.setOnClickListener(this);
        }
    }

    /**
     * Dispatches taps from the order labels, the action-bar buttons and the add-email dialog. The
     * four status actions share one pattern: the old status is captured, the new one set on mHelp
     * and saved in the background; an error restores the local value and shows a toast, success
     * runs SendChatMessageStatusTask.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibBack:
                // getActivity() is checked because an action-bar click can arrive after the
                // fragment has been detached.
                if (getActivity() != null) {
                    backToFragmentPrevious();
                }
                break;
            case R.id.ibShare:
                // Hands the dialog whatever order and product list initData has loaded so far;
                // both are still null before its queries return.
                PlaceOrderDialogFragment dl = new PlaceOrderDialogFragment(DetailPurchaseOderFragment.this,
                        mPurcharOrder, mListProduct, mActivity, "");
                FragmentManager fmChatFragment = getActivity().getSupportFragmentManager();
                dl.show(fmChatFragment, TAG);
                break;
            case R.id.tvCancelAdd: {
                // Dismisses only when the add dialog exists and is on screen, so a late tap has no
                // effect.
                if (getActivity() != null && mAlertDialogAdd != null && mAlertDialogAdd.isShowing()) {
                    mAlertDialogAdd.dismiss();
                }
                break;
            }
            case R.id.tvDoneAdd: {
                if (getActivity() != null) {
                    // The email must be non-empty and pass StringUtils.isEmailValid; only then is
                    // it stored and addAccount called, which continues into payment. The add
                    // dialog is closed in both outcomes.
                    if (mEtEmail != null && mEtEmail.getText() != null && !"".equals(mEtEmail.getText().toString()) &&
                            StringUtils.isEmailValid(mEtEmail.getText().toString())) {
                        mEmail = mEtEmail.getText().toString();
                        addAccount();
                    } else {
                        showDialogError("", getResources().getString(R.string.content_error_email));
                    }
                    if (mAlertDialogAdd != null && mAlertDialogAdd.isShowing()) {
                        mAlertDialogAdd.dismiss();
                    }
                }
                break;
            }
            // Purchase have Udpate Status ---------------------------------
            case R.id.tvAskForRefund:
                if (HMBNetworkUtils.isConnected(mActivity)) {
                    if (mHelp != null && HMBApplication.getInstance().mHMBPref != null) {
                        handleUpdateDialog.sendEmptyMessage(SHOW_DIALOG_LOADING);

                        // The status before the refund request is also stored on the help itself,
                        // separately from oldStatus, which serves for local rollback and for the
                        // counter update.
                        mHelp.setPreRefundStatus(mHelp.getHelpStatus());
                        final int oldStatus = mHelp.getHelpStatus();
                        // Status 7 is set on the local object before the save; if the save fails
                        // the callback puts oldStatus back so the local object matches what the
                        // server still holds.
                        mHelp.setHelpStatus(7);
                        mHelp.saveInBackground(new SaveCallback() {
                            public void done(ParseException e) {
                                if (e != null) {
                                    handleUpdateDialog.sendEmptyMessage(HIDE_DIALOG_LOADING);
                                    mHelp.setHelpStatus(oldStatus);
                                    showToast(mActivity, getString(R.string.ask_for_refund_error));
                                } else {
                                    // Sub-record 0 and oldStatus go to the task so it can word the
                                    // chat alert and move the want's per-status counter from
                                    // oldStatus to the new value.
                                    SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
                                            HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
                                            mHelp.getHelpStatus(),
                                            0,
                                            mHelp.getObjectId(),
                                            ChatUtils.channelChat(mHelp.getHelperId()),
                                            HMBApplication.getInstance().mHMBPref.getDisplayNameUser(), mHelp.getWantId(),
                                            oldStatus);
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
                        handleUpdateDialog.sendEmptyMessage(SHOW_DIALOG_LOADING);
                        final int oldStatus = mHelp.getHelpStatus();
                        // Same save-and-rollback pattern as the refund request, here with status
                        // 11 and no pre-refund record.
                        mHelp.setHelpStatus(11);
                        mHelp.saveInBackground(new SaveCallback() {
                            public void done(ParseException e) {
                                if (e != null) {
                                    handleUpdateDialog.sendEmptyMessage(HIDE_DIALOG_LOADING);
                                    mHelp.setHelpStatus(oldStatus);
                                    showToast(mActivity, getString(R.string.confirm_received_product_error));
                                } else {
                                    SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
                                            HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
                                            mHelp.getHelpStatus(),
                                            0,
                                            mHelp.getObjectId(),
                                            ChatUtils.channelChat(mHelp.getHelperId()),
                                            HMBApplication.getInstance().mHMBPref.getDisplayNameUser(), mHelp.getWantId(),
                                            oldStatus);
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
                // Cancelling asks for confirmation first; nothing changes unless Yes is pressed,
                // and the network check runs only after that choice.
                android.app.AlertDialog.Builder builder =
                        new AlertDialog.Builder(mContext);
                builder.setTitle(mContext.getString(R.string.confirmation))
                        .setMessage(mContext.getString(R.string.are_you_sure_you_want_to_cancel_this_deal))
                        .setNegativeButton(mContext.getString(R.string.title_no),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                        .setPositiveButton(mContext.getString(R.string.title_yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        // CancelOrder
                                        if (HMBNetworkUtils.isConnected(mActivity)) {
                                            if (mHelp != null && HMBApplication.getInstance().mHMBPref != null) {
                                                handleUpdateDialog.sendEmptyMessage(SHOW_DIALOG_LOADING);
                                                final int oldStatus = mHelp.getHelpStatus();
                                                // Status 2 is saved with the same rollback pattern
                                                // as the other actions.
                                                mHelp.setHelpStatus(2);
                                                mHelp.saveInBackground(new SaveCallback() {
                                                    public void done(ParseException e) {
                                                        if (e != null) {
                                                            handleUpdateDialog.sendEmptyMessage(HIDE_DIALOG_LOADING);
                                                            mHelp.setHelpStatus(oldStatus);
                                                            showToast(mActivity, getString(R.string.cancel_order_error));
                                                        } else {
                                                            // Unlike the other actions, the cancel passes
                                                            // sub-record 2 instead of 0; the task forwards it to
                                                            // ChatUtils.stateMessage and stores it on the chat
                                                            // message.
                                                            SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
                                                                    HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
                                                                    mHelp.getHelpStatus(),
                                                                    2,
                                                                    mHelp.getObjectId(),
                                                                    ChatUtils.channelChat(mHelp.getHelperId()),
                                                                    HMBApplication.getInstance().mHMBPref.getDisplayNameUser(), mHelp.getWantId(),
                                                                    oldStatus);
                                                            sendChatMessageStatusTask.execute();
                                                        }
                                                    }
                                                });
                                            }
                                        } else {
                                            showToast(mActivity, getString(R.string.connect_error_check_network));
                                        }
                                    }
                                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                break;
            case R.id.tvPay:
                // Payment is started through handleUpdateDialog, where SHOW_PAYMENT_PAYPAL checks
                // the order and help and schedules the library setup.
                if (getActivity() != null) {
                    // We doing update UI here.
                    handleUpdateDialog.sendEmptyMessage(SHOW_PAYMENT_PAYPAL);
                }
                break;
            case R.id.tvReceivedRefund:
                // Receive Refund
                if (HMBNetworkUtils.isConnected(mActivity)) {
                    if (mHelp != null && HMBApplication.getInstance().mHMBPref != null) {
                        handleUpdateDialog.sendEmptyMessage(SHOW_DIALOG_LOADING);
                        final int oldStatus = mHelp.getHelpStatus();
                        // Same save-and-rollback pattern with status 10.
                        mHelp.setHelpStatus(10);
                        mHelp.saveInBackground(new SaveCallback() {
                            public void done(ParseException e) {
                                if (e != null) {
                                    handleUpdateDialog.sendEmptyMessage(HIDE_DIALOG_LOADING);
                                    mHelp.setHelpStatus(oldStatus);
                                    showToast(mActivity, getString(R.string.received_refund_error));
                                } else {
                                    SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
                                            HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
                                            mHelp.getHelpStatus(),
                                            0,
                                            mHelp.getObjectId(),
                                            ChatUtils.channelChat(mHelp.getHelperId()),
                                            HMBApplication.getInstance().mHMBPref.getDisplayNameUser(), mHelp.getWantId(),
                                            oldStatus);
                                    sendChatMessageStatusTask.execute();
                                }
                            }
                        });
                    }
                } else {
                    showToast(mActivity, getString(R.string.connect_error_check_network));
                }
                break;
            // -----------------------END------------------------------
            default:
                break;
        }
    }

    /**
     * Finds the current user's profile by userId, stores mEmail in preferences and on the profile,
     * then continues to payment; the profile save is not awaited. On success SHOW_PAYMENT_PAYPAL
     * and HIDE are queued in that order, and handling the first queues a new SHOW, so HIDE closes
     * the dialog and the later SHOW reopens it for setup. If the lookup fails only HIDE is sent
     * and payment does not start.
     */
    private void addAccount() {
        handleUpdateDialog.sendEmptyMessage(SHOW_DIALOG_LOADING);
        ParseQuery<UserProfile> userProfileParseQuery = UserProfile.getQuery();
        userProfileParseQuery.whereEqualTo("userId", HMBApplication.getInstance().getHMBPref().getObjectIdUser());
        userProfileParseQuery.getFirstInBackground(new GetCallback<UserProfile>() {
            @Override
            public void done(UserProfile userProfile, ParseException e) {
                if (e == null && userProfile != null) {
                    // Save to HMBPreferences
                    if (HMBApplication.getInstance().mHMBPref != null) {
                        HMBApplication.getInstance().mHMBPref.setReceivingEmailUser(mEmail);
                    }
                    userProfile.setReceivingEmail(mEmail);
                    userProfile.saveInBackground();
                    handleUpdateDialog.sendEmptyMessage(SHOW_PAYMENT_PAYPAL);
                }
                handleUpdateDialog.sendEmptyMessage(HIDE_DIALOG_LOADING);
            }
        });
    }

    /**
     * Shows at most one error dialog at a time; a call made while one is visible is dropped, not
     * queued. Content passes through Html.fromHtml, so it may contain simple markup.
     */
    private void showDialogError(String title, String content) {
        if (getActivity() != null) {
            if (mAlertDialogError != null && mAlertDialogError.isShowing()) {
                return;
            }
            View v = getActivity().getLayoutInflater().inflate(R.layout.layout_popup_discover, null);
            TextView tvTitle = (TextView) v.findViewById(R.id.tvTitlePopup);
            TextView tvContent = (TextView) v.findViewById(R.id.tvContentPopup);
            tvTitle.setText(title);
            tvContent.setText(Html.fromHtml(content));
            Button btnConfirm = (Button) v.findViewById(R.id.btnOk);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAlertDialogError.dismiss();
                }
            });
            mAlertDialogError = new AlertDialog.Builder(mActivity)
                    .setView(v)
                    .setCancelable(true)
                    .create();
            mAlertDialogError.show();
        }
    }

    /**
     * Sets up the library if necessary.
     */
    private void initLibrary() {
        // PayPal keeps one shared instance, so the settings below apply only on the first call;
        // later calls, even after the stored receiving email changed, leave the existing setup
        // untouched. This runs on the worker thread started from the Timer.
        PayPal pp = PayPal.getInstance();
        if (null == pp) {
            pp = PayPal.initWithAppID(getActivity().getApplicationContext(), "YOUR_PAYPAL_APP_ID",
                    1);
            pp.setLanguage("en_US"); // Sets the language for the library.
            // Sets who pays any transaction fees.
            pp.setFeesPayer(2);
            pp.setShippingEnabled(false); // true will display shipping address fields.
            pp.setDynamicAmountCalculationEnabled(false);
            // Prefill the PayPal login with the user's receiving email
            if (HMBApplication.getInstance().mHMBPref != null && HMBApplication.getInstance().mHMBPref.getReceivingEmailUser() != null) {
                pp.setAccountEmail(HMBApplication.getInstance().mHMBPref.getReceivingEmailUser());
            }
        }
    }

    /**
     * Requests an exchange rate for the pair USD and the order currency, builds the chained
     * payment with it and starts PayPal checkout with request code 1, which onActivityResult
     * matches. Every response and error callback hides the loading dialog, but only a JSON object
     * response with the expected nested rate leads to checkout.
     */
    public void payPalButtonClick(final String email) {
        handleUpdateDialog.sendEmptyMessage(SHOW_DIALOG_LOADING);
        JSONObject jsonObject = new JSONObject();
        HMBApplication.getInstance().addToRequestQueue(
                WebServiceUtil.URL_CURRENCY("USD", mPurcharOrder.getCurrency()),
                jsonObject, new HMBApplication.HMBListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleUpdateDialog.sendEmptyMessage(HIDE_DIALOG_LOADING);
                        if (response != null) {
                            double currency = 1;
                            try {
                                // The rate sits under query, results and rate; if any level or the
                                // Rate field is missing a JSONException aborts the payment with
                                // the pay error toast.
                                currency = response.getJSONObject("query").getJSONObject("results").
                                        getJSONObject("rate").getDouble("Rate");
                            } catch (JSONException error) {
                                showToast(mActivity, getString(R.string.error_pay));
                                return;
                            }

                            // The rate scales only the HMB fee in chainedPayment; the first
                            // receiver's amount stays in the order currency unchanged.
                            PayPalAdvancedPayment payment = chainedPayment(email, currency);
                            Intent checkoutIntent = PayPal.getInstance().checkout(payment, mActivity, new ResultDelegate());
                            startActivityForResult(checkoutIntent, 1);
                        }
                    }

                    @Override
                    public void onResponse(String response) {
                        handleUpdateDialog.sendEmptyMessage(HIDE_DIALOG_LOADING);
                    }

                    @Override
                    public void onResponse(JSONArray response) {
                        handleUpdateDialog.sendEmptyMessage(HIDE_DIALOG_LOADING);
                    }

                    @Override
                    public void onResponse() {
                        handleUpdateDialog.sendEmptyMessage(HIDE_DIALOG_LOADING);
                    }

                    @Override
                    public void onResponseError(JSONObject response) {
                        handleUpdateDialog.sendEmptyMessage(HIDE_DIALOG_LOADING);
                    }
                }, new HMBApplication.HMBErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleUpdateDialog.sendEmptyMessage(HIDE_DIALOG_LOADING);
                    }

                    @Override
                    public void onErrorResponse() {
                        handleUpdateDialog.sendEmptyMessage(HIDE_DIALOG_LOADING);
                    }
                });
    }

    /**
     * Builds the plain-text description shared by both receivers: receiver name and shipping
     * address, the order description only when non-empty, one entry per non-null product, then
     * shipping, service and total fees with two decimals. Example item: name Shoes, quantity 2,
     * currency USD, unit price 19.5 gives Shoes: 2xUSD19.50.
     */
    private String descriptionPaypal(PurchaseOrder purchasePrder, ArrayList<ProductItem> listProductItem) {
        String description = "Order Details: ";
        description += String.format(("Payment for %s. "), purchasePrder.getReceiverName());
        description += String.format(("Shipping Address: %s. "), purchasePrder.getShippingAddress());
        if (purchasePrder.getDescription() != null && purchasePrder.getDescription().toString().length() > 0 ) {
            description += String.format(("Description: %s. "), purchasePrder.getDescription());
        }
        description += ("Items: ");
        if (listProductItem != null && listProductItem.size() > 0) {
            for (ProductItem productItem : listProductItem) {
                // Null items are skipped, and a null or empty list leaves the Items section with
                // no entries.
                if (productItem != null) {
                    description += String.format(("%1$s: %2$sx%3$s%4$.2f. "), productItem.getProducName(),
                            "" + productItem.getQuantity(),
                            purchasePrder.getCurrency(),
                            productItem.getUnitPrice());
                }
            }
        }
        description += String.format(("Shipping Fee: %1$s%2$.2f. "), purchasePrder.getCurrency(), purchasePrder.getShippingFee());
        description += String.format(("Service Fee: %1$s%2$.2f. "), purchasePrder.getCurrency(), purchasePrder.getServiceFee());
        description += String.format(("Total Fee: %1$s%2$.2f. "), purchasePrder.getCurrency(), purchasePrder.getTotalFee());
        return description;
    }

    /**
     * Returns null unless help, order and preferences are all present. The primary receiver gets
     * subtotal plus service plus shipping fee, e.g. 10.00 + 1.50 + 2.25 = 13.75; the secondary
     * receiver gets the HMB fee times the rate in cents, e.g. 2.0 × 1.2345 = 2.469, times 100 =
     * 246.9, rounded to 247, giving 2.47.
     */
    private PayPalAdvancedPayment chainedPayment(final String email, final double currency) {
        PayPalAdvancedPayment payment = null;
        if (mHelp != null && mPurcharOrder != null && HMBApplication.getInstance().mHMBPref != null) {
            payment = new PayPalAdvancedPayment();

            // Set the currency type
            payment.setCurrencyType(mPurcharOrder.getCurrency());

            payment.setIpnUrl("http://payments.example/ipn");

            // Set an optional memo
            payment.setMemo("Yarr, Help me buy for chained payments, this be.");

            PayPalReceiverDetails receiver1 = new PayPalReceiverDetails();
            receiver1.setRecipient(email);
            // The three fees are added as doubles before conversion, so BigDecimal receives the
            // binary sum; setScale(2, ROUND_HALF_UP) is what brings it back to whole cents.
            receiver1.setSubtotal(
                    new BigDecimal(
                            mPurcharOrder.getSubTotalFee() +
                                    mPurcharOrder.getServiceFee() +
                                    mPurcharOrder.getShippingFee()).setScale(2, BigDecimal.ROUND_HALF_UP)
            );
            receiver1.setIsPrimary(true);
            // The PO number is set as the custom ID, tying the PayPal transaction to this order.
            receiver1.setCustomID(mPurcharOrder.getPONumber());
            // Goods payment
            receiver1.setPaymentType(0);
            // The same description string is reused for the second receiver below.
            String description = descriptionPaypal(mPurcharOrder, mListProduct);
            receiver1.setDescription(description);
            receiver1.setMerchantName(getResources().getString(R.string.app_name));
            payment.getReceivers().add(receiver1); // add the receiver to the payments list

            // Second receiver collects the HMB fee
            PayPalReceiverDetails receiver2 = new PayPalReceiverDetails();
            receiver2.setRecipient("fees@payments.example");
            // Mark as non-primary receiver
            receiver2.setIsPrimary(false);
            // Math.round on the amount times 100 rounds to whole cents first; setScale then only
            // fixes the scale at two digits.
            receiver2.setSubtotal(new BigDecimal(Math.round(mPurcharOrder.getHMBFee() * currency * 100) / 100.0).setScale(2, BigDecimal.ROUND_HALF_UP));
            // Goods payment
            receiver2.setPaymentType(0);
            receiver2.setMerchantName(getResources().getString(R.string.app_name));
            receiver2.setDescription(description);
            PayPalInvoiceData invoiceHMB = new PayPalInvoiceData();
            PayPalInvoiceItem itemOrderHMB = new PayPalInvoiceItem();
            itemOrderHMB.setName(getResources().getString(R.string.hmb_fee));
            // The invoice item price repeats the receiver2 subtotal calculation, so the
            // single-quantity invoice adds up to exactly that subtotal.
            itemOrderHMB.setUnitPrice(new BigDecimal(Math.round(mPurcharOrder.getHMBFee() * currency * 100) / 100.0).setScale(2, BigDecimal.ROUND_HALF_UP));
            itemOrderHMB.setQuantity(1);
            invoiceHMB.getInvoiceItems().add(itemOrderHMB);
            receiver2.setInvoiceData(invoiceHMB);
            payment.getReceivers().add(receiver2); // add the 2nd receiver to the list
        }
        return payment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one used by startActivityForResult in payPalButtonClick; any other
        // code is ignored.
        if (requestCode == 1) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // The payment succeeded.
                    if (HMBNetworkUtils.isConnected(mActivity)) {
                        if (mHelp != null && HMBApplication.getInstance().mHMBPref != null) {
                            handleUpdateDialog.sendEmptyMessage(SHOW_DIALOG_LOADING);
                            final int oldStatus = mHelp.getHelpStatus();
                            // A successful checkout moves the help to status 5 with the same
                            // save-and-rollback pattern as the status labels; a failed save
                            // restores the local status and shows the pay error toast.
                            mHelp.setHelpStatus(5);
                            mHelp.saveInBackground(new SaveCallback() {
                                public void done(ParseException e) {
                                    if (e != null) {
                                        handleUpdateDialog.sendEmptyMessage(HIDE_DIALOG_LOADING);
                                        mHelp.setHelpStatus(oldStatus);
                                        showToast(mActivity, getString(R.string.error_pay));
                                    } else {
                                        SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
                                                HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
                                                mHelp.getHelpStatus(),
                                                0,
                                                mHelp.getObjectId(),
                                                ChatUtils.channelChat(mHelp.getHelperId()),
                                                HMBApplication.getInstance().mHMBPref.getDisplayNameUser(), mHelp.getWantId(),
                                                oldStatus);
                                        sendChatMessageStatusTask.execute();
                                    }
                                }
                            });
                        }
                    } else {
                        showToast(mActivity, getString(R.string.connect_error_check_network));
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    if (getActivity() != null) {
                        // A cancelled checkout leaves the help unchanged; only a toast is shown.
                        showToast(mActivity, getResources().getString(R.string.canceled_pay));
                    }
                    break;
                // PayPal payment failure
                case 2:
                    if (getActivity() != null) {
                        // The error text is taken from the result intent's extra; when it is
                        // absent the generic pay error is shown.
                        String errorMessage = data.getStringExtra("com.paypal.android.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            showToast(mActivity, errorMessage);
                        } else {
                            showToast(mActivity, getResources().getString(R.string.error_pay));
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Sets label visibility for statuses 3, 4, 5, 6 and 8 only; any other status keeps the
     * visibility the layout declares. It reads the cached status and runs only from
     * onActivityCreated, so status actions do not redraw the labels here; their task navigates
     * away instead.
     */
    private void statusUIPurchaseOrder() {
        if (mHelp != null) {
            switch (mHelp.getHelpStatus()) {
                case 3:
                    mTvAskForRefund.setVisibility(View.GONE);
                    mTvConfirmReceivedProduct.setVisibility(View.GONE);
                    mTvCancelOrder.setVisibility(View.VISIBLE);
                    mTvPay.setVisibility(View.GONE);
                    mIbShare.setVisibility(View.VISIBLE);
                    mTvReceivedRefund.setVisibility(View.GONE);
                    vCanCelOrderPay.setVisibility(View.GONE);
                    vPayReceivedRefund.setVisibility(View.GONE);
                    vReceivedRefundAskForRefund.setVisibility(View.GONE);
                    vAskForRefundConfirmReceivedProduct.setVisibility(View.GONE);
                    vLine.setVisibility(View.VISIBLE);
                    break;
                // Status 4 is the only case that shows the Pay label.
                case 4:
                    mTvAskForRefund.setVisibility(View.GONE);
                    mTvConfirmReceivedProduct.setVisibility(View.GONE);
                    mTvCancelOrder.setVisibility(View.VISIBLE);
                    mTvPay.setVisibility(View.VISIBLE);
                    mIbShare.setVisibility(View.GONE);
                    mTvReceivedRefund.setVisibility(View.GONE);
                    vCanCelOrderPay.setVisibility(View.GONE);
                    vPayReceivedRefund.setVisibility(View.VISIBLE);
                    vReceivedRefundAskForRefund.setVisibility(View.GONE);
                    vAskForRefundConfirmReceivedProduct.setVisibility(View.GONE);
                    vLine.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    mTvAskForRefund.setVisibility(View.VISIBLE);
                    mTvConfirmReceivedProduct.setVisibility(View.GONE);
                    mTvCancelOrder.setVisibility(View.GONE);
                    mTvPay.setVisibility(View.GONE);
                    mIbShare.setVisibility(View.VISIBLE);
                    mTvReceivedRefund.setVisibility(View.GONE);
                    vCanCelOrderPay.setVisibility(View.GONE);
                    vPayReceivedRefund.setVisibility(View.VISIBLE);
                    vReceivedRefundAskForRefund.setVisibility(View.GONE);
                    vAskForRefundConfirmReceivedProduct.setVisibility(View.GONE);
                    vLine.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    mTvAskForRefund.setVisibility(View.VISIBLE);
                    mTvConfirmReceivedProduct.setVisibility(View.VISIBLE);
                    mTvCancelOrder.setVisibility(View.GONE);
                    mTvPay.setVisibility(View.GONE);
                    mTvReceivedRefund.setVisibility(View.GONE);
                    mIbShare.setVisibility(View.VISIBLE);
                    vCanCelOrderPay.setVisibility(View.GONE);
                    vPayReceivedRefund.setVisibility(View.GONE);
                    vReceivedRefundAskForRefund.setVisibility(View.GONE);
                    vAskForRefundConfirmReceivedProduct.setVisibility(View.VISIBLE);
                    vLine.setVisibility(View.VISIBLE);
                    break;
                // Status 8 leaves the received-refund label as the only visible action and hides
                // the share button.
                case 8:
                    mTvAskForRefund.setVisibility(View.GONE);
                    mTvConfirmReceivedProduct.setVisibility(View.GONE);
                    mTvCancelOrder.setVisibility(View.GONE);
                    mTvPay.setVisibility(View.GONE);
                    mIbShare.setVisibility(View.GONE);
                    mTvReceivedRefund.setVisibility(View.VISIBLE);
                    vCanCelOrderPay.setVisibility(View.GONE);
                    vPayReceivedRefund.setVisibility(View.GONE);
                    vReceivedRefundAskForRefund.setVisibility(View.GONE);
                    vAskForRefundConfirmReceivedProduct.setVisibility(View.GONE);
                    vLine.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds the chat fragment rather than popping a back stack, passing the help, the saved
     * list position, tab index 0 and the three page numbers so it reopens where the user was, then
     * asks mIChangePositionPage to switch to page 1.
     */
    private void backToFragmentPrevious() {
        BaseSherlockFragment myWantChatFragment = MyWantChatFragment.newInstance(mHelp);
        Bundle data = new Bundle();
        data.putInt("positionList", mPositionList);
        data.putInt("tab_my_want", 0);
        data.putInt("number_page_chat", mCurrentPageChat);
        data.putInt("number_page_confirm", mCurrentPageConfirm);
        data.putInt("number_page_completed", mCurrentPageCompleted);
        data.putParcelable("wantDetail", mWantDetail);
        myWantChatFragment.setArguments(data);
        mIChangePositionPage.onSwitchToPage(myWantChatFragment, 1);
    }

    /*
    * @IPurchaseOrder
    * */
    @Override
    public void doPurchaseOrder() {

    }

    /**
     * Loads in two steps: the newest purchase order for this help (createdAt descending, first
     * row), then all product items whose purchaseOrderId matches it. The dialog shown here is
     * hidden either by the product callback or by the missing-order branch, so each path closes it
     * once. With a null mHelp nothing is loaded.
     */
    private void initData() {
        if (mHelp != null) {
            handleUpdateDialog.sendEmptyMessage(SHOW_DIALOG_LOADING);
            // Query for Product
            final ParseQuery<ProductItem> productItemParseQuery = ProductItem.getQuery();

            // Query for Purchase Order
            ParseQuery<PurchaseOrder> purchaseOrderParseQuery = PurchaseOrder.getQuery();
            purchaseOrderParseQuery.whereEqualTo("helpId", mHelp.getObjectId());
            purchaseOrderParseQuery.addDescendingOrder("createdAt");
            purchaseOrderParseQuery.getFirstInBackground(new GetCallback<PurchaseOrder>() {
                @Override
                public void done(final PurchaseOrder purchaseOrder, ParseException e) {
                    // A missing order and a failed query both arrive here as a null order; the
                    // exception itself is not inspected.
                    if (purchaseOrder != null) {
                        mPurcharOrder = purchaseOrder;
                        mTvAccountNameOne.setText(mPurcharOrder.getShipperName());
                        mTvAcountNameTwo.setText(mPurcharOrder.getReceiverName());
                        mTvDescription.setText(mPurcharOrder.getDescription());
                        mTvAddressTwo.setText(mPurcharOrder.getShippingAddress());
                        mTvSubTotal.setText(mPurcharOrder.getCurrency() + " " + mPurcharOrder.getSubTotalFee());
                        mTvShippingFee.setText(mPurcharOrder.getCurrency() + " " + mPurcharOrder.getShippingFee());
                        mTvServiceFee.setText(mPurcharOrder.getCurrency() + " " + mPurcharOrder.getServiceFee());
                        mTvTotal.setText(mPurcharOrder.getCurrency() + " " + mPurcharOrder.getTotalFee());
                        // The PO number is appended to the label's current text from the layout,
                        // so the label must hold only its caption when this runs.
                        mTvPoNumber.setText(mTvPoNumber.getText().toString() + " " + mPurcharOrder.getPONumber());
                        if (mPurcharOrder.getIncludeChatRecords()) {
                            mTvChatRecord.setText(R.string.chat_records_included);
                        } else {
                            mTvChatRecord.setText(R.string.chat_records_not_included);
                        }
                        if (mPurcharOrder.getCreatedAt() != null) {
                            mTvTimeOfOrder.setText(mTvTimeOfOrder.getText().toString() + ": "
                                    + Utils.formatDate(mPurcharOrder.getCreatedAt(), "yyyy-MM-dd HH:mm:ss"));
                        }
                        // When an acceptance date exists it replaces the order time: the
                        // order-time label is hidden and the acceptance label shown with its own
                        // caption.
                        if (mPurcharOrder.getAcceptedDate() != null) {
                            mTvTimeOfOrder.setVisibility(View.GONE);
                            mTvTimeOfDealAcceptance.setVisibility(View.VISIBLE);
                            mTvTimeOfDealAcceptance.setText(mContext.getString(R.string.time_of_deal_acceptance) + ": "
                                    + Utils.formatDate(mPurcharOrder.getAcceptedDate(), "yyyy-MM-dd HH:mm:ss"));
                        }

                        // The product query was created earlier but is filtered only here, once
                        // the order's objectId is known.
                        productItemParseQuery.whereEqualTo("purchaseOrderId", mPurcharOrder.getObjectId());
                        productItemParseQuery.findInBackground(new FindCallback<ProductItem>() {
                            @Override
                            public void done(List<ProductItem> productItems, ParseException e) {
                                handleUpdateDialog.sendEmptyMessage(HIDE_DIALOG_LOADING);
                                // A null list is reported as a network error; an empty list still
                                // installs an adapter with no rows.
                                if (productItems != null) {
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
                        handleUpdateDialog.sendEmptyMessage(HIDE_DIALOG_LOADING);
                        Utils.showAlert(mActivity, getString(R.string.error),
                                getString(R.string.connect_error_check_network),
                                getString(R.string.title_ok));
                    }
                }
            });
        }
    }

    /**
     * Sends a chat message announcing a help status change.
     */
    private class SendChatMessageStatusTask extends AsyncTask<Void, Void, Void> {
        private String senderId;
        private String helpId;
        private String channel;
        private String senderName;
        private int newHelpStatus;
        /**
         * Sub-record supplied by the caller (0, or 2 for cancellation), passed to stateMessage and
         * stored on the chat message.
         */
        private int helpStatusSubRecord;
        private String wantId;
        /**
         * Status before the change, as every caller passes it; used with newHelpStatus to update
         * the want's per-status counters.
         */
        private int status;
        /**
         * Set on the worker thread when saving the chat message throws, and read in onPostExecute
         * to decide whether to show the network toast.
         */
        private boolean saveFailed;

        private SendChatMessageStatusTask(String senderId, int newHelpStatus, int helpStatusSubRecord, String helpId, String channel, String senderName, String wantId, int status) {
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
         * Hides the loading dialog when the task is cancelled, because onPostExecute does not run
         * in that case.
         */
        @Override
        protected void onCancelled() {
            handleUpdateDialog.sendEmptyMessage(HIDE_DIALOG_LOADING);
            super.onCancelled();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // All three identifiers must be non-empty; otherwise nothing is sent, yet
            // onPostExecute still hides the dialog and navigates back.
            if (senderId != null && !"".equals(senderId) &&
                    helpId != null && !"".equals(helpId) &&
                    channel != null && !"".equals(channel)) {
                // The alert text is built once from mHelp's display names and used for both the
                // stored message and the chat-status call.
                String alert = ChatUtils.stateMessage(mActivity, mHelp.getWanterDisplayName(), mHelp.getHelperDisplayName(), newHelpStatus, helpStatusSubRecord, false);
                // The current time is formatted once and reused: parsed back to a date for the
                // message and sent as text to chatStatus, so both carry the same minute.
                String time1 = TimeUtils.getCurrentTimeString("d MMM yyyy - hh:mm aa");
                ChatMessage chatMessage = new ChatMessage();
                // Message type 5 is a state message
                chatMessage.setMessageType(5);
                chatMessage.setSenderId(senderId);
                chatMessage.setSenderName(senderName);
                chatMessage.setNewStatus(newHelpStatus);
                chatMessage.setStatusSubrecord(helpStatusSubRecord);
                chatMessage.setTimeSend(TimeUtils.getDateString("d MMM yyyy - hh:mm aa", time1));
                chatMessage.setHelpId(helpId);
                chatMessage.setAlert(alert);
                chatMessage.setIsRead(false);
                chatMessage.setSenderIsHelper(false);
                try {
                    // save() blocks until Parse answers, which is allowed here because
                    // doInBackground runs off the main thread; on failure the counters and the
                    // chat-status call are skipped.
                    chatMessage.save();
                } catch (ParseException e) {
                    saveFailed = true;
                    return null;
                }
                // Update numberHelpStatus for the want.
                QueryUtils.updateNumberHelpStatus(wantId, status, newHelpStatus);
                QueryUtils.updateNumberUnread(helpId, true);
                // chatStatus reports through a callback that hides the dialog; it can fire before
                // or after onPostExecute, and either order leaves the dialog closed.
                ChatUtils.chatStatus(senderId, newHelpStatus + "", helpStatusSubRecord + "", helpId, alert, wantId, channel, time1, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object o, ParseException e) {
                        handleUpdateDialog.sendEmptyMessage(HIDE_DIALOG_LOADING);
                    }
                });
                if (isCancelled()) {

                }
            }
            return null;
        }

        /**
         * Callers usually have the loading dialog up already; the shared dialog is simply shown
         * again.
         */
        @Override
        protected void onPreExecute() {
            handleUpdateDialog.sendEmptyMessage(SHOW_DIALOG_LOADING);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Runs on the main thread after doInBackground whether or not the save succeeded: it hides
         * the dialog, shows a network toast on failure, and always returns to the chat fragment
         * through BACK_TO_FRAGMENT_PREVIOUS.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            handleUpdateDialog.sendEmptyMessage(HIDE_DIALOG_LOADING);
            if (saveFailed) {
                showToast(mActivity, mActivity.getString(R.string.connect_error_check_network));
            }
            handleUpdateDialog.sendEmptyMessage(BACK_TO_FRAGMENT_PREVIOUS);
        }
    }

    /**
     * Receives the outcome of PayPal library setup from the worker thread and runs it on the
     * thread that created the fragment; on success the payment recipient is the order's receiver
     * email.
     */
    Handler hRefresh = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STATUS_FRAGMENT_PLACE_ORDER_DETAILS:
                    payPalButtonClick(mPurcharOrder.getReceiverEmail());
                    break;
                case STATUS_ERROR:
                    showToast(mActivity, getResources().getString(R.string.error_pay));
                    break;
            }
        }
    };

    /**
     * Central UI queue for the fragment. A Handler built without a Looper binds to the creating
     * thread's Looper, so messages sent from Parse callbacks, the Timer thread or the AsyncTask
     * run their dialog and navigation work there, in the order they were sent.
     */
    Handler handleUpdateDialog = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_DIALOG_LOADING:
                    // The dialog is created once and then reused; setCanceledOnTouchOutside(false)
                    // keeps a stray tap from closing it during a request.
                    if (progressDialog == null) {
                        progressDialog = new DialogLoading(mActivity);
                    }
                    progressDialog.show();
                    progressDialog.setCanceledOnTouchOutside(false);
                    break;
                case HIDE_DIALOG_LOADING:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                case SHOW_PAYMENT_PAYPAL:
                    // Payment needs the activity, the loaded order, the help and preferences; if
                    // any is missing the message is dropped with no feedback.
                    if (getActivity() == null || mPurcharOrder == null || mHelp == null ||
                            HMBApplication.getInstance().mHMBPref == null) {
                        return;
                    }

                    // Cancelling the previous Timer discards a setup still waiting out its delay
                    // from an earlier tap, so quick repeated taps do not queue several setups.
                    if (mPayTimer != null) {
                        mPayTimer.cancel();
                    }

                    mPayTimer = new Timer();
                    handleUpdateDialog.sendEmptyMessage(SHOW_DIALOG_LOADING);
                    // After a 1000 ms delay the setup runs on a newly started thread rather than
                    // on the Timer thread; results reach the UI only through handleUpdateDialog
                    // and hRefresh.
                    mPayTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Thread libraryInitializationThread = new Thread() {
                                @Override
                                public void run() {
                                    initLibrary();
                                    // Remove Progress dialog when done.
                                    handleUpdateDialog.sendEmptyMessage(HIDE_DIALOG_LOADING);
                                    // If the library is still uninitialised or no order is loaded,
                                    // hRefresh shows the pay error instead of starting payment.
                                    if (PayPal.getInstance().isLibraryInitialized() && mPurcharOrder != null) {
                                        hRefresh.sendEmptyMessage(STATUS_FRAGMENT_PLACE_ORDER_DETAILS);
                                    } else {
                                        hRefresh.sendEmptyMessage(STATUS_ERROR);
                                    }
                                }
                            };
                            libraryInitializationThread.start();
                        }
                    }, 1000);
                    break;
                case BACK_TO_FRAGMENT_PREVIOUS:
                    backToFragmentPrevious();
                    break;
            }
            // Reached after every case except the early return in SHOW_PAYMENT_PAYPAL.
            super.handleMessage(msg);
        }
    };
}
