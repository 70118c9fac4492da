package io.fruitful.helpmebuy.ui.tooltip;

/**
 * What a {@link ToolTipView} shows: its text, background colour, whether it casts a shadow and
 * how it appears. Built fluently, e.g. {@code new ToolTip().withText(t).withColor(c).withShadow()}.
 */
public class ToolTip {

	/**
	 * How the tooltip appears. Only NONE (shown at once) is used.
	 */
	public enum AnimationType {
		NONE
	}

	private CharSequence mText;
	private int mColor;
	private boolean mShadow;
	private AnimationType mAnimationType = AnimationType.NONE;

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

	public ToolTip withAnimationType(AnimationType animationType) {
		mAnimationType = animationType;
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

	public AnimationType getAnimationType() {
		return mAnimationType;
	}
}
