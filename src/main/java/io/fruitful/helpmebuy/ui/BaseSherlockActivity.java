package io.fruitful.helpmebuy.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

/**
 * Base for the Sherlock screens without fragments (sign-up, forgot password, searches, filter):
 * keeps the action bar, the activity as mActivity and mContext, the pictures-option dialog
 * builder, and the init hooks, toast and navigation helpers the screens share.
 */
public class BaseSherlockActivity extends SherlockActivity {
	protected ActionBar mActionBar;
	protected Activity mActivity;
	protected Context mContext;

	/**
	 * Gallery/camera chooser built by the screens that pick a photo.
	 */
	protected AlertDialog.Builder mAlertDialogPicturesOption;

	/**
	 * Sets mActionBar before the subclass sets its content, so it can put in its custom view
	 * first. It is null when the theme has no action bar.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		mContext = this;
		mActionBar = getSupportActionBar();
	}

	/**
	 * Hook for reading the opener's data. Subclasses call it themselves from onCreate.
	 */
	protected void initControll() {

	}

	/**
	 * Hook for looking up and wiring the views. Subclasses call it themselves from onCreate.
	 */
	protected void initView() {

	}

	/**
	 * The extras the opener put on the intent, or null when there are none.
	 */
	protected Bundle getIntentToPreviousActivity() {
		return getIntent() != null ? getIntent().getExtras() : null;
	}

	/**
	 * Posts to the UI thread, so it can be called from background callbacks. A null content shows
	 * as "null".
	 */
	protected void showToast(final Activity activity, final String content) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(activity, "" + content, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void gotoActivity(Context fromContext, Class<?> toActivity) {
		Intent intent = new Intent(fromContext, toActivity);
		// setFlags replaces every flag on the intent rather than adding to them.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
}
