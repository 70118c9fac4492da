package io.fruitful.helpmebuy.ui.me.preference;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import io.fruitful.helpmebuy.R;

/**
 * Lets the user pick the app language. The entries of R.array.list_language_setting are the
 * names LocalizationUtils knows ("English", "Simplified Chinese", "Traditional Chinese",
 * "Japanese"); the chosen one goes to IPreferenceListener.onClickGeneralSettingListener and the
 * dialog closes.
 */
public class DialogGeneralSetting extends Dialog implements AdapterView.OnItemClickListener {

	private IPreferenceListener mIPreferenceListener;
	private String[] mListLanguage;

	public DialogGeneralSetting(Activity activity, IPreferenceListener iPreferenceListener) {
		super(activity);
		mIPreferenceListener = iPreferenceListener;
		mListLanguage = activity.getResources().getStringArray(R.array.list_language_setting);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_preference_options);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitlePreferenceOptions);
		tvTitle.setText(R.string.title_general_setting_dialog);
		ListView lvOptions = (ListView) findViewById(R.id.lvPreferenceOptions);
		lvOptions.setAdapter(new AdapterGeneralSetting(getContext(), mListLanguage));
		lvOptions.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mIPreferenceListener != null) {
			mIPreferenceListener.onClickGeneralSettingListener(mListLanguage[position]);
		}
		dismiss();
	}
}
