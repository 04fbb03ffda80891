// Stands in for com.paypal.android.sdk.payments.PaymentActivity of the PayPal Android SDK (a
// service that is not rebuilt here): a plain Activity that answers unpaid (RESULT_CANCELED) and
// finishes. Only a test's own call to answerPaidOnce may make the next start answer paid.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class PaymentActivity extends Activity {
    public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";
    public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
    public static final int RESULT_EXTRAS_INVALID = 2;

    private static PaymentConfirmation paidConfirmation;

    /** For tests only: the next start answers RESULT_OK with this confirmation, once. */
    public static synchronized void answerPaidOnce(PaymentConfirmation confirmation) {
        paidConfirmation = confirmation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PaymentConfirmation confirmation;
        synchronized (PaymentActivity.class) {
            confirmation = paidConfirmation;
            paidConfirmation = null;
        }
        if (confirmation != null) {
            Intent data = new Intent();
            data.putExtra(EXTRA_RESULT_CONFIRMATION, confirmation);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
