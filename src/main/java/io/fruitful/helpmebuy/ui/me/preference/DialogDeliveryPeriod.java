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
 * Lets the user pick the default delivery period of new wants among the six entries of
 * R.array.list_period. The chosen entry, unchanged, goes to
 * IPreferenceListener.onClickDeliveryPeriodListener and the dialog closes.
 */
public class DialogDeliveryPeriod extends Dialog implements AdapterView.OnItemClickListener {

	private IPreferenceListener mIPreferenceListener;
	private String[] mListPeriod;

	public DialogDeliveryPeriod(Activity activity, IPreferenceListener iPreferenceListener) {
		super(activity);
		mIPreferenceListener = iPreferenceListener;
		mListPeriod = activity.getResources().getStringArray(R.array.list_period);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_preference_options);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitlePreferenceOptions);
		tvTitle.setText(R.string.title_delivery_period_dialog);
		ListView lvOptions = (ListView) findViewById(R.id.lvPreferenceOptions);
		lvOptions.setAdapter(new AdapterDeliveryPeriod(getContext(), mListPeriod));
		lvOptions.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mIPreferenceListener != null) {
			mIPreferenceListener.onClickDeliveryPeriodListener(mListPeriod[position]);
		}
		dismiss();
	}
}
