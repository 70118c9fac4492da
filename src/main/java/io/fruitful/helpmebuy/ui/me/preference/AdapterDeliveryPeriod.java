/*
 * Shows an array of strings as rows of a list, one string per row, with each row built from the
 * delivery-period item layout. ArrayAdapter keeps the count and items, and getView builds each row
 * from the same array.
 */
package io.fruitful.helpmebuy.ui.me.preference;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.fruitful.helpmebuy.R;

public class AdapterDeliveryPeriod extends ArrayAdapter<String> {

    private LayoutInflater mInflater;
    private String[] mListString;
    private Context mContext;

    public AdapterDeliveryPeriod(Context context, String[] listString) {
        // ArrayAdapter uses this layout only for views this class does not build itself, such as
        // drop-down rows.
        super(context, R.layout.dialog_delivery_period, listString);
        mContext = context;
        mListString = listString;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Every call inflates a new row, detached from the parent.
        View rowView = mInflater.inflate(R.layout.dialog_delivery_period_item, null, false);

        TextView tv = rowView.findViewById(R.id.tv_deliveryPeriodItem);
        // Position stays within the array, because the base count comes from the same array.
        tv.setText(mListString[position]);

        return rowView;
    }
}
