package io.fruitful.helpmebuy.utils;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.ui.IBitmap;

public class BitmapUtils {
    /**
     * Loads the image at url and reports to listener: loading, then the bitmap with the given tag,
     * or an error.
     */
    public static void loadBitmap(String url, final IBitmap listener, final int tag) {
        listener.onLoadingBitmap();
        HMBApplication.getImageLoader().loadImage(url, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                listener.onBitmapSuccess(loadedImage, tag);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                listener.onLoadBitmapError();
            }
        });
    }
}
