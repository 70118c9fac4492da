package io.fruitful.helpmebuy.ui.me.preference;

import android.app.Activity;
import android.widget.ArrayAdapter;

import io.fruitful.helpmebuy.R;

/**
 * Lets the user pick the default delivery period of new wants among the six entries of
 * R.array.list_period. The chosen entry, unchanged, goes to
 * IPreferenceListener.onClickDeliveryPeriodListener and the dialog closes.
 */
public class DialogDeliveryPeriod extends PreferenceOptionsDialog {

	private IPreferenceListener mIPreferenceListener;

	public DialogDeliveryPeriod(Activity activity, IPreferenceListener iPreferenceListener) {
		super(activity, R.string.title_delivery_period_dialog, R.array.list_period);
		mIPreferenceListener = iPreferenceListener;
	}

	@Override
	protected ArrayAdapter<String> createAdapter() {
		return new AdapterDeliveryPeriod(getContext(), mEntries);
	}

	@Override
	protected void onPick(String entry) {
		if (mIPreferenceListener != null) {
			mIPreferenceListener.onClickDeliveryPeriodListener(entry);
		}
	}
}
