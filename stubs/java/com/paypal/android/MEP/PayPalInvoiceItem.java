// Stand-in for the PayPal Mobile Payments Library (MEP) class com.paypal.android.MEP.PayPalInvoiceItem:
// the real library sends it to PayPal, which can't be had here. This one is a plain holder.
package com.paypal.android.MEP;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One invoice line: name, unit price and quantity.
 */
public class PayPalInvoiceItem implements Serializable {
    private String mName;
    private BigDecimal mUnitPrice;
    private int mQuantity;

    public void setName(String name) {
        mName = name;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        mUnitPrice = unitPrice;
    }

    public void setQuantity(int quantity) {
        mQuantity = quantity;
    }
}
