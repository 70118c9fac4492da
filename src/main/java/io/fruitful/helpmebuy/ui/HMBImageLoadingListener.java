package io.fruitful.helpmebuy.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Universal Image Loader listener that shows a placeholder drawable in the target ImageView while
 * the image loads and when it cannot be had (failure, or an empty URI that gives no bitmap).
 */
public class HMBImageLoadingListener implements ImageLoadingListener {
	private final int mPlaceholderResId;

	public HMBImageLoadingListener(int placeholderResId) {
		mPlaceholderResId = placeholderResId;
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		showPlaceholder(view);
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		showPlaceholder(view);
	}

	/**
	 * The loader has already set a loaded bitmap; only a missing one is replaced.
	 */
	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if (loadedImage == null) {
			showPlaceholder(view);
		}
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
	}

	private void showPlaceholder(View view) {
		if (view instanceof ImageView && mPlaceholderResId != 0) {
			((ImageView) view).setImageResource(mPlaceholderResId);
		}
	}
}
