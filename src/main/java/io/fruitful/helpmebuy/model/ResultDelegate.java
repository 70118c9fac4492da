package io.fruitful.helpmebuy.model;

import android.util.Log;

import com.paypal.android.MEP.PayPalResultDelegate;

/**
 * Result delegate handed to PayPal's checkout. The checkout's result code already tells the
 * caller's onActivityResult whether the payment went through, so this only logs the pay key and
 * status PayPal reports.
 */
public class ResultDelegate implements PayPalResultDelegate {
    private static final long serialVersionUID = 1L;
    private static final String TAG = "ResultDelegate";

    public ResultDelegate() {
    }

    @Override
    public void onPaymentSucceeded(String payKey, String paymentStatus) {
        Log.i(TAG, "Payment succeeded, pay key " + payKey + ", status " + paymentStatus);
    }

    @Override
    public void onPaymentCanceled(String paymentStatus) {
        Log.i(TAG, "Payment cancelled, status " + paymentStatus);
    }
}
