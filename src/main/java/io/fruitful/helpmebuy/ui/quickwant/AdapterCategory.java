/*
 * Binds a list of Category objects to list rows, each showing the localized category value beside
 * a check box that mirrors the category's check flag. getView reads the same list object the
 * constructor received, so flags changed on that list elsewhere appear once the adapter is
 * notified.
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
import io.fruitful.helpmebuy.model.Category;
import io.fruitful.helpmebuy.utils.LocalizationUtils;

import java.util.ArrayList;

public class AdapterCategory extends ArrayAdapter<Category> {
	private LayoutInflater inflater;
	private Context context;
	ArrayList<Category> listCurrency;

	public AdapterCategory(Context context, ArrayList<Category> listCurrency) {
		super(context, R.layout.layout_currency_item, listCurrency);
		this.context = context;
		this.listCurrency = listCurrency;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused, so each row is built
		// from the layout and then filled in.
		View rowView = inflater.inflate(R.layout.layout_currency_item, null,
				false);
		TextView mNameTextView = (TextView) rowView
				.findViewById(R.id.nameItemTextView_layoutCurrencyItem);
		CheckBox checkBox = (CheckBox) rowView
				.findViewById(R.id.checkBox_layoutCurrencyItem);
		// The box is set explicitly to true or false, so a row always matches its model flag.
		checkBox.setChecked(listCurrency.get(position).isIsCheck());
		mNameTextView.setText(LocalizationUtils.localize(listCurrency.get(
				position).getValue()));
		return rowView;
 }
}
