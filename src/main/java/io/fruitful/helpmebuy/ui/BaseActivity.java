package io.fruitful.helpmebuy.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Base for the app's plain (non-Sherlock) screens: keeps the activity as mActivity and
 * mContext, gives the init hooks and the toast and navigation helpers the screens share. It does
 * not touch the window, so subclasses may still request window features after super.onCreate.
 */
public class BaseActivity extends Activity {
	protected Activity mActivity;
	protected Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		mContext = this;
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

	/**
	 * The result comes back to this activity's onActivityResult.
	 */
	public void gotoActivityForResult(Context fromContext, Class<?> toActivity, int requestCode) {
		Intent intent = new Intent(fromContext, toActivity);
		startActivityForResult(intent, requestCode);
	}
}
