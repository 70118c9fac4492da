/*
 * Lists countries with one check box per row and keeps two lists in step by position: the
 * adapter's own list and the application's suggested-country list. Flags on the application
 * singleton decide which list supplies each row's initial check state, but toggling a box always
 * writes to both lists. The suggested list must therefore hold an item at every index the adapter
 * shows.
 */
package io.fruitful.helpmebuy.ui.quickwant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.Country;
import io.fruitful.helpmebuy.utils.LocalizationUtils;

import java.util.ArrayList;

public class AdapterSelectContry extends ArrayAdapter<Country> {
	private LayoutInflater inflater;
	private Context context;
	private HMBApplication mHMBApplication;
	ArrayList<Country> listCountry;

	public AdapterSelectContry(Context context, ArrayList<Country> listCountry) {
		super(context, R.layout.layout_currency_item, listCountry);
		this.context = context;
		this.listCountry = listCountry;
		mHMBApplication = HMBApplication.getInstance();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int i, View convertView, ViewGroup parent) {
		View rowView = inflater.inflate(R.layout.layout_currency_item, null,
				false);
		TextView mNameTextView = (TextView) rowView
				.findViewById(R.id.nameItemTextView_layoutCurrencyItem);
		CheckBox checkBox = (CheckBox) rowView
				.findViewById(R.id.checkBox_layoutCurrencyItem);

		// From the ship-to or profile flow the adapter's list decides the box. Otherwise the
		// application's suggested list decides it, cast to Country.
		if (mHMBApplication.isCallFromShipTo()
				|| mHMBApplication.isCallFromMyProfile()) {
			checkBox.setChecked(listCountry.get(i).isIsCheck());
		} else {
			checkBox.setClickable(true);
			checkBox.setChecked(((Country) mHMBApplication.getListCountrySuggest()
					.get(i)).isIsCheck());
		}
		// The listener is attached after setChecked, so setting the initial state does not fire
		// it. A later toggle copies the new value to index i of both lists; for example,
		// unchecking row 2 clears the flag on listCountry item 2 and on suggested item 2.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					listCountry.get(i).setIsCheck(true);
					((Country) mHMBApplication.getListCountrySuggest().get(i))
							.setIsCheck(true);
				} else {
					listCountry.get(i).setIsCheck(false);
					((Country) mHMBApplication.getListCountrySuggest().get(i))
							.setIsCheck(false);
				}

			}
		});
		mNameTextView.setText(LocalizationUtils.localize(listCountry.get(i)
				.getValue()));

		return rowView;
	}
}
