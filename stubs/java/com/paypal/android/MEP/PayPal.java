// Stand-in for the PayPal Mobile Payments Library (MEP) class com.paypal.android.MEP.PayPal: the real
// library takes payments through PayPal's servers, which can't be had here. Its checkout leads to the
// stand-in PayPalActivity, which answers paid or unpaid as a test has set.
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

/**
 * The library's single instance. Its settings only shape PayPal's own pages, which the stand-in does not
 * show, so they are accepted and not kept.
 */
public class PayPal {
    private static PayPal sInstance;

    private PayPal() {
    }

    /** The instance made by {@link #initWithAppID}, or null before. */
    public static PayPal getInstance() {
        return sInstance;
    }

    public static PayPal initWithAppID(Context context, String appId, int environment) {
        if (sInstance == null) {
            sInstance = new PayPal();
        }
        return sInstance;
    }

    public boolean isLibraryInitialized() {
        return true;
    }

    public void setLanguage(String language) {
    }

    public void setFeesPayer(int feesPayer) {
    }

    public void setShippingEnabled(boolean shippingEnabled) {
    }

    public void setDynamicAmountCalculationEnabled(boolean enabled) {
    }

    public void setAccountEmail(String email) {
    }

    /**
     * The Intent the caller starts with startActivityForResult: it opens {@link PayPalActivity}, which
     * tells {@code delegate} the outcome and answers with the result code.
     */
    public Intent checkout(PayPalAdvancedPayment payment, Context context, PayPalResultDelegate delegate) {
        Intent intent = new Intent(context, PayPalActivity.class);
        intent.putExtra(PayPalActivity.EXTRA_RESULT_DELEGATE, delegate);
        return intent;
    }
}
