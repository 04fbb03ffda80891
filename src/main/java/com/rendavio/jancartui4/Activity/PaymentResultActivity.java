/*
 * Runs the last checkout step: it places the order, fetches it, and then shows success or failure
 * or hands off to an outside payment screen. onCreate calls checkoutOrder, which calls addOrder
 * with this activity as listener. didAddOrder fetches the order, either directly or after signing
 * in with the email and password kept in the shared RendavioApplication.checkoutData. didGetOrder
 * stores the order in that shared data and either reports success or launches PayPal or a webview
 * payment. onActivityResult passes the outcome to setupPaymentResult, which confirms a PayPal
 * result with the server before updating the title, text and image.
 */
package com.rendavio.jancartui4.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendavio.jancartapi.Manager.JCAuthorizationManager;
import com.rendavio.jancartapi.Manager.JCCartManager;
import com.rendavio.jancartapi.Manager.JCOrderManager;
import com.rendavio.jancartapi.Manager.JCPaymentManager;
import com.rendavio.jancartapi.Model.JCOrder;
import com.rendavio.jancartui4.Helper.JCCheckoutHelper;
import com.rendavio.jancartui4.Helper.JCConstants;
import com.rendavio.jancartui4.Helper.JCHelper;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.R;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

/**
 * didAddOrder and didGetOrder override inherited methods, so addOrder and getOrder can pass this
 * activity as their listener.
 */
public class PaymentResultActivity extends CheckoutActivity {
    TextView tv_payment_result;
    ImageView img_payment_result;
    private static final int REQUEST_CODE_PAYMENT = 1;
    private static final int REQUEST_CODE_FUTURE_PAYMENT = 2;
    private static final int REQUEST_CODE_PROFILE_SHARING = 3;
    /**
     * 0 selects PayPal and any other value selects the webview payment. The "position" extra
     * defaults to 0, so a missing extra means PayPal.
     */
    int paymentMethod;

    @Override
    protected void setupActionBar() {
        currentActivity = this;
        super.setupActionBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paymentMethod = getIntent().getIntExtra("position", 0);
        // The layout must be set before setupView looks up views and before setupActionBar
        // provides mTitleTextView, which paymentSuccess and paymentFail write to.
        setContentView(R.layout.activity_payment_result);
        setupActionBar();
        setupView();
        // The PayPal service starts only for method 0, though onDestroy stops it in every case.
        if (paymentMethod == 0)
            setupPayPalService();
        // This runs last so the views exist when the asynchronous callbacks update them.
        checkoutOrder();
    }

    @Override
    protected void onDestroy() {
        // Stop service when done
        stopService(new Intent(this, PayPalService.class));
        super.onDestroy();
    }

    private void setupPayPalService() {
        Intent intent = new Intent(this, PayPalService.class);
        // The shared PayPal configuration goes under the SDK's configuration extra key;
        // paypalPayment passes it again the same way.
        intent.putExtra("com.paypal.android.sdk.paypalConfiguration", JCPaymentManager.config);
        startService(intent);
    }

    private void setupView() {
        Button btn_bottom = (Button) findViewById(R.id.btn_bottom);
        tv_payment_result = (TextView) findViewById(R.id.tv_payment_result);
        img_payment_result = (ImageView) findViewById(R.id.img_payment_result);
        btn_bottom.setText(getStringFromRes(R.string.contin_shopping));
        btn_bottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backToHome();
            }
        });
    }

    private void checkoutOrder() {
        // Java's && binds tighter than ||, so the guest checkout cart is used whenever the OAuth
        // token is valid or the checkout type is guest. The guest cart id from JCCartManager is
        // used only for an invalid token with no guest checkout data; with no checkout data at all,
        // that order is a guest's, and checkout data is made to hold it.
        if (JCAuthorizationManager.getInstance().isValidOAuth() || !JCAuthorizationManager.getInstance().isValidOAuth()
                && RendavioApplication.checkoutData != null && RendavioApplication.checkoutData.type == JCCheckoutHelper.JCCheckoutType.kCheckoutType_Guest) {
            JCOrderManager.getInstance().addOrder(RendavioApplication.checkoutData.cartId,this);
        } else {
            if (RendavioApplication.checkoutData == null) {
                RendavioApplication.checkoutData = new JCCheckoutHelper.JCCheckoutData();
                RendavioApplication.checkoutData.type = JCCheckoutHelper.JCCheckoutType.kCheckoutType_Guest;
            }
            JCOrderManager.getInstance().addOrder(JCCartManager.getInstance().getGuestCartId(),this);
        }
        // Loading is stopped by the failure branch of didAddOrder, by didGetOrder, or by a
        // connection failure during sign-in.
        startLoading();
    }

    private void autoLoginProcess(final int orderId){
        // On didSignIn the manager's current OAuth is saved and the order is fetched, which
        // continues in didGetOrder. Only didFailedToConnect ends the loading state without going
        // on.
        JCAuthorizationManager.getInstance().signIn(RendavioApplication.checkoutData.email, RendavioApplication.checkoutData.password, new JCAuthorizationManager.JCAuthorizationManagerListener() {
            @Override
            public void didSignIn(Error error) {
                JCHelper.saveOAuth(getApplicationContext(), JCAuthorizationManager.getInstance().getOAuth());
                JCOrderManager.getInstance().getOrder(orderId, PaymentResultActivity.this);
            }

            @Override
            public void didSignUp(Error error) {

            }

            @Override
            public void didSignOut(Error error) {

            }

            @Override
            public void didVerify(boolean result, Error error) {

            }

            @Override
            public void didForgetPassword(Error error) {

            }

            @Override
            public void didFailedToConnect(Error error) {
                stopLoading();
            }
        });
    }

    private void confirmPayment(PaymentConfirmation confirm){
        // This second loading phase covers the server confirmation and ends in either callback of
        // the confirm listener.
        startLoading();
        // incrementId comes from the order stored by didGetOrder, so confirmation must follow a
        // successful fetch.
        JCOrderManager.getInstance().confirmOrder(RendavioApplication.checkoutData.order.incrementId, confirm, new JCOrderManager.JCConfirmPayPalListener() {
            @Override
            public void didconfirm(Error error) {
                stopLoading();
                if (error == null) {
                    paymentSuccess();
                } else {
                    paymentFail();
                }
            }

            @Override
            public void didFailedToConnect(Error error) {
                stopLoading();
                paymentFail();
            }
        });
    }

    public void setupPaymentResult(int resultCode, Intent data){
        // RESULT_OK sends the PayPal confirmation to the server. A cancel or invalid extras shows
        // failure, and any other result code leaves the screen unchanged.
        switch (resultCode) {
            case Activity.RESULT_OK:
                PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                confirmPayment(confirm);
                break;
            case Activity.RESULT_CANCELED:
                paymentFail();
                break;
            case PaymentActivity.RESULT_EXTRAS_INVALID:
                paymentFail();
                Log.i("TAG", "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
                break;
        }
    }

    private void paymentSuccess(){
        mTitleTextView.setText(getStringFromRes(R.string.payment_success));
        tv_payment_result.setText(getStringFromRes(R.string.payment_success_content));
        img_payment_result.setImageResource(R.drawable.payment_success);
    }

    private void paymentFail(){
        mTitleTextView.setText(getStringFromRes(R.string.payment_fail));
        tv_payment_result.setText(getStringFromRes(R.string.payment_fail_content));
        img_payment_result.setImageResource(R.drawable.payment_failure);
    }

    @Override
    public void didAddOrder(int orderId, Error error) {
        // Success needs both no error and a positive id. For example, orderId 0 with a null error
        // still goes to the failure branch.
        if (error == null && orderId > 0) {
            // This repeats the condition in checkoutOrder, so the order is fetched directly
            // without a sign-in. Unlike checkoutOrder, it reads checkoutData.type without a null
            // check, as checkoutOrder has made sure checkoutData is set.
            if (JCAuthorizationManager.getInstance().isValidOAuth() || !JCAuthorizationManager.getInstance().isValidOAuth()
                    && RendavioApplication.checkoutData.type == JCCheckoutHelper.JCCheckoutType.kCheckoutType_Guest) {
                JCOrderManager.getInstance().getOrder(orderId,this);
            }else
                autoLoginProcess(orderId);
        }else{
            stopLoading();
            paymentFail();
        }
    }

    @Override
    public void didGetOrder(JCOrder order, Error error) {
        stopLoading();
        if (error != null){
            paymentFail();
        }else{
            // The fetched order replaces the one in the shared checkout data, and later payment
            // steps read it from there.
            RendavioApplication.checkoutData.order = order;
            // For example, a grand total of 0 shows success with no payment screen. A total of
            // 25.0 with paymentMethod 0 opens PayPal, and with paymentMethod 2 opens the webview.
            if (order.baseGrandTotal <= 0)
                paymentSuccess();
            else if (paymentMethod == 0)//paypal
                paypalPayment();
            else
                promercePayment();
        }
    }

    private void promercePayment(){
        Intent i = new Intent(this,WebviewActivity.class);
        i.putExtra("title","payment");
        i.putExtra("payment",true);
        // Request code 1005 is matched in onActivityResult, which sends this result to the same
        // handler as PayPal.
        startActivityForResult(i,1005);
    }

    private void paypalPayment(){
        // The PayPal payment is built from the stored order with the "sale" intent.
        PayPalPayment payPalPayment = JCPaymentManager.getInstance().getPayPalPayment(RendavioApplication.checkoutData.order,"sale");
        enableShippingAddressRetrieval(payPalPayment, true);

        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra("com.paypal.android.sdk.paypalConfiguration", JCPaymentManager.config);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payPalPayment);

        startActivityForResult(intent, JCConstants.REQUEST_PAYPAL_CHECKOUT);
    }

    private void backToHome(){
        Intent i = new Intent(this, MainFlowActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing MainFlowActivity in
        // the task, so this checkout screen does not stay on the back stack.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }
    @Override
    public void onBackPressed() {
        // Back always goes to the main flow instead of returning to earlier checkout screens.
        backToHome();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Either payment screen's result goes through setupPaymentResult. Results for any other
        // request code are ignored.
        if (requestCode == JCConstants.REQUEST_PAYPAL_CHECKOUT) {
            setupPaymentResult(resultCode, data);
        }else if (requestCode == 1005) {
            setupPaymentResult(resultCode, data);
        }
    }

    private void enableShippingAddressRetrieval(PayPalPayment paypalPayment, boolean enable) {
        // The flag is passed straight to the SDK payment object, and paypalPayment always calls
        // this with true before launching.
        paypalPayment.enablePayPalShippingAddressesRetrieval(enable);
    }
}
