/*
 * Sign-in runs as a chain of callbacks: signIn answers in didSignIn, which fetches the customer,
 * saves the OAuth token and asks for the cart id. didGetCartId then merges the guest cart into
 * that cart, and didMergeCart opens shipping info and finishes this screen. The register and guest
 * routes open shipping info straight from onClick and leave this screen on the back stack. The
 * isChecked field, set by the checkbox listener, decides which of those two routes the guest
 * button takes. The forgot-password dialog returns the typed email through useOnClick.
 */
package com.rendavio.jancartui4.Activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavio.jancartapi.Manager.JCAuthorizationManager;
import com.rendavio.jancartapi.Manager.JCCartManager;
import com.rendavio.jancartapi.Manager.JCCustomerManager;
import com.rendavio.jancartapi.Model.JCAddress;
import com.rendavio.jancartapi.Model.JCCustomer;
import com.rendavio.jancartui4.Fragment.Dialog.UseDialog;
import com.rendavio.jancartui4.Helper.JCCheckoutHelper;
import com.rendavio.jancartui4.Helper.JCHelper;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.R;

import java.util.ArrayList;

/**
 * Checkout entry screen with three paths: sign in as a customer, register during checkout
 * (checkbox on), or continue as a guest with only an email. Each path sets
 * RendavioApplication.checkoutData before ShippingInfoActivity opens.
 */
public class BillLoginActivity extends CheckoutActivity implements CompoundButton.OnCheckedChangeListener, JCAuthorizationManager.JCAuthorizationManagerListener, UseDialog.UseDialogListener {
    Button btn_login, btn_guest_continue;
    CheckBox checkbox_register;
    EditText ed_email_login, ed_pwd_login, ed_email_register, ed_pwd_register;
    TextView tv_register;
    ViewGroup lo_animation_part, lo_btn_forget_pwd;
    Animation layout_down, layout_up;
    View space_for_password;
    /**
     * Mirrors the register checkbox; onClick reads it to choose the register route over the guest
     * route.
     */
    boolean isChecked = false;

    private void setupView() {
        lo_btn_forget_pwd = (ViewGroup) findViewById(R.id.lo_btn_forget_pwd);
        lo_animation_part = (ViewGroup) findViewById(R.id.lo_animation_part);
        btn_login = (Button) findViewById(R.id.btn_login);
        btn_guest_continue = (Button) findViewById(R.id.btn_guest_continue);
        checkbox_register = (CheckBox) findViewById(R.id.checkbox_register);
        ed_email_login = (EditText) findViewById(R.id.ed_email_login);
        ed_pwd_login = (EditText) findViewById(R.id.ed_pwd_login);
        ed_email_register = (EditText) findViewById(R.id.ed_email_register);
        ed_pwd_register = (EditText) findViewById(R.id.ed_pwd_register);
        tv_register = (TextView) findViewById(R.id.tv_register);

        btn_login.setOnClickListener(this);
        btn_guest_continue.setOnClickListener(this);
        lo_btn_forget_pwd.setOnClickListener(this);
        checkbox_register.setOnCheckedChangeListener(this);
        tv_register.setOnClickListener(this);

        btn_login.setText(getStringFromRes(R.string.tv_login));
        btn_guest_continue.setText(getStringFromRes(R.string.check_out_as_guest));
    }

    @Override
    protected void backButtonAction() {
        finish();
        super.backButtonAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void setupActionBar() {
        // currentActivity is set to this screen before the base action-bar setup runs.
        currentActivity = this;
        super.setupActionBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_login);
        setupActionBar();
        setupView();
    }

    /**
     * The NewApi suppression covers RelativeLayout.LayoutParams.removeRule, which was added in API
     * level 17.
     */
    @Override
    @SuppressLint("NewApi")
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
       // Checked moves lo_animation_part from the parent's top to below lo_email_register.
       // Unchecked restores the top alignment and drops the BELOW rule, so after each change only
       // one of the two rules is set.
       if (isChecked) {
           this.isChecked = true;
           RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)lo_animation_part.getLayoutParams();
           params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
           params.addRule(RelativeLayout.BELOW, R.id.lo_email_register);
           lo_animation_part.setLayoutParams(params);
       } else {
           this.isChecked = false;
           RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)lo_animation_part.getLayoutParams();
           params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
           params.removeRule(RelativeLayout.BELOW);
           lo_animation_part.setLayoutParams(params);
       }
    }


    /**
     * Reached only at the end of the sign-in chain. finish() takes this screen off the stack, so
     * back from shipping info does not return here.
     */
    private void moveToShippingInfo() {
        Intent shippingInfoIntent = new Intent(this, ShippingInfoActivity.class);
        startActivity(shippingInfoIntent);
        finish();
    }

    /**
     * Built on first use and reused on later openings until useOnClick sends a reset request and
     * clears it.
     */
    UseDialog forgetPwdDialog;

    private void showforgetPwdDialog() {
        if (forgetPwdDialog == null) {
            forgetPwdDialog = new UseDialog(this, getString(R.string.send_forget_pwd), getString(R.string.send), getString(R.string.tv_cancel), true);
        }
        forgetPwdDialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fullpagedialog);
        // The isAdded check keeps a second tap from showing the same fragment while it is already
        // open.
        if (!forgetPwdDialog.isAdded()) {
            forgetPwdDialog.show(getSupportFragmentManager(), "forgetPwdDialog");
        }
    }

    /**
     * Checks presence only, email first, and reports only the first failure. Email format is
     * checked later in onClick. A null field skips its check.
     */
    private boolean loginChecking() {
        boolean isSuccess = false;
        if (ed_email_login != null && (ed_email_login.getText().toString().length() <= 0 || ed_email_login.getText().toString().isEmpty())) {
            showMsg(R.string.email_empty);
        } else if (ed_pwd_login != null && (ed_pwd_login.getText().toString().length() <= 0 || ed_pwd_login.getText().toString().isEmpty())) {
            showMsg(R.string.pwd_empty);
        } else {
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * Register rules in order: email present, email well-formed, password present, password at
     * least 8 characters, password mixing upper- and lower-case letters, as on the register
     * screen. The first failure shows its message and returns false. A 7-character password
     * fails; an 8-character one passes the length rule. Digits and symbols are allowed.
     */
    private boolean isRegisterInputValid() {
        boolean isValid = false;
        if (ed_email_register.getText().toString().length() <= 0) {
            showMsg(R.string.email_empty);
        } else if (!JCHelper.isValidEmail(ed_email_register.getText().toString())) {
            showMsg(R.string.error_invalid_sign_in);
        } else if (ed_pwd_register.getText().toString().length() <= 0) {
            showMsg(R.string.pwd_empty);
        } else if (ed_pwd_register.getText().toString().length() > 0 && ed_pwd_register.getText().toString().length() <= 7) {
            showMsg(R.string.password_checking);
        } else if (ed_pwd_register.getText() != null
                && (ed_pwd_register.getText().toString().equals(ed_pwd_register.getText().toString().toLowerCase())
                || ed_pwd_register.getText().toString().equals(ed_pwd_register.getText().toString().toUpperCase()))) {
            showMsg(R.string.password_checking);
        } else {
            isValid = true;
        }
        return isValid;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login && loginChecking()){
            // loginChecking only proves both fields are non-empty; this adds the email format
            // check before any request is sent.
            if (ed_email_login.getText() != null && ed_email_login.getText().length() > 0 && JCHelper.isValidEmail(ed_email_login.getText().toString()) &&
                    ed_pwd_login.getText() != null && ed_pwd_login.getText().length() > 0) {
                JCAuthorizationManager.getInstance().signIn(ed_email_login.getText().toString(), ed_pwd_login.getText().toString(), this);
                // Loading starts once the request is out; didSignIn stops it only on error.
                startLoading();
            } else {
                showMsg(R.string.error_invalid_input);
            }
        } else if (v.getId() == R.id.lo_btn_forget_pwd) {
            showforgetPwdDialog();
        } else if (v.getId() == R.id.tv_register) {
            // Full registration is handed to MineActivity with isFromCheckOut set to true; this
            // screen stays open underneath.
            Intent intent = new Intent(this, MineActivity.class);
            intent.putExtra("isFromCheckOut", true);
            startActivity(intent);
        } else if (v.getId() == R.id.btn_guest_continue) {
            if (isChecked) {
                if (ed_email_register != null && ed_pwd_register != null && isRegisterInputValid()) {
                    startLoading();
                    // The account check replies to this inline listener, not to the activity, so
                    // its didSignIn is separate from the sign-in handler below. An empty error
                    // message means the email is free to register.
                    JCAuthorizationManager.getInstance().checkUserNameIfRegistered(ed_email_register.getText().toString(), new JCAuthorizationManager.JCAuthorizationManagerListener() {
                        @Override
                        public void didSignIn(Error error) {
                            stopLoading();
                            if (error.getMessage().isEmpty()) {
                                // No account is created here; the register type, email and
                                // password are only stored in the shared checkoutData.
                                RendavioApplication.checkoutData.type = JCCheckoutHelper.JCCheckoutType.kCheckoutType_Register;
                                RendavioApplication.checkoutData.email = ed_email_register.getText().toString();
                                RendavioApplication.checkoutData.password = ed_pwd_register.getText().toString();
                                Intent shippingInfoIntent = new Intent(BillLoginActivity.this, ShippingInfoActivity.class);
                                startActivity(shippingInfoIntent);
                            } else {
                                showMsg(R.string.acc_exist);
                            }
                        }

                        @Override
                        public void didSignUp(Error error) {

                        }

                        @Override
                        public void didSignOut(Error error) {

                        }

                        @Override
                        public void didVerify(boolean isRegistered, Error error) {

                        }

                        @Override
                        public void didForgetPassword(Error error) {

                        }

                        @Override
                        public void didFailedToConnect(Error error) {
                            stopLoading();
                            // A network failure on the account check stops loading and shows the
                            // network message.
                            showMsg(R.string.error_network);
                        }
                    });
                }
            } else {
                // Guest route: only a present, well-formed email is needed.
                if (ed_email_register.getText() != null && ed_email_register.getText().length() > 0) {
                    if (!JCHelper.isValidEmail(ed_email_register.getText().toString())) {
                        showMsg(R.string.error_invalid_sign_in);
                        return;
                    }
                    RendavioApplication.checkoutData.type = JCCheckoutHelper.JCCheckoutType.kCheckoutType_Guest;
                    RendavioApplication.checkoutData.email = ed_email_register.getText().toString();
                    // checkoutData is shared, so the password is cleared to keep one from an
                    // earlier register attempt out of a guest checkout.
                    RendavioApplication.checkoutData.password = null;
                    Intent shippingInfoIntent = new Intent(this, ShippingInfoActivity.class);
                    startActivity(shippingInfoIntent);
                } else {
                    showMsg(R.string.email_empty);
                }
            }
        }
        // Runs after every branch except the invalid guest email, whose return skips it.
        super.onClick(v);
    }

    @Override
    public void didSignIn(Error error) {
        // Any non-null error counts as bad credentials.
        if (error != null) {
            showMsg(R.string.invalid_login);
            stopLoading();
        } else {
            // The customer type is set before the customer fetch, whatever that fetch returns.
            RendavioApplication.checkoutData.type = JCCheckoutHelper.JCCheckoutType.kCheckoutType_Customer;
            JCCustomerManager.getInstance().getCustomer(JCAuthorizationManager.getInstance().getOAuth().customerId, new JCCustomerManager.JCCustomerManagerListener() {
                @Override
                public void didGetCustomer(JCCustomer customer, Error error) {
                    // The customer is stored even when null, and customerId is copied only when
                    // one came back. The OAuth save and the cart lookup run either way. getCartId
                    // answers in this activity's didGetCartId.
                    RendavioApplication.customer = customer;
                    if (RendavioApplication.customer != null) {
                        RendavioApplication.checkoutData.customerId = RendavioApplication.customer.customerId;
                    }
                    JCHelper.saveOAuth(getApplicationContext(), JCAuthorizationManager.getInstance().getOAuth());
                    JCCartManager.getInstance().getCartId(BillLoginActivity.this);
                }

                @Override
                public void didUpdateCustomer(Error error) {

                }

                @Override
                public void didGetAddresses(ArrayList<JCAddress> addresses, Error error) {

                }

                @Override
                public void didFailedToConnect(Error error) {

                }

                @Override
                public void didSetAddress(Error error) {

                }
            });
        }
    }

    @Override
    public void didSignUp(Error error) {

    }

    @Override
    public void didVerify(boolean isRegistered, Error error) {

    }

    @Override
    public void didSignOut(Error error) {

    }

    /**
     * One method answers connection failures from every manager this activity listens to. It
     * replaces the base class handler, which stops loading and shows a message, with an empty one.
     */
    @Override
    public void didFailedToConnect(Error error) {

    }

    @Override
    public void didForgetPassword(Error error) {
        // A null error means the reset email was sent; any error shows the network message.
        if (error == null) {
            showMsg(R.string.forget_pwd);
        } else {
            showMsg(R.string.error_network);
        }
    }

    @Override
    public void didGetCartId(int cartId, Error error) {
        // The error argument is not checked. The guest cart is merged into the customer's cart,
        // for example mergeCart(12, 5) when the customer cart is 12 and the guest cart is 5.
        RendavioApplication.checkoutData.cartId = cartId;
        JCCartManager.getInstance().mergeCart(cartId, JCCartManager.getInstance().getGuestCartId(), this);
    }

    @Override
    public void didMergeCart(Error error) {
        // Shipping info opens whatever error the merge reports.
        moveToShippingInfo();
    }

    @Override
    public void useOnClick(String outputString) {
        // An empty input shows email_empty, and an invalid email shows an error but keeps the
        // dialog. A valid email sends the reset with this activity as listener, so
        // didForgetPassword gets the result. The dialog reference is then cleared so the next tap
        // builds a new one.
        if (outputString != null && outputString.length() > 0) {
            if (!JCHelper.isValidEmail(outputString)) {
                showMsg(R.string.error_invalid_sign_in);
            } else {
                JCAuthorizationManager.getInstance().forgetPassword(outputString, this);
                forgetPwdDialog = null;
            }
        } else {
            showMsg(R.string.email_empty);
        }
    }

    @Override
    public void closeOnClick() {

    }

}
