package io.fruitful.helpmebuy.ui.quickwant;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import io.fruitful.helpmebuy.R;

/**
 * Shows a photo picked for the quick want full screen. A tap on the photo or on the close button
 * closes it; removing the photo stays with the slot's own remove button.
 */
public class ImageViewerDialog extends Dialog implements View.OnClickListener {

    private Bitmap mBitmap;

    public ImageViewerDialog(Activity activity, Bitmap bitmap) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mBitmap = bitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_image_viewer);
        ImageView ivImage = (ImageView) findViewById(R.id.ivImageViewer);
        ImageButton ibClose = (ImageButton) findViewById(R.id.ibCloseImageViewer);
        // The bitmap may be gone from the cache; the placeholder is shown then.
        if (mBitmap != null) {
            ivImage.setImageBitmap(mBitmap);
        } else {
            ivImage.setImageResource(R.drawable.ic_no_image);
        }
        ivImage.setOnClickListener(this);
        ibClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
