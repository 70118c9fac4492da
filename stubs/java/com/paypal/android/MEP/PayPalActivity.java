// Stand-in for the PayPal Mobile Payments Library (MEP) activity com.paypal.android.MEP.PayPalActivity:
// the real one shows PayPal's log-in and payment pages, which can't be had here. This one answers at once:
// unpaid (cancelled) unless a test has called setPaid(true).
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

/**
 * The checkout screen started from {@link PayPal#checkout}. On create it tells the Intent's result delegate
 * the outcome, sets RESULT_OK (paid) or RESULT_CANCELED (unpaid) and finishes, so the caller's
 * onActivityResult gets the answer.
 */
public class PayPalActivity extends Activity {
    public static final String EXTRA_RESULT_DELEGATE = "com.paypal.android.MEP.RESULT_DELEGATE";

    private static boolean sPaid;

    /** Test hook: whether the next checkouts are paid (default false: cancelled). */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayPalResultDelegate delegate =
                (PayPalResultDelegate) getIntent().getSerializableExtra(EXTRA_RESULT_DELEGATE);
        if (sPaid) {
            if (delegate != null) {
                delegate.onPaymentSucceeded("AP-STANDIN-" + System.currentTimeMillis(), "COMPLETED");
            }
            setResult(RESULT_OK);
        } else {
            if (delegate != null) {
                delegate.onPaymentCanceled("CANCELED");
            }
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
