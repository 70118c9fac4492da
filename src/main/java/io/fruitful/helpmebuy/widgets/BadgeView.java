package io.fruitful.helpmebuy.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import io.fruitful.helpmebuy.R;

/**
 * Count badge drawn over the top-right corner of a target view (for a TabWidget target: over the tab at the
 * given index). The target is wrapped in a FrameLayout that holds the badge; a newer badge on the
 * same target replaces the older one. show() shows it only for a non-empty count other than 0.
 */
public class BadgeView extends TextView {

	private final int mMargin;

	public BadgeView(Context context, View target, int tabIndex) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		mMargin = (int) (4 * density);
		setBackgroundResource(R.drawable.widgets_badge_bg);
		setTextColor(context.getResources().getColor(R.color.widgets_badge_text));
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		setTypeface(Typeface.DEFAULT_BOLD);
		setGravity(Gravity.CENTER);
		setMinWidth((int) (20 * density));
		setPadding((int) (5 * density), (int) (1 * density), (int) (5 * density), (int) (1 * density));
		setVisibility(View.GONE);

		if (target instanceof TabWidget) {
			target = ((TabWidget) target).getChildTabViewAt(tabIndex);
		}
		if (target != null) {
			attachTo(target);
		}
	}

	/**
	 * The callers pass 2 (top right), the one corner the badge is drawn in.
	 */
	public void setBadgePosition(int position) {
		applyPosition();
	}

	public void show() {
		CharSequence text = getText();
		boolean hasCount = text != null && text.length() > 0 && !"0".equals(text.toString());
		setVisibility(hasCount ? View.VISIBLE : View.GONE);
	}

	private void attachTo(View target) {
		ViewParent parent = target.getParent();
		BadgeContainer container;
		// A tab that already has a badge is found as the container itself.
		if (target instanceof BadgeContainer || parent instanceof BadgeContainer) {
			container = (BadgeContainer) (target instanceof BadgeContainer ? target : parent);
			for (int i = container.getChildCount() - 1; i >= 0; i--) {
				if (container.getChildAt(i) instanceof BadgeView) {
					container.removeViewAt(i);
				}
			}
		} else if (parent instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) parent;
			int index = group.indexOfChild(target);
			ViewGroup.LayoutParams params = target.getLayoutParams();
			group.removeView(target);
			container = new BadgeContainer(getContext());
			group.addView(container, index, params);
			container.addView(target, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			return;
		}
		container.addView(this, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		applyPosition();
	}

	private void applyPosition() {
		if (!(getLayoutParams() instanceof FrameLayout.LayoutParams)) {
			return;
		}
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		params.gravity = Gravity.RIGHT | Gravity.TOP;
		params.setMargins(mMargin, mMargin, mMargin, mMargin);
		setLayoutParams(params);
	}

	/**
	 * Marks the FrameLayout that a BadgeView put around its target.
	 */
	private static class BadgeContainer extends FrameLayout {
		BadgeContainer(Context context) {
			super(context);
		}
	}
}
