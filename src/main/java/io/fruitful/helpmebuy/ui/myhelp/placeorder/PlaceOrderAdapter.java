/*
 * Binds the application-wide product list held by HMBApplication to editable rows of name,
 * quantity and price, and writes edits straight back into that list. getCount, getItem and getView
 * query that list on every call, so changes made elsewhere appear after notifyDataSetChanged.
 * Three shared TextWatchers write into the item at mPosition, which the focus listeners and
 * getView point at the row being edited. Each accepted quantity or price change recomputes
 * subtotal and fee and passes them to OnPlaceOrderListener, which also receives delete requests.
 */
package io.fruitful.helpmebuy.ui.myhelp.placeorder;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ProductItem;
import io.fruitful.helpmebuy.utils.Utils;

import java.util.List;

public class PlaceOrderAdapter extends BaseAdapter {

    private Context mContext;
    private OnPlaceOrderListener mListener;
    private LayoutInflater mInflater;

    /**
     * This is the index of the row whose field currently has focus. All three watchers write into
     * the item at this index, whichever field fired.
     */
    private int mPosition = 0;

    public PlaceOrderAdapter(Context context, OnPlaceOrderListener listener)
    {
        this.mContext = context;
        this.mListener = listener;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void notifyDataChanged(List<ProductItem> data)
    {

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return HMBApplication.getInstance().getListProductItems().size();
    }

    @Override
    public ProductItem getItem(int position) {
        return HMBApplication.getInstance().getListProductItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        View vi = convertView;
        if(convertView == null) {
            vi = mInflater.inflate(R.layout.layout_product_item,null);
        }

        final ProductItem item = HMBApplication.getInstance().getListProductItems().get(position);
        // A recycled row that still holds focus gets no new focus event, so its new position is
        // recorded here for the watchers.
        if (vi.findFocus() != null) {
            mPosition = position;
        }
        EditText edtProductName = (EditText) vi.findViewById(R.id.edtProductNameItem);
        EditText edtQty = (EditText) vi.findViewById(R.id.edtQty);
        EditText edtPrice = (EditText) vi.findViewById(R.id.edtPrice);
        // The listener captures this call's position; whichever of the three fields gains focus
        // redirects all watcher writes to this row.
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    mPosition = position;
                }
            }
        };
        edtQty.setOnFocusChangeListener(focusListener);
        edtProductName.setOnFocusChangeListener(focusListener);
        edtPrice.setOnFocusChangeListener(focusListener);

        // The watchers are shared single instances. They are taken off while the row is filled,
        // so binding writes nothing back, and then added once again.
        edtQty.removeTextChangedListener(mTextWatcherQty);
        edtProductName.removeTextChangedListener(mTextWatcherProductName);
        edtPrice.removeTextChangedListener(mTextWatcherPrice);
        edtProductName.setText(item.getProducName());
        // A quantity of zero or less shows as an empty field rather than "0", so the field stays
        // blank until the user types; for example, 0 shows "" and 4 shows "4".
        edtQty.setText(item.getQuantity() > 0 ? String.valueOf(item.getQuantity()) : "");
        edtPrice.setText(item.getUnitPrice() > 0 ? String.valueOf(item.getUnitPrice()) : "");
        // The watchers are re-attached after setText, so only typing by the user, not binding,
        // reaches afterTextChanged.
        edtQty.addTextChangedListener(mTextWatcherQty);
        edtProductName.addTextChangedListener(mTextWatcherProductName);
        edtPrice.addTextChangedListener(mTextWatcherPrice);
        ImageButton imageButtonDeleted = (ImageButton) vi.findViewById(R.id.imbDeleteProduct);
        imageButtonDeleted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The captured item, not its position, is handed over; removing it from the list
                // and refreshing is left to the listener.
                mListener.onDeletedItem(item);
            }
        });
        return vi;
    }

    /**
     * Stores any text, including an empty one, as the name; name edits do not trigger a total
     * recalculation.
     */
    TextWatcher mTextWatcherProductName = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String productName = editable.toString();
            HMBApplication.getInstance().getListProductItems().get(mPosition).setProducName(productName);
        }
    };

    TextWatcher mTextWatcherQty = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        // Empty text, or text that Utils.isNumeric rejects, leaves the stored quantity unchanged;
        // typing "12" stores 12 and updates the totals.
        @Override
        public void afterTextChanged(Editable editable) {
            String qty = editable.toString();
            if(qty != null && !qty.isEmpty()){
                if(Utils.isNumeric(qty)){
                    HMBApplication.getInstance().getListProductItems().get(mPosition).setQuantity(Integer.parseInt(qty));
                    calculator();
                }
            }
        }
    };

    TextWatcher mTextWatcherPrice = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String price = editable.toString();
            if(price != null && !price.isEmpty()){
                if(Utils.isNumeric(price)){
                    // Price is parsed as a double, so "2.5" stores 2.5 and then the totals are
                    // recomputed like for quantity.
                    HMBApplication.getInstance().getListProductItems().get(mPosition).setUnitPrice(Double.parseDouble(price));
                    calculator();
                }
            }
        }
    };
    /**
     * The subtotal is summed over the whole application list by Utils, and the fee is derived from
     * that subtotal, so both always reflect every row, not just the edited one.
     */
    private void calculator(){
        double subTotal = Utils.calcutorSubTotal(HMBApplication.getInstance().getListProductItems());
        mListener.onUpdateUiPlaceOrder(Utils.calcutorSubTotal(HMBApplication.getInstance().getListProductItems()), Utils.calculatorFee(subTotal));
    }

}
