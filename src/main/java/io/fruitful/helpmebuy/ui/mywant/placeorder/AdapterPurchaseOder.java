/*
 * Shows a read-only list of products, one row per item, with its name, quantity, unit price and
 * the line amount (quantity times unit price). Rows are built from the list passed to the
 * constructor, and getView reads that same list by position.
 */
package io.fruitful.helpmebuy.ui.mywant.placeorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ProductItem;

import java.util.ArrayList;

/**
 * The type Adapter purchase oder.
 */
public class AdapterPurchaseOder extends ArrayAdapter<ProductItem> {

    /**
     * The M context.
     */
    Context mContext;
    /**
     * The M layout inflater.
     */
    LayoutInflater mLayoutInflater;
    /**
     * The M list product.
     */
    ArrayList<ProductItem> mListProduct;

    /**
     * Instantiates a new Adapter purchase oder.
     *
     * @param context  the context
     * @param listItem the list item
     */
    public AdapterPurchaseOder(Context context, ArrayList<ProductItem> listItem) {
        // The row layout id passed to ArrayAdapter is the same one getView inflates.
        super(context, R.layout.layout_puchase_oder_item, listItem);
        mContext = context;
        this.mListProduct = listItem;
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call, so convertView is not read and no row state
        // carries over between positions.
        View rowView = mLayoutInflater.inflate(
                R.layout.layout_puchase_oder_item, null, false);

        TextView mTvProductName = (TextView) rowView
                .findViewById(R.id.tvProductName_purchaseOderItem);
        TextView mTvQuantity = (TextView) rowView
                .findViewById(R.id.tvQty_purchaseOderItem);
        TextView mTvUnitPrice = (TextView) rowView
                .findViewById(R.id.tvUnitPrice_purchaseOderItem);
        TextView mTvTotal = (TextView) rowView
                .findViewById(R.id.tvAmount_purchaseOderItem);

        ProductItem productItem = mListProduct.get(position);
        mTvProductName.setText(productItem.getProducName());
        mTvQuantity.setText(productItem.getQuantity() + "");
        mTvUnitPrice.setText(productItem.getUnitPrice() + "");
        // Quantity is multiplied by the double unit price and printed through string
        // concatenation, so 3 items at 2.5 show "7.5" and 4 at 2.0 show "8.0".
        double amount = productItem.getQuantity() * productItem.getUnitPrice();
        mTvTotal.setText(amount + "");

        return rowView;
    }

}
