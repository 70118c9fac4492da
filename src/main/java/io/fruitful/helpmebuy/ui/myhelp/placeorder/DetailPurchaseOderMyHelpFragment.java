/*
 * Shows one purchase order from the helper's side and lets the helper move the deal on by changing
 * the help's status. On view creation it loads the newest order linked to the current help, then
 * that order's product items, and fills the labels and list. Each button sets a new status on the
 * shared help object, saves it, and on success starts a background task. That task posts a status
 * chat message, updates counters, and then sends the helper back to the chat page. A single
 * main-thread Handler shows and hides one shared loading dialog, finishes deal acceptance, and
 * triggers that return to chat.
 */
package io.fruitful.helpmebuy.ui.myhelp.placeorder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ChatMessage;
import io.fruitful.helpmebuy.model.ProductItem;
import io.fruitful.helpmebuy.model.PurchaseOrder;
import io.fruitful.helpmebuy.model.UserProfile;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.BaseSherlockFragment;
import io.fruitful.helpmebuy.ui.IBackFragment;
import io.fruitful.helpmebuy.ui.IChangeStateMessage;
import io.fruitful.helpmebuy.ui.myhelp.IMyHelp;
import io.fruitful.helpmebuy.ui.myhelp.chat.MyHelpChatFragment;
import io.fruitful.helpmebuy.ui.mywant.paypal.PaypalLoginActivity;
import io.fruitful.helpmebuy.ui.mywant.placeorder.IPurchaseOrder;
import io.fruitful.helpmebuy.utils.ChatUtils;
import io.fruitful.helpmebuy.utils.DialogLoading;
import io.fruitful.helpmebuy.utils.HMBNetworkUtils;
import io.fruitful.helpmebuy.utils.QueryUtils;
import io.fruitful.helpmebuy.utils.StringUtils;
import io.fruitful.helpmebuy.utils.TextUtils;
import io.fruitful.helpmebuy.utils.TimeUtils;
import io.fruitful.helpmebuy.utils.Utils;
import io.fruitful.helpmebuy.widgets.ClickSpan;
import io.fruitful.helpmebuy.widgets.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Works from the help object held in the inherited mHelp field, read from the application object.
 * Every status change follows the same pattern: keep the old value, set the new one locally, save
 * in the background, and put the old value back if the save fails.
 */
public final class DetailPurchaseOderMyHelpFragment extends BaseSherlockFragment implements
        View.OnClickListener, IPurchaseOrder {

    private static final String KEY_CONTENT = "DetailMyHelpFragment:Content";
    private static final String TAG = "DetailMyHelpFragment";

    /**
     * The action bar title; it stays null until setUserVisibleHint inflates the custom bar, so
     * each use checks for null first.
     */
    private TextView mTvTitle;
    private TextView mTvAddressTwo;
    private TextView mTvDescription;
    private TextView mTvAccountNameOne;
    private TextView mTvAcountNameTwo;
    private TextView mTvTotal;
    private TextView mTvSubTotal;
    private TextView mTvShippingFee;
    private TextView mTvServiceFee;
    private TextView mTvPoNumber;
    private TextView mTvChatRecord;
    private TextView mTvTimeOfOrder;
    private TextView mTvTimeOfDealAcceptance;

    private LinearLayout mLnContentAcceptRefund;
    private LinearLayout mLnBottom;
    private LinearLayout mLnRefund;

    private Button mBtnAccept;
    private Button mBtnReject;
    private Button mBtnAcceptRefund;
    private Button mBtnRejectRefund;
    private Button mBtnInformWant;
    private Button mBtnCancelDeal;
    private Button mBtnMarkDelivering;

    /**
     * Views and values of the add-account dialog. They are filled only when showDialogAddAccount
     * builds that dialog, and they are replaced each time it is rebuilt.
     */
    private TextView mTvDoneAdd;
    private TextView mTvCancelAdd;
    private EditText mEtEmail;
    private EditText mEtEmailConfirm;
    private String mEmail;
    private String mEmailConfirm;

    /**
     * The error popup is kept in a field so showDialogError can drop a second error while one is
     * already on screen.
     */
    private AlertDialog mAlertDialogError;
    private AlertDialog mAlertDialogAdd;
    private AlertDialog mAlertDialog;
    /**
     * The share button also lives in the custom action bar and is null until that bar is inflated.
     */
    private ImageButton mIbShare;

    private IMyHelp mIMyHelp;
    private AdapterPurchaseOder mAdapterPurchaseOder;
    private ExpandableHeightListView mLvPurchaseOder;
    /**
     * The newest purchase order for this help. It is null until initData's query returns, and the
     * share dialog and the accept dialog's fee text both read it.
     */
    private PurchaseOrder mPurcharOrder;
    /**
     * Product items of the loaded order. They are null until the item query returns, and are
     * handed to the share dialog as they are.
     */
    private ArrayList<ProductItem> mListProduct;
    /**
     * Created on the first show request and reused after that, so show and hide messages always
     * act on the same dialog.
     */
    private DialogLoading progressDialog;

    /**
     * Binds this screen to the help currently kept by the application object, and installs the
     * callbacks that other screens use to refresh or leave it.
     */
    @Override
    protected void initControl() {
        super.initControl();
        mHelp = HMBApplication.getInstance().getHelpMyHelp();

        // When a status change is reported elsewhere, only the reference is reloaded from the
        // application object. The screen is not redrawn by this callback.
        mIChangeStateMessage = new IChangeStateMessage() {
            @Override
            public void onUpdateState() {
                mHelp = HMBApplication.getInstance().getHelpMyHelp();
            }
        };

        // A back request from the host goes to the same chat-page switch as the back button.
        mIBackFragment = new IBackFragment() {
            @Override
            public void onBackFragment() {
                backToFragmentPrevious();
            }
        };
    }

    /**
     * Only the list position is stored in the arguments bundle. The list itself goes to the
     * application object, so it is shared through that singleton and not saved with the fragment
     * state.
     */
    public static DetailPurchaseOderMyHelpFragment newInstance(ArrayList<Want> wantArrayList, int position) {
        DetailPurchaseOderMyHelpFragment fragment = new DetailPurchaseOderMyHelpFragment();
        Bundle data = new Bundle();
        data.putInt("positionList", position);
        HMBApplication.getInstance().setWantArrayDiscover(wantArrayList);
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * Builds the fragment with no arguments. The screen still works because it reads its help
     * object from the application object, not from arguments.
     */
    public static DetailPurchaseOderMyHelpFragment newInstance() {
        return new DetailPurchaseOderMyHelpFragment();
    }

    /**
     * initControl runs here, before onCreateView, so mHelp is already set when initData and
     * statusUIDetailMyHelp run during view creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        initControl();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and looks up every label, button and section once. Later code keeps
        // these references and changes only their text or visibility.
        View rootView = inflater.inflate(R.layout.layout_detailmyhelp, container, false);
        mTvAccountNameOne = (TextView) rootView.findViewById(R.id.tvAccountNameOne_detailMyHelp);
        mTvAcountNameTwo = (TextView) rootView.findViewById(R.id.tvAccountNameTwo_detailMyHelp);
        mTvAddressTwo = (TextView) rootView.findViewById(R.id.tvAddressTwo_detailMyHelp);
        mTvDescription = (TextView) rootView.findViewById(R.id.tvDescription_detailMyHelp);
        mTvChatRecord = (TextView) rootView.findViewById(R.id.tvChatRecord_detailMyHelp);
        mTvTimeOfOrder = (TextView) rootView.findViewById(R.id.tvTimeOfOrder);
        mTvTimeOfDealAcceptance = (TextView) rootView.findViewById(R.id.tvTimeOfAcceptance);
        mLvPurchaseOder = (ExpandableHeightListView) rootView
                .findViewById(R.id.lvDetailMyHelp);
        mBtnAccept = (Button) rootView.findViewById(R.id.btnAccept_detailMyHelp);
        mBtnReject = (Button) rootView.findViewById(R.id.btnReject_detailMyHelp);

        mBtnAcceptRefund = (Button) rootView.findViewById(R.id.btnAcceptRefund_detailMyHelp);
        mBtnRejectRefund = (Button) rootView.findViewById(R.id.btnRejectRefund_detailMyHelp);
        mBtnCancelDeal = (Button) rootView.findViewById(R.id.btnCancelDeal_layoutDetailMyHelp);
        mBtnInformWant = (Button) rootView.findViewById(R.id.btnInform_layoutDetailMyHelp);

        mLnBottom = (LinearLayout) rootView.findViewById(R.id.lnBottom_detailMyHelp);
        mLnRefund = (LinearLayout) rootView.findViewById(R.id.lnRefund_detailMyHelp);
        mLnContentAcceptRefund = (LinearLayout) rootView.findViewById(R.id.lnContentAcceptRefund);

        // These two hint lines come from HTML string resources. Part of each is then made into a
        // green clickable span whose text matches another string resource.
        TextView tvLoginPaypal = (TextView) rootView.findViewById(R.id.tvLoginPaypal);
        TextView tvNotify = (TextView) rootView.findViewById(R.id.tvNotify);
        tvLoginPaypal.setText(Html.fromHtml(getResources().getString(R.string.please_login_to_your_paypal_account)));
        tvNotify.setText(Html.fromHtml(getResources().getString(R.string.please_notify_refund_completed)));

        // Tapping the payment-login phrase starts the login activity and leaves this fragment
        // where it is.
        TextUtils.clickifyGreen(mActivity, tvLoginPaypal, mActivity.getResources()
                .getString(R.string.login_to_your_paypal_account), new ClickSpan.OnClickListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent(mActivity, PaypalLoginActivity.class);
                mActivity.startActivity(intent);
            }
        });

        // Tapping the refund phrase does the same thing as the accept-refund button.
        TextUtils.clickifyGreen(mActivity, tvNotify, mActivity.getResources()
                .getString(R.string.notify_refund_completed), new ClickSpan.OnClickListener() {
            @Override
            public void onClick() {
                onRefundCompleted();
            }
        });

        mTvTotal = (TextView) rootView.findViewById(R.id.tvTotal);
        mTvSubTotal = (TextView) rootView.findViewById(R.id.tvSubTotal);
        mTvShippingFee = (TextView) rootView.findViewById(R.id.tvShippingFee);
        mTvServiceFee = (TextView) rootView.findViewById(R.id.tvServiceFee);
        mTvPoNumber = (TextView) rootView.findViewById(R.id.tvPoNumber_detailMyHelp);

        mBtnMarkDelivering = (Button) rootView
                .findViewById(R.id.btnMarkAsDeliveringDeal_layoutDetailMyHelp);

        // All buttons go through the single onClick switch below, which picks the action by view
        // id.
        mBtnInformWant.setOnClickListener(this);
        mBtnCancelDeal.setOnClickListener(this);
        mBtnRejectRefund.setOnClickListener(this);
        mBtnAcceptRefund.setOnClickListener(this);
        mBtnAccept.setOnClickListener(this);
        mBtnReject.setOnClickListener(this);
        mBtnCancelDeal.setOnClickListener(this);
        mBtnMarkDelivering.setOnClickListener(this);

        // Data loading must come after every view is looked up, because its callbacks write
        // straight into those views. The status pass then shows or hides sections for the current
        // status.
        initData();
        statusUIDetailMyHelp();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The custom action bar is rebuilt each time the page becomes visible. This gives fresh title
     * and share views, and both get this fragment as their click listener.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The bar view is inflated with no parent and then set as the action bar's custom
            // view. DISPLAY_SHOW_CUSTOM replaces the other display flags.
            View actionBarView = mActivity.getLayoutInflater().inflate(
                    R.layout.layout_actionbar_purchase_oder, null);
            mActionBar.setCustomView(actionBarView);
            // show custom view
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            mTvTitle = (TextView) actionBarView.findViewById(R.id.tvTitle);
            ImageButton ibBack = (ImageButton) actionBarView.findViewById(R.id.ibBack);
            mIbShare = (ImageButton) actionBarView.findViewById(R.id.ibShare);

            ibBack.setOnClickListener(this);
            mIbShare.setOnClickListener(this);
        }
    }

    /**
     * One handler for the action bar, the add-account dialog and every deal button. Each
     * status-changing branch checks the network and the help object first; the return in those
     * checks leaves the whole method.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibBack:
                if (getActivity() != null) {
                    backToFragmentPrevious();
                }
                break;

            // Opens the place-order dialog as a share view of the loaded order and items, passing
            // an empty string as the last argument.
            case R.id.ibShare:
                final PlaceOrderDialogFragment dl = new PlaceOrderDialogFragment(this,
                        mPurcharOrder, mListProduct, mActivity, "");
                FragmentManager fmChatFragment = getActivity().getSupportFragmentManager();
                dl.show(fmChatFragment, TAG);
                break;

            // Cancel in the add-account dialog only closes the dialog; nothing is saved.
            case R.id.tvCancelAdd:
                if (getActivity() != null) {
                    if (mAlertDialogAdd != null && mAlertDialogAdd.isShowing()) {
                        mAlertDialogAdd.dismiss();
                    }
                }
                break;

            // Done in the add-account dialog checks three things in order: the first field is a
            // valid address, the confirm field is a valid address, and the two are equal. Only
            // when all pass does it store mEmail and start addAccount.
            case R.id.tvDoneAdd:
                if (getActivity() != null) {
                    // An empty field and an invalid address both give the same content_error_email
                    // popup.
                    if (mEtEmail == null || mEtEmail.getText() == null
                            || "".equals(mEtEmail.getText().toString())
                            || !StringUtils.isEmailValid(mEtEmail.getText().toString())) {
                        showDialogError("", getResources()
                                .getString(R.string.content_error_email));
                    } else {
                        if (mEtEmailConfirm == null || mEtEmailConfirm.getText() == null
                                || "".equals(mEtEmailConfirm.getText().toString())
                                || !StringUtils.isEmailValid(mEtEmailConfirm.getText().toString())) {
                            showDialogError("", getResources()
                                    .getString(R.string.content_error_email));
                        } else {
                            // Addresses are compared exactly as typed, so a difference in letter
                            // case alone counts as a mismatch.
                            if (!mEtEmail.getText().toString().equals(mEtEmailConfirm.getText().toString())) {
                                showDialogError("", getResources().getString(R.string.email_different));
                            } else {
                                mEmail = mEtEmail.getText().toString();
                                addAccount();
                            }
                        }
                    }
                    // The dialog closes whether or not the checks passed, so after an error popup
                    // the user has to tap Accept again to retype.
                    if (mAlertDialogAdd != null && mAlertDialogAdd.isShowing()) {
                        mAlertDialogAdd.dismiss();
                    }
                }
                break;

            // Reject asks for confirmation first. The status is changed only from the Yes button.
            case R.id.btnReject_detailMyHelp:
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(mContext.getString(R.string.confirmation))
                        .setMessage(
                                mContext.getString(R.string.are_you_sure_you_want_to_reject_this_deal))
                        .setNegativeButton(mContext.getString(R.string.title_no),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                        .setPositiveButton(mContext.getString(R.string.title_yes),
                                new DialogInterface.OnClickListener() {
                                    // Yes sets status 2, the same value the cancel-deal button
                                    // uses. The chat message separates the two cases with
                                    // sub-record 1 here and 2 for cancel.
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        if (HMBNetworkUtils.isConnected(mActivity)) {
                                            if (mHelp == null
                                                    || HMBApplication.getInstance().mHMBPref == null) {
                                                return;
                                            }

                                            // The loading dialog is shown before the save and
                                            // stays up on success. The chat task then hides it
                                            // once its work is done.
                                            handleUpdateDialog.sendEmptyMessage(0);
                                            // The value from before the change is kept so a failed
                                            // save can put it back. It is also passed to the task,
                                            // which uses it to update the per-status counters.
                                            final int oldStatus = mHelp.getHelpStatus();
                                            mHelp.setHelpStatus(2);
                                            mHelp.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    // On failure the local help object goes back to its
                                                    // old status and no chat message is sent.
                                                    if (e != null) {
                                                        mHelp.setHelpStatus(oldStatus);
                                                        handleUpdateDialog
                                                                .sendEmptyMessage(1);
                                                        showToast(mActivity, getString(R.string.reject_deal_error));
                                                    } else {
                                                        // Arguments, in order: sender id, the status just
                                                        // saved, sub-record 1, help id, the channel built
                                                        // from the wanter id, the sender's display name, the
                                                        // want id, and the previous status.
                                                        SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
                                                                HMBApplication.getInstance().mHMBPref
                                                                        .getObjectIdUser(),
                                                                mHelp.getHelpStatus(),
                                                                1,
                                                                mHelp.getObjectId(), ChatUtils
                                                                .channelChat(mHelp
                                                                        .getWanterId()),
                                                                HMBApplication.getInstance().mHMBPref
                                                                        .getDisplayNameUser(),
                                                                mHelp.getWantId(),
                                                                oldStatus);
                                                        sendChatMessageStatusTask.execute();
                                                    }
                                                }
                                            });
                                        } else {
                                            showToast(mActivity,
                                                    getString(R.string.connect_error_check_network));
                                        }
                                    }
                                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                break;

            // Accept first refreshes the current user from the server, because the email-verified
            // flag on the cached user may be out of date.
            case R.id.btnAccept_detailMyHelp:
                handleUpdateDialog.sendEmptyMessage(0);
                final ParseUser currentUser = ParseUser.getCurrentUser();
                currentUser.fetchInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject parseObject, ParseException e) {
                        // The loading dialog is hidden before the result is checked. If the fetch
                        // fails, nothing else happens and no message is shown.
                        handleUpdateDialog.sendEmptyMessage(1);
                        if (e == null) {
                            // A verified user goes on to the add-account dialog. An unverified
                            // user instead gets a dialog that cannot be dismissed by tapping
                            // outside it and that offers to resend the verification mail.
                            if (ParseUser.getCurrentUser().getBoolean("emailVerified")) {
                                if (getActivity() != null) {
                                    showDialogAddAccount();
                                }
                            } else {
                                // Any earlier confirm box is closed and dropped, so two of them
                                // are never stacked.
                                if (mAlertDialog != null && mAlertDialog.isShowing()) {
                                    mAlertDialog.dismiss();
                                    mAlertDialog = null;
                                }
                                mAlertDialog = createConfirmBox(
                                        mActivity.getString(R.string.title_email_verification),
                                        mActivity.getString(R.string.content_verify_email));
                                mAlertDialog.show();
                            }
                        }
                    }
                });
                break;

            // Reject-refund puts back the status stored by getPreRefundStatus, not a fixed value,
            // and reports it with sub-record 3.
            case R.id.btnRejectRefund_detailMyHelp:
                if (HMBNetworkUtils.isConnected(mActivity)) {
                    if (mHelp == null || HMBApplication.getInstance().mHMBPref == null) {
                        return;
                    }

                    handleUpdateDialog.sendEmptyMessage(0);
                    final int oldStatus = mHelp.getHelpStatus();
                    mHelp.setHelpStatus(mHelp.getPreRefundStatus());
                    mHelp.saveInBackground(new SaveCallback() {

                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                mHelp.setHelpStatus(oldStatus);
                                handleUpdateDialog.sendEmptyMessage(1);
                                showToast(mActivity, getString(R.string.reject_refund_error));
                            } else {
                                SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
                                        HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
                                        mHelp.getHelpStatus(),
                                        3,
                                        mHelp.getObjectId(),
                                        ChatUtils.channelChat(mHelp.getWanterId()), HMBApplication
                                        .getInstance().mHMBPref.getDisplayNameUser(),
                                        mHelp.getWantId(), oldStatus);
                                sendChatMessageStatusTask.execute();
                            }
                        }
                    });
                } else {
                    showToast(mActivity, getString(R.string.connect_error_check_network));
                }
                break;

            // Accept-refund shares onRefundCompleted with the clickable notify hint.
            case R.id.btnAcceptRefund_detailMyHelp:
                onRefundCompleted();
                break;

            // The inform button sets status 11 and uses sub-record 0. On failure it shows the
            // inform_error toast.
            case R.id.btnInform_layoutDetailMyHelp:
                if (HMBNetworkUtils.isConnected(mActivity)) {
                    if (mHelp == null || HMBApplication.getInstance().mHMBPref == null) {
                        return;
                    }
                    handleUpdateDialog.sendEmptyMessage(0);
                    final int oldStatus = mHelp.getHelpStatus();
                    mHelp.setHelpStatus(11);
                    mHelp.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                mHelp.setHelpStatus(oldStatus);
                                handleUpdateDialog.sendEmptyMessage(1);
                                showToast(mActivity, getString(R.string.inform_error));
                            } else {
                                SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
                                        HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
                                        mHelp.getHelpStatus(),
                                        0,
                                        mHelp.getObjectId(),
                                        ChatUtils.channelChat(mHelp.getWanterId()),
                                        HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
                                        mHelp.getWantId(), oldStatus);
                                sendChatMessageStatusTask.execute();
                            }
                        }
                    });
                } else {
                    showToast(mActivity, getString(R.string.connect_error_check_network));
                }
                break;

            // Cancel-deal sets the same status 2 as reject, but it runs without a confirmation
            // dialog and sends sub-record 2.
            case R.id.btnCancelDeal_layoutDetailMyHelp:
                if (HMBNetworkUtils.isConnected(mActivity)) {
                    if (mHelp == null || HMBApplication.getInstance().mHMBPref == null) {
                        return;
                    }

                    handleUpdateDialog.sendEmptyMessage(0);
                    final int oldStatus = mHelp.getHelpStatus();
                    mHelp.setHelpStatus(2);
                    mHelp.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                mHelp.setHelpStatus(oldStatus);
                                handleUpdateDialog.sendEmptyMessage(1);
                                showToast(mActivity, getString(R.string.reject_deal_error));
                            } else {
                                SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
                                        HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
                                        mHelp.getHelpStatus(),
                                        2,
                                        mHelp.getObjectId(),
                                        ChatUtils.channelChat(mHelp.getWanterId()),
                                        HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
                                        mHelp.getWantId(), oldStatus);
                                sendChatMessageStatusTask.execute();
                            }
                        }
                    });
                } else {
                    showToast(mActivity, getString(R.string.connect_error_check_network));
                }
                break;

            // Mark-as-delivering sets status 6. Status 6 is the state in which
            // statusUIDetailMyHelp shows the inform button.
            case R.id.btnMarkAsDeliveringDeal_layoutDetailMyHelp:
                if (HMBNetworkUtils.isConnected(mActivity)) {
                    if (mHelp == null || HMBApplication.getInstance().mHMBPref == null) {
                        return;
                    }

                    handleUpdateDialog.sendEmptyMessage(0);
                    final int oldStatus = mHelp.getHelpStatus();
                    mHelp.setHelpStatus(6);
                    mHelp.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                mHelp.setHelpStatus(oldStatus);
                                handleUpdateDialog.sendEmptyMessage(1);
                                showToast(mActivity, getString(R.string.inform_error));
                            } else {
                                SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
                                        HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
                                        mHelp.getHelpStatus(),
                                        0,
                                        mHelp.getObjectId(),
                                        ChatUtils.channelChat(mHelp.getWanterId()),
                                        HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
                                        mHelp.getWantId(), oldStatus);
                                sendChatMessageStatusTask.execute();
                            }
                        }
                    });
                } else {
                    showToast(mActivity, getString(R.string.connect_error_check_network));
                }
                break;
        }
    }

    /**
     * Stores the confirmed receiving address in two places at once. The two queries run
     * independently, and only the purchase-order query moves the accept flow forward.
     */
    private void addAccount() {
        handleUpdateDialog.sendEmptyMessage(0);
        // Picks the newest order for this help. It sorts by createdAt, newest first, and takes the
        // first row, the same rule initData uses.
        ParseQuery<PurchaseOrder> query = PurchaseOrder.getQuery();
        query.whereEqualTo("helpId", mHelp.getObjectId());
        query.addDescendingOrder("createdAt");
        query.getFirstInBackground(new GetCallback<PurchaseOrder>() {
            @Override
            public void done(PurchaseOrder purchaseOder, ParseException e) {
                // The order save is started without waiting for its result. The accept step is
                // then queued on the handler as message 2, which sets status 4.
                if (e == null && purchaseOder != null) {
                    if (HMBApplication.getInstance().mHMBPref != null) {
                        HMBApplication.getInstance().mHMBPref.setReceivingEmailUser(mEmail);
                    }
                    purchaseOder.setReceiverEmail(mEmail);
                    purchaseOder.saveInBackground();
                    handleUpdateDialog.sendEmptyMessage(2);
                } else {
                    showToast(mActivity, getString(R.string.accept_deal_error));
                }
                // Hide is queued after the accept message, and message 2 queues its own show
                // again. So the loading dialog may flicker but ends up shown while the status save
                // runs.
                handleUpdateDialog.sendEmptyMessage(1);
            }
        });

        // The user profile is looked up by the object id kept in preferences. Its receiving email
        // is updated in the background, and any failure here is ignored.
        ParseQuery<UserProfile> userProfileParseQuery = UserProfile.getQuery();
        userProfileParseQuery
                .whereEqualTo("userId", HMBApplication.getInstance().getHMBPref().getObjectIdUser());
        userProfileParseQuery.getFirstInBackground(new GetCallback<UserProfile>() {
            @Override
            public void done(UserProfile userProfile, ParseException e) {
                if (e == null && userProfile != null) {
                    if (HMBApplication.getInstance().mHMBPref != null) {
                        HMBApplication.getInstance().mHMBPref.setReceivingEmailUser(mEmail);
                    }
                    userProfile.setReceivingEmail(mEmail);
                    userProfile.saveInBackground();
                }
            }
        });
    }

    /**
     * Public, so the clickable notify hint created in onCreateView can also call it. Sets status
     * 8, and statusUIDetailMyHelp hides every action in that state.
     */
    public void onRefundCompleted() {
        if (HMBNetworkUtils.isConnected(mActivity)) {
            if (mHelp == null || HMBApplication.getInstance().mHMBPref == null) {
                return;
            }

            handleUpdateDialog.sendEmptyMessage(0);
            final int oldStatus = mHelp.getHelpStatus();
            mHelp.setHelpStatus(8);
            mHelp.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // Unlike the other status changes, this one hides the loading dialog on both
                    // paths. On success the chat task shows it again in onPreExecute.
                    if (e == null) {
                        SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
                                HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
                                mHelp.getHelpStatus(),
                                0,
                                mHelp.getObjectId(),
                                ChatUtils.channelChat(mHelp.getWanterId()),
                                HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
                                mHelp.getWantId(), oldStatus);
                        sendChatMessageStatusTask.execute();
                    } else {
                        mHelp.setHelpStatus(oldStatus);
                        showToast(mActivity, getString(R.string.error));
                    }
                    handleUpdateDialog.sendEmptyMessage(1);
                }
            });

        } else {
            showToast(mActivity, getString(R.string.connect_error_check_network));
        }
    }

    /**
     * Shows a one-button popup with an HTML-formatted body. It does nothing if the fragment is
     * detached, or if an error popup is already showing.
     */
    private void showDialogError(String title, String content) {
        if (getActivity() != null) {
            if (mAlertDialogError != null && mAlertDialogError.isShowing()) {
                return;
            }

            View view = getActivity().getLayoutInflater().inflate(R.layout.layout_popup_discover,
                    null);
            TextView tvTitle = (TextView) view.findViewById(R.id.tvTitlePopup);
            TextView tvContent = (TextView) view.findViewById(R.id.tvContentPopup);
            tvTitle.setText(title);

            tvContent.setText(Html.fromHtml(content));

            Button btnConfirm = (Button) view.findViewById(R.id.btnOk);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the field, not a local, so the OK button closes whichever popup
                    // instance is stored there.
                    mAlertDialogError.dismiss();
                }
            });

            mAlertDialogError = new AlertDialog.Builder(mActivity).setView(view)
                    .setCancelable(true).create();
            mAlertDialogError.show();
        }
    }

    /**
     * Builds the dialog that collects the receiving address. It returns at once if the dialog is
     * already showing, so repeated taps do not stack copies.
     */
    private void showDialogAddAccount() {
        if (getActivity() != null) {
            if (mAlertDialogAdd != null && mAlertDialogAdd.isShowing()) {
                return;
            }

            View view = getActivity().getLayoutInflater().inflate(R.layout.layout_add_account_dialog, null);
            mEtEmail = (EditText) view.findViewById(R.id.etEmail);

            // Pre-fills only the first field, using the address saved last time. The confirm field
            // always starts empty, so the user has to type the address again.
            if (HMBApplication.getInstance().mHMBPref != null && HMBApplication.getInstance().mHMBPref.getReceivingEmailUser() != null) {
                mEtEmail.setText(HMBApplication.getInstance().mHMBPref.getReceivingEmailUser());
            }

            mEtEmailConfirm = (EditText) view.findViewById(R.id.etEmailConfirm);
            mTvCancelAdd = (TextView) view.findViewById(R.id.tvCancelAdd);
            mTvDoneAdd = (TextView) view.findViewById(R.id.tvDoneAdd);

            TextView tvHelpBuyer = (TextView) view.findViewById(R.id.tvHelpBuyer);
            tvHelpBuyer.setText(getResources().getString(R.string.accept_deal));

            TextView tvAcceptThisDeal = (TextView) view.findViewById(R.id.tvAcceptThisDeal);
            // The fee sentence is filled only once the order has loaded. For example, an HMB fee
            // of 3 produces the arguments "3" and "USD". Until then the layout's own text remains.
            if (mPurcharOrder != null && mPurcharOrder.getCurrency() != null) {
                tvAcceptThisDeal.setText(String.format(getResources().getString(R.string.by_accepting_this_deal), "" + mPurcharOrder.getHMBFee(), "USD"));
            }
            tvAcceptThisDeal.setVisibility(View.VISIBLE);

            // The phrase matching each fees-page string becomes a link that opens that page in the
            // browser through an ACTION_VIEW intent.
            TextUtils.clickify(tvAcceptThisDeal, mActivity.getResources()
                            .getString(R.string.hmb_fees_page),
                    new ClickSpan.OnClickListener() {
                        @Override
                        public void onClick() {
                            goHMBFeesLink();
                        }
                    });

            TextView tvPaypalWillAlso = (TextView) view.findViewById(R.id.tvPaypalWillAlso);
            tvPaypalWillAlso.setVisibility(View.VISIBLE);

            TextUtils.clickify(tvPaypalWillAlso, mActivity.getResources()
                            .getString(R.string.paypal_fees_page),
                    new ClickSpan.OnClickListener() {
                        @Override
                        public void onClick() {
                            goPaypalFeesLink();
                        }
                    });

            // Cancel and Done go back to this fragment's onClick and are matched there by view id.
            mTvCancelAdd.setOnClickListener(this);
            mTvDoneAdd.setOnClickListener(this);

            // The dialog can be cancelled with back or an outside tap. In that case nothing is
            // saved and the accept flow stops.
            mAlertDialogAdd = new AlertDialog.Builder(mActivity).setView(view).setCancelable(true)
                    .create();
            mAlertDialogAdd.show();
        }
    }

    protected void goHMBFeesLink() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.shop-portal.example/selling-fees/"));
        startActivity(browserIntent);
    }

    protected void goPaypalFeesLink() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.com/webapps/mpp/paypal-fees"));
        startActivity(browserIntent);
    }

    /**
     * Maps the help status to visible sections and a title. A status not listed here, or a null
     * help, leaves the layout's default visibility unchanged.
     */
    private void statusUIDetailMyHelp() {
        if (mHelp != null) {
            // For example, status 3 shows the bottom bar, hides every single-action button, and
            // titles the bar with purchase_order_request. Status 7 instead shows the refund row
            // and its hint.
            switch (mHelp.getHelpStatus()) {
                case 3:
                    if (mIbShare != null) {
                        mIbShare.setVisibility(View.VISIBLE);
                    }
                    mLnBottom.setVisibility(View.VISIBLE);
                    mLnRefund.setVisibility(View.GONE);
                    mBtnCancelDeal.setVisibility(View.GONE);
                    mBtnInformWant.setVisibility(View.GONE);
                    mBtnMarkDelivering.setVisibility(View.GONE);

                    if (mTvTitle != null) {
                        mTvTitle.setText(getString(R.string.purchase_order_request));
                    }

                    mLnContentAcceptRefund.setVisibility(View.GONE);

                    break;

                case 4:
                    if (mIbShare != null) {
                        mIbShare.setVisibility(View.GONE);
                    }

                    mLnBottom.setVisibility(View.GONE);
                    mLnRefund.setVisibility(View.GONE);
                    mBtnCancelDeal.setVisibility(View.VISIBLE);
                    mBtnInformWant.setVisibility(View.GONE);
                    mBtnMarkDelivering.setVisibility(View.GONE);

                    if (mTvTitle != null) {
                        mTvTitle.setText(getString(R.string.waiting_for_payment));
                    }

                    mLnContentAcceptRefund.setVisibility(View.GONE);
                    break;

                case 5:
                    if (mIbShare != null) {
                        mIbShare.setVisibility(View.VISIBLE);
                    }

                    mLnBottom.setVisibility(View.GONE);
                    mLnRefund.setVisibility(View.GONE);
                    mBtnCancelDeal.setVisibility(View.GONE);
                    mBtnInformWant.setVisibility(View.GONE);
                    mBtnMarkDelivering.setVisibility(View.VISIBLE);

                    if (mTvTitle != null) {
                        mTvTitle.setText(getString(R.string.help_detail));
                    }

                    mLnContentAcceptRefund.setVisibility(View.GONE);
                    break;

                // Status 6 changes only the share button, the inform button, the title and the
                // refund hint. The bottom bar, refund row, cancel and delivering buttons keep
                // whatever visibility they had.
                case 6:
                    if (mIbShare != null) {
                        mIbShare.setVisibility(View.VISIBLE);
                    }
                    mBtnInformWant.setVisibility(View.VISIBLE);
                    if (mTvTitle != null) {
                        mTvTitle.setText(getString(R.string.help_detail));
                    }
                    mLnContentAcceptRefund.setVisibility(View.GONE);
                    break;

                case 7:
                    if (mIbShare != null) {
                        mIbShare.setVisibility(View.VISIBLE);
                    }

                    mLnBottom.setVisibility(View.GONE);
                    mLnRefund.setVisibility(View.VISIBLE);
                    mBtnCancelDeal.setVisibility(View.GONE);
                    mBtnInformWant.setVisibility(View.GONE);
                    mBtnMarkDelivering.setVisibility(View.GONE);

                    if (mTvTitle != null) {
                        mTvTitle.setText(getString(R.string.asking_for_refund));
                    }

                    mLnContentAcceptRefund.setVisibility(View.VISIBLE);
                    break;

                // Status 8 hides every action and the share button and does not change the title.
                case 8:
                    if (mIbShare != null) {
                        mIbShare.setVisibility(View.GONE);
                    }

                    mLnBottom.setVisibility(View.GONE);
                    mLnRefund.setVisibility(View.GONE);
                    mBtnCancelDeal.setVisibility(View.GONE);
                    mBtnInformWant.setVisibility(View.GONE);
                    mBtnMarkDelivering.setVisibility(View.GONE);
                    mLnContentAcceptRefund.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Builds a fresh chat fragment for the same help and asks the host to switch to it, passing 2
     * as the page argument.
     */
    private void backToFragmentPrevious() {
        BaseSherlockFragment myHelpChatFragment = MyHelpChatFragment.newInstance(mHelp);
        mIChangePositionPage.onSwitchToPage(myHelpChatFragment, 2);
    }

    /**
     * Required by IPurchaseOrder; this screen does nothing when it is called.
     */
    @Override
    public void doPurchaseOrder() {

    }

    /**
     * Loads the order and then its items, one after the other. The loading dialog is shown once
     * and hidden only after the second query ends, or at once if no order is found.
     */
    private void initData() {
        if (mHelp != null) {
            handleUpdateDialog.sendEmptyMessage(0);
            final ParseQuery<ProductItem> productItemParseQuery = ProductItem.getQuery();
            ParseQuery<PurchaseOrder> purchaseOrderParseQuery = PurchaseOrder.getQuery();
            // The filter and newest-first sort match addAccount, so both pick the same order when
            // more than one exists.
            purchaseOrderParseQuery.whereEqualTo("helpId", mHelp.getObjectId());
            purchaseOrderParseQuery.addDescendingOrder("createdAt");

            purchaseOrderParseQuery.getFirstInBackground(new GetCallback<PurchaseOrder>() {
                @Override
                public void done(PurchaseOrder purchaseOrder, ParseException e) {
                    // The callback checks only for a missing order, so a query error and an empty
                    // result both end in the same network alert.
                    if (purchaseOrder != null) {
                        mPurcharOrder = purchaseOrder;
                        mTvAccountNameOne.setText(mPurcharOrder.getShipperName());
                        mTvAcountNameTwo.setText(mPurcharOrder.getReceiverName());
                        mTvDescription.setText(mPurcharOrder.getDescription());

                        mTvAddressTwo.setText(mPurcharOrder.getShippingAddress());
                        // Each amount is the currency code, a space, and the value. For example,
                        // currency USD and subtotal 12.5 read USD 12.5.
                        mTvSubTotal.setText(mPurcharOrder.getCurrency() + " " + mPurcharOrder.getSubTotalFee());
                        mTvShippingFee.setText(mPurcharOrder.getCurrency() + " " + mPurcharOrder.getShippingFee());
                        mTvServiceFee.setText(mPurcharOrder.getCurrency() + " " + mPurcharOrder.getServiceFee());
                        mTvTotal.setText(mPurcharOrder.getCurrency() + " " + mPurcharOrder.getTotalFee());
                        mTvPoNumber.setText(mPurcharOrder.getPONumber());

                        if ((mPurcharOrder.getIncludeChatRecords())) {
                            mTvChatRecord.setText(R.string.chat_records_included);

                        } else {
                            mTvChatRecord.setText(R.string.chat_records_not_included);
                        }

                        // The formatted time is added after the label's current text. The label
                        // therefore keeps its layout caption in front, for example "Time of order:
                        // " followed by the date.
                        if (mPurcharOrder.getCreatedAt() != null) {
                            mTvTimeOfOrder.setText(mTvTimeOfOrder.getText().toString() + ": " + Utils.formatDate(mPurcharOrder.getCreatedAt(), "yyyy-MM-dd HH:mm:ss"));
                        }

                        // When an acceptance date exists, the order-time label is hidden and
                        // replaced by the acceptance-time label.
                        if (mPurcharOrder.getAcceptedDate() != null) {
                            mTvTimeOfOrder.setVisibility(View.GONE);
                            mTvTimeOfDealAcceptance.setVisibility(View.VISIBLE);
                            mTvTimeOfDealAcceptance.setText(mContext.getString(R.string.time_of_deal_acceptance)
                                    + ": " + Utils.formatDate(mPurcharOrder.getAcceptedDate(),
                                    "yyyy-MM-dd HH:mm:ss"));
                        }

                        // The items query can be filtered only after the order's object id is
                        // known, which is why it is nested in this callback.
                        productItemParseQuery.whereEqualTo("purchaseOrderId", mPurcharOrder.getObjectId());
                        productItemParseQuery
                                .findInBackground(new FindCallback<ProductItem>() {
                                    @Override
                                    public void done(List<ProductItem> productItems, ParseException e) {
                                        // Hiding here closes the single show that initData sent at
                                        // the start.
                                        handleUpdateDialog.sendEmptyMessage(1);
                                        if (productItems != null) {
                                            // The list returned by Parse is cast to ArrayList so
                                            // it can be stored in the field and handed to the
                                            // share dialog.
                                            mListProduct = (ArrayList<ProductItem>) productItems;
                                            mAdapterPurchaseOder = new AdapterPurchaseOder(mActivity,
                                                    mListProduct);
                                            mLvPurchaseOder.setAdapter(mAdapterPurchaseOder);
                                            mLvPurchaseOder.setExpanded(true);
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
                        // No order also means no items query, so hide is sent here instead.
                        handleUpdateDialog.sendEmptyMessage(1);
                        Utils.showAlert(mActivity, getString(R.string.error),
                                getString(R.string.connect_error_check_network),
                                getString(R.string.title_ok));
                    }
                }
            });
        }
    }

    /**
     * Builds the verification reminder for an unverified user. Outside taps and back do not close
     * it; only its two buttons do.
     */
    private AlertDialog createConfirmBox(String title, String content) {
        final AlertDialog alertDialog = new AlertDialog.Builder(mActivity,
                android.R.style.Theme_Holo_Panel).create();
        alertDialog.setCancelable(false);
        alertDialog.setTitle(title);
        alertDialog.setMessage(content);

        // Temporarily switches the e-mail and back again so the server resends the verification mail
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.resend_email),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        // The email change is applied to the cached current user and saved. The
                        // dialog closes at once, without waiting for either save.
                        ParseUser currentUser = ParseUser.getCurrentUser();
                        final String originalEmail = currentUser.getEmail();
                        // The temporary address combines the user's object id with the current
                        // time in milliseconds, so it differs each time the button is pressed.
                        currentUser.setEmail(String.format("hmb%s%s@gmail.com", currentUser.getObjectId(), String.valueOf(System.currentTimeMillis())));
                        currentUser.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // The original address is restored only after the first save
                                // succeeds. The second save is started without a callback.
                                if (e == null) {
                                    ParseUser currentUser = ParseUser.getCurrentUser();
                                    currentUser.setEmail(originalEmail);
                                    currentUser.saveInBackground();
                                } else {
                                    ParseUser.getCurrentUser().setEmail(originalEmail);
                                    e.printStackTrace();
                                }
                            }
                        });

                        alertDialog.dismiss();
                    }
                });

        // The positive button has the cancel label and only closes the box.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        alertDialog.dismiss();
                    }
                });
        return alertDialog;
    }

    // 0 = show loading, 1 = hide loading, 2 = mark deal accepted, 3 = back to chat
    Handler handleUpdateDialog = new Handler() {

        // Runs on the main thread, so background callbacks post here instead of touching the
        // loading dialog or the views directly.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The loading dialog is created lazily and reused. Touching outside it does
                    // not close it.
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

                // Second half of accepting a deal, reached only from addAccount after the order's
                // receiving email is set. It sets status 4, which statusUIDetailMyHelp shows as
                // waiting_for_payment, and sends sub-record 0.
                case 2:
                    if (HMBNetworkUtils.isConnected(mActivity)) {
                        if (mHelp == null || HMBApplication.getInstance().mHMBPref == null) {
                            return;
                        }

                        // The handler posts a show request to itself. That request is handled
                        // after this message returns, while the save is already running.
                        handleUpdateDialog.sendEmptyMessage(0);
                        final int oldStatus = mHelp.getHelpStatus();
                        mHelp.setHelpStatus(4);
                        mHelp.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e != null) {
                                    mHelp.setHelpStatus(oldStatus);
                                    handleUpdateDialog.sendEmptyMessage(1);
                                    showToast(mActivity, getString(R.string.accept_deal_error));
                                } else {
                                    SendChatMessageStatusTask sendChatMessageStatusTask = new SendChatMessageStatusTask(
                                            HMBApplication.getInstance().mHMBPref.getObjectIdUser(),
                                            mHelp.getHelpStatus(),
                                            0,
                                            mHelp.getObjectId(),
                                            ChatUtils.channelChat(mHelp.getWanterId()),
                                            HMBApplication.getInstance().mHMBPref.getDisplayNameUser(),
                                            mHelp.getWantId(), oldStatus);
                                    sendChatMessageStatusTask.execute();
                                    // After the status is saved, the order is looked up by help id
                                    // with no sort, and its acceptance time is set to now.
                                    ParseQuery<PurchaseOrder> query = ParseQuery.getQuery(PurchaseOrder.class);
                                    query.whereEqualTo("helpId", mHelp.getObjectId());
                                    query.getFirstInBackground(new GetCallback<PurchaseOrder>() {
                                        @Override
                                        public void done(PurchaseOrder purchaseOrder, ParseException e) {
                                            if (purchaseOrder != null) {
                                                purchaseOrder.setAcceptedDate(new Date());
                                                // saveEventually queues the write to be sent later
                                                // if it cannot be sent now, so the acceptance time
                                                // is not lost while offline.
                                                purchaseOrder.saveEventually();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        showToast(mActivity, getString(R.string.connect_error_check_network));
                    }
                    break;
                case 3:
                    backToFragmentPrevious();
                    break;
            }
            // Passes the message to the base Handler after the custom handling; any other code
            // falls through to it alone.
            super.handleMessage(msg);
        }

    };

    /**
     * Sends the status-change notice for one saved status change. Every caller creates a new task
     * and runs execute once, because an AsyncTask cannot be run again.
     */
    private class SendChatMessageStatusTask extends AsyncTask<Void, Void, Void> {
        private String senderId;
        /**
         * The status that was just saved. It is written into the chat message, the push payload
         * and the counters.
         */
        private int newHelpStatus;
        /**
         * Sub-record sent next to the status: 0 for most actions, 1 for reject, 2 for cancel and 3
         * for reject-refund.
         */
        private int helpStatusSubRecord;
        private String helpId;
        private String channel;
        private String senderName;
        private String wantId;
        /**
         * The status from before the change. The counter update uses it to know which status to
         * move the count from.
         */
        private int status;

        private SendChatMessageStatusTask(String senderId, int newHelpStatus,
                                          int helpStatusSubRecord,
                                          String helpId,
                                          String channel, String senderName, String wantId, int status) {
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
         * If the task is cancelled, the loading dialog is still hidden so it does not stay on
         * screen.
         */
        @Override
        protected void onCancelled() {
            handleUpdateDialog.sendEmptyMessage(1);
            super.onCancelled();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Without a sender, help id or channel the task does nothing. onPostExecute still
            // runs, so the dialog is hidden and the screen still returns to chat.
            if (senderId == null || "".equals(senderId) || helpId == null || "".equals(helpId) || channel == null || "".equals(channel)) {
                return null;
            }

            // The alert text is built from both display names and the new status with its
            // sub-record. It is read from the shared mHelp at this moment, not stored when the
            // task was created.
            String alert = ChatUtils.stateMessage(mActivity,
                    mHelp.getWanterDisplayName(), mHelp.getHelperDisplayName(),
                    newHelpStatus, helpStatusSubRecord, true);
            // The send time is formatted once and used in two places: it is parsed back into the
            // message's date field and sent as a string with the push.
            String timeSend = TimeUtils.getCurrentTimeString(
                    "d MMM yyyy - hh:mm aa");
            ChatMessage chatMessage = new ChatMessage();
            // 5 = status message
            chatMessage.setMessageType(5);
            chatMessage.setSenderId(senderId);
            chatMessage.setSenderName(senderName);
            chatMessage
                    .setNewStatus(newHelpStatus);
            chatMessage
                    .setStatusSubrecord(helpStatusSubRecord);
            chatMessage
                    .setTimeSend(TimeUtils.getDateString(
                            "d MMM yyyy - hh:mm aa",
                            timeSend));
            chatMessage.setHelpId(helpId);
            chatMessage.setAlert(alert);
            chatMessage.setIsRead(false);
            // Both flags are set for the recipient: the message starts unread, and it is marked as
            // coming from the helper side, which matches the sender-is-helper argument true passed
            // to stateMessage.
            chatMessage.setSenderIsHelper(true);

            // A blocking save is allowed here because this runs on the background thread. If it
            // fails, the message is queued with saveEventually instead of being dropped.
            try {
                chatMessage.save();
            } catch (ParseException e1) {
                chatMessage.saveEventually();
            }
            // These counter updates run after the message save has either finished or been queued,
            // and they move the want's per-status count from the old status to the new one.
            QueryUtils.updateNumberHelpStatus(wantId, status, newHelpStatus);
            QueryUtils.updateNumberUnread(helpId, false);

            // Sends the status to the chat channel through a cloud call. The status and sub-record
            // are passed as strings, so status 4 is sent as "4".
            ChatUtils.chatStatus(senderId, "" + newHelpStatus, "" + helpStatusSubRecord, helpId,
                    alert, wantId, channel, timeSend,
                    new FunctionCallback<Object>() {

                        // Every path here only asks to hide the loading dialog. The hide may
                        // arrive after onPostExecute has already switched pages.
                        @Override
                        public void done(Object obj, ParseException e) {
                            if (e != null) {
                                handleUpdateDialog.sendEmptyMessage(1);
                            } else {
                                handleUpdateDialog.sendEmptyMessage(1);
                            }
                            handleUpdateDialog.sendEmptyMessage(1);
                        }
                    }
            );

            if (isCancelled()) {
                return null;
            }
            return null;
        }

        /**
         * Shows the loading dialog again. The caller may have shown it already, and because there
         * is one shared dialog, a second show does not create another.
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
         * Once the background work returns, the dialog is hidden and code 3 is sent. This moves
         * the helper back to the chat page after every successful status change.
         */
        @Override
        protected void onPostExecute(Void result) {
            handleUpdateDialog.sendEmptyMessage(1);
            handleUpdateDialog.sendEmptyMessage(3);
        }
    }
}
