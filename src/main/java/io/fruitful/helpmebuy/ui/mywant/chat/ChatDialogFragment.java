/*
 * Shows a frameless action menu anchored to the bottom of the screen for a chat about a help
 * request. Each row is a TextView that, when tapped, forwards to one IActionChat callback and then
 * closes the dialog. The caller supplies the callback and the Help through newInstance.
 * onCreateView binds every row and registers this fragment as their shared click listener.
 * onActivityCreated then picks which rows are visible from the Help's suspended flag and status
 * code, and onStart stretches the window to full width over a dimmed, transparent backdrop. The
 * callback and Help live only in fields set by the constructor, so an instance the system rebuilds
 * has neither.
 */
package io.fruitful.helpmebuy.ui.mywant.chat;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Help;
import io.fruitful.helpmebuy.ui.IActionChat;

/**
 * A single OnClickListener serves all rows; onClick tells them apart by view id instead of using
 * one listener object per row.
 */
public class ChatDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Receives the chosen action. It stays null when the no-argument constructor is used, so
     * onClick null-checks it before every call and still dismisses either way.
     */
    private IActionChat mIActionChat;
    /**
     * Source of the status code and flags that decide row visibility. When it is null,
     * onActivityCreated changes nothing, and every row keeps the visibility defined in the layout.
     */
    private Help mHelp;
    private int mNumber;

    /**
     * The framework re-creates fragments through a public no-argument constructor. An instance
     * built this way has a null callback and Help, and onCreate closes it when it is being
     * restored.
     */
    public ChatDialogFragment(){
    }
    /**
     * Stores the values in plain fields only. Nothing is written to the fragment's arguments
     * Bundle, so these values do not survive re-creation.
     */
    public ChatDialogFragment(IActionChat iActionChat, Help help, int number){
        this.mIActionChat = iActionChat;
        this.mHelp = help;
        this.mNumber = number;
    }

    /**
     * Only wraps the three-argument constructor. Callers that use it get the same non-persistent
     * fields as calling the constructor directly.
     */
    public static ChatDialogFragment newInstance(IActionChat iActionChat, Help help, int number) {
        ChatDialogFragment fragment = new ChatDialogFragment(iActionChat, help,number);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // STYLE_NO_FRAME removes the dialog frame. Together with the transparent window background
        // set in onStart, only the inflated layout's own drawing shows over the dimmed activity.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog);
        // Rebuilt by the system (rotation or process restore) without
        // its listener and help: close it.
        if (savedInstanceState != null) {
            dismiss();
        }

    }

    @Override
    public void onStart(){
        super.onStart();
        // getDialog() already returns the dialog here, because DialogFragment creates and shows it
        // before this method runs.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // dimAmount runs from 0 (no dimming) to 1 (fully black). At 0.6 the activity behind stays
        // visible but clearly darkened.
        windowParams.dimAmount = 0.6f;
        // MATCH_PARENT lets the rows span the full screen width. The height attribute is left as
        // the theme set it.
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(windowParams);
        // A transparent window background lets any area the layout does not paint show the dimmed
        // activity rather than the theme's dialog background.
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    private boolean mIsFavorite;
    private int mPosition;

    private TextView mTvCancelWant;
    private TextView mTvReject;
    private TextView mTvBlockHelper;
    private TextView mTvSuspend;
    private TextView mTvCancelOrder;
    private TextView mTvAskForRefund;
    private TextView mTvViewRatingResult;
    private TextView mTvItemDetails;
    private TextView mTvPlaceOrder;
    private TextView mTvRateHelper;
    private TextView mTvConfirmReceivedProduct;
    private TextView mTvResume;
    private TextView mTvPay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because DialogFragment installs the returned view in the dialog
        // itself; attaching it here as well would add it twice.
        View v = inflater.inflate(R.layout.layout_chat_dialog, container, false);

        // Each id must exist in layout_chat_dialog. findViewById returns null for a missing id,
        // and the setOnClickListener calls below would then throw a NullPointerException.
        mTvItemDetails = (TextView) v.findViewById(R.id.tvItemDetails);
        mTvSuspend = (TextView) v.findViewById(R.id.tvSuspend);
        mTvBlockHelper = (TextView) v.findViewById(R.id.tvBlockHelper);
        mTvReject = (TextView) v.findViewById(R.id.tvReject);
        mTvPlaceOrder = (TextView) v.findViewById(R.id.tvPlaceOrder);
        mTvAskForRefund = (TextView) v.findViewById(R.id.tvAskForRefund);
        mTvConfirmReceivedProduct = (TextView) v.findViewById(R.id.tvConfirmReceivedProduct);
        mTvCancelOrder = (TextView) v.findViewById(R.id.tvCancelOrder);
        mTvRateHelper = (TextView) v.findViewById(R.id.tvRateHelper);
        mTvViewRatingResult = (TextView) v.findViewById(R.id.tvViewRatingResult);
        mTvResume = (TextView) v.findViewById(R.id.tvResume);
        mTvPay = (TextView)v.findViewById(R.id.tvPay);
        mTvCancelWant = (TextView) v.findViewById(R.id.tvCancelWant);
        // The Cancel-want row gets a listener but is never toggled in onActivityCreated, so its
        // visibility always comes from the layout.
        mTvItemDetails.setOnClickListener(this);
        mTvCancelWant.setOnClickListener(this);
        mTvSuspend.setOnClickListener(this);
        mTvBlockHelper.setOnClickListener(this);
        mTvReject.setOnClickListener(this);
        mTvPlaceOrder.setOnClickListener(this);
        mTvAskForRefund.setOnClickListener(this);
        mTvConfirmReceivedProduct.setOnClickListener(this);
        mTvCancelOrder.setOnClickListener(this);
        mTvRateHelper.setOnClickListener(this);
        mTvViewRatingResult.setOnClickListener(this);
        mTvPay.setOnClickListener(this);
        mTvResume.setOnClickListener(this);
        // The dialog window exists at this point because DialogFragment builds its dialog before
        // inflating the content view. That is what lets setDialogPosition call getDialog() safely
        // from here.
        setDialogPosition();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This runs after onCreateView, so all row fields are bound before the visibility rules
        // below touch them.
        super.onActivityCreated(savedInstanceState);

        // Without a Help, as in a re-created or no-argument instance, every row keeps its layout
        // visibility.
        if(mHelp != null) {

            // The suspended flag takes priority over the status code. Whatever the status, a
            // suspended help shows only Item details and Resume.
            if (mHelp.isSuspended ()) {
                mTvItemDetails.setVisibility (View.VISIBLE);
                mTvSuspend.setVisibility (View.GONE);
                mTvBlockHelper.setVisibility (View.GONE);
                mTvBlockHelper.setVisibility (View.GONE);
                mTvReject.setVisibility (View.GONE);
                mTvPlaceOrder.setVisibility (View.GONE);
                mTvAskForRefund.setVisibility (View.GONE);
                mTvConfirmReceivedProduct.setVisibility (View.GONE);
                mTvCancelOrder.setVisibility (View.GONE);
                mTvRateHelper.setVisibility (View.GONE);
                mTvViewRatingResult.setVisibility (View.GONE);
                mTvResume.setVisibility (View.VISIBLE);
                mTvPay.setVisibility (View.GONE);
            } else {
                // Show the actions available for the current help status code
                switch (mHelp.getHelpStatus ( )) {
                    // Status 1 shows Item details, Suspend, Block helper and Reject, and no order,
                    // refund or rating rows.
                    case 1:
                        mTvItemDetails.setVisibility(View.VISIBLE);
                        mTvSuspend.setVisibility(View.VISIBLE);
                        mTvBlockHelper.setVisibility(View.VISIBLE);
                        mTvReject.setVisibility(View.VISIBLE);
                        mTvPlaceOrder.setVisibility(View.GONE);
                        mTvAskForRefund.setVisibility(View.GONE);
                        mTvConfirmReceivedProduct.setVisibility(View.GONE);
                        mTvCancelOrder.setVisibility(View.GONE);
                        mTvRateHelper.setVisibility(View.GONE);
                        mTvViewRatingResult.setVisibility(View.GONE);
                        mTvResume.setVisibility(View.GONE);
                        mTvPay.setVisibility(View.GONE);
                        break;
                    // Status 2 shows the status 1 set plus Place order. Status 10 below produces
                    // exactly the same rows.
                    case 2:
                        mTvItemDetails.setVisibility(View.VISIBLE);
                        mTvSuspend.setVisibility(View.VISIBLE);
                        mTvBlockHelper.setVisibility(View.VISIBLE);
                        mTvReject.setVisibility(View.VISIBLE);
                        mTvPlaceOrder.setVisibility(View.VISIBLE);
                        mTvAskForRefund.setVisibility(View.GONE);
                        mTvConfirmReceivedProduct.setVisibility(View.GONE);
                        mTvCancelOrder.setVisibility(View.GONE);
                        mTvRateHelper.setVisibility(View.GONE);
                        mTvViewRatingResult.setVisibility(View.GONE);
                        mTvResume.setVisibility(View.GONE);
                        mTvPay.setVisibility(View.GONE);
                        break;
                    // Statuses 3 and 4 give identical results: Item details and Cancel order only.
                    case 3:
                        mTvItemDetails.setVisibility(View.VISIBLE);
                        mTvSuspend.setVisibility(View.GONE);
                        mTvBlockHelper.setVisibility(View.GONE);
                        mTvReject.setVisibility(View.GONE);
                        mTvPlaceOrder.setVisibility(View.GONE);
                        mTvAskForRefund.setVisibility(View.GONE);
                        mTvConfirmReceivedProduct.setVisibility(View.GONE);
                        mTvCancelOrder.setVisibility(View.VISIBLE);
                        mTvRateHelper.setVisibility(View.GONE);
                        mTvViewRatingResult.setVisibility(View.GONE);
                        mTvResume.setVisibility(View.GONE);
                        mTvPay.setVisibility(View.GONE);
                        break;
                    case 4:
                        mTvItemDetails.setVisibility(View.VISIBLE);
                        mTvSuspend.setVisibility(View.GONE);
                        mTvBlockHelper.setVisibility(View.GONE);
                        mTvReject.setVisibility(View.GONE);
                        mTvPlaceOrder.setVisibility(View.GONE);
                        mTvAskForRefund.setVisibility(View.GONE);
                        mTvConfirmReceivedProduct.setVisibility(View.GONE);
                        mTvCancelOrder.setVisibility(View.VISIBLE);
                        mTvRateHelper.setVisibility(View.GONE);
                        mTvViewRatingResult.setVisibility(View.GONE);
                        mTvResume.setVisibility(View.GONE);
                        mTvPay.setVisibility(View.GONE);
                        break;
                    // Status 5 shows Item details and Ask for refund.
                    case 5:
                        mTvItemDetails.setVisibility(View.VISIBLE);
                        mTvSuspend.setVisibility(View.GONE);
                        mTvBlockHelper.setVisibility(View.GONE);
                        mTvReject.setVisibility(View.GONE);
                        mTvPlaceOrder.setVisibility(View.GONE);
                        mTvAskForRefund.setVisibility(View.VISIBLE);
                        mTvConfirmReceivedProduct.setVisibility(View.GONE);
                        mTvCancelOrder.setVisibility(View.GONE);
                        mTvRateHelper.setVisibility(View.GONE);
                        mTvViewRatingResult.setVisibility(View.GONE);
                        mTvResume.setVisibility(View.GONE);
                        mTvPay.setVisibility(View.GONE);
                        break;
                    // Status 6 shows the status 5 set plus Confirm received product, so the buyer
                    // can either confirm delivery or request a refund.
                    case 6:
                        mTvItemDetails.setVisibility(View.VISIBLE);
                        mTvSuspend.setVisibility(View.GONE);
                        mTvBlockHelper.setVisibility(View.GONE);
                        mTvReject.setVisibility(View.GONE);
                        mTvPlaceOrder.setVisibility(View.GONE);
                        mTvAskForRefund.setVisibility(View.VISIBLE);
                        mTvConfirmReceivedProduct.setVisibility(View.VISIBLE);
                        mTvCancelOrder.setVisibility(View.GONE);
                        mTvRateHelper.setVisibility(View.GONE);
                        mTvViewRatingResult.setVisibility(View.GONE);
                        mTvResume.setVisibility(View.GONE);
                        mTvPay.setVisibility(View.GONE);
                        break;
                    // Statuses 7, 8 and 9 all hide every toggled row except Item details.
                    case 7:
                        mTvItemDetails.setVisibility(View.VISIBLE);
                        mTvSuspend.setVisibility(View.GONE);
                        mTvBlockHelper.setVisibility(View.GONE);
                        mTvReject.setVisibility(View.GONE);
                        mTvPlaceOrder.setVisibility(View.GONE);
                        mTvAskForRefund.setVisibility(View.GONE);
                        mTvConfirmReceivedProduct.setVisibility(View.GONE);
                        mTvCancelOrder.setVisibility(View.GONE);
                        mTvRateHelper.setVisibility(View.GONE);
                        mTvViewRatingResult.setVisibility(View.GONE);
                        mTvResume.setVisibility(View.GONE);
                        mTvPay.setVisibility(View.GONE);
                        break;
                    case 8:
                        mTvItemDetails.setVisibility(View.VISIBLE);
                        mTvSuspend.setVisibility(View.GONE);
                        mTvBlockHelper.setVisibility(View.GONE);
                        mTvReject.setVisibility(View.GONE);
                        mTvPlaceOrder.setVisibility(View.GONE);
                        mTvAskForRefund.setVisibility(View.GONE);
                        mTvConfirmReceivedProduct.setVisibility(View.GONE);
                        mTvCancelOrder.setVisibility(View.GONE);
                        mTvRateHelper.setVisibility(View.GONE);
                        mTvViewRatingResult.setVisibility(View.GONE);
                        mTvResume.setVisibility(View.GONE);
                        mTvPay.setVisibility(View.GONE);
                        break;
                    case 9:
                        mTvItemDetails.setVisibility(View.VISIBLE);
                        mTvSuspend.setVisibility(View.GONE);
                        mTvBlockHelper.setVisibility(View.GONE);
                        mTvBlockHelper.setVisibility(View.GONE);
                        mTvReject.setVisibility(View.GONE);
                        mTvPlaceOrder.setVisibility(View.GONE);
                        mTvAskForRefund.setVisibility(View.GONE);
                        mTvConfirmReceivedProduct.setVisibility(View.GONE);
                        mTvCancelOrder.setVisibility(View.GONE);
                        mTvRateHelper.setVisibility(View.GONE);
                        mTvViewRatingResult.setVisibility(View.GONE);
                        mTvResume.setVisibility(View.GONE);
                        mTvPay.setVisibility(View.GONE);
                        break;
                    // Same row set as status 2: Item details, Suspend, Block helper, Reject and
                    // Place order.
                    case 10:
                        mTvItemDetails.setVisibility(View.VISIBLE);
                        mTvSuspend.setVisibility(View.VISIBLE);
                        mTvBlockHelper.setVisibility(View.VISIBLE);
                        mTvReject.setVisibility(View.VISIBLE);
                        mTvPlaceOrder.setVisibility(View.VISIBLE);
                        mTvAskForRefund.setVisibility(View.GONE);
                        mTvConfirmReceivedProduct.setVisibility(View.GONE);
                        mTvCancelOrder.setVisibility(View.GONE);
                        mTvRateHelper.setVisibility(View.GONE);
                        mTvViewRatingResult.setVisibility(View.GONE);
                        mTvResume.setVisibility(View.GONE);
                        mTvPay.setVisibility(View.GONE);
                        break;
                    // Status 11 shows Item details and Ask for refund, plus one rating row.
                    case 11:
                        mTvItemDetails.setVisibility(View.VISIBLE);
                        mTvSuspend.setVisibility(View.GONE);
                        mTvBlockHelper.setVisibility(View.GONE);
                        mTvReject.setVisibility(View.GONE);
                        mTvPlaceOrder.setVisibility(View.GONE);
                        mTvAskForRefund.setVisibility(View.VISIBLE);
                        mTvConfirmReceivedProduct.setVisibility(View.GONE);
                        mTvCancelOrder.setVisibility(View.GONE);
                        // Exactly one of the two rating rows shows. If isRated is true, View
                        // rating result appears and Rate helper is hidden; if false, the reverse.
                        if(mHelp.isRated()){
                            mTvRateHelper.setVisibility(View.GONE);
                            mTvViewRatingResult.setVisibility(View.VISIBLE);
                        } else {
                            mTvRateHelper.setVisibility(View.VISIBLE);
                            mTvViewRatingResult.setVisibility(View.GONE);
                        }

                        mTvResume.setVisibility(View.GONE);
                        mTvPay.setVisibility(View.GONE);
                        break;
                    // Any status outside 1 to 11, including 0 or a negative code, falls back to
                    // the same rows as status 1.
                    default:
                        mTvItemDetails.setVisibility(View.VISIBLE);
                        mTvSuspend.setVisibility(View.VISIBLE);
                        mTvBlockHelper.setVisibility(View.VISIBLE);
                        mTvReject.setVisibility(View.VISIBLE);
                        mTvPlaceOrder.setVisibility(View.GONE);
                        mTvAskForRefund.setVisibility(View.GONE);
                        mTvConfirmReceivedProduct.setVisibility(View.GONE);
                        mTvCancelOrder.setVisibility(View.GONE);
                        mTvRateHelper.setVisibility(View.GONE);
                        mTvViewRatingResult.setVisibility(View.GONE);
                        mTvResume.setVisibility(View.GONE);
                        mTvPay.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // Every action row follows the same pattern: call the matching callback if one is set,
        // then dismiss. A tap therefore always closes the menu, even on an instance with no
        // callback.
        switch (view.getId()) {
            // Cancel want only closes the menu and notifies no callback.
            case R.id.tvCancelWant:
                dismiss();
                break;
            // Item details calls onItemDetails before dismiss. The callback therefore runs while
            // this dialog is still showing.
            case R.id.tvItemDetails:
                if(mIActionChat != null) {
                    mIActionChat.onItemDetails();
                }
                dismiss();
                break;
            // Suspend, Block helper and Reject are the rows shown for statuses 1, 2 and 10 and for
            // the default case.
            case R.id.tvSuspend:
                if(mIActionChat != null) {
                    mIActionChat.onSuspend();
                }
                dismiss();
                break;
            case R.id.tvBlockHelper:
                if(mIActionChat != null) {
                    mIActionChat.onBlockHelper();
                }
                dismiss();
                break;
            case R.id.tvReject:
                if(mIActionChat != null) {
                    mIActionChat.onReject();
                }
                dismiss();
                break;
            // Place order is reachable only for statuses 2 and 10, the only branches that make
            // this row visible.
            case R.id.tvPlaceOrder:
                if(mIActionChat != null) {
                    mIActionChat.onPlaceOrder();
                }
                dismiss();
                break;
            // Ask for refund is made visible for statuses 5, 6 and 11.
            case R.id.tvAskForRefund:
                if(mIActionChat != null) {
                    mIActionChat.onAskForRefund();
                }
                dismiss();
                break;
            case R.id.tvConfirmReceivedProduct:
                if(mIActionChat != null) {
                    mIActionChat.onConfirmReceivedProduct();
                }
                dismiss();
                break;
            // Cancel order is made visible only for statuses 3 and 4.
            case R.id.tvCancelOrder:
                if(mIActionChat != null) {
                    mIActionChat.onCancelOrder();
                }
                dismiss();
                break;
            // Rate helper and View rating result are mutually exclusive, and only status 11 shows
            // either one, chosen by isRated.
            case R.id.tvRateHelper:
                if(mIActionChat != null) {
                    mIActionChat.onRateHelper();
                }
                dismiss();
                break;
            case R.id.tvViewRatingResult:
                if(mIActionChat != null) {
                    mIActionChat.onViewRatingResult();
                }
                dismiss();
                break;
            case R.id.tvPay:
                if(mIActionChat != null){
                    mIActionChat.onPay();
                }
                dismiss();
                break;
            // Resume maps to onResumeHelp on the callback. It has no link to the fragment's own
            // onResume lifecycle method above.
            case R.id.tvResume:
                if(mIActionChat != null) {
                    mIActionChat.onResumeHelp();
                }
                dismiss();
                break;
        }
    }

    /**
     * BOTTOM combined with CENTER_HORIZONTAL anchors the window to the bottom edge. With the
     * MATCH_PARENT width set later in onStart, the menu appears as a strip across the bottom of
     * the screen.
     */
    private void setDialogPosition() {
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams wlp = window.getAttributes();
        window.setAttributes(wlp);
    }

    /**
     * Converts density-independent pixels to whole pixels using the activity's display metrics.
     * For example, 16 dp at density 2.0 gives 32.0 and returns 32. The int cast truncates, so 3 dp
     * at density 1.5 gives 4.5 and returns 4. getActivity() must be non-null, so call this only
     * while the fragment is attached.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                displayMetrics);
        return px;
    }
}
