/*
 * Runs the checkout step that loads the shipping and payment methods for the stored cart, picks
 * defaults, sends the choices to the server, and shows the shipping fee, cart total and points
 * earned before the user confirms and moves on to the payment result screen. proceedStep is a
 * small state machine over the step field: each stage either sends one asynchronous JCCartManager
 * request and returns, or finds its work already done and falls through to the next stage in the
 * same call. The did* callbacks store each reply, advance step and call proceedStep again, so
 * control alternates between proceedStep and the callbacks until the Complete stage. Every cart
 * request uses RendavioApplication.checkoutData.cartId.
 */
package com.rendavio.jancartui4.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rendavio.jancartapi.Helper.JCAccountHelper;
import com.rendavio.jancartapi.Manager.JCAuthorizationManager;
import com.rendavio.jancartapi.Manager.JCCartManager;
import com.rendavio.jancartapi.Model.JCCart;
import com.rendavio.jancartapi.Model.JCPaymentMethod;
import com.rendavio.jancartapi.Model.JCShippingMethod;
import com.rendavio.jancartui4.Adapter.PaymentMethodAdapter;
import com.rendavio.jancartui4.Fragment.Dialog.DescriptionDialog;
import com.rendavio.jancartui4.Helper.JCCurrencyHelper;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.extendapi.PointManager;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;

public class ConfirmPaymentActivity extends CheckoutActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, PointManager.PointListener {

    Button btn_bottom, btn_dry_fee_description, btn_wet_fee_description;
    TextView tv_dry_price, tv_wet_price, tv_total_amount, tv_total_currency,
            tv_points_earned;
	ViewGroup lo_btn_bottom,lo_points_earned;
    HListView listview_payment_method;
    ArrayList<String> data;
    PaymentMethodAdapter adapter;
    String regionCode;

    private ArrayList<JCShippingMethod> shippingMethods;
    private ArrayList<JCPaymentMethod> paymentMethods;
    private JCShippingMethod selectedShippingMethod;
    private JCPaymentMethod selectedPaymentMethod;
    /**
     * Current stage of proceedStep; callbacks set it before calling proceedStep, and it stays
     * unchanged while the request for that stage is outstanding.
     */
    private JCCheckoutMethodStep step;

    /**
     * Shared by every failure callback and not reset in this class, so three failed replies in
     * total, from any mix of requests, use up the retries.
     */
    int retryTimes = 0;
    int loadingIndex = 0;
    String dry_title,
            dry_des,
            wet_title,
            wet_des;

    DescriptionDialog dialog;

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void setupActionBar() {

		currentActivity = this;
		super.setupActionBar();
		mTitleTextView.setText(getStringFromRes(R.string.confirm_payment));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_payment);
		setupActionBar();

		// setupData must run before setupView, which hands data to the payment method adapter.
		setupData();
		setupView();

		// Read before proceedStep, because the first stage sends it with the shipping methods
		// request.
		regionCode =  getIntent().getStringExtra("regionCode");
		step = JCCheckoutMethodStep.kCheckoutMethodStep_GetShippingMethod;
		proceedStep();
	}

    private void setupView() {

        btn_bottom = (Button) findViewById(R.id.btn_bottom);
        btn_dry_fee_description = (Button) findViewById(R.id.btn_dry_fee_description);
        btn_dry_fee_description.setOnClickListener(this);
        btn_wet_fee_description = (Button) findViewById(R.id.btn_wet_fee_description);
        btn_wet_fee_description.setOnClickListener(this);
        tv_dry_price = (TextView) findViewById(R.id.tv_dry_price);
        tv_wet_price = (TextView) findViewById(R.id.tv_wet_price);
        tv_total_amount = (TextView) findViewById(R.id.tv_total_amount);
        tv_points_earned = (TextView) findViewById(R.id.tv_points_earned);
        lo_btn_bottom = (ViewGroup) findViewById(R.id.lo_btn_bottom);
		lo_points_earned = (ViewGroup) findViewById(R.id.lo_points_earned);
        listview_payment_method = (HListView) findViewById(R.id.listview_payment_method);
        tv_total_currency = (TextView) findViewById(R.id.tv_total_currency);

        btn_bottom.setText(getStringFromRes(R.string.btn_confirm));
        adapter = new PaymentMethodAdapter(this, data);
        listview_payment_method.setAdapter(adapter);
        listview_payment_method.setOnItemClickListener(this);
        btn_bottom.setOnClickListener(this);

    }

    private void setupData() {
        data = new ArrayList<String>();
        data.add("2130837632");
    }

    /**
     * Returns true only when a request was sent; a list already loaded means no call, and
     * proceedStep then moves past this stage at once.
     */
    private boolean getShippingMethods() {

        boolean needSendCommand = false;
        if (shippingMethods == null) {
            JCCartManager.getInstance().getShippingMethods(RendavioApplication.checkoutData.cartId, regionCode, this);
            startLoading();
            needSendCommand = true;
        }
        return needSendCommand;
    }

    /**
     * Same contract as getShippingMethods, for the payment method list.
     */
    private boolean getPaymentMethods() {

        boolean needSendCommand = false;
        if (paymentMethods == null) {
            JCCartManager.getInstance().getPaymentMethods(RendavioApplication.checkoutData.cartId, this);
            startLoading();
            needSendCommand = true;
        }
        return needSendCommand;
    }

    /**
     * A stage that sends a request leaves step unchanged, so the later blocks are skipped in that
     * call and the stage resumes from the matching callback.
     */
    protected void proceedStep() {
        if (step == JCCheckoutMethodStep.kCheckoutMethodStep_GetShippingMethod) {
            if (getShippingMethods() == false) {
                step = JCCheckoutMethodStep.kCheckoutMethodStep_GetPaymentMethod;
            }
        }
        if (step == JCCheckoutMethodStep.kCheckoutMethodStep_GetPaymentMethod) {
            if (getPaymentMethods() == false) {
                step = JCCheckoutMethodStep.kCheckoutMethodStep_SetShippingMethod;
            }
        }
        if (step == JCCheckoutMethodStep.kCheckoutMethodStep_SetShippingMethod) {
            if (selectedShippingMethod != null) {
                step = JCCheckoutMethodStep.kCheckoutMethodStep_SetPaymentMethod;
            } else if (shippingMethods != null && shippingMethods.size() > 0) {
                setShippingMethod(shippingMethods.get(0));
            } else {
                step = JCCheckoutMethodStep.kCheckoutMethodStep_SetPaymentMethod;
            }

        }
        if (step == JCCheckoutMethodStep.kCheckoutMethodStep_SetPaymentMethod) {
            if (selectedPaymentMethod != null) {
                step = JCCheckoutMethodStep.kCheckoutMethodStep_GetCart;
            }
            // The payment method picked here is index 0 when there are one or two methods and
            // index 2 otherwise: with 2 methods the first is chosen, with 4 the third.
            if (paymentMethods != null && paymentMethods.size() > 0) {
	                if (paymentMethods.size() < 3) {
		                setPaymentMethod(paymentMethods.get(0));
	                }else {
		                setPaymentMethod(paymentMethods.get(2));
	                }
            }
        }
        if (step == JCCheckoutMethodStep.kCheckoutMethodStep_GetCart) {
            // A cart still held from earlier is reused; didSetShippingMethod clears it, so a new
            // shipping choice forces a fresh fetch.
            if (RendavioApplication.checkoutData.cart != null) {
                step = JCCheckoutMethodStep.kCheckoutMethodStep_Complete;
                stopLoading();
            } else {
                getCart();
            }
        }

    }

    private void getEarnedPoint() {
        PointManager.getInstance().getPointEarned(this);

        startLoading();
    }
    private void getCart() {
        JCCartManager.getInstance().getCart(RendavioApplication.checkoutData.cartId, this);

        startLoading();
    }

    /**
     * Call only with a non-empty shippingMethods list, since parseShippingData reads its first
     * entry. The selection is recorded before the server answers, and didSetShippingMethod clears
     * it on failure.
     */
    private void setShippingMethod(JCShippingMethod shippingMethod) {
        this.selectedShippingMethod = shippingMethod;
        parseShippingData();
        if (selectedShippingMethod != null) {
            // The dry fee description button shows this text.
            dry_des = selectedShippingMethod.methodDescription;
            JCCartManager.getInstance().setShippingMethod(RendavioApplication.checkoutData.cartId,
                    selectedShippingMethod,
                    this);
            startLoading();
        }
    }

    /**
     * Also recorded before the server answers; didSetPaymentMethod rolls it back once the retries
     * run out.
     */
    private void setPaymentMethod(JCPaymentMethod paymentMethod) {
        this.selectedPaymentMethod = paymentMethod;
        if (selectedPaymentMethod != null) {
            JCCartManager.getInstance().setPaymentMethod(RendavioApplication.checkoutData.cartId,
                    paymentMethod,
                    this);
            startLoading();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The superclass handles its own views first; the ids below belong to this screen.
        super.onClick(v);
        if (id == R.id.btn_dry_fee_description) {
            showDescrDialog(true);
        } else if (id == R.id.btn_wet_fee_description) {
            showDescrDialog(false);
        } else if (id == R.id.btn_bottom) {
            // Confirming without a chosen payment method shows an input error instead of leaving
            // the screen.
            if(selectedPaymentMethod==null){
                showMsg(R.string.error_invalid_input);
            }else
                this.didSetMethod();
        }
    }

    private void showDescrDialog(boolean isDryFee) {

        // The dry fee button pairs the shipping amount title with dry_des, the wet button pairs
        // the wet goods title with wet_des.
        if (isDryFee)
            dialog = new DescriptionDialog(getResources().getString(R.string.ship_amount), dry_des);
        else
            dialog = new DescriptionDialog(getResources().getString(R.string.wet_good), wet_des);
        dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fullpagedialog);
        dialog.show(getSupportFragmentManager(), "DescriptionDialog");
    }

    /**
     * A tap on the method already selected sends nothing; while none is selected indexOf gives -1,
     * so every position counts as new. Positions past the end of the list are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        //check not current item
        if(paymentMethods!=null&&position!=paymentMethods.indexOf(selectedPaymentMethod)){
            if (paymentMethods != null && paymentMethods.size() > position) {
                setPaymentMethod(paymentMethods.get(position));
            }
        }
    }

    private void didSetMethod() {

        Intent resultIntent = new Intent(this, PaymentResultActivity.class);
        // PaymentResultActivity receives the selected method's index in paymentMethods under the
        // "position" extra.
        resultIntent.putExtra("position", paymentMethods.indexOf(selectedPaymentMethod));
        startActivity(resultIntent);
    }

    private void parseShippingData() {

        // Takes the price of entry 0, converts it by the currency ratio and prints two decimals
        // after the account currency prefix: a price of 10.5 with ratio 2 shows the prefix
        // followed by 21.00.
        String price = String.format("%s%.2f", JCAccountHelper.currency, shippingMethods.get(0).price * JCCurrencyHelper.getInstance().getRatio());
        tv_dry_price.setText(price);
    }

    @Override
    public void didGetCart(JCCart cart, Error error) {
        // A failed cart fetch is not retried; loading stops and the error is shown.
        if (error != null) {
            stopLoading();
            showMsg(R.string.error_network);
        } else {
            RendavioApplication.checkoutData.cart = cart;
            tv_total_currency.setText(JCCurrencyHelper.getInstance().getCurrency().baseCurrency+" ");
            tv_total_amount.setText(String.format("%.2f", cart.grandTotal));
            // Points earned are fetched only when the OAuth check passes, and the loading
            // indicator then stays up until that reply.
            if(JCAuthorizationManager.getInstance().isValidOAuth()){
                getEarnedPoint();
            }else
            	stopLoading();
            // Complete even while the points request is out: didGetPointEarned sends a failed one
            // again itself.
            step = JCCheckoutMethodStep.kCheckoutMethodStep_Complete;
        }
    }

    @Override
    public void didGetShippingMethods(ArrayList<JCShippingMethod> shippingMethods, Error error) {
        if (error != null) {
            // After a failure step is still GetShippingMethod and shippingMethods still null, so
            // proceedStep sends the same request again.
            if (retryTimes < 3) {
                retryTimes++;
                proceedStep();
            } else {
                stopLoading();
                showMsg(R.string.error_network);
            }
        } else {
            this.shippingMethods = shippingMethods;
            step = JCCheckoutMethodStep.kCheckoutMethodStep_GetPaymentMethod;
            proceedStep();
        }
    }

    @Override
    public void didSetShippingMethod(Error error) {
        if (error != null) {
            // The refused method is not set on the cart, so the retry through proceedStep sends it
            // again.
            selectedShippingMethod = null;
            if (retryTimes < 3) {
                retryTimes++;
                proceedStep();
            } else {
                stopLoading();
                showMsg(R.string.error_network);
            }
        } else {
            // Clears the stored cart so the GetCart stage fetches it again after the shipping
            // change.
            RendavioApplication.checkoutData.cart = null;
            step = JCCheckoutMethodStep.kCheckoutMethodStep_SetPaymentMethod;
            proceedStep();
        }
    }

    @Override
    public void didGetPaymentMethods(ArrayList<JCPaymentMethod> paymentMethods, Error error) {
        if (error != null) {
            // As with shipping methods, the list is still null, so proceedStep repeats the
            // request.
            if (retryTimes < 3) {
                retryTimes++;
                proceedStep();
            } else {
                stopLoading();
                showMsg(R.string.error_network);
            }
        } else {
            this.paymentMethods = paymentMethods;
            step = JCCheckoutMethodStep.kCheckoutMethodStep_SetShippingMethod;
            proceedStep();
        }
    }

    @Override
    public void didSetPaymentMethod(Error error) {
        if (error != null) {
            // The same method is sent again, also after setup is complete; once the retries run
            // out, the selection goes back to the one the server last accepted.
            if (retryTimes < 3) {
                retryTimes++;
                setPaymentMethod(selectedPaymentMethod);
            } else {
                selectedPaymentMethod = adapter.selected < 0 ? null : paymentMethods.get(adapter.selected);
                stopLoading();
                showMsg(R.string.error_network);
            }
        } else {
        	// In this class adapter.selected changes only here, on success, so it holds the last
        	// method the server accepted; the failure branch relies on that to restore the
        	// selection.
        	adapter.selected =  paymentMethods.indexOf(selectedPaymentMethod);
        	adapter.notifyDataSetChanged();
            step = JCCheckoutMethodStep.kCheckoutMethodStep_GetCart;
            proceedStep();
        }
    }

    @Override
    public void didGetPoint(int pointBalance, Error error) {

    }

    @Override
    public void didUsePoint(Error error) {

    }

    @Override
    public void didGetPointEarned(int pointBalance, Error error) {
        if (error != null) {
            // A failed points request is sent again directly rather than through proceedStep,
            // which has already reached Complete.
            if (retryTimes < 3) {
                retryTimes++;
                getEarnedPoint();
            } else {
                stopLoading();
                showMsg(R.string.error_network);
            }
        } else {
        	stopLoading();
            if(tv_points_earned!=null)
                tv_points_earned.setText("" + pointBalance);
            // The points layout is only ever made visible, for a balance of zero or more; nothing
            // here hides it.
            if(pointBalance>=0){
            	lo_points_earned.setVisibility(View.VISIBLE);
            }
            
        }
    }

    @Override
    public void didCancelPoint(Error error) {

    }

}
