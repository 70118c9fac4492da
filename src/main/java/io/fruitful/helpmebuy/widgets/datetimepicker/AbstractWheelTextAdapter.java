package io.fruitful.helpmebuy.widgets.datetimepicker;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the wheel adapters whose items are inflated from a layout and show a text: getItem
 * inflates the item layout (or reuses the view given back) and sets the text of its TextView
 * (itemTextResource, or the item root itself when that is a TextView) from getItemText.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    protected LayoutInflater mInflater;
    protected int mItemResource;
    protected int mItemTextResource;
    private final List<DataSetObserver> mDataSetObservers = new ArrayList<DataSetObserver>();

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        mItemResource = itemResource;
        mItemTextResource = itemTextResource;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Id of the TextView, inside the item layout, that shows the item text.
     */
    public void setItemTextResource(int itemTextResource) {
        mItemTextResource = itemTextResource;
    }

    /**
     * Text of the item at index.
     */
    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(mItemResource, parent, false);
        }
        TextView textView = null;
        if (mItemTextResource != 0) {
            textView = (TextView) view.findViewById(mItemTextResource);
        } else if (view instanceof TextView) {
            textView = (TextView) view;
        }
        if (textView != null) {
            CharSequence text = getItemText(index);
            textView.setText(text != null ? text : "");
        }
        return view;
    }

    /**
     * No view: the wheel leaves the places beyond the first and last items empty.
     */
    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservers.remove(observer);
    }

    /**
     * Tells the wheels showing this adapter that the items (their count or look) changed.
     */
    public void notifyDataChangedEvent() {
        for (DataSetObserver observer : new ArrayList<DataSetObserver>(mDataSetObservers)) {
            observer.onChanged();
        }
    }
}
