/*
 * Shows, full screen, the photos of the Want that HMBApplication holds as the current want detail,
 * along with its title and its help and copy counts. onCreate hides the action bar and sets the
 * layout, then runs initControl to read that want before initView builds one pager page per photo.
 * initView loads zoomable images into the first two pages and hands the full list to a
 * SwipeZoomImageLoader. The cancel button finishes the activity, and onDestroy clears the shared
 * want detail. On a configuration change, every page is resized to the new screen width and the
 * pager scrolls back to its current page.
 */
package io.fruitful.helpmebuy.ui.discover;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Want;
import io.fruitful.helpmebuy.ui.BaseSherlockFragmentActivity;
import io.fruitful.helpmebuy.widgets.PageControl;
import io.fruitful.helpmebuy.widgets.SwipeView;
import io.fruitful.helpmebuy.widgets.SwipeZoomImageLoader;
import io.fruitful.helpmebuy.widgets.ZoomImageView;

import java.util.ArrayList;

/**
 * show full screen image
 *
 */
public class ImageDiscoverActivity extends BaseSherlockFragmentActivity implements View.OnClickListener {
	private PageControl mPageControl;
	private SwipeView mSwipeView;
	private SwipeZoomImageLoader myImg;
	private TextView mTvTitleDiscoverItem;
	private TextView mTvOfferNumber;
	private TextView mTvCopiesNumber;

	/**
	 * Read from the application rather than from the intent; when it is null, the screen shows
	 * only the layout and the cancel button.
	 */
	private Want mWantDetail;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.hide();
		setContentView(R.layout.layout_discover_image_activity);
		// initControl must run first, because initView reads mWantDetail.
		initControl();
		initView();
	}

	@Override
	protected void initControl() {
		super.initControl();
		mWantDetail = HMBApplication.getInstance().getWantDetail();
	}

	@Override
	protected void initView() {
		super.initView();
		mPageControl = (PageControl) findViewById(R.id.page_control);
		mSwipeView = (SwipeView) findViewById(R.id.swipe_view);
		mTvTitleDiscoverItem = (TextView) findViewById(R.id.tvTitleDiscoverItem);
		mTvOfferNumber = (TextView) findViewById(R.id.tvOfferNumber);
		mTvCopiesNumber = (TextView) findViewById(R.id.tvCopiesNumber);
		ImageButton ibCancelShowImage = (ImageButton) findViewById(R.id.ibCancelShowImage);
		ibCancelShowImage.setOnClickListener(this);
		
		// set data to control
		if (mWantDetail != null) {
			mTvTitleDiscoverItem.setText(mWantDetail.getTitle());
			mTvOfferNumber.setText(mWantDetail.getHelpsNumber() + "");
			mTvCopiesNumber.setText(mWantDetail.getCopiesNumber() + "");

			if ((mWantDetail.getWantPhoto() != null)
					&& (mWantDetail.getWantPhoto().size() > 0)) {

				ArrayList<String> photoWant = mWantDetail.getWantPhoto();
				for (int i = 0; i < photoWant.size(); i++) {
					// Adds one empty page per photo, so each child index matches a photo index.
					FrameLayout linearLayout = new FrameLayout(mContext);
					mSwipeView.addView(linearLayout);
				}

				
				// Pages 0 and 1 are filled now; with a single photo, only page 0 gets an image and
				// the indicator keeps its layout default.
				ZoomImageView imageView = new ZoomImageView(mContext);
				HMBApplication.getImageLoader().displayImage(photoWant.get(0),
						imageView, mImageListener);

				if (photoWant.size() > 1) {
					mPageControl.setVisibility(LinearLayout.VISIBLE);
					ZoomImageView imageView1 = new ZoomImageView(mContext);
					HMBApplication.getImageLoader().displayImage(
							photoWant.get(1), imageView1, mImageListener);
					((FrameLayout) mSwipeView.getChildContainer()
							.getChildAt(1)).addView(imageView1);

				}
				((FrameLayout) mSwipeView.getChildContainer().getChildAt(0))
						.addView(imageView);
				// myImg keeps a reference to the page-change listener given the full photo list.
				myImg = new SwipeZoomImageLoader(mContext, mSwipeView,
						photoWant, false, HMBApplication.getImageLoader());
				mSwipeView.setOnPageChangedListener(myImg);
				mSwipeView.setPageControl(mPageControl);

			}
		}

	}

	/**
	 * Shows ic_no_image while a photo loads and when loading fails, swaps in the bitmap on success
	 * and leaves the view unchanged on cancel.
	 */
	private ImageLoadingListener mImageListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			if (view != null) {
				((ImageView) view).setImageResource(R.drawable.ic_no_image);
			}
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			if (view != null) {
				((ImageView) view).setImageResource(R.drawable.ic_no_image);
			}

		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
			if (view != null) {
				((ImageView) view).setImageBitmap(bitmap);
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibCancelShowImage:
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
    protected void onDestroy() {
    	// Clears the shared want before the superclass teardown, so a later launch finds no want
    	// unless one is set again.
    	HMBApplication.getInstance().setWantDetail(null);
    	super.onDestroy();
    }

	/**
	 * {@inheritDoc}
	 */

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		WindowManager window = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		// This is the display width in the new orientation; for example, rotating a 720x1280
		// screen to landscape gives 1280.
		final int screenWidth = window.getDefaultDisplay().getWidth();

		LinearLayout container = mSwipeView.getChildContainer();
		final int numChildren = container.getChildCount();
		// Each page gets that width and the full height of the container.
		for (int i = 0; i < numChildren; i++) {
			View child = container.getChildAt(i);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					screenWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			child.setLayoutParams(params);
		}

		// Apply the new page width after a short delay
		mSwipeView.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Runs 300 ms later on the UI thread; scrolling to the current page again lines
				// the scroll position up with the new page width.
				mSwipeView.setPageWidth(screenWidth);
				mSwipeView.smoothScrollToPage(mSwipeView.getCurrentPage());
				mSwipeView.invalidate();
			}
		}, 300);
	}
}
