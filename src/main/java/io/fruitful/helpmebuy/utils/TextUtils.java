/*
 * Turns the first occurrence of a substring in a TextView's text into a ClickSpan link. The public
 * variants differ only in the colour they pass to the private worker.
 */
package io.fruitful.helpmebuy.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.widgets.ClickSpan;

/**
 * Makes a part of a TextView's text clickable. The part is found by its text; a text that does
 * not hold it is left as it is.
 */
public class TextUtils {
    public static void clickify(TextView view, String clickableText, ClickSpan.OnClickListener listener) {
        clickify(view, clickableText, listener, 0);
    }

    public static void clickifyGreen(Context context, TextView view, String clickableText,
                                     ClickSpan.OnClickListener listener) {
        clickify(view, clickableText, listener, context.getResources().getColor(R.color.green));
    }

    public static void clickifyWhite(TextView view, String clickableText, ClickSpan.OnClickListener listener) {
        clickify(view, clickableText, listener, Color.WHITE);
    }

    private static void clickify(TextView view, String clickableText, ClickSpan.OnClickListener listener,
                                 int color) {
        CharSequence text = view.getText();
        // Only the first occurrence is linked: in "Terms and Terms" the clickable text "Terms"
        // covers characters 0 to 5.
        int start = text.toString().indexOf(clickableText);
        if (start < 0) {
            return;
        }
        // Built from the current text, so spans the text already had are kept alongside the new
        // link.
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ClickSpan(listener, color), start, start + clickableText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(spannable);
        // Without LinkMovementMethod the TextView does not pass touches to the ClickSpan, so the
        // link would not react.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
