/*
 * Shows the shopping cart in a pull-to-refresh list and lets the user edit or delete items, apply
 * or remove reward points and a coupon, and start checkout. Loading runs through a callback chain.
 * getCart first asks the cart manager for a cart id when none is held, didGetCartId stores it and
 * calls getCart again, and didGetCart fills the totals, the buttons and a fresh adapter. Point,
 * coupon and update calls end in callbacks that call getCart again, so the screen is redrawn from
 * the server's cart. Edit mode runs in a support ActionMode, and the isActionModeSaved flag
 * decides at its end whether pending item edits are sent as an update or discarded.
 */
package com.rendavio.jancartui4.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rendavio.jancartapi.Helper.JCAccountHelper;
import com.rendavio.jancartapi.Manager.JCAuthorizationManager;
import com.rendavio.jancartapi.Manager.JCCartManager;
import com.rendavio.jancartapi.Manager.JCProductManager;
import com.rendavio.jancartapi.Model.JCAttribute;
import com.rendavio.jancartapi.Model.JCBundleOption;
import com.rendavio.jancartapi.Model.JCBuyRequest;
import com.rendavio.jancartapi.Model.JCCart;
import com.rendavio.jancartapi.Model.JCChoice;
import com.rendavio.jancartapi.Model.JCFilter;
import com.rendavio.jancartapi.Model.JCOption;
import com.rendavio.jancartapi.Model.JCPaymentMethod;
import com.rendavio.jancartapi.Model.JCProduct;
import com.rendavio.jancartapi.Model.JCShippingMethod;
import com.rendavio.jancartui4.Adapter.CartAdapter;
import com.rendavio.jancartui4.Fragment.Dialog.PointDialog;
import com.rendavio.jancartui4.Fragment.Dialog.UseDialog;
import com.rendavio.jancartui4.Helper.JCCheckoutHelper;
import com.rendavio.jancartui4.Helper.JCCurrencyHelper;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.extendapi.PointManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartActivity extends OptionRootActivity implements JCCartManager.JCCartManagerListener,
        CartAdapter.JCCartListAdapterListener, View.OnClickListener, PointManager.PointListener,
        JCCartManager.JCCouponListener, UseDialog.UseDialogListener {
    /**
     * Point balance reported by didGetPoint; it is read only when the points dialog is first
     * built.
     */
    private int points;
    /**
     * Last cart returned by didGetCart; updateItems and deleteItems look up buy requests in its
     * item list, and it is cleared on a fetch error and in onStop.
     */
    private JCCart cart;
    /**
     * Zero or less means no cart id is known yet, so getCart asks for one before fetching the
     * cart; useOnClick sends a coupon only when this is positive.
     */
    private int cartId;
    private CartAdapter adapter;
    private TextView priceTextView;
    private TextView itemCountTextView;
    private ActionMode actionMode = null;
    ArrayList<JCCart.JCCartItem> cartItem;
    Button btn_bottom;
    PullToRefreshListView list_product_cart;
    ListView list_product_cart_view;
    Button btn_point;
    Button btn_coupon;
    ViewGroup lo_btn_bottom;
    ViewGroup lo_button;
    ViewGroup lo_price;
    ViewGroup lo_used_point;
    ViewGroup lo_discount_saved;
    ViewGroup lo_discount;
    ViewGroup lo_product_num;
    ViewGroup lo_subtotal;
    ViewGroup lo_cart_info;
    View[] viewTotal = {lo_price, lo_discount, lo_subtotal, lo_discount_saved, lo_used_point};
    TextView tv_used_point;
    TextView tv_final_total_currency;
    TextView tv_discount_save;
    TextView tv_discount;
    TextView tv_subtotal;
    TextView tv_subtotal_currency;
    TextView tv_discount_currency;
    TextView tv_product_num;
    TextView tv_all_price_currency;
    View under_head_line;
    PointDialog pointDialog;
    UseDialog couponDialog;
    /**
     * Coupon code currently applied to the cart, taken from didGetCart; setCoupon sends it back
     * when cancelling.
     */
    private String couponCode;
    /**
     * True while the cart carries a coupon; it makes the coupon button cancel instead of opening
     * the entry dialog. A null coupon_code in didGetCart leaves it unchanged.
     */
    public boolean isSetCoupon;

    /* coupon */
    EditText ed_coupon;

    UseDialog deleteConfirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view and views must exist before isLogined, which sets the point button's
        // visibility.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        setupActionBar();
        setupView();

        isLogined();
        this.active = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.active = true;
        // With a valid login and rows already shown, the old rows are cleared before the fresh
        // fetch replaces them.
        if (JCAuthorizationManager.getInstance().isValidOAuth() && adapter != null
                && adapter.getCount() > 0)
            adapter.clear();
        // Runs on every start; because onStop clears cartId, this normally begins with a cart id
        // lookup.
        getCart();
    }

    @Override
    protected void setupActionBar() {
        currentActivity = this;
        super.setupActionBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Finishing the mode runs onDestroyActionMode, which saves or discards pending edits
        // before the screen goes away.
        if (actionMode != null)
            actionMode.finish();

        // Clearing the id and cart forces the next getCart to resolve the cart id again, e.g.
        // onStart then calls getCartId, didGetCartId stores the id, and getCart fetches the cart.
        cartId = 0;
        cart = null;
    }

    /**
     * Shows the point button only with a valid OAuth session and reports that state; it runs on
     * create, on each cart result and on checkout.
     */
    private Boolean isLogined() {
        Boolean isLogined = false;
        if (JCAuthorizationManager.getInstance().isValidOAuth()) {
            btn_point.setVisibility(View.VISIBLE);
            isLogined = true;
        } else {
            btn_point.setVisibility(View.GONE);
        }

        return isLogined;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.animation_transition_type_from_left_to_center,
                R.anim.animation_transition_type_from_center_to_right);
    }

    private void setupView() {
        btn_coupon = (Button) findViewById(R.id.btn_coupon);
        btn_point = (Button) findViewById(R.id.btn_point);
        btn_bottom = (Button) findViewById(R.id.btn_bottom);
        under_head_line = findViewById(R.id.under_head_line);
        lo_used_point = (ViewGroup) findViewById(R.id.lo_used_point);
        lo_discount_saved = (ViewGroup) findViewById(R.id.lo_discount_saved);
        lo_subtotal = (ViewGroup) findViewById(R.id.lo_subtotal);
        lo_btn_bottom = (ViewGroup) findViewById(R.id.lo_btn_bottom);
        lo_discount = (ViewGroup) findViewById(R.id.lo_discount);
        lo_button = (ViewGroup) findViewById(R.id.lo_button);
        lo_price = (ViewGroup) findViewById(R.id.lo_price);
        lo_cart_info = (ViewGroup) findViewById(R.id.lo_cart_info);
        lo_product_num = (ViewGroup) findViewById(R.id.lo_product_num);

        btn_bottom.setText(getStringFromRes(R.string.btn_pay_now));

        btn_bottom.setOnClickListener(this);
        btn_point.setOnClickListener(this);
        btn_coupon.setOnClickListener(this);

        cartItem = new ArrayList<JCCart.JCCartItem>();
        list_product_cart = (PullToRefreshListView) findViewById(R.id.list_product_cart);
        // The footer is added without data and as not selectable, so taps on it carry no cart
        // item.
        list_product_cart_view = list_product_cart.getRefreshableView();
        list_product_cart_view.addFooterView(
                getLayoutInflater().inflate(R.layout.view_option_footer, null), null, false);

        priceTextView = (TextView) findViewById(R.id.tv_final_total);
        itemCountTextView = (TextView) findViewById(R.id.tv_product_num);
        tv_used_point = (TextView) findViewById(R.id.tv_used_point);
        tv_discount_save = (TextView) findViewById(R.id.tv_discount_save);
        tv_subtotal = (TextView) findViewById(R.id.tv_subtotal);
        tv_discount = (TextView) findViewById(R.id.tv_discount);
        tv_discount_currency = (TextView) findViewById(R.id.tv_discount_currency);
        tv_final_total_currency = (TextView) findViewById(R.id.tv_final_total_currency);
        tv_subtotal_currency = (TextView) findViewById(R.id.tv_subtotal_currency);

        // Built over the empty cartItem list; didGetCart later replaces it with an adapter over
        // the fetched items.
        adapter = new CartAdapter(CartActivity.this, cartItem);
        list_product_cart.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getCart();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling up loads nothing; it only ends the refresh animation.
                list_product_cart.onRefreshComplete();
            }
        });

        list_product_cart.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside edit mode a tap opens the product in read mode. Inside edit mode it
                // toggles the row's selection. The adapter index is taken as the list position
                // minus one, e.g. position 3 maps to item 2.
                if (actionMode == null) {
                    JCCart.JCCartItem cartItem = adapter.getItem(position - 1);
                    Intent productDetailIntent = new Intent(CartActivity.this,
                            ProductDetailActivity.class);
                    productDetailIntent.putExtra("readmode", true);
                    productDetailIntent.putExtra("productid", cartItem.getItem().productId);
                    startActivity(productDetailIntent);
                } else {
                    if (adapter != null) {
                        if (adapter.getSelectedIndexSet().contains(position - 1))
                            adapter.removeSelectedIndex(position - 1);
                        else
                            adapter.addSelectedIndex(position - 1);

                        // Keeps the action bar title equal to the number of selected rows after
                        // each toggle.
                        setActionModeTitle(adapter.getSelectedIndexSet().size());
                    }
                }
            }
        });

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;

        // A back key release during edit mode is consumed here: the mode is finished unsaved, so
        // pending edits are cancelled and the activity is not closed.
        if (actionMode != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            isActionModeSaved = false;
            actionMode.finish();
        } else {
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    /**
     * Writes the count into the custom title view of the action mode; when there is no action mode
     * or custom view, the NullPointerException is swallowed and nothing changes.
     */
    protected void setActionModeTitle(int numOfSelection) {
        try {
            TextView textView = (TextView) actionMode.getCustomView().findViewById(
                    R.id.title_text_view);
            textView.setText(String.format("%d %s", numOfSelection,
                    getString(R.string.cart_list_selected)));
        } catch (NullPointerException e) {
            ;
        }
    }

    public CartAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void editButtonAction() {
        super.editButtonAction();
        // Edit mode starts only when there are rows; an empty cart shows a message instead.
        if (adapter.getCount() != 0) {
            lo_cart_info.setVisibility(View.GONE);
            lo_product_num.setVisibility(View.GONE);

            // The cart info and item count rows are hidden here and shown again in
            // onDestroyActionMode.
            actionMode = startSupportActionMode(mActionModeCallback);
            actionMode.setCustomView(getLayoutInflater().inflate(R.layout.view_actionbar_title,
                    null));
            // The title is set to 1 because the first row is selected by default just below.
            setActionModeTitle(1);
            adapter.setActionMode(true);
            adapter.addSelectedIndex(0); // make first item selected
            adapter.notifyDataSetChanged();
        } else {
            showMsg(getString(R.string.empty_cart));
        }
    }

    /**
     * Callbacks of the edit mode. Creating it locks pull-to-refresh and hides the bottom buttons,
     * and destroying it restores both.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.cart_list_context_menu, menu);
            // Pull-to-refresh is disabled so a refetch cannot replace the adapter while its
            // selections and pending edits are in use.
            list_product_cart.setMode(PullToRefreshBase.Mode.DISABLED);
            lo_btn_bottom.setVisibility(View.INVISIBLE);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Nothing in the menu changes after creation, so false is returned.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.menu_refresh) {
                // The refresh item leaves edit mode without saving, so pending quantity changes
                // are rolled back.
                isActionModeSaved = false;
                actionMode.finish();
            } else if (item.getItemId() == R.id.menu_delete) {
                showDeleteConfirmDialog();
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            lo_btn_bottom.setVisibility(View.VISIBLE);
            lo_cart_info.setVisibility(View.VISIBLE);
            lo_product_num.setVisibility(View.VISIBLE);

            list_product_cart.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            // A finish that went through no path clearing the flag saves edits with updateItems.
            // Back key, refresh item and the delete dialog clear it, which makes the adapter roll
            // back quantity changes instead. updateItems reads the adapter's pending requests, so
            // it runs before adapter.reset().
            if (isActionModeSaved) {
                updateItems();
            } else {
                adapter.cancelQtyChange();
            }
            adapter.reset();
            // The flag goes back to true so the next edit session saves by default.
            isActionModeSaved = true;
            actionMode = null;
        }
    };

    /**
     * True means that ending the action mode sends pending item edits; false means they are
     * discarded. It is read and reset in onDestroyActionMode.
     */
    private boolean isActionModeSaved = true;

    /**
     * Builds the delete confirmation once, with its own listener, and shows it only when it is not
     * already added, so repeated taps do not stack dialogs.
     */
    private void showDeleteConfirmDialog() {
        if (deleteConfirmDialog == null) {
            deleteConfirmDialog = new UseDialog(
                    new UseDialog.UseDialogListener() {

                        @Override
                        public void useOnClick(String output) {
                            // Confirm clears the saved flag so that, once deleteItems has sent the
                            // removal, ending the mode does not also send quantity edits. With no
                            // selection deleteItems returns false and the mode stays open.
                            isActionModeSaved = false;
                            if (deleteItems()) {
                                actionMode.finish();
                            }
                        }

                        @Override
                        public void closeOnClick() {
                            // Cancel leaves edit mode and discards the pending edits.
                            isActionModeSaved = false;
                            actionMode.finish();
                        }
                    }, getResources().getString(R.string.cart_item_delete_confirm),
                    getResources().getString(R.string.btn_confirm),
                    getResources().getString(R.string.tv_cancel));
        }
        deleteConfirmDialog.setStyle(android.support.v4.app.DialogFragment.STYLE_NO_FRAME,
                R.style.fullpagedialog);
        if (!deleteConfirmDialog.isAdded()) {
            deleteConfirmDialog.show(getSupportFragmentManager(), "deleteConfirmDialog");
        }
    }

    /**
     * The coupon dialog reports back to this activity through useOnClick and closeOnClick. The
     * extra true argument in its constructor is passed through unchanged.
     */
    private void showCouponDialog() {
        if (couponDialog == null) {
            couponDialog = new UseDialog(this, getStringFromRes(R.string.coupon_enter),
                    getStringFromRes(R.string.btn_use), getStringFromRes(R.string.tv_close), true);
        }
        couponDialog.setStyle(android.support.v4.app.DialogFragment.STYLE_NO_FRAME,
                R.style.fullpagedialog);
        if (!couponDialog.isAdded()) {
            couponDialog.show(getSupportFragmentManager(), "couponDialog");
        }
    }

    /**
     * The loading indicator starts here and is stopped by the callbacks at the end of the chain,
     * such as didGetCart, didGetCartId with no cart, or didFailedToConnect.
     */
    private void getCart() {
        startLoading();
        if (cartId <= 0) {
            JCCartManager.getInstance().getCartId(this);
        } else {
            JCCartManager.getInstance().getCart(cartId, this);
        }
    }

    /**
     * The coupon button works as a toggle. With a coupon set it asks the server to cancel it, and
     * without one it opens the entry dialog.
     */
    private void setCoupon() {
        if (isSetCoupon) {
            if (couponCode != null) {
                startLoading();
                JCCartManager.getInstance().cancelCoupon(cartId, couponCode, this);
            }
        } else {
            showCouponDialog();
        }
    }

    /**
     * Turns the adapter's pending buy requests into one cart update. Each pending request is
     * matched to the cart item with the same originalItemId. When they differ, the old request is
     * sent with qty 0 and the new one is added, e.g. one item changed in one option gives [old qty
     * 0, new], two entries in a single updateCart call. Returns true whenever there were pending
     * requests, even if none differed.
     */
    private boolean updateItems() {
        SparseArray<JCBuyRequest> buyRequests = adapter.getPreBuyRequests();
        if (buyRequests != null && buyRequests.size() > 0) {
            ArrayList<JCBuyRequest> removedRequests = new ArrayList<JCBuyRequest>();
            ArrayList<JCBuyRequest> addedRequests = new ArrayList<JCBuyRequest>();

            for (int i = 0; i < buyRequests.size(); i++) {
                int key = buyRequests.keyAt(i);
                int keyId = buyRequests.get(key).originalItemId;

                for (JCCart.JCCartItem ci : cart.cartItems) {
                    if (ci.getBuyRequest().originalItemId != keyId) {
                        continue;
                    }

                    // Unchanged requests are skipped so that untouched items cause no server call;
                    // the break stops at the first matching cart item.
                    if (!buyRequests.get(key).isIdentical(ci.getBuyRequest())) {
                        JCBuyRequest removedRequest = ci.getBuyRequest();
                        removedRequest.qty = 0;
                        removedRequests.add(removedRequest);
                        addedRequests.add(buyRequests.get(key));
                    }
                    break;
                }
            }

            // Both lists grow in pairs, so equal sizes hold whenever something changed. Removals
            // come first in the merged list so the old line is cleared before the new one is
            // added.
            if (addedRequests.size() > 0 && addedRequests.size() == removedRequests.size()) {
                ArrayList<JCBuyRequest> mergedRequests = new ArrayList<JCBuyRequest>(removedRequests);
                mergedRequests.addAll(addedRequests);
                JCCartManager.getInstance().updateCart(cartId, mergedRequests, this);
                startLoading();
            }
            return true;
        }

        return false;
    }

    /**
     * Converts each selected row into its buy request with qty 0 and sends them in one update.
     * Indexes outside the cart item list are skipped, e.g. selections {0, 5} on a three-item cart
     * send only item 0. Returns true whenever anything was selected.
     */
    private boolean deleteItems() {
        Set<Integer> selectedIndexes = adapter.getSelectedIndexSet();
        if (selectedIndexes.size() > 0) {
            ArrayList<JCBuyRequest> deletedRequests = new ArrayList<JCBuyRequest>();
            for (Iterator<?> iter = selectedIndexes.iterator(); iter.hasNext();) {
                Integer position = (Integer) iter.next();

                // Selections index the cart's item list directly, so this relies on the adapter
                // rows being in the same order as cart.cartItems.
                if (position.intValue() >= 0 && cart.cartItems != null && position < cart.cartItems.size()) {
                    JCBuyRequest removedRequest = cart.cartItems.get(position).getBuyRequest();
                    removedRequest.qty = 0;
                    deletedRequests.add(removedRequest);
                }
            }

            if (deletedRequests.size() > 0) {
                JCCartManager.getInstance().updateCart(cartId, deletedRequests, this);
                startLoading();
            }

            return true;
        }

        return false;
    }

    @Override
    public void didGetCartId(int cartId, Error error) {
        // When the activity is not active the result is dropped and only the loading indicator is
        // stopped.
        if (active == false) {
            stopLoading();
        } else {
            // A positive id is stored and the fetch restarts, now taking the getCart branch with
            // the id. Zero or less means there is no cart, so the screen is reset to an empty
            // total.
            if (cartId > 0) {
                this.cartId = cartId;
                getCart();
            } else {
                stopLoading();
                if (list_product_cart != null)
                    list_product_cart.onRefreshComplete();

                under_head_line.setVisibility(View.GONE);
                itemCountTextView.setText(String.valueOf(0));
                priceTextView.setText(" 0.00");
            }
        }
    }

    @Override
    public void didGetCartCount(int nCount, Error error) {

    }

    @Override
    public void didGetCart(JCCart cart, Error error) {
        // The login state can change between fetches, so the point button's visibility is
        // refreshed on every cart result.
        isLogined();

        if (active == false) {
        } else {
            if (error != null) {
                // On error the id and cart are dropped, so the next getCart looks the cart id up
                // again.
                this.cartId = 0;
                this.cart = null;
                showMsg(getString(R.string.error_network));
            } else {
                this.cart = cart;

                // The point balance is fetched on every successful load so that the points dialog
                // can be built with a current value.
                PointManager.getInstance().getPoint(this);

                if (cart != null) {
                    // A cart that names no award point amount has no points applied.
                    if (cart.awardpoint_amount == null) {
                        // Replacing a null amount with "0" lets the Double.parseDouble calls
                        // below, and in onClick, parse it.
                        cart.awardpoint_amount = "0";
                    }
                    // An empty cart that still has points or a coupon applied clears them first
                    // and returns early. The cancel callback then calls getCart, so the screen is
                    // redrawn from the cleared cart. Points are cleared before the coupon, one per
                    // pass.
                    if (cart.itemCount == 0 && cart.awardpoint_amount != null
                            && Double.parseDouble(cart.awardpoint_amount) > 0) {
                        PointManager.getInstance().cancelPoint(this);// cancel
                        return;
                    } else if (cart.itemCount == 0 && cart.coupon_code != null
                            && !cart.coupon_code.contains("null")) {
                        JCCartManager.getInstance().cancelCoupon(cartId, cart.coupon_code, this);
                        return;
                    }

                    // When points push the goods total below zero, e.g. grandTotal 5.00 and
                    // shippingAmount 8.00 giving -3.00, or points remain on an empty item list,
                    // the points are cancelled and a message is shown.
                    if (cart.grandTotal - cart.shippingAmount < 0
                            || (Double.parseDouble(cart.awardpoint_amount) > 0
                                    && cart.cartItems != null && cart.cartItems.size() == 0)) {
                        PointManager.getInstance().cancelPoint(this);
                        showMsg(getString(R.string.minus_total));
                    }

                    // Each amount shown is multiplied by the currency ratio, e.g. a points
                    // discount of 10 at ratio 0.5 shows as the currency text followed by 5.00.
                    if (Double.parseDouble(cart.awardpoint_amount) > 0) {
                        lo_used_point.setVisibility(View.VISIBLE);
                        tv_used_point.setText(JCAccountHelper.currency
                                + String.format("%.2f", cart.awardpointdiscount_amount
                                        * JCCurrencyHelper.getInstance().getRatio()));
                        btn_point.setText(getStringFromRes(R.string.btn_point_no));
                    } else {
                        lo_used_point.setVisibility(View.GONE);
                        btn_point.setText(getStringFromRes(R.string.btn_point));
                    }
                    // A real code marks the coupon as set and turns the button into cancel. A code
                    // containing null clears the flag, and a null code leaves both as they were.
                    if (cart.coupon_code != null && !cart.coupon_code.contains("null")) {
                        isSetCoupon = true;
                        couponCode = cart.coupon_code;
                        btn_coupon.setText(getStringFromRes(R.string.btn_coupon_no));
                    } else if (cart.coupon_code != null && cart.coupon_code.contains("null")) {
                        isSetCoupon = false;
                        btn_coupon.setText(getStringFromRes(R.string.btn_coupon));
                    }
                    // The coupon saving arrives as a negative number, so only a value below zero
                    // shows the saved row.
                    if (cart.coupon_saved_total < 0) {
                        lo_discount_saved.setVisibility(View.VISIBLE);
                        tv_discount_save.setText(String.format("%.2f", cart.coupon_saved_total
                                * JCCurrencyHelper.getInstance().getRatio()));
                    } else {
                        lo_discount_saved.setVisibility(View.GONE);
                    }
                    // The subtotal row is shown only when points or a coupon make the final total
                    // differ from it.
                    if (Double.parseDouble(cart.awardpoint_amount) > 0
                            || cart.coupon_saved_total < 0) {
                        lo_subtotal.setVisibility(View.VISIBLE);
                        tv_subtotal.setText(String.format("%.2f", cart.subTotal
                                * JCCurrencyHelper.getInstance().getRatio()));
                    } else {
                        lo_subtotal.setVisibility(View.GONE);
                    }

                    // The shown total leaves out shipping, e.g. grandTotal 120 and shippingAmount
                    // 20 at ratio 1 show 100.00. The count shown is itemQty, the quantity summed
                    // across lines, not the number of lines.
                    if (cart.cartItems != null && cart.cartItems.size() > 0) {
                        itemCountTextView.setText(String.valueOf(cart.itemQty));
                        priceTextView.setText(String.format("%.2f",
                                (cart.grandTotal - cart.shippingAmount)
                                        * JCCurrencyHelper.getInstance().getRatio()));
                        tv_final_total_currency.setText(JCAccountHelper.currency);
                        // Each non-empty load builds a new adapter over the fetched items and
                        // registers this activity as its listener, so edit, option and bundle
                        // callbacks reach this screen.
                        adapter = new CartAdapter(this, cart.cartItems);
                        adapter.setListener(this);
                        list_product_cart.setAdapter(adapter);
                        under_head_line.setVisibility(View.VISIBLE);
                    } else {
                        under_head_line.setVisibility(View.GONE);
                        itemCountTextView.setText(String.valueOf(0));
                        priceTextView
                                .setText(JCAccountHelper.currency + " " + "0.00");
                        tv_final_total_currency.setText(JCAccountHelper.currency);
                        if (adapter != null)
                            adapter.clear();
                    }
                }
            }
            // Runs after both success and error, ending the pull animation and the loading
            // indicator.
            if (list_product_cart != null)
                list_product_cart.onRefreshComplete();
            stopLoading();
        }
    }

    @Override
    public void didAddCart(int cartId, Error error) {

    }

    @Override
    public void didUpdateCart(Error error) {
        // Any update error is shown as the quantity-exceeded message. The cart is refetched either
        // way so the list shows the server's current state.
        if (error != null) {
            showMsg(R.string.exceed_qty);
        }
        getCart();
    }

    @Override
    public void didDeleteCart(Error error) {

    }

    @Override
    public void didMergeCart(Error error) {

    }

    @Override
    public void didSetAddress(Error error) {

    }

    @Override
    public void willSetAddress(String encryptPassword, String keyIndex) {
    }

    @Override
    public void didGetShippingMethods(ArrayList<JCShippingMethod> methods, Error error) {

    }

    @Override
    public void didSetShippingMethod(Error error) {

    }

    @Override
    public void didGetPaymentMethods(ArrayList<JCPaymentMethod> methods, Error error) {

    }

    @Override
    public void didSetPaymentMethod(Error error) {

    }

    @Override
    public void didFailedToConnect(Error error) {
        // Network failure from any cart manager call ends loading and shows the network error.
        stopLoading();
        showMsg(getString(R.string.error_network));
    }

    /**
     * Fetches the full product for the tapped row, then has the adapter expand that row's edit
     * view with it. Other results are ignored, so on a failure the row stays collapsed.
     */
    @Override
    public void didTriggerEdit(final CartAdapter.ViewHolder viewHolder) {
        JCProductManager.getInstance().getProductDetail(
                adapter.getItem(viewHolder.getPosition()).getItem().productId, null,
                new JCProductManager.JCProductManagerListener() {

                    @Override
                    public void didGetProducts(ArrayList<JCProduct> products, int nListCount,
                            ArrayList<JCFilter> filters, Error error) {
                    }

                    @Override
                    public void didGetProductDetail(JCProduct product, Error error) {
                        adapter.setupExpandView(viewHolder, product, true);
                    }

                    @Override
                    public void didFailedToConnect(Error error) {
                    }
                });
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // The parent handler runs first for every click; the checks below handle only this
        // screen's three buttons.
        super.onClick(v);

        if (id == R.id.btn_bottom) {
            // Checkout, points and coupon are each refused with the empty-cart message when the
            // adapter has no rows.
            if (adapter == null || adapter.getCount() == 0) {
                showMsg(getStringFromRes(R.string.empty_cart));
                return;
            } else {

                RendavioApplication.tracker.send(new HitBuilders.EventBuilder().setCategory("Cart")
                        .setAction("Item Click").setLabel("Pay Now").build());

                // Shared checkout data is reset to the first step with this cart id before either
                // branch, so both the shipping and login screens start from it.
                didCheckout(cartId);

                // A valid login with a loaded customer goes straight to shipping info with the
                // customer id filled in; otherwise the user is sent to the billing login.
                if (isLogined() == true && RendavioApplication.customer != null) {
                    RendavioApplication.checkoutData.customerId = RendavioApplication.customer.customerId;

                    Intent intent = new Intent(this, ShippingInfoActivity.class);
                    startActivity(intent);

                } else {
                    Intent intent = new Intent(this, BillLoginActivity.class);
                    startActivity(intent);
                }
            }
        }
        if (id == R.id.btn_point) {
            if (adapter == null || adapter.getCount() == 0) {
                showMsg(getStringFromRes(R.string.empty_cart));
                return;
            } else {
                // The point button works as a toggle. A nonzero applied amount is cancelled, and
                // zero opens the points dialog. With cart null nothing happens.
                if (cart != null && Double.parseDouble(cart.awardpoint_amount) != 0) {
                    startLoading();
                    PointManager.getInstance().cancelPoint(this);
                } else if (cart != null && Double.parseDouble(cart.awardpoint_amount) == 0) {
                    RendavioApplication.tracker
                            .send(new HitBuilders.EventBuilder().setCategory("Cart")
                                    .setAction("Item Click").setLabel("Use point").build());
                    showPointDialog();
                }
            }
        }
        if (id == R.id.btn_coupon) {
            if (adapter == null || adapter.getCount() == 0) {
                showMsg(getStringFromRes(R.string.empty_cart));
                return;
            } else {
                setCoupon();
            }
        }
    }

    /**
     * Replaces the application-wide checkout data, so any earlier checkout progress is dropped.
     */
    private void didCheckout(int cartId) {
        RendavioApplication.checkoutData = new JCCheckoutHelper.JCCheckoutData();
        RendavioApplication.checkoutData.cartId = cartId;
        RendavioApplication.checkoutData.step = JCCheckoutHelper.JCCheckoutStep.kCheckoutStep_Init;
    }

    @Override
    public void didSelectProduct(int productId) {

    }

    @Override
    public void didSelectConfigurableAttribute(JCAttribute attribute, JCOption option,
            Set<Integer> configurableProductIds) {
        // Option choices open a dialog from the parent class; its result comes back through
        // setSelectedConfigureOption.
        showConfigurableDialogFragment(attribute, option, configurableProductIds);
    }

    @Override
    public void didSelectBundleOption(JCBundleOption bundleOption, ArrayList<JCChoice> choices,
            int selectedQuantity) {
        showBundleDialogFragment(bundleOption, choices, selectedQuantity);
    }

    /** extend api */
    @Override
    public void didGetPoint(int point, Error error) {
        this.points = point;
    }

    /**
     * Built on first use with the points value held at that time, and shown only when it is not
     * already added.
     */
    private void showPointDialog() {
        if (pointDialog == null) {
            pointDialog = new PointDialog(points);
        }
        pointDialog.setStyle(android.support.v4.app.DialogFragment.STYLE_NO_FRAME, R.style.fullpagedialog);
        if (!pointDialog.isAdded()) {
            pointDialog.show(getSupportFragmentManager(), "PointDialog");
        }
    }

    /**
     * After cancelling points, success reloads the cart, which redraws the point button and
     * totals; failure only stops loading.
     */
    @Override
    public void didCancelPoint(Error error) {

        if (error == null) {
            getCart();
        } else {
            stopLoading();
        }
    }

    @Override
    public void didGetPointEarned(int point, Error error) {
    }

    @Override
    public void didUsePoint(Error error) {
        if (error == null) {
            getCart();
        } else {
            stopLoading();
        }
    }

    @Override
    public void didSetCoupon(Error error) {
        // On failure the error message is parsed as JSON, and the first entry of messages.error is
        // read. Code 0 shows the wrong coupon message, other codes show nothing, and unparsable
        // text only prints a stack trace.
        if (error == null) {
            isSetCoupon = true;
            getCart();
        } else {
            stopLoading();
            try {
                JSONObject json = new JSONObject(error.getMessage());
                System.out.println(json);
                JSONArray jarray = json.getJSONObject("messages").getJSONArray("error");

                JSONObject firstError = (JSONObject) jarray.get(0);

                int code = firstError.getInt("code");

                if (code == 0) {
                    showMsg(R.string.wrong_coupon);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void didCancelCoupon(Error error) {
        // Success clears the coupon flag and reloads. On failure the error code is parsed, but no
        // message is shown.
        if (error == null) {
            isSetCoupon = false;
            getCart();
        } else {
            stopLoading();
            try {
                JSONObject json = new JSONObject(error.getMessage());
                System.out.println(json);
                JSONArray jarray = json.getJSONObject("messages").getJSONArray("error");

                JSONObject firstError = (JSONObject) jarray.get(0);

                firstError.getInt("code");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Result of the coupon entry dialog. An empty string shows the no coupon message, and a
     * non-empty one is sent only when a cart id is known. A null output does nothing.
     */
    @Override
    public void useOnClick(String output) {

        if (output != null && output.isEmpty()) {
            showMsg(R.string.no_coupon);
        }
        if (cartId > 0 && output != null && !output.isEmpty()) {
            startLoading();
            JCCartManager.getInstance().setCoupon(cartId, output, this);
        }

    }

    @Override
    public void closeOnClick() {

    }

    /**
     * Option and bundle choices from the dialogs go to the adapter current at that moment, which
     * is the one didGetCart last attached.
     */
    @Override
    public void setSelectedConfigureOption(JCAttribute selectedAttribute,
            JCOption selectedOption) {
        getAdapter().setSelectedConfigureOption(selectedAttribute, selectedOption);
    }

    @Override
    public void setSelectBundleOption(JCBundleOption bundleOption,
            ArrayList<JCChoice> selectedChoices, int selectedQuantity) {
        getAdapter().setSelectedBundleOption(bundleOption, selectedChoices, selectedQuantity);
    }

}
