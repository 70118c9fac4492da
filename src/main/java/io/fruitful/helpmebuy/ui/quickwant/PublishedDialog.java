/*
 * Shows a one-button notice that the quick want was published, on a transparent window. The OK
 * button closes it, and nothing is reported back to the caller.
 */
package io.fruitful.helpmebuy.ui.quickwant;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import io.fruitful.helpmebuy.R;

/**
 * Notice that the quick want has been published; OK closes it.
 */
public class PublishedDialog extends Dialog implements View.OnClickListener {

    public PublishedDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, which is why it follows super.onCreate directly.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Clears the default dialog background so only the layout's own background shows around
        // its content.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_published);
        Button btnOk = (Button) findViewById(R.id.btnOkPublished);
        btnOk.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
