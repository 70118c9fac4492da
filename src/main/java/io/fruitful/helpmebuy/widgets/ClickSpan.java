package io.fruitful.helpmebuy.widgets;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable part of a text, drawn underlined in the given colour (0 keeps the link colour).
 */
public class ClickSpan extends ClickableSpan {
    private final OnClickListener mListener;
    private final int mColor;

    public ClickSpan(OnClickListener listener, int color) {
        mListener = listener;
        mColor = color;
    }

    @Override
    public void onClick(View widget) {
        if (mListener != null) {
            mListener.onClick();
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        if (mColor != 0) {
            ds.setColor(mColor);
        }
    }

    public interface OnClickListener {
        void onClick();
    }
}
