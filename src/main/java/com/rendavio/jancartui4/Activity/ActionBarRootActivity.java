/*
 * Base activity that the app's screens extend to share a custom action bar, a fragment container,
 * a loading dialog, message dialogs and a timed alert bar. setupActionBar inflates the bar, wires
 * each button to onClick, then picks a per-screen variant by testing the runtime class of
 * currentActivity; each variant hides all buttons and then shows its own set. Clicks start the
 * mine or cart activity, or call overridable hooks for back, close, edit and address book. The
 * active flag, raised in onStart and onResume and lowered in onPause and onStop, gates the message
 * dialogs and the alert bar.
 */
package com.rendavio.jancartui4.Activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rendavio.jancartui4.Fragment.Dialog.JCLoadingDialogFragment;
import com.rendavio.jancartui4.Fragment.Dialog.MsgAlertDialog;
import com.rendavio.jancartui4.Fragment.MineLoginFragment;
import com.rendavio.jancartui4.Fragment.MineMenuFragment;
import com.rendavio.jancartui4.Fragment.MineRegisterFragment;
import com.rendavio.jancartui4.R;

/**
 * Implements OnClickListener itself, so one onClick serves every action bar view registered in
 * setupActionBar.
 */
public class ActionBarRootActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * Values returned by getFragmentType for the fragment in menu_container; any other fragment,
     * or none, maps to kFragmentType_Unknown.
     */
    public enum JCFragmentType {
        kFragmentType_Unknown, kFragmentType_Mine_menu, kFragmentType_Mine_register, kFragmentType_Mine_log_in
    }

    public enum JCRefreshType {
        kRefreshType_None, kRefreshType_Reload, kRefreshType_GetMore, kRefreshType_NoMore
    }

    /**
     * Set to true by every onClick, including clicks that match no case, and cleared in onPause,
     * so it is false whenever the activity comes back to the foreground.
     */
    boolean buttonLock = false;

    public enum JCApplicationSetupStep {
        kApplicationSetupStep_Start,
        kApplicationSetupStep_SignIn,
        kApplicationSetupStep_GetCurrency,
        kApplicationSetupStep_GetStore,
        kApplicationSetupStep_Complete
    }

    public enum JCFragmentTransitionType {
        kFragmentTransitionType_Unknown,
        kFragmentTransitionType_ToTop,
        kFragmentTransitionType_LeftToCenter,
        kFragmentTransitionType_RightToCenter
    }

    public static final String CATEGORY_ID = "categoryid";
    public static final String CATEGORY_NAME = "categoryname";
    public static final String PRODUCT_ID = "productid";
    public static final String KEYWORD = "keyword";
    public static final String NEWS_MODE = "newsmode";
    public static final String READ_MODE = "readmode";
    public static final String CATEGORY_COUNT = "categorycount";

    /**
     * Holds only the dialog built by the latest showMsg call; each call replaces it.
     */
    private MsgAlertDialog msgDialog;
    /**
     * Filled lazily by getStringFromRes and null until its first call.
     */
    Resources resources;
    /**
     * Drives the screen choice in setupActionBar; when it is null no instanceof test matches, so
     * no variant runs and the buttons keep the visibility given by the inflated layout.
     */
    Activity currentActivity;
    /**
     * Non-null from startLoading until stopLoading, and doubles as the already-loading flag.
     */
    private JCLoadingDialogFragment loadingDialogFragment;

    /**
     * Looked up lazily in showAlert from the activity's layout, then reused by dismissAlert.
     */
    protected LinearLayout alertView;

    ViewGroup btn_mine;
    ViewGroup btn_cart;
    ViewGroup btn_back;
    ViewGroup btn_close;
    ViewGroup btn_editCart;
    ViewGroup btn_address_book;
    ImageButton icon;
    public TextView mTitleTextView;

    /**
     * Milliseconds the alert bar stays fully shown between the end of its show animation and the
     * start of dismissAlert.
     */
    private final int ALERT_DURATION = 3000;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so the delayed hide runs on the UI thread; it serves only the alert bar, which lets
     * showAlert clear all its pending work at once.
     */
    private final Handler alertHandler = new Handler();

    protected boolean active = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    protected void onStart() {

        // Raised already in onStart, so dialogs and alerts may also appear between onStart and
        // onResume.
        active = true;
        super.onStart();
    }

    @Override
    protected void onRestart() {

        super.onRestart();
    }

    @Override
    protected void onResume() {

        active = true;
        super.onResume();
    }

    @Override
    protected void onPause() {

        // Lowered on pause so showMsg and showAlert stop opening dialogs or animations once the
        // activity leaves the foreground.
        active = false;
        buttonLock = false;
        super.onPause();
    }

    @Override
    protected void onStop() {

        active = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * The Resources object is fetched once and reused; getString throws
     * Resources.NotFoundException for an unknown id.
     */
    protected String getStringFromRes(int res) {

        if (resources == null)
            resources = getResources();
        return resources.getString(res);
    }

    /**
     * Must run before any setupActionBarFor method or hideAllButton, since those read the button
     * fields assigned here and would throw NullPointerException while they are null.
     */
    protected void setupActionBar() {

        // Uses the framework action bar; home and title are turned off so only the custom layout
        // shows.
        final ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        // Inflated with a null parent, so the layout root's own layout params are not applied.
        View mCustomView = LayoutInflater.from(this)
                .inflate(R.layout.view_actionbar_layout, null);
        mTitleTextView = (TextView) mCustomView.findViewById(R.id.actionbar_title);
        // Starts blank; variants that set no title (main, product, news, webview, payment result)
        // keep it empty.
        mTitleTextView.setText("");

        icon = (ImageButton) mCustomView.findViewById(R.id.actionbar_icon);
        icon.setOnClickListener(this);

        btn_mine = (ViewGroup) mCustomView.findViewById(R.id.mine);
        btn_mine.setOnClickListener(this);
        btn_cart = (ViewGroup) mCustomView.findViewById(R.id.cart);
        btn_cart.setOnClickListener(this);
        btn_back = (ViewGroup) mCustomView.findViewById(R.id.back);
        btn_back.setOnClickListener(this);
        btn_close = (ViewGroup) mCustomView.findViewById(R.id.close);
        btn_close.setOnClickListener(this);
        btn_editCart = (ViewGroup) mCustomView.findViewById(R.id.edit);
        btn_editCart.setOnClickListener(this);
        btn_address_book = (ViewGroup) mCustomView.findViewById(R.id.address_book);
        btn_address_book.setOnClickListener(this);

        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);
        // Tests run top to bottom and the first match wins; ProductListViewActivity and
        // ProductDetailActivity share one variant, as do ConfirmPaymentActivity and
        // BillLoginActivity.
        if (currentActivity instanceof MainFlowActivity)
            setupActionBarForMain();
        else if (currentActivity instanceof MineActivity)
            setupActionBarForMine();
        else if (currentActivity instanceof CartActivity)
            setupActionBarForCart();
        else if (currentActivity instanceof ProductListViewActivity || currentActivity instanceof ProductDetailActivity)
            setupActionBarForProduct();
        else if (currentActivity instanceof ShippingInfoActivity)
            setupActionBarForAddress();
        else if (currentActivity instanceof ConfirmPaymentActivity || currentActivity instanceof BillLoginActivity)
            setupActionBarForBill();
        else if (currentActivity instanceof NewsDetailActivity)
            setupActionBarForNews();
        else if (currentActivity instanceof WishlistActivity)
            setupActionBarForFav();
        else if (currentActivity instanceof PaymentResultActivity)
            setupActionBarForPaymentResult();
        else if (currentActivity instanceof MyInfoActivity)
            setupActionBarForMyInfo();
        else if (currentActivity instanceof MyOrderActivity)
            setupActionBarForMyOrder();
        else if (currentActivity instanceof OrderDetailActivity)
            setupActionBarForOrderDetail();
        else if (currentActivity instanceof WebviewActivity)
            setupActionBarForWebview();
    }

    /**
     * Each variant calls hideAllButton first, so the visible set is exactly the buttons it turns
     * on afterwards; here only back remains.
     */
    protected void setupActionBarForWebview() {
        hideAllButton();
        btn_back.setVisibility(View.VISIBLE);
    }

    /**
     * Setting the title before hideAllButton is harmless, because hideAllButton touches only the
     * buttons and the icon.
     */
    protected void setupActionBarForOrderDetail() {
        mTitleTextView.setText(getStringFromRes(R.string.tv_order_detail));
        hideAllButton();
        btn_back.setVisibility(View.VISIBLE);
    }

    /**
     * The only variant showing the address book button, whose click reaches addressButtonAction.
     */
    protected void setupActionBarForAddress() {
        mTitleTextView.setText(getStringFromRes(R.string.checkout));
        hideAllButton();
        btn_address_book.setVisibility(View.VISIBLE);
        btn_back.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the edit button, whose click reaches editButtonAction.
     */
    protected void setupActionBarForMyInfo() {
        mTitleTextView.setText(getStringFromRes(R.string.my_info));
        hideAllButton();
        btn_back.setVisibility(View.VISIBLE);
        btn_editCart.setVisibility(View.VISIBLE);
    }

    protected void setupActionBarForMyOrder() {
        mTitleTextView.setText(getStringFromRes(R.string.my_order));
        hideAllButton();
        btn_back.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the bar with no button and no title.
     */
    protected void setupActionBarForPaymentResult() {
        hideAllButton();

    }

    protected void setupActionBarForNews() {
        hideAllButton();
        btn_back.setVisibility(View.VISIBLE);
        btn_cart.setVisibility(View.VISIBLE);
    }

    /**
     * The only variant that shows the icon and the mine button; icon clicks fall into the default
     * case of onClick.
     */
    protected void setupActionBarForMain() {
        hideAllButton();
        btn_mine.setVisibility(View.VISIBLE);
        btn_cart.setVisibility(View.VISIBLE);
        icon.setVisibility(View.VISIBLE);
    }

    protected void setupActionBarForProduct() {
        hideAllButton();
        btn_back.setVisibility(View.VISIBLE);
        btn_cart.setVisibility(View.VISIBLE);
    }

    /**
     * Cart and mine show close instead of back; by default both end in onBackPressed.
     */
    protected void setupActionBarForCart() {
        mTitleTextView.setText(getStringFromRes(R.string.cart));
        hideAllButton();
        btn_close.setVisibility(View.VISIBLE);
        btn_editCart.setVisibility(View.VISIBLE);
    }

    protected void setupActionBarForMine() {

        mTitleTextView.setText(getStringFromRes(R.string.mine));
        hideAllButton();
        btn_close.setVisibility(View.VISIBLE);
    }

    protected void setupActionBarForBill() {
        mTitleTextView.setText(getStringFromRes(R.string.checkout));
        hideAllButton();
        btn_back.setVisibility(View.VISIBLE);
    }

    protected void setupActionBarForFav() {
        mTitleTextView.setText(getStringFromRes(R.string.favorite));
        hideAllButton();
        btn_back.setVisibility(View.VISIBLE);
    }

    /**
     * GONE rather than INVISIBLE, so hidden buttons take no space in the bar.
     */
    protected void hideAllButton() {
        btn_mine.setVisibility(View.GONE);
        btn_cart.setVisibility(View.GONE);
        btn_back.setVisibility(View.GONE);
        btn_close.setVisibility(View.GONE);
        btn_editCart.setVisibility(View.GONE);
        btn_address_book.setVisibility(View.GONE);
        icon.setVisibility(View.GONE);
    }

    /**
     * Returns null when menu_container holds no fragment or the layout has no such container.
     */
    protected Fragment getFragment() {

        return getSupportFragmentManager().findFragmentById(R.id.menu_container);
    }

    protected void setActionBarTitle(String title) {
        try {
            final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            // Reads the title that setupActionBar installed in the custom view. A missing action
            // bar or custom view ends in a swallowed NullPointerException, so the title silently
            // stays unchanged.
            TextView view = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);
            view.setText(title);
        } catch (NullPointerException e) {

        }
    }

    /**
     * Default behaviour of the back button; a subclass can override it to change what back does.
     */
    protected void backButtonAction() {

        onBackPressed();
    }

    /**
     * Checks the fragment against three classes in order; e.g. a MineLoginFragment yields
     * kFragmentType_Mine_log_in, while null or any other class yields kFragmentType_Unknown.
     */
    protected JCFragmentType getFragmentType() {

        Fragment frg = getFragment();
        if (frg != null) {
            if (frg instanceof MineMenuFragment)
                return JCFragmentType.kFragmentType_Mine_menu;
            else if (frg instanceof MineLoginFragment)
                return JCFragmentType.kFragmentType_Mine_log_in;
            else if (frg instanceof MineRegisterFragment)
                return JCFragmentType.kFragmentType_Mine_register;
        }

        return JCFragmentType.kFragmentType_Unknown;
    }

    /**
     * Replaces whatever sits in menu_container. A non-null tagName adds the replace to the back
     * stack under that name so back restores the previous fragment; a null tagName leaves no
     * entry. commit runs asynchronously, so getFragment may still return the old fragment right
     * after this call.
     */
    protected void pushToStack(Fragment fragment, String tagName) {

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (transaction.isEmpty()) {
            transaction.replace(R.id.menu_container, fragment);
            if (tagName != null)
                transaction.addToBackStack(tagName);
            transaction.commit();
        }
    }

    @Override
    public void onClick(View v) {

        buttonLock = true;
        switch (v.getId()) {
            case R.id.mine:

                // The new screen slides in from the right while this one slides out to the left;
                // overridePendingTransition has to follow startActivity to apply to it.
                Intent mineIntent = new Intent(currentActivity, MineActivity.class);
                startActivity(mineIntent);
                overridePendingTransition(R.anim.animation_transition_type_from_right_to_center, R.anim.animation_transition_type_from_center_to_left);

                break;

            case R.id.cart:

                Intent cartIntent = new Intent(currentActivity, CartActivity.class);
                startActivity(cartIntent);
                overridePendingTransition(R.anim.animation_transition_type_from_right_to_center, R.anim.animation_transition_type_from_center_to_left);
                break;

            case R.id.back:
                backButtonAction();
                break;

            case R.id.close:
                closeButtonAction();
                break;

            // Edit and address book call hooks that are empty in this class, so these clicks do
            // nothing unless a subclass overrides them.
            case R.id.edit:
                editButtonAction();
                break;
            case R.id.address_book:

                addressButtonAction();
                break;

            // The action bar icon lands here, as its id has no case.
            default:
                break;
        }
    }

    protected void closeButtonAction() {
        onBackPressed();
    }

    protected void editButtonAction() {

    }

    protected void addressButtonAction() {

    }

    /**
     * Only one loading dialog exists at a time: while the field is set, further calls do nothing,
     * so each startLoading needs a stopLoading before another dialog can show. Unlike the message
     * dialogs, it ignores the active flag.
     */
    public void startLoading() {

        if (loadingDialogFragment == null) {
            loadingDialogFragment = new JCLoadingDialogFragment();
            loadingDialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fullpagedialog);
            loadingDialogFragment.show(getSupportFragmentManager().beginTransaction(),
                    "JCLoadingDialogFragment", true);
        }
    }

    public void stopLoading() {

        if (loadingDialogFragment != null) {
            // dismissAllowingStateLoss also works after the activity state has been saved, where a
            // plain dismiss throws IllegalStateException; clearing the field lets the next
            // startLoading build a fresh dialog.
            loadingDialogFragment.dismissAllowingStateLoss();
            loadingDialogFragment = null;
        }
    }

    /**
     * Resolves the string only while active, then hands off to showAlert(String), which checks
     * active again.
     */
    protected void showAlert(int resId) {

        if (active && getResources() != null) {
            showAlert(getString(resId));
        }
    }

    public void showMsg(int resId) {

        if (active && getResources() != null) {
            showMsg(getString(resId));
        }
    }

    /**
     * Builds a new MsgAlertDialog on each call, shown under the tag msgDialog; does nothing while
     * inactive.
     */
    public void showMsg(String title) {

        if (active) {
            msgDialog = new MsgAlertDialog(title);
            msgDialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fullpagedialog);
            if (!msgDialog.isAdded()) {
                msgDialog.show(getSupportFragmentManager().beginTransaction(),
                        "msgDialog", true);
            }
        }
    }

    /**
     * Same as showMsg(String) but passes the listener to the dialog; unlike showMsg(int) it has no
     * getResources check.
     */
    public void showMsg(int resId, MsgAlertDialog.MsgAlertListener listener) {

        if (active) {
            msgDialog = new MsgAlertDialog(getString(resId), listener);
            msgDialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fullpagedialog);
            if (!msgDialog.isAdded()) {
                msgDialog.show(getSupportFragmentManager().beginTransaction(),
                        "msgDialog", true);
            }
        }
    }

    // Shows the alert bar, then hides it again after ALERT_DURATION ms
    protected void showAlert(String title) {

        if (active) {
            // Looked up on first use; if the current layout has no alert_view the call does
            // nothing and the lookup repeats next time.
            if (alertView == null) {
                alertView = (LinearLayout) findViewById(R.id.alert_view);
            }
            if (alertView != null) {
                // A hide still pending from an earlier alert is cancelled, so it can't cut this
                // one short.
                alertHandler.removeCallbacksAndMessages(null);
                alertView.setVisibility(View.VISIBLE);
                TextView titleTextView = (TextView) alertView.findViewById(R.id.title_text_view);
                titleTextView.setText(title);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.alert_show);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        // The countdown starts only when the show animation ends; with a 300 ms
                        // show animation, the hide begins about 3300 ms after showAlert.
                        alertHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                dismissAlert();
                            }
                        }, ALERT_DURATION);
                    }
                });
                alertView.startAnimation(animation);
            }
        }
    }

    /**
     * Plays the dismiss animation and only then sets GONE, so the bar stays laid out while it
     * animates away; before any alert has found alertView it does nothing.
     */
    protected void dismissAlert() {
        if (alertView != null) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.alert_dismiss);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    alertView.setVisibility(View.GONE);
                }
            });
            alertView.startAnimation(animation);
        }
    }
}
