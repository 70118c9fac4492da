package io.fruitful.helpmebuy.widgets.datetimepicker;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel item view adapter. Wheel item views uses to draw items in the wheel.
 */
public interface WheelViewAdapter {
    /**
     * Gets items count
     *
     * @return the count of wheel items
     */
    int getItemsCount();

    /**
     * Gets a wheel item by index.
     *
     * @param index the item index
     * @param convertView the old view to reuse if possible
     * @param parent the parent that this view will eventually be attached to
     * @return the wheel item view
     */
    View getItem(int index, View convertView, ViewGroup parent);

    /**
     * Get view for empty item in the wheel
     * @param convertView the old view to reuse if possible
     * @param parent the parent that this view will eventually be attached to
     * @return the empty view
     */
    View getEmptyItem(View convertView, ViewGroup parent);

    /**
     * Registers an DataSetObserver to receive notification of data set change events.
     * @param observer The object that gets notified when the data set changes
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregisters a DataSetObserver to stop receiving notification of data set change events.
     * @param observer The object to unregister.
     */
    void unregisterDataSetObserver(DataSetObserver observer);
}
