// Stand-in for the PayPal Mobile Payments Library (MEP) class com.paypal.android.MEP.PayPalAdvancedPayment:
// the real library sends the payment to PayPal, which can't be had here. This one is a plain holder.
package com.paypal.android.MEP;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A payment to one or more receivers (a chained payment has one primary receiver).
 */
public class PayPalAdvancedPayment implements Serializable {
    private String mCurrencyType;
    private String mIpnUrl;
    private String mMemo;
    private final ArrayList<PayPalReceiverDetails> mReceivers = new ArrayList<PayPalReceiverDetails>();

    public void setCurrencyType(String currencyType) {
        mCurrencyType = currencyType;
    }

    public void setIpnUrl(String ipnUrl) {
        mIpnUrl = ipnUrl;
    }

    public void setMemo(String memo) {
        mMemo = memo;
    }

    /** The receivers; callers add to this list. */
    public ArrayList<PayPalReceiverDetails> getReceivers() {
        return mReceivers;
    }
}
