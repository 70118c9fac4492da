/*
 * Lets the place-order screen react to recalculated totals and to row deletions.
 */
package io.fruitful.helpmebuy.ui.myhelp.placeorder;

import io.fruitful.helpmebuy.model.ProductItem;

public interface OnPlaceOrderListener {
    public void onUpdateUiPlaceOrder(double subTotal, double fee);
    public void onDeletedItem(ProductItem item);
}
