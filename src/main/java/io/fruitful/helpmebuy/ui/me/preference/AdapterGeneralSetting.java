/*
 * Lists strings for general settings with the same delivery-period row and item layouts. It builds
 * one text row per array entry, and ArrayAdapter supplies the count and item lookup from that
 * array.
 */
package io.fruitful.helpmebuy.ui.me.preference;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.fruitful.helpmebuy.R;

public class AdapterGeneralSetting extends ArrayAdapter<String> {

    private LayoutInflater mInflater;
    private String[] mListString;
    private Context mContext;

    public AdapterGeneralSetting(Context context, String[] listString) {
        // ArrayAdapter keeps this layout for rows this class does not build itself, such as the
        // drop-down view.
        super(context, R.layout.dialog_delivery_period, listString);
        mContext = context;
        mListString = listString;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on each call, with no parent attached.
        View rowView = mInflater.inflate(R.layout.dialog_delivery_period_item, null, false);

        TextView tv = rowView.findViewById(R.id.tv_deliveryPeriodItem);
        // Shares its source array with the base adapter, so every position matches an entry.
        tv.setText(mListString[position]);

        return rowView;
    }
}
