/*
 * Shows a second chat action menu for a help request, with deal, delivery, refund and rating
 * actions, as a bottom-anchored, full-width dialog. Taps are forwarded to an IActionChatMyHelp
 * listener. The listener and the Help arrive through newInstance and are held only in fields.
 * onCreateView inflates the layout and wires its nine rows to this fragment's onClick,
 * onActivityCreated picks which rows are visible from the Help's suspended flag and status code,
 * and onStart styles the window on each showing. Every tap dismisses the dialog, after notifying
 * the listener when one is present.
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

public class ChatMyHelpDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Rows are cached in onCreateView. tvCancel is never toggled in onActivityCreated, so it
     * always keeps the visibility set in its layout.
     */
    private TextView mTvViewRating;
    private TextView mTvItemDetails;
    private TextView mTvAcceptDeal;
    private TextView mTvRejectDeal;
    private TextView mTvMarkAsDelivering;
    private TextView mTvAcceptRefund;
    private TextView mTvRefuseRefund;
    private TextView mTvCancelDeal;
    private TextView mTvCancel;

    private boolean mIsFavorite;
    /**
     * Null when the framework recreated the fragment through the no-argument constructor, so
     * onClick checks it before each call.
     */
    private IActionChatMyHelp mIActionChatMyHelp;
    /**
     * Selects the visible rows in onActivityCreated. When it is null, every row keeps its layout
     * visibility.
     */
    private Help mHelp;

    /**
     * The framework calls this public no-argument constructor when it recreates the fragment, and
     * it leaves the listener and help unset.
     */
    public ChatMyHelpDialogFragment() {}

    /**
     * The collaborators are kept in fields, not in the arguments bundle, so a recreated instance
     * does not have them.
     */
    public ChatMyHelpDialogFragment(IActionChatMyHelp iActionChatMyHelp, Help help) {
        mIActionChatMyHelp = iActionChatMyHelp;
        mHelp = help;
    }

    /**
     * Returns a new instance on each call, built with the two-argument constructor.
     */
    public static ChatMyHelpDialogFragment newInstance(IActionChatMyHelp iActionChatMyHelp, Help help) {

        ChatMyHelpDialogFragment frag = new ChatMyHelpDialogFragment(iActionChatMyHelp, help);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME removes the dialog's own frame and title, so the inflated layout is all
        // that is drawn.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog);
        // Rebuilt by the system (rotation or process restore) without
        // its listener and help: close it.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public void onStart() {
        // Runs on every showing. super.onStart has already shown the dialog, so its window is
        // available here.
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Dims the content behind the dialog to 60 percent, on a scale from 0.0 (no dimming) to
        // 1.0 (fully dark).
        params.dimAmount = 0.6f;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The edited params apply only once they are passed back through setAttributes.
        window.setAttributes(params);
        // The transparent window background hides the theme's dialog panel, so only the layout's
        // own drawing shows.
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.layout_chat_my_help_dialog, container, false);

        //Declare
        mTvItemDetails = (TextView) view.findViewById(R.id.tvItemDetails);
        mTvViewRating = (TextView) view.findViewById(R.id.tvViewRating);
        mTvAcceptDeal = (TextView) view.findViewById(R.id.tvAcceptDeal);
        mTvRejectDeal = (TextView) view.findViewById(R.id.tvRejectDeal);
        mTvMarkAsDelivering = (TextView) view.findViewById(R.id.tvMarkAsDelivering);
        mTvAcceptRefund = (TextView) view.findViewById(R.id.tvAcceptRefund);
        mTvRefuseRefund = (TextView) view.findViewById(R.id.tvRefuseRefund);
        mTvCancelDeal = (TextView) view.findViewById(R.id.tvCancelDeal);
        mTvCancel = (TextView) view.findViewById(R.id.tvCancel);

        //On Click
        mTvItemDetails.setOnClickListener(this);
        mTvViewRating.setOnClickListener(this);
        mTvAcceptDeal.setOnClickListener(this);
        mTvRejectDeal.setOnClickListener(this);
        mTvMarkAsDelivering.setOnClickListener(this);
        mTvAcceptRefund.setOnClickListener(this);
        mTvRefuseRefund.setOnClickListener(this);
        mTvCancelDeal.setOnClickListener(this);
        mTvCancel.setOnClickListener(this);

        // Needs the dialog's window, so it depends on getDialog() being non-null while the view is
        // built.
        setDialogPosition();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so every cached row is set by this point.
        if (mHelp != null) {
            //SUSPENDED
            if (mHelp.isSuspended()) {
                // A suspended help shows only item details among the eight toggled rows, whatever
                // its status code.
                mTvItemDetails.setVisibility(View.VISIBLE);
                mTvAcceptDeal.setVisibility(View.GONE);
                mTvRejectDeal.setVisibility(View.GONE);
                mTvMarkAsDelivering.setVisibility(View.GONE);
                mTvAcceptRefund.setVisibility(View.GONE);
                mTvRefuseRefund.setVisibility(View.GONE);
                mTvCancelDeal.setVisibility(View.GONE);
                mTvViewRating.setVisibility(View.GONE);
            } else {
                // The default branch covers any code without its own case, so every status sets
                // all eight toggled rows.
                switch (mHelp.getHelpStatus()) {
                    // Status 3 adds accept deal and reject deal beside item details.
                    case 3:
                        mTvItemDetails.setVisibility(View.VISIBLE);
                        mTvAcceptDeal.setVisibility(View.VISIBLE);
                        mTvRejectDeal.setVisibility(View.VISIBLE);
                        mTvMarkAsDelivering.setVisibility(View.GONE);
                        mTvAcceptRefund.setVisibility(View.GONE);
                        mTvRefuseRefund.setVisibility(View.GONE);
                        mTvCancelDeal.setVisibility(View.GONE);
                        mTvViewRating.setVisibility(View.GONE);
                        break;
                    // Status 4 is the only case that hides item details. The menu then shows
                    // cancel deal plus the untouched close row.
                    case 4:
                        mTvItemDetails.setVisibility(View.GONE);
                        mTvAcceptDeal.setVisibility(View.GONE);
                        mTvRejectDeal.setVisibility(View.GONE);
                        mTvMarkAsDelivering.setVisibility(View.GONE);
                        mTvAcceptRefund.setVisibility(View.GONE);
                        mTvRefuseRefund.setVisibility(View.GONE);
                        mTvCancelDeal.setVisibility(View.VISIBLE);
                        mTvViewRating.setVisibility(View.GONE);
                        break;
                    // Status 5 offers mark as delivering next to item details.
                    case 5:
                        mTvItemDetails.setVisibility(View.VISIBLE);
                        mTvAcceptDeal.setVisibility(View.GONE);
                        mTvRejectDeal.setVisibility(View.GONE);
                        mTvMarkAsDelivering.setVisibility(View.VISIBLE);
                        mTvAcceptRefund.setVisibility(View.GONE);
                        mTvRefuseRefund.setVisibility(View.GONE);
                        mTvCancelDeal.setVisibility(View.GONE);
                        mTvViewRating.setVisibility(View.GONE);
                        break;
                    // Status 7 offers both answers to a refund, accept and refuse, together.
                    case 7:
                        mTvItemDetails.setVisibility(View.VISIBLE);
                        mTvAcceptDeal.setVisibility(View.GONE);
                        mTvRejectDeal.setVisibility(View.GONE);
                        mTvMarkAsDelivering.setVisibility(View.GONE);
                        mTvAcceptRefund.setVisibility(View.VISIBLE);
                        mTvRefuseRefund.setVisibility(View.VISIBLE);
                        mTvCancelDeal.setVisibility(View.GONE);
                        mTvViewRating.setVisibility(View.GONE);
                        break;
                    // Statuses 6, 10, 1, 2 and 9, as well as the default branch, all reduce the
                    // menu to item details alone.
                    case 6:
                        mTvItemDetails.setVisibility(View.VISIBLE);
                        mTvAcceptDeal.setVisibility(View.GONE);
                        mTvRejectDeal.setVisibility(View.GONE);
                        mTvMarkAsDelivering.setVisibility(View.GONE);
                        mTvAcceptRefund.setVisibility(View.GONE);
                        mTvRefuseRefund.setVisibility(View.GONE);
                        mTvCancelDeal.setVisibility(View.GONE);
                        mTvViewRating.setVisibility(View.GONE);
                        break;
                    case 10:
                        mTvItemDetails.setVisibility(View.VISIBLE);
                        mTvAcceptDeal.setVisibility(View.GONE);
                        mTvRejectDeal.setVisibility(View.GONE);
                        mTvMarkAsDelivering.setVisibility(View.GONE);
                        mTvAcceptRefund.setVisibility(View.GONE);
                        mTvRefuseRefund.setVisibility(View.GONE);
                        mTvCancelDeal.setVisibility(View.GONE);
                        mTvViewRating.setVisibility(View.GONE);
                        break;
                    case 1:
                        mTvItemDetails.setVisibility(View.VISIBLE);
                        mTvAcceptDeal.setVisibility(View.GONE);
                        mTvRejectDeal.setVisibility(View.GONE);
                        mTvMarkAsDelivering.setVisibility(View.GONE);
                        mTvAcceptRefund.setVisibility(View.GONE);
                        mTvRefuseRefund.setVisibility(View.GONE);
                        mTvCancelDeal.setVisibility(View.GONE);
                        mTvViewRating.setVisibility(View.GONE);
                        break;
                    // Status 11 shows item details, and view rating only when the help has been
                    // rated.
                    case 11:
                        mTvItemDetails.setVisibility(View.VISIBLE);
                        mTvAcceptDeal.setVisibility(View.GONE);
                        mTvRejectDeal.setVisibility(View.GONE);
                        mTvMarkAsDelivering.setVisibility(View.GONE);
                        mTvAcceptRefund.setVisibility(View.GONE);
                        mTvRefuseRefund.setVisibility(View.GONE);
                        mTvCancelDeal.setVisibility(View.GONE);

                        // For example, a rated help at status 11 shows item details and view
                        // rating, while an unrated one shows item details only.
                        if (mHelp.isRated())
                            mTvViewRating.setVisibility(View.VISIBLE);
                        else
                            mTvViewRating.setVisibility(View.GONE);
                        break;
                    case 2:
                        mTvItemDetails.setVisibility(View.VISIBLE);
                        mTvAcceptDeal.setVisibility(View.GONE);
                        mTvRejectDeal.setVisibility(View.GONE);
                        mTvMarkAsDelivering.setVisibility(View.GONE);
                        mTvAcceptRefund.setVisibility(View.GONE);
                        mTvRefuseRefund.setVisibility(View.GONE);
                        mTvCancelDeal.setVisibility(View.GONE);
                        mTvViewRating.setVisibility(View.GONE);
                        break;
                    case 9:
                        mTvItemDetails.setVisibility(View.VISIBLE);
                        mTvAcceptDeal.setVisibility(View.GONE);
                        mTvRejectDeal.setVisibility(View.GONE);
                        mTvMarkAsDelivering.setVisibility(View.GONE);
                        mTvAcceptRefund.setVisibility(View.GONE);
                        mTvRefuseRefund.setVisibility(View.GONE);
                        mTvCancelDeal.setVisibility(View.GONE);
                        mTvViewRating.setVisibility(View.GONE);
                        break;
                    default:
                        mTvItemDetails.setVisibility(View.VISIBLE);
                        mTvAcceptDeal.setVisibility(View.GONE);
                        mTvRejectDeal.setVisibility(View.GONE);
                        mTvMarkAsDelivering.setVisibility(View.GONE);
                        mTvAcceptRefund.setVisibility(View.GONE);
                        mTvRefuseRefund.setVisibility(View.GONE);
                        mTvCancelDeal.setVisibility(View.GONE);
                        mTvViewRating.setVisibility(View.GONE);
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
        // Each action case notifies the listener first and then dismisses. The dismiss sits
        // outside the null check, so the dialog closes even when there is no listener.
        switch (v.getId()) {
            case R.id.tvItemDetails:
                if (mIActionChatMyHelp != null) {
                    mIActionChatMyHelp.onItemDetails();
                }
                dismiss();
                break;
            case R.id.tvAcceptDeal:
                if (mIActionChatMyHelp != null) {
                    mIActionChatMyHelp.onAcceptDeal();
                }
                dismiss();
                break;
            case R.id.tvViewRating:
                if (mIActionChatMyHelp != null) {
                    mIActionChatMyHelp.onViewRating();
                }
                dismiss();
                break;
            case R.id.tvRejectDeal:
                if (mIActionChatMyHelp != null) {
                    mIActionChatMyHelp.onRejectDeal();
                }
                dismiss();
                break;
            case R.id.tvMarkAsDelivering:
                if (mIActionChatMyHelp != null) {
                    mIActionChatMyHelp.onMarkAsDelivering();
                }
                dismiss();
                break;
            case R.id.tvAcceptRefund:
                if (mIActionChatMyHelp != null) {
                    mIActionChatMyHelp.onAcceptRefund();
                }
                dismiss();
                break;
            case R.id.tvRefuseRefund:
                if (mIActionChatMyHelp != null) {
                    mIActionChatMyHelp.onRefuseRefund();
                }
                dismiss();
                break;
            case R.id.tvCancelDeal:
                if (mIActionChatMyHelp != null) {
                    mIActionChatMyHelp.onCancelDeal();
                }
                dismiss();
                break;
            // This row closes the dialog without notifying the listener.
            case R.id.tvCancel:
                dismiss();
                break;
        }
    }

    /**
     * The gravity lives in the window attributes that onStart later reads and writes back, so the
     * bottom anchoring is kept when onStart changes the width and dim.
     */
    private void setDialogPosition() {
        // Anchor the dialog to the bottom centre of the screen
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams params = window.getAttributes();

        window.setAttributes(params);
    }

    /**
     * Scales a dp value by the activity's display density and needs an attached activity. The cast
     * truncates: at density 3.0, 10dp gives exactly 30, and at density 1.5, 5dp gives 7.5, which
     * is returned as 7.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,displayMetrics);
        return px;
    }
}
