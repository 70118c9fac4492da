package io.fruitful.helpmebuy.ui.tooltip;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.ui.tooltip.exception.NoTitleViewRuntimeException;

/**
 * One tooltip bubble (layout_tool_tip_view): the tooltip's text on its colour, and a "don't show
 * again" button. Made by {@link ToolTipRelativeLayout#showToolTipForView}, which adds it to the
 * layout; once laid out it moves itself next to its anchor. A tap on the bubble and a tap on the
 * button are reported to the {@link OnToolTipViewClickedListener}; after the button the bubble
 * removes itself.
 */
public class ToolTipView extends LinearLayout implements View.OnClickListener,
		ViewTreeObserver.OnPreDrawListener {

	/**
	 * Receives the taps on a tooltip.
	 */
	public interface OnToolTipViewClickedListener {
		void onToolTipViewClicked(ToolTipView toolTipView);

		void onToolTipDontShowAgainButtonClicked(ToolTipView toolTipView);
	}

	private static final float CORNER_RADIUS_DP = 6f;
	private static final float SHADOW_ELEVATION_DP = 6f;
	private static final int PADDING_DP = 8;
	/** Gap between the anchor and the bubble. */
	private static final int ANCHOR_GAP_DP = 4;

	private final TextView mTvText;
	private View mAnchor;
	private OnToolTipViewClickedListener mListener;

	public ToolTipView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.layout_tool_tip_view, this, true);
		mTvText = (TextView) findViewById(R.id.tvToolTipText);
		if (mTvText == null) {
			throw new NoTitleViewRuntimeException();
		}
		int padding = dp(PADDING_DP);
		setPadding(padding, padding, padding, padding);
		setOnClickListener(this);
		findViewById(R.id.btnToolTipDontShowAgain).setOnClickListener(this);
	}

	/**
	 * Shows the tooltip's text, colour and shadow, and remembers the anchor to place it next to.
	 */
	void setToolTip(ToolTip toolTip, View anchor) {
		mAnchor = anchor;
		mTvText.setText(toolTip.getText());

		GradientDrawable background = new GradientDrawable();
		background.setColor(toolTip.getColor());
		background.setCornerRadius(dp(CORNER_RADIUS_DP));
		setBackground(background);
		if (toolTip.hasShadow()) {
			setElevation(dp(SHADOW_ELEVATION_DP));
		}
		// Hidden until placed, so it never shows at the top left first.
		setVisibility(INVISIBLE);
		getViewTreeObserver().addOnPreDrawListener(this);
	}

	public void setOnToolTipViewClickedListener(OnToolTipViewClickedListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnToolTipDontShowAgain) {
			if (mListener != null) {
				mListener.onToolTipDontShowAgainButtonClicked(this);
			}
			remove();
		} else if (mListener != null) {
			mListener.onToolTipViewClicked(this);
		}
	}

	/**
	 * Removes the bubble from its layout.
	 */
	public void remove() {
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
	}

	/**
	 * Places the bubble once this view and its parent have a size, then stops listening.
	 */
	@Override
	public boolean onPreDraw() {
		View parent = (View) getParent();
		if (parent == null || getWidth() == 0 || parent.getWidth() == 0) {
			return true;
		}
		getViewTreeObserver().removeOnPreDrawListener(this);
		place(parent);
		setVisibility(VISIBLE);
		return false;
	}

	private void place(View parent) {
		if (mAnchor == null) {
			return;
		}
		int[] parentLocation = new int[2];
		int[] anchorLocation = new int[2];
		parent.getLocationOnScreen(parentLocation);
		mAnchor.getLocationOnScreen(anchorLocation);
		int anchorLeft = anchorLocation[0] - parentLocation[0];
		int anchorTop = anchorLocation[1] - parentLocation[1];
		int anchorCentreX = anchorLeft + mAnchor.getWidth() / 2;
		int anchorCentreY = anchorTop + mAnchor.getHeight() / 2;

		int x = anchorCentreX - getWidth() / 2;
		x = Math.max(0, Math.min(x, parent.getWidth() - getWidth()));
		int y;
		if (anchorCentreY > parent.getHeight() / 2) {
			y = anchorTop - getHeight() - dp(ANCHOR_GAP_DP);
		} else {
			y = anchorTop + mAnchor.getHeight() + dp(ANCHOR_GAP_DP);
		}
		y = Math.max(0, Math.min(y, parent.getHeight() - getHeight()));
		setX(x);
		setY(y);
	}

	private int dp(float value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}
}
