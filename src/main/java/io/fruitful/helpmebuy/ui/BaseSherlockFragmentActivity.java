package io.fruitful.helpmebuy.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base for the Sherlock screens that host fragments or a search box in the action bar (home,
 * pickers, discover search): keeps the action bar, the activity as mActivity and mContext, the
 * search box with its watcher, and the init hooks, toast and navigation helpers they share.
 */
public class BaseSherlockFragmentActivity extends SherlockFragmentActivity {
	protected ActionBar mActionBar;
	protected Activity mActivity;
	protected Context mContext;

	/**
	 * The action bar search box, set by the subclass when it builds its menu.
	 */
	protected EditText mEtSearch;

	/**
	 * Watcher the subclasses attach to mEtSearch: every change of the text (including the clear
	 * done when the search view collapses) runs the search action, so the subclass's
	 * OnEditorActionListener filters its list again.
	 */
	protected TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (mEtSearch != null) {
				mEtSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			}
		}
	};

	/**
	 * Sets mActionBar before the subclass sets its content, so it can style the bar first. It is
	 * null when the theme has no action bar.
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
	protected void initControl() {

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

	/**
	 * The result comes back to this activity's onActivityResult.
	 */
	public void gotoActivityForResult(Context fromContext, Class<?> toActivity, int requestCode) {
		Intent intent = new Intent(fromContext, toActivity);
		startActivityForResult(intent, requestCode);
	}

	public void gotoActivityForResult(Context fromContext, Class<?> toActivity, Bundle extras,
			int requestCode) {
		Intent intent = new Intent(fromContext, toActivity);
		intent.putExtras(extras);
		startActivityForResult(intent, requestCode);
	}
}
