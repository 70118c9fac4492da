/*
 * Presents a bottom-anchored, full-width dialog of chat actions for one help request and passes
 * the tapped action to an IActionChat listener. The caller supplies the listener, the Help and a
 * number through newInstance, and they are held only in fields. onCreateView inflates the layout,
 * caches its thirteen text rows and routes their clicks to this fragment. onActivityCreated then
 * shows or hides the rows according to the Help's suspended flag and status code, and onStart
 * styles the window each time the dialog appears. Every tap ends by dismissing the dialog, after
 * the matching listener call when there is a listener.
 */
package io.fruitful.helpmebuy.ui.myhelp.chat;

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

public class ChatDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Action rows are looked up in onCreateView and stay null until then, so onActivityCreated and
     * onClick depend on the view having been created first.
     */
    private TextView mTvBlockHelper;
    private TextView mTvItemDetails;
    private TextView mTvReject;
    private TextView mTvPlaceOrder;
    private TextView mTvAskForRefund;
    private TextView mTvConfirmReceivedProduct;
    private TextView mTvCancelOrder;
    private TextView mTvRateHelper;
    private TextView mTvViewRatingResult;
    private TextView mTvSuspend;
    private TextView mTvResume;
    private TextView mTvPay;
    private TextView mTvCancelWant;

    private int mPosition;
    private boolean mIsFavorite;
    /**
     * Receives the chosen action. It is null when the fragment was built through the no-argument
     * constructor, which is why onClick checks it before every call.
     */
    private IActionChat mIActionChat;
    /**
     * Decides which rows onActivityCreated shows. When it is null, every row keeps the visibility
     * given by the layout.
     */
    private Help mHelp;
    /**
     * Only the three-argument constructor stores this value, and it is lost together with the
     * listener when the framework recreates the fragment.
     */
    private int mNumber;

    /**
     * The framework uses this public no-argument constructor when it recreates the fragment, and
     * it leaves the listener, help and number unset.
     */
    public ChatDialogFragment() {}

    /**
     * The collaborators go into plain fields rather than the arguments bundle, so they last only
     * as long as this instance.
     */
    public ChatDialogFragment(IActionChat iActionChat, Help help, int number) {
        mIActionChat = iActionChat;
        mHelp = help;
        mNumber = number;
    }

    /**
     * Returns a new instance on each call and adds nothing beyond the three-argument constructor.
     */
    public static ChatDialogFragment newInstance(IActionChat iActionChat, Help help, int number) {

        ChatDialogFragment frag = new ChatDialogFragment(iActionChat, help, number);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the dialog's own frame and title, so the inflated layout forms the
        // whole visible content.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog);
        // Rebuilt by the system (rotation or process restore) without
        // its listener and help: close it.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public void onStart() {
        // Runs each time the dialog becomes visible. Because super.onStart has already shown the
        // dialog, getDialog() and its window are available here.
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Dims whatever lies behind the dialog to 60 percent, on a scale where 0.0 leaves it
        // untouched and 1.0 makes it fully dark.
        params.dimAmount = 0.6f;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Changes to params take effect only when they are written back with setAttributes.
        window.setAttributes(params);
        // With a transparent window background, only the layout's own drawing shows instead of the
        // theme's dialog panel.
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.layout_chat_dialog, container, false);

        //Declare
        mTvItemDetails = (TextView) view.findViewById(R.id.tvItemDetails);
        mTvSuspend = (TextView) view.findViewById(R.id.tvSuspend);
        mTvBlockHelper = (TextView) view.findViewById(R.id.tvBlockHelper);
        mTvReject = (TextView) view.findViewById(R.id.tvReject);
        mTvPlaceOrder = (TextView) view.findViewById(R.id.tvPlaceOrder);
        mTvAskForRefund = (TextView) view.findViewById(R.id.tvAskForRefund);
        mTvConfirmReceivedProduct = (TextView) view.findViewById(R.id.tvConfirmReceivedProduct);
        mTvCancelOrder = (TextView) view.findViewById(R.id.tvCancelOrder);
        mTvRateHelper = (TextView) view.findViewById(R.id.tvRateHelper);
        mTvViewRatingResult = (TextView) view.findViewById(R.id.tvViewRatingResult);
        mTvResume = (TextView) view.findViewById(R.id.tvResume);
        mTvPay = (TextView) view.findViewById(R.id.tvPay);
        mTvCancelWant = (TextView) view.findViewById(R.id.tvCancelWant);

        //On Click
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

        // This call needs the dialog's window, so it relies on getDialog() being non-null while
        // the view is being built.
        setDialogPosition();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so the cached rows are already set. tvCancelWant is never
        // touched here, so it always keeps its layout visibility.
        if (mHelp != null) {
            //SUSPENDED
            if (mHelp.isSuspended()) {
                // Suspension takes precedence over the status code: only item details and resume
                // are offered, whatever getHelpStatus returns.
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
                mTvResume.setVisibility(View.VISIBLE);
                mTvPay.setVisibility(View.GONE);
            } else {
                // A status code with no case here, such as 0 or 12, matches nothing, and the rows
                // keep whatever visibility the layout gave them.
                switch (mHelp.getHelpStatus()) {
                    // Status 1 offers item details, suspend, block helper and reject.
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
                    // Statuses 2 and 10 share one set of rows: the status-1 rows plus place order.
                    case 2:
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
                    // Statuses 3 and 4 leave only item details and cancel order.
                    case 3:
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
                    // Status 5 and status 6 below set the same rows, adding ask for refund to item
                    // details.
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
                    case 6:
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
                    // Statuses 7 and 8, like status 9 below, reduce the menu to item details
                    // alone.
                    case 7:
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
                    // Status 11 drops suspend, keeps block helper, reject and place order, and
                    // shows exactly one of the two rating rows.
                    case 11:
                        mTvItemDetails.setVisibility(View.VISIBLE);
                        mTvSuspend.setVisibility(View.GONE);
                        mTvBlockHelper.setVisibility(View.VISIBLE);
                        mTvReject.setVisibility(View.VISIBLE);
                        mTvPlaceOrder.setVisibility(View.VISIBLE);
                        mTvAskForRefund.setVisibility(View.GONE);
                        mTvConfirmReceivedProduct.setVisibility(View.GONE);
                        mTvCancelOrder.setVisibility(View.GONE);

                        // For example, while isRated() is false the user sees rate helper; once it
                        // is true, view rating result replaces it, so the two rows never appear
                        // together.
                        if (!mHelp.isRated()) {
                            mTvRateHelper.setVisibility(View.VISIBLE);
                            mTvViewRatingResult.setVisibility(View.GONE);
                        } else {
                            mTvRateHelper.setVisibility(View.GONE);
                            mTvViewRatingResult.setVisibility(View.VISIBLE);
                        }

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
    public void onClick(View v) {
        // Each action case calls the listener first and dismisses afterwards. The dismiss sits
        // outside the null check, so the dialog still closes when no listener is attached, and the
        // tap then triggers nothing else.
        switch (v.getId()) {
            // This row only closes the dialog and notifies nobody.
            case R.id.tvCancelWant:
                dismiss();
                break;
            case R.id.tvItemDetails:
                if (mIActionChat != null) {
                    mIActionChat.onItemDetails();
                }
                dismiss();
                break;
            case R.id.tvSuspend:
                if (mIActionChat != null) {
                    mIActionChat.onSuspend();
                }
                dismiss();
                break;
            case R.id.tvBlockHelper:
                if (mIActionChat != null) {
                    mIActionChat.onBlockHelper();
                }
                dismiss();
                break;
            case R.id.tvReject:
                if (mIActionChat != null) {
                    mIActionChat.onReject();
                }
                dismiss();
                break;
            case R.id.tvPlaceOrder:
                if (mIActionChat != null) {
                    mIActionChat.onPlaceOrder();
                }
                dismiss();
                break;
            case R.id.tvAskForRefund:
                if (mIActionChat != null) {
                    mIActionChat.onAskForRefund();
                }
                dismiss();
                break;
            case R.id.tvConfirmReceivedProduct:
                if (mIActionChat != null) {
                    mIActionChat.onConfirmReceivedProduct();
                }
                dismiss();
                break;
            case R.id.tvCancelOrder:
                if (mIActionChat != null) {
                    mIActionChat.onCancelOrder();
                }
                dismiss();
                break;
            case R.id.tvRateHelper:
                if (mIActionChat != null) {
                    mIActionChat.onRateHelper();
                }
                dismiss();
                break;
            case R.id.tvViewRatingResult:
                if (mIActionChat != null) {
                    mIActionChat.onViewRatingResult();
                }
                dismiss();
                break;
            case R.id.tvPay:
                if (mIActionChat != null) {
                    mIActionChat.onPay();
                }
                dismiss();
                break;
            case R.id.tvResume:
                if (mIActionChat != null) {
                    // The listener method is onResumeHelp, which is separate from this fragment's
                    // own onResume lifecycle callback.
                    mIActionChat.onResumeHelp();
                }
                dismiss();
                break;
        }
    }

    /**
     * The gravity is stored in the window attributes that onStart later reads and writes back, so
     * the bottom anchoring survives onStart's width and dim changes.
     */
    private void setDialogPosition() {
        // Anchor the dialog to the bottom centre of the screen
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams params = window.getAttributes();

        window.setAttributes(params);
    }

    /**
     * Converts density-independent pixels to physical pixels using the activity's display density,
     * and requires an attached activity. The cast truncates: at density 1.5, 15dp gives 22.5,
     * which is returned as 22.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,displayMetrics);
        return px;
    }
}
