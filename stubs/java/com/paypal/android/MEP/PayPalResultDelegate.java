// Stand-in for the PayPal Mobile Payments Library (MEP) interface com.paypal.android.MEP.PayPalResultDelegate:
// the real library reports PayPal's payment outcome, which can't be had here; the stand-in PayPalActivity
// reports its own answer through it.
package com.paypal.android.MEP;

import java.io.Serializable;

/**
 * Told the outcome of a checkout before the checkout activity returns. It travels in the checkout Intent,
 * hence Serializable.
 */
public interface PayPalResultDelegate extends Serializable {
    void onPaymentSucceeded(String payKey, String paymentStatus);

    void onPaymentCanceled(String paymentStatus);
}
