/*
 * Shows one photo full screen from a URL kept in the arguments, which survive the system
 * rebuilding the fragment. onCreateView starts the load with a listener that shows the progress
 * bar while loading and hides it on completion, failure or cancellation. On failure it also swaps
 * in the placeholder. A missing URL or image loader goes straight to the placeholder, and any tap
 * on the photo or close button dismisses.
 */
package io.fruitful.helpmebuy.ui.mywant.chat;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;

/**
 * Shows one chat photo full screen. The photo URL is kept in the arguments ("url"); a tap on the
 * photo or on the close button closes the dialog.
 */
public class ImageDialogFragment extends DialogFragment implements View.OnClickListener {

	private static final String KEY_URL = "url";

	private ImageView mIvChatImage;
	private ProgressBar mPbChatImage;

	public static ImageDialogFragment newInstance(String url) {
		ImageDialogFragment fragment = new ImageDialogFragment();
		Bundle args = new Bundle();
		args.putString(KEY_URL, url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses a black full-screen theme, and STYLE_NO_TITLE drops the dialog's title bar.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_chat_image, container, false);
		mIvChatImage = (ImageView) view.findViewById(R.id.ivChatImage);
		mPbChatImage = (ProgressBar) view.findViewById(R.id.pbChatImage);
		ImageButton ibClose = (ImageButton) view.findViewById(R.id.ibCloseChatImage);
		mIvChatImage.setOnClickListener(this);
		ibClose.setOnClickListener(this);

		// getArguments is null when the fragment was made without newInstance. That case and a
		// null url both fall through to the placeholder branch.
		String url = getArguments() != null ? getArguments().getString(KEY_URL) : null;
		if (url != null && HMBApplication.getImageLoader() != null) {
			// The callbacks write to mIvChatImage and mPbChatImage, which were assigned just
			// above, before the load starts.
			HMBApplication.getImageLoader().displayImage(url, mIvChatImage, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					mPbChatImage.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					mPbChatImage.setVisibility(View.GONE);
					mIvChatImage.setImageResource(R.drawable.ic_no_image);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					mPbChatImage.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					mPbChatImage.setVisibility(View.GONE);
				}
			});
		} else {
			// With nothing to load, no callback will hide the progress bar, so it is hidden here
			// directly.
			mPbChatImage.setVisibility(View.GONE);
			mIvChatImage.setImageResource(R.drawable.ic_no_image);
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		// Both the photo and the close button are wired here, so any tap closes the dialog.
		dismiss();
	}
}
