package io.fruitful.helpmebuy.ui.tooltip;

/**
 * What a {@link ToolTipView} shows: its text, background colour and whether it casts a shadow.
 * Built fluently, e.g. {@code new ToolTip().withText(t).withColor(c).withShadow()}.
 */
public class ToolTip {

	/**
	 * How the tooltip appears.
	 */
	public enum AnimationType {
		NONE
	}

	private CharSequence mText;
	private int mColor;
	private boolean mShadow;

	public ToolTip withText(CharSequence text) {
		mText = text;
		return this;
	}

	/**
	 * The background colour as an ARGB int, e.g. Color.BLUE.
	 */
	public ToolTip withColor(int color) {
		mColor = color;
		return this;
	}

	public ToolTip withShadow() {
		mShadow = true;
		return this;
	}

	/**
	 * The callers pass NONE (shown at once), the one way a tooltip appears.
	 */
	public ToolTip withAnimationType(AnimationType animationType) {
		return this;
	}

	public CharSequence getText() {
		return mText;
	}

	public int getColor() {
		return mColor;
	}

	public boolean hasShadow() {
		return mShadow;
	}
}
