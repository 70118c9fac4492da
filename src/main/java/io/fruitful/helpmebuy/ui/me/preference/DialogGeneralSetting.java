package io.fruitful.helpmebuy.ui.me.preference;

import android.app.Activity;
import android.widget.ArrayAdapter;

import io.fruitful.helpmebuy.R;

/**
 * Lets the user pick the app language. The entries of R.array.list_language_setting are the
 * names LocalizationUtils knows ("English", "Simplified Chinese", "Traditional Chinese",
 * "Japanese"); the chosen one goes to IPreferenceListener.onClickGeneralSettingListener and the
 * dialog closes.
 */
public class DialogGeneralSetting extends PreferenceOptionsDialog {

	private IPreferenceListener mIPreferenceListener;

	public DialogGeneralSetting(Activity activity, IPreferenceListener iPreferenceListener) {
		super(activity, R.string.title_general_setting_dialog, R.array.list_language_setting);
		mIPreferenceListener = iPreferenceListener;
	}

	@Override
	protected ArrayAdapter<String> createAdapter() {
		return new AdapterGeneralSetting(getContext(), mEntries);
	}

	@Override
	protected void onPick(String entry) {
		if (mIPreferenceListener != null) {
			mIPreferenceListener.onClickGeneralSettingListener(entry);
		}
	}
}
