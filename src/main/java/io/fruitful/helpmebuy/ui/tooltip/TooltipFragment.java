/*
 * Full-screen, frameless dialog that lays one tooltip over the screen and records "don't show
 * again" choices. newInstance packs position, message and status into the arguments bundle.
 * onCreate reads them back, and onCreateView inflates the overlay and calls one of four show
 * methods chosen by position. Tapping the overlay or the tooltip dismisses the dialog. The
 * tooltip's don't-show-again button writes a flag to shared preferences under a key picked by the
 * status.
 */
package io.fruitful.helpmebuy.ui.tooltip;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.fruitful.helpmebuy.R;

public class TooltipFragment extends DialogFragment implements View.OnClickListener, ToolTipView.OnToolTipViewClickedListener {
    // Argument keys for the fragment initialization parameters
    private static final String ARG_TOOLTIP_POSITION = "tooltip_position";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_TOOLTIP_SHOWING = "tooltip_showing";
    /**
     * 1 is the toolbar's right item, 2 the purchase order button, 3 the rate helper button and 4
     * the message bar; any other value shows no tooltip.
     */
    private int mTooltipPosition;
    private String mMessage;
    /**
     * Status code that picks the preference key in onToolTipDontShowAgainButtonClicked; only 1 to
     * 6 and 11 map to a key.
     */
    private int mTooltipShowing;

    /**
     * The framework rebuilds the fragment through this constructor, so all state has to come from
     * the arguments bundle rather than constructor parameters.
     */
    public TooltipFragment() {
        // Required empty public constructor
    }
    /**
    * Use this factory method to create a new instance of
    * this fragment using the provided parameters.
    *
    * @param tooltipPosition where the tooltip is anchored
    * @param message text shown in the tooltip
    * @param tooltipShowing help status the tooltip belongs to
    * @return A new instance of fragment TooltipFragment.
    */
    public static TooltipFragment newInstance(int tooltipPosition, String message, int tooltipShowing) {
        TooltipFragment fragment = new TooltipFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TOOLTIP_POSITION, tooltipPosition);
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_TOOLTIP_SHOWING, tooltipShowing);
        // Keeping the values in the arguments lets them survive the fragment being recreated, for
        // example after rotation.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields stay 0, so no tooltip is placed and the don't-show-again
        // button stores nothing.
        if (getArguments() != null) {
            mTooltipPosition = getArguments().getInt(ARG_TOOLTIP_POSITION);
            mMessage = getArguments().getString(ARG_MESSAGE);
            mTooltipShowing = getArguments().getInt(ARG_TOOLTIP_SHOWING);
        }
        // The full_screen_dialog2 theme with no frame makes the dialog act as a bare overlay
        // across the screen.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.full_screen_dialog2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_tooltip_overlay_container, container, false);
        // For example, newInstance(3, text, 2) reaches showTooltipAtRateHelperButton with the
        // given text.
        if (mTooltipPosition == 1) {
            showTooltipAtToolbarRightItem(mMessage, rootView);
        }
        else if (mTooltipPosition == 2) {
            showTooltipAtPurchaseOrderButton(mMessage, rootView);

        }
        else if (mTooltipPosition == 3) {
            showTooltipAtRateHelperButton(mMessage, rootView);

        }
        else if (mTooltipPosition == 4) {
            showTooltipAtMessageBar(mMessage,rootView);
        }
        // A tap anywhere on the overlay outside the tooltip closes the dialog through onClick.
        rootView.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v)
    {
        dismiss();
    }

    /**
     * Each show method builds the same blue, shadowed, non-animated tooltip; the methods differ
     * only in which container they look up and which placeholder the tooltip points at.
     */
    public void showTooltipAtToolbarRightItem(String text, View rootView)
    {
        ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) rootView.findViewById(R.id.activity_main_tooltipRelativeLayout);
        ToolTip toolTip = new ToolTip()
                .withText(text)
                .withColor(Color.BLUE)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.NONE);
        // The anchor is a placeholder view inside the overlay layout, not the real toolbar item,
        // so the layout has to line it up with the screen beneath.
        ToolTipView myToolTipView = toolTipRelativeLayout.showToolTipForView(toolTip, rootView.findViewById(R.id.tooltip_placeholder_topright));

        // Registering the fragment makes a tap on the tooltip itself dismiss the dialog through
        // onToolTipViewClicked.
        myToolTipView.setOnToolTipViewClickedListener(this);
    }

    public void showTooltipAtPurchaseOrderButton(String text, View rootView)
    {
        // The container is the bottom-middle-tall view and the anchor is the top-right
        // placeholder; both are looked up from rootView.
        ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) rootView.findViewById(R.id.tooltip_placeholder_bottommiddletall);
        ToolTip toolTip = new ToolTip()
                .withText(text)
                .withColor(Color.BLUE)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.NONE);
        ToolTipView myToolTipView = toolTipRelativeLayout.showToolTipForView(toolTip, rootView.findViewById(R.id.tooltip_placeholder_topright));
        myToolTipView.setOnToolTipViewClickedListener(this);
    }

    public void showTooltipAtRateHelperButton(String text, View rootView)
    {
        // The container is the top-middle view and the anchor is the top-right placeholder.
        ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) rootView.findViewById(R.id.tooltip_placeholder_topmiddle);
        ToolTip toolTip = new ToolTip()
                .withText(text)
                .withColor(Color.BLUE)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.NONE);
        ToolTipView myToolTipView = toolTipRelativeLayout.showToolTipForView(toolTip, rootView.findViewById(R.id.tooltip_placeholder_topright));
        myToolTipView.setOnToolTipViewClickedListener(this);
    }

    public void showTooltipAtMessageBar(String text, View rootView)
    {
        ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) rootView.findViewById(R.id.activity_main_tooltipRelativeLayout);
        ToolTip toolTip = new ToolTip()
                .withText(text)
                .withColor(Color.BLUE)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.NONE);
        // The container is the same one the toolbar tooltip uses, but the anchor is the
        // bottom-middle placeholder.
        ToolTipView myToolTipView = toolTipRelativeLayout.showToolTipForView(toolTip, rootView.findViewById(R.id.tooltip_placeholder_bottommiddle));
        myToolTipView.setOnToolTipViewClickedListener(this);
    }

    @Override
    public void onToolTipViewClicked(ToolTipView toolTipView) {
        dismiss();

    }

    @Override
    public void onToolTipDontShowAgainButtonClicked(ToolTipView toolTipView) {
        Log.i("TooltipFragement", "####Dont show tooltip again button pressed");
        // Needs the fragment to be attached, since getActivity() supplies the private preferences
        // file.
        SharedPreferences sharedPref = getActivity().getSharedPreferences("com.help-me-buy.helpmebuy.tool_tip_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The status picks the key and the value is always "YES"; for example, status 4 writes
        // TipHMBHelpStatusWaitingForPaymentDontShowAgain. An unmatched status opens an editor but
        // never commits it, so nothing is saved.
        if (mTooltipShowing == 1)
        {
            Log.i("TooltipFragement", "####Dont show tooltip again: HMB_HELP_STATUS_WAITING_TO_START");
            editor.putString("TipHMBHelpStatusWaitingToStartDontShowAgain", "YES");
            // commit writes to disk before it returns and reports whether the write succeeded;
            // that result is ignored here.
            editor.commit();
        }
        else if (mTooltipShowing == 2)
        {
            Log.i("TooltipFragement", "####Dont show tooltip again: HMB_HELP_STATUS_NEGOTIATING");
            editor.putString("TipHMBHelpStatusNegotiatingDontShowAgain", "YES");
            editor.commit();
        }
        else if (mTooltipShowing == 4)
        {
            Log.i("TooltipFragement", "####Dont show tooltip again: HMB_HELP_STATUS_WAITING_FOR_PAYMENT");
            editor.putString("TipHMBHelpStatusWaitingForPaymentDontShowAgain", "YES");
            editor.commit();
        }
        else if (mTooltipShowing == 6)
        {
            Log.i("TooltipFragement", "####Dont show tooltip again: HMB_HELP_STATUS_DELIVERING");
            editor.putString("TipHMBHelpStatusDeliveringDontShowAgain", "YES");
            editor.commit();
        }
        else if (mTooltipShowing == 11) {
            Log.i("TooltipFragement", "####Dont show tooltip again: HMB_HELP_STATUS_DELIVERED");
            editor.putString("TipHMBHelpStatusStatusDeliveredDontShowAgain", "YES");
            editor.commit();
        }
        else if (mTooltipShowing == 3)
        {
            Log.i("TooltipFragement", "####Dont show tooltip again: HMB_HELP_STATUS_PENDING_TO_ACCEPT");
            editor.putString("TipHMBHelpStatusPendingToAcceptDontShowAgain", "YES");
            editor.commit();
        }
        else if (mTooltipShowing == 5)
        {
            Log.i("TooltipFragement", "####Dont show tooltip again: HMB_HELP_STATUS_PAYMENT_MADE");
            editor.putString("TipHMBHelpStatusPaymentMadeDontShowAgain", "YES");
            editor.commit();
        }

    }


}
