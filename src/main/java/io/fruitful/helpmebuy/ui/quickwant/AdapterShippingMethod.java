/*
 * Shows shipping methods as rows of localized name plus a check box that reflects each method's
 * check flag. It reuses the currency item layout and its view ids. A new row is inflated for every
 * position, and rows read only from the list given at construction.
 */
package io.fruitful.helpmebuy.ui.quickwant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ShippingMethod;
import io.fruitful.helpmebuy.utils.LocalizationUtils;

import java.util.ArrayList;

public class AdapterShippingMethod extends ArrayAdapter<ShippingMethod> {
	private LayoutInflater inflater;
	private Context context;
	ArrayList<ShippingMethod> listShippingMethod;

	public AdapterShippingMethod(Context context,
			ArrayList<ShippingMethod> listShippingMethod) {
		super(context, R.layout.layout_currency_item, listShippingMethod);
		this.context = context;
		this.listShippingMethod = listShippingMethod;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = inflater.inflate(R.layout.layout_currency_item, null,
				false);
		TextView mNameTextView = (TextView) rowView
				.findViewById(R.id.nameItemTextView_layoutCurrencyItem);
		CheckBox mCheckBox = (CheckBox) rowView
				.findViewById(R.id.checkBox_layoutCurrencyItem);

		// The box is set to true or false to match the flag exactly. Entries are read without a
		// null check, so the list must not hold nulls.
		mCheckBox.setChecked(listShippingMethod.get(position).isCheck());
		mNameTextView.setText(LocalizationUtils.localize(listShippingMethod
				.get(position).getValue()));

		return rowView;
	}
}
