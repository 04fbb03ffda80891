// Stands in for com.paypal.android.sdk.payments.PaymentConfirmation of the PayPal Android SDK (a
// service that is not rebuilt here): the proof of a payment, which only a test creates.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentConfirmation implements Parcelable {
    private final String paymentId;
    private final String state;

    /** For tests only, e.g. new PaymentConfirmation("PAY-1", "approved"). */
    public PaymentConfirmation(String paymentId, String state) {
        this.paymentId = paymentId;
        this.state = state;
    }

    /** {"response_type": "payment", "response": {"id": paymentId, "state": state}} */
    public JSONObject toJSONObject() {
        // Only id and state go in response; the SDK's object also carries client details and more
        // response fields.
        JSONObject object = new JSONObject();
        try {
            JSONObject response = new JSONObject();
            response.put("id", paymentId);
            response.put("state", state);
            object.put("response_type", "payment");
            object.put("response", response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(paymentId);
        dest.writeString(state);
    }

    public static final Creator<PaymentConfirmation> CREATOR = new Creator<PaymentConfirmation>() {
        @Override
        public PaymentConfirmation createFromParcel(Parcel source) {
            return new PaymentConfirmation(source.readString(), source.readString());
        }

        @Override
        public PaymentConfirmation[] newArray(int size) {
            return new PaymentConfirmation[size];
        }
    };
}
