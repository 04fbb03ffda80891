// Stands in for com.paypal.android.sdk.payments.PayPalPayment of the PayPal Android SDK (a service
// that is not rebuilt here): holds the payment's amount, currency, description and intent.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public final class PayPalPayment implements Parcelable {
    private final BigDecimal amount;
    private final String currencyCode;
    private final String shortDescription;
    private final String paymentIntent;
    private boolean shippingAddressesRetrieval;

    public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription, String paymentIntent) {
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.shortDescription = shortDescription;
        this.paymentIntent = paymentIntent;
    }

    public PayPalPayment enablePayPalShippingAddressesRetrieval(boolean enable) {
        shippingAddressesRetrieval = enable;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(amount == null ? null : amount.toPlainString());
        dest.writeString(currencyCode);
        dest.writeString(shortDescription);
        dest.writeString(paymentIntent);
        dest.writeInt(shippingAddressesRetrieval ? 1 : 0);
    }

    public static final Creator<PayPalPayment> CREATOR = new Creator<PayPalPayment>() {
        @Override
        public PayPalPayment createFromParcel(Parcel source) {
            String amount = source.readString();
            PayPalPayment payment = new PayPalPayment(amount == null ? null : new BigDecimal(amount), source.readString(), source.readString(), source.readString());
            payment.shippingAddressesRetrieval = source.readInt() == 1;
            return payment;
        }

        @Override
        public PayPalPayment[] newArray(int size) {
            return new PayPalPayment[size];
        }
    };
}
