// Stands in for com.paypal.android.sdk.payments.PayPalService of the PayPal Android SDK (a service
// that is not rebuilt here): a plain Service that does nothing.
package com.paypal.android.sdk.payments;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class PayPalService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
