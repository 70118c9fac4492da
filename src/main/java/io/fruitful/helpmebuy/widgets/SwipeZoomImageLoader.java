/*
 * Mirrors SwipeImageLoader page for page, but fills neighbours with ZoomImageView instances
 * instead of plain ImageViews. When the page changes, the page ahead in the direction of travel
 * gets a new view whose image the ImageLoader fetches from the URL at that page's index, and the
 * page two steps behind the new one has its views removed, so pages left behind drop their images.
 * The listener shows a placeholder while loading or on failure and swaps in the bitmap on success.
 */
package io.fruitful.helpmebuy.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.fruitful.helpmebuy.R;

import java.util.ArrayList;

public class SwipeZoomImageLoader implements SwipeView.OnPageChangedListener {

	private Context mContext;
	private SwipeView mSwipeView;
	private ArrayList<String> mUrlPhotos;
	/**
	 * Applies CENTER_CROP to each new view when set.
	 */
	private boolean mIsCropScreen = false;
	private ImageLoader mImageLoader;
	private ImageLoadingListener mImageListener = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			if (view != null) ((ImageView) view).setImageResource(R.drawable.ic_no_image);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			if (view != null) ((ImageView) view).setImageResource(R.drawable.ic_no_image);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (view != null) ((ImageView) view).setImageBitmap(loadedImage);
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {

		}
	};

	public SwipeZoomImageLoader(Context context, SwipeView swipeView, ArrayList<String> urlPhotos, boolean isCropScreen, ImageLoader imageLoader) {
		mContext = context;
		mSwipeView = swipeView;
		mUrlPhotos = urlPhotos;
		mIsCropScreen = isCropScreen;
		mImageLoader = imageLoader;
	}

	@Override
	public void onPageChanged(int oldPage, int newPage) {
		ZoomImageView imgView = null;
		if (mContext != null && mSwipeView != null && mUrlPhotos != null && mUrlPhotos.size() > 0) {
			if (newPage > oldPage) { // swipe to next image
				// For example going from page 5 to 6 loads URL 7 into page 7 and clears page 4;
				// reaching the last page skips the load.
				if (newPage != mSwipeView.getPageCount() - 1) { //not the last page
					imgView = new ZoomImageView(mContext);
					if (mIsCropScreen) imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					mImageLoader.displayImage(mUrlPhotos.get(newPage + 1), imgView, mImageListener);
					((FrameLayout) mSwipeView.getChildContainer().getChildAt(newPage + 1)).addView(imgView);
				}
				if (oldPage != 0) { // not the first page
					((FrameLayout) mSwipeView.getChildContainer().getChildAt(oldPage - 1)).removeAllViews();
				}
			} else { // swipe to previous image
				// Going back from 6 to 5 loads URL 4 into page 4 and clears page 7; reaching page
				// 0 skips the load.
				if (newPage != 0) { // not the first page
					imgView = new ZoomImageView(mContext);
					if (mIsCropScreen) imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					mImageLoader.displayImage(mUrlPhotos.get(newPage - 1), imgView, mImageListener);
					((FrameLayout) mSwipeView.getChildContainer().getChildAt(newPage - 1)).addView(imgView);
				}
				if (oldPage != mSwipeView.getPageCount() - 1) { // not the last page
					((FrameLayout) mSwipeView.getChildContainer().getChildAt(oldPage + 1)).removeAllViews();
				}
			}
		}

	}
}
