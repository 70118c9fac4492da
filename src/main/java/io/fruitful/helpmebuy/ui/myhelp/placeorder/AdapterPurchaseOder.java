/*
 * Shows a read-only purchase-order table in which each row lists one product's name, quantity,
 * unit price and line amount. The constructor hands the product list to ArrayAdapter and also
 * keeps it in mListProduct, and getView reads each row's product from that kept list.
 */
package io.fruitful.helpmebuy.ui.myhelp.placeorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ProductItem;

import java.util.ArrayList;

public class AdapterPurchaseOder extends ArrayAdapter<ProductItem> {

    LayoutInflater mLayoutInflater;
    Context mContext;
    ArrayList<ProductItem> mListProduct;
    public AdapterPurchaseOder(Context context, ArrayList<ProductItem>listProduct){
        super(context, R.layout.layout_puchase_oder_item,listProduct);
        this.mContext = context;
        this.mListProduct = listProduct;
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = mLayoutInflater.inflate(R.layout.layout_puchase_oder_item, null,false);
        TextView tvProductName = (TextView) rowView.findViewById(R.id.tvProductName_purchaseOderItem);
        TextView tvQuantity = (TextView) rowView.findViewById(R.id.tvQty_purchaseOderItem);
        TextView tvUnitPrice = (TextView) rowView.findViewById(R.id.tvUnitPrice_purchaseOderItem);
        TextView tvAmount = (TextView) rowView.findViewById(R.id.tvAmount_purchaseOderItem);

        // The item is read from the same list given to super, so positions match the count
        // ArrayAdapter reports.
        ProductItem item = mListProduct.get(position);
        tvProductName.setText(item.getProducName());
        // Concatenating with "" turns the number into text, because passing an int directly to
        // setText would be taken as a string resource id.
        tvQuantity.setText(""+item.getQuantity());
        tvUnitPrice.setText(""+item.getUnitPrice());
        // The line amount is quantity times unit price, printed as Java's default double text, so
        // 3 × 2.5 shows "7.5" and 2 × 4.0 shows "8.0".
        double amount = item.getQuantity() * item.getUnitPrice();
        tvAmount.setText(""+amount);

        return rowView;
    }
    }
