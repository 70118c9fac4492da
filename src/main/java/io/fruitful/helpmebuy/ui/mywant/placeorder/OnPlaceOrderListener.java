package io.fruitful.helpmebuy.ui.mywant.placeorder;

import io.fruitful.helpmebuy.model.ProductItem;

/**
 * The interface On place order listener.
 */
public interface OnPlaceOrderListener {
    /**
     * On update ui place order.
     *
     * @param subTotal the sub total
     */
    void onUpdateUiPlaceOrder(double subTotal);

    /**
     * On deleted item.
     *
     * @param item the item
     */
    void onDeletedItem(ProductItem item);
}
