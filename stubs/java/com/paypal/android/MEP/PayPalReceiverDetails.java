// Stand-in for the PayPal Mobile Payments Library (MEP) class com.paypal.android.MEP.PayPalReceiverDetails:
// the real library sends it to PayPal, which can't be had here. This one is a plain holder.
package com.paypal.android.MEP;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One receiver of a payment: who, how much, and what for.
 */
public class PayPalReceiverDetails implements Serializable {
    private String mRecipient;
    private BigDecimal mSubtotal;
    private boolean mIsPrimary;
    private String mCustomID;
    private int mPaymentType;
    private String mDescription;
    private String mMerchantName;
    private PayPalInvoiceData mInvoiceData;

    public void setRecipient(String recipient) {
        mRecipient = recipient;
    }

    public void setSubtotal(BigDecimal subtotal) {
        mSubtotal = subtotal;
    }

    public void setIsPrimary(boolean isPrimary) {
        mIsPrimary = isPrimary;
    }

    public void setCustomID(String customID) {
        mCustomID = customID;
    }

    public void setPaymentType(int paymentType) {
        mPaymentType = paymentType;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setMerchantName(String merchantName) {
        mMerchantName = merchantName;
    }

    public void setInvoiceData(PayPalInvoiceData invoiceData) {
        mInvoiceData = invoiceData;
    }
}
