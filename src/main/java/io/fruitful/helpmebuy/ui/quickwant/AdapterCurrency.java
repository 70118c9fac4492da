/*
 * Adapts a list of Currency entries to rows built from the currency item layout: a localized name
 * and a check box. getView inflates a new row for every position. A null entry or a null value
 * leaves that row's views as the layout creates them, instead of throwing.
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
import io.fruitful.helpmebuy.model.Currency;
import io.fruitful.helpmebuy.utils.LocalizationUtils;

import java.util.ArrayList;

public class AdapterCurrency extends ArrayAdapter<Currency> {
	private LayoutInflater inflater;
	private Context context;
	ArrayList<Currency> listCurrency;

	public AdapterCurrency(Context context, ArrayList<Currency> listCurrency) {
		super(context, R.layout.layout_currency_item, listCurrency);
		this.context = context;
		this.listCurrency = listCurrency;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = inflater.inflate(R.layout.layout_currency_item, null,
				false);
		TextView mNameTextView = (TextView) rowView
				.findViewById(R.id.nameItemTextView_layoutCurrencyItem);
		CheckBox checkBox = (CheckBox) rowView
				.findViewById(R.id.checkBox_layoutCurrencyItem);
		
		// The box is only ever set to checked here. An unchecked currency keeps whatever state the
		// freshly inflated layout starts with.
		if (listCurrency.get(position)!=null
				&& listCurrency.get(position).isIsCheck()) {
			checkBox.setChecked(true);
		}
		// When the entry or its value is null, the name view keeps the layout's text.
		if(listCurrency.get(position)!=null && listCurrency.get(position).getValue()!=null){
			mNameTextView.setText(LocalizationUtils.localize(listCurrency.get(position).getValue()));
		}

		
		return rowView;
	}
	public void callOnClickItem(View view) {

	}
}
