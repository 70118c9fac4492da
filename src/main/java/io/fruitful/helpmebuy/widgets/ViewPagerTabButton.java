package io.fruitful.helpmebuy.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Icon-and-title label of one FixedTabsView tab. It takes no clicks or focus itself, so a tap
 * reaches the tab view around it, whose pressed and selected states it shows.
 */
public class ViewPagerTabButton extends TextView {

	public ViewPagerTabButton(Context context) {
		super(context);
		init();
	}

	public ViewPagerTabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ViewPagerTabButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setClickable(false);
		setFocusable(false);
	}
}
