package io.fruitful.helpmebuy.ui.mywant.placeorder;

/**
 * The interface Purchase order.
 */
public interface IPurchaseOrder {

    /**
     * Do purchase order.
     */
    void doPurchaseOrder();
}
