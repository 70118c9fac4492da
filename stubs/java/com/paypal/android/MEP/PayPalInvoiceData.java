// Stand-in for the PayPal Mobile Payments Library (MEP) class com.paypal.android.MEP.PayPalInvoiceData:
// the real library sends it to PayPal, which can't be had here. This one is a plain holder.
package com.paypal.android.MEP;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The invoice lines of one receiver.
 */
public class PayPalInvoiceData implements Serializable {
    private final ArrayList<PayPalInvoiceItem> mInvoiceItems = new ArrayList<PayPalInvoiceItem>();

    /** The invoice lines; callers add to this list. */
    public ArrayList<PayPalInvoiceItem> getInvoiceItems() {
        return mInvoiceItems;
    }
}
