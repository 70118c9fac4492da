package io.fruitful.helpmebuy.ui.tooltip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that hosts tooltips: {@link #showToolTipForView} adds a {@link ToolTipView}
 * over its content, placed next to an anchor view.
 */
public class ToolTipRelativeLayout extends RelativeLayout {

	public ToolTipRelativeLayout(Context context) {
		super(context);
	}

	public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ToolTipRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows the tooltip below the anchor, or above it when the anchor sits in the lower half of
	 * this layout, centred on the anchor as far as this layout's width allows. The anchor need not
	 * be a child of this layout; with a null anchor the tooltip stays at the top left.
	 *
	 * @return the added view, for setting its click listener
	 */
	public ToolTipView showToolTipForView(ToolTip toolTip, View anchor) {
		ToolTipView toolTipView = new ToolTipView(getContext());
		toolTipView.setToolTip(toolTip, anchor);
		addView(toolTipView, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		return toolTipView;
	}
}
