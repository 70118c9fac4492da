/*
 * Backs an editable list of products whose rows let the user type a name, quantity and unit price.
 * Every count, item and row binding reads the product list held by the HMBApplication singleton,
 * so edits made in a row write straight into that shared list. Text watchers on each row copy
 * typed values into their ProductItem; quantity and price edits then recompute a subtotal over the
 * whole list and pass it to the OnPlaceOrderListener. A row's delete button asks for confirmation
 * in an AlertDialog, and the listener's onDeletedItem does the removal.
 */
package io.fruitful.helpmebuy.ui.mywant.placeorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import io.fruitful.helpmebuy.HMBApplication;
import io.fruitful.helpmebuy.R;
import io.fruitful.helpmebuy.model.ProductItem;
import io.fruitful.helpmebuy.utils.Utils;

import java.util.List;

/**
 * The type Place order adapter.
 */
public class PlaceOrderAdapter extends BaseAdapter {

    private Context mContext;
    private Activity mActivity;
    private LayoutInflater mInflater;
    /**
     * Receives both the recomputed subtotal and the confirmed deletions; calling code must pass a
     * non-null listener, because calculator() and the dialog's OK button call it directly.
     */
    private OnPlaceOrderListener mListener;
    private String mCurrentCurrency;
    private AlertDialog mAlertDialog;

    /**
     * Instantiates a new Place order adapter.
     *
     * @param activity        the activity
     * @param context         the context
     * @param listener        the listener
     * @param currentCurrency the current currency
     */
    public PlaceOrderAdapter(Activity activity, Context context,
                             OnPlaceOrderListener listener, String currentCurrency) {
        this.mContext = context;
        this.mActivity = activity;
        this.mListener = listener;
        // The inflater comes from mContext, while dialogs and the UI-thread posting use mActivity.
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mCurrentCurrency = currentCurrency;
    }

    /**
     * Notify data changed.
     *
     * @param data the data
     */
    public void notifyDataChanged(List<ProductItem> data) {
        // The list comes from the application singleton, so only the refresh matters here; the
        // argument is not read.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The count and items are read live from the shared list on each call, so after the list
        // changes the view shows it once notifyDataSetChanged runs.
        return HMBApplication.getInstance().getListProductItems().size();
    }

    @Override
    public ProductItem getItem(int position) {
        return HMBApplication.getInstance().getListProductItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when items are removed from the
        // middle of the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        View vi = convertView;
        // A recycled row is reused as it is; only a fresh row is inflated.
        if (convertView == null)
            vi = mInflater.inflate(R.layout.layout_product_item, null);

        final ProductItem item = HMBApplication.getInstance().getListProductItems().get(position);

        EditText mEdtProductName = (EditText) vi.findViewById(R.id.edtProductNameItem);
        EditText mEdtQty = (EditText) vi.findViewById(R.id.edtQty);
        TextView mTvCurrency = (TextView) vi.findViewById(R.id.tvCurrency);
        EditText mEdtPrice = (EditText) vi.findViewById(R.id.edtPrice);

        // A recycled row still carries the watchers of the item it showed before; they go first.
        TextWatcher[] watchers = (TextWatcher[]) vi.getTag();
        if (watchers != null) {
            mEdtProductName.removeTextChangedListener(watchers[0]);
            mEdtQty.removeTextChangedListener(watchers[1]);
            mEdtPrice.removeTextChangedListener(watchers[2]);
        }

        mTvCurrency.setText(mCurrentCurrency);

        // The fields show the item's stored values; 0 shows as an empty field.
        mEdtProductName.setText(item.getProducName());
        mEdtQty.setText(item.getQuantity() > 0 ? String.valueOf(item.getQuantity()) : "");
        mEdtPrice.setText(item.getUnitPrice() > 0 ? String.valueOf(item.getUnitPrice()) : "");

        // Each row's watchers write to this row's own item.
        watchers = new TextWatcher[]{productNameWatcher(item), qtyWatcher(item), priceWatcher(item)};
        // The new watchers are added only after the setText calls above, so filling the fields
        // does not write back into the item or fire a subtotal update.
        mEdtProductName.addTextChangedListener(watchers[0]);
        mEdtQty.addTextChangedListener(watchers[1]);
        mEdtPrice.addTextChangedListener(watchers[2]);
        // The tag keeps this row's watchers so the next bind of the same view can remove them
        // before reusing it.
        vi.setTag(watchers);

        ImageButton imbDeleted = (ImageButton) vi.findViewById(R.id.imbDeleteProduct);
        imbDeleted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item captured at bind time is the one offered for deletion, not whatever the
                // row shows later.
                PlaceOrderAdapter.this.show(item);
            }
        });

        // The first product has no delete button, so a user cannot remove the list's first entry
        // from this row.
        if (position == 0) {
            imbDeleted.setVisibility(View.GONE);
        } else {
            imbDeleted.setVisibility(View.VISIBLE);
        }

        return vi;
    }

    /**
     * Copies the typed name into the given item on each change; nothing is recalculated, because
     * the name takes no part in the subtotal.
     */
    private TextWatcher productNameWatcher(final ProductItem item) {
        return new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, final int count) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {

                // Posted to the UI thread. The write lands after the current text change finishes.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        String productName = editable.toString();
                        Log.i("Producname", productName);
                        item.setProducName(productName);
                    }
                });
            }
        };
    }

    /**
     * Builds the quantity watcher for one item.
     */
    private TextWatcher qtyWatcher(final ProductItem item) {
        return new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, final int count) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {

                String mQty = editable.toString();
                // Empty text and text that Utils.isNumeric rejects both set the quantity to 0. A
                // numeric value is parsed with Integer.parseInt and then triggers a subtotal
                // update; for example, typing "12" stores 12 and calls calculator().
                if (mQty != null && !mQty.isEmpty()) {

                    if (!Utils.isNumeric(mQty)) {
                        item.setQuantity(0);
                    } else {
                        item.setQuantity(Integer.parseInt(mQty));
                        calculator();
                    }
                } else
                    item.setQuantity(0);
            }
        };
    }

    /**
     * Builds the unit price watcher for one item.
     */
    private TextWatcher priceWatcher(final ProductItem item) {
        return new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, final int count) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {

                String mPrice = editable.toString();
                if (mPrice != null && !mPrice.isEmpty()) {

                    // A numeric entry such as "4.5" is parsed with Double.parseDouble into the
                    // unit price, and the subtotal is recomputed.
                    if (Utils.isNumeric(mPrice)) {
                        item.setUnitPrice(Double.parseDouble(mPrice));
                        calculator();
                    }
                }
            }
        };
    }

    /**
     * Runs Utils.calcutorSubTotal over the whole shared list, not just the edited row, and passes
     * the returned value to onUpdateUiPlaceOrder.
     */
    private void calculator() {
        double total = Utils.calcutorSubTotal(HMBApplication.getInstance().getListProductItems());
        mListener.onUpdateUiPlaceOrder(total);
    }

    /**
     * this method show dialog
     *
     * @param item of adapter
     */
    public void show(final ProductItem item) {

        // The builder takes the Activity, not the plain context, because an AlertDialog needs an
        // activity window to attach to.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setTitle(mActivity.getString(R.string.warning));
        builder.setMessage(mActivity.getString(R.string.title_delete_product));
        builder.setIcon(mActivity.getResources().getDrawable(android.R.drawable.ic_dialog_alert));
        builder.setNegativeButton(mActivity.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

        builder.setPositiveButton(mActivity.getString(R.string.title_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK only reports the item to the listener; the removal and the list
                        // refresh are left to the listener.
                        mListener.onDeletedItem(item);
                    }
                });
        // The message view exists only once show() has built the dialog, so centring its text has
        // to come after that call.
        TextView textView = (TextView) builder.show().findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER_HORIZONTAL
                | Gravity.CENTER_VERTICAL);

    }
}
