/*
 * A menu screen that sends cart requests through the JCCartManager singleton and reports each
 * result as a toast. onCreate fills the list from cartOptions, and the click listener maps the
 * tapped position to one manager call, passing this activity as the listener so the callbacks
 * below receive the replies. The static cartId ties them together: the "get id" entry has to run
 * first to set it, each other handled entry checks it, and a successful delete resets it. Requests
 * carry fixed sample buy requests, an address, a shipping method and a payment method built by the
 * helper methods.
 */
package com.rendavio.jancartapi.Demo;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.rendavio.jancartapi.Manager.JCCartManager;
import com.rendavio.jancartapi.Model.JCAddress;
import com.rendavio.jancartapi.Model.JCBuyRequest;
import com.rendavio.jancartapi.Model.JCCart;
import com.rendavio.jancartapi.Model.JCPaymentMethod;
import com.rendavio.jancartapi.Model.JCProduct;
import com.rendavio.jancartapi.Model.JCShippingMethod;
import com.rendavio.jancartapi.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class DemoCartMenuViewActivity extends DemoRootViewActivity implements JCCartManager.JCCartManagerListener {

    /**
     * The click switch matches on list position, so each string's index here must stay the one its
     * case expects; reordering this array sends taps to the wrong request.
     */
    private String []cartOptions;
    /**
     * Holds 0 until didGetCartId sets it and again after a delete. Every action except "get id" is
     * skipped while it is 0. Static, so the order screen can order from this cart.
     */
    static int cartId;
    private ListView menuListView;

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        cartOptions = new String[]{
                getResources().getString(R.string.cart_get_id),
                getResources().getString(R.string.cart_get_count),
                getResources().getString(R.string.cart_get),
                getResources().getString(R.string.cart_add_simple),
                getResources().getString(R.string.cart_add_configurable),
                getResources().getString(R.string.cart_add_bundle),
                getResources().getString(R.string.cart_update_simple),
                getResources().getString(R.string.cart_update_configurable),
                getResources().getString(R.string.cart_update_bundle),
                getResources().getString(R.string.cart_delete),
                getResources().getString(R.string.cart_merge),
                getResources().getString(R.string.cart_set_address),
                getResources().getString(R.string.cart_get_shipping_method),
                getResources().getString(R.string.cart_set_shipping_method),
                getResources().getString(R.string.cart_get_payment_method),
                getResources().getString(R.string.cart_set_payment_method),
        };
        setContentView(R.layout.activity_demo_menu_view);
        menuListView = (ListView)findViewById(R.id.menu_list_view);
        // simple_list_item_1 shows each string as one text row, so a row's position equals its
        // index in cartOptions.
        menuListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, cartOptions));
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map to 0 get id, 1 count, 2 get cart, 6 to 8 updates, 9 delete, 11 set
                // address, 12 and 13 shipping methods, 14 and 15 payment methods. Positions with
                // no case, such as 3 to 5 and 10, fall to default and send nothing.
                switch (position) {
                    case 0:
                        // Only this entry works without a cart id; its reply arrives in
                        // didGetCartId, which stores the id that the other entries need.
                        JCCartManager.getInstance().getCartId(DemoCartMenuViewActivity.this);
                        break;
                    case 1:
                        // A cartId of 0 means none has been fetched yet or the cart was deleted,
                        // so the tap is ignored without any message.
                        if (cartId > 0) {
                            JCCartManager.getInstance().getCartCount(cartId,DemoCartMenuViewActivity.this);
                        }

                        break;
                    case 2:
                        if (cartId > 0) {
                            // This entry makes no manager call here; it opens
                            // DemoCartItemListViewActivity, which fetches the cart itself from the
                            // CART_ID extra.
                            Intent intent = new Intent(DemoCartMenuViewActivity.this, DemoCartItemListViewActivity.class);
                            intent.putExtra("CART_ID",cartId);
                            startActivity(intent);
                        }
                        break;
                    case 6:
                        if (cartId > 0) {
                            // updateCart takes a list, so the one sample request of the matching
                            // product type is wrapped in a one-element list. The reply arrives in
                            // didUpdateCart.
                            ArrayList<JCBuyRequest> buyRequests = new ArrayList<JCBuyRequest>();
                            buyRequests.add(getSampleBuyRequest(JCProduct.JCProductType.kProductType_Simple));
                            JCCartManager.getInstance().updateCart(cartId, buyRequests,DemoCartMenuViewActivity.this);
                        }
                        break;
                    case 7:
                        if (cartId > 0) {
                            ArrayList<JCBuyRequest> buyRequests = new ArrayList<JCBuyRequest>();
                            buyRequests.add(getSampleBuyRequest(JCProduct.JCProductType.kProductType_Configurable));
                            JCCartManager.getInstance().updateCart(cartId, buyRequests,DemoCartMenuViewActivity.this);
                        }
                        break;
                    case 8:
                        if (cartId > 0) {
                            ArrayList<JCBuyRequest> buyRequests = new ArrayList<JCBuyRequest>();
                            buyRequests.add(getSampleBuyRequest(JCProduct.JCProductType.kProductType_Bundle));
                            JCCartManager.getInstance().updateCart(cartId, buyRequests,DemoCartMenuViewActivity.this);
                        }
                        break;
                    case 9:
                        if (cartId > 0) {
                            // On success didDeleteCart sets cartId back to 0.
                            JCCartManager.getInstance().deleteCart(cartId,DemoCartMenuViewActivity.this);
                        }

                        break;
                    case 11:
                        if (cartId > 0) {
                            // The address sent carries only the id set by getSampleAddress.
                            JCCartManager.getInstance().setAddress(cartId, getSampleAddress(),null,DemoCartMenuViewActivity.this);
                        }
                        break;
                    case 12:
                        if (cartId > 0) {
                            JCCartManager.getInstance().getShippingMethods(cartId, null,DemoCartMenuViewActivity.this);
                        }
                        break;
                    case 13:
                        if (cartId > 0) {
                            JCCartManager.getInstance().setShippingMethod(cartId, getSampleShippingMethod(), DemoCartMenuViewActivity.this);
                        }
                        break;
                    case 14:
                        if (cartId > 0) {
                            JCCartManager.getInstance().getPaymentMethods(cartId,DemoCartMenuViewActivity.this);
                        }
                        break;
                    case 15:
                        if (cartId > 0) {
                            JCCartManager.getInstance().setPaymentMethod(cartId,getSamplePaymentMethod(), DemoCartMenuViewActivity.this);
                        }
                        break;

                    default:
                        break;
                }
            }
        });
    }

    /**
     * Builds a fixed sample buy request for a product type. Simple sets only product id and
     * quantity; configurable adds one options entry and two superAttributes entries; bundle adds
     * two bundleOptions keys and one bundleOptionQties entry. Any other type returns the request
     * with only its default field values.
     */
    private JCBuyRequest getSampleBuyRequest(JCProduct.JCProductType productType){
        JCBuyRequest buyRequest = new JCBuyRequest();
        switch (productType){
            case kProductType_Simple:{
                buyRequest.productId = 52;
                buyRequest.qty = 1;
            }
            break;
            case kProductType_Configurable:{
                buyRequest.productId = 83;
                buyRequest.qty = 1;
                SparseIntArray options = new SparseIntArray();
                options.put(5,12);
                buyRequest.options = options;

                SparseIntArray superAttributes = new SparseIntArray();
                superAttributes.put(501,36);
                superAttributes.put(502,40);
                buyRequest.superAttributes = superAttributes;

            }
                break;
            case kProductType_Bundle:{
                buyRequest.productId = 158;
                buyRequest.qty = 1;
                // Each bundleOptions key maps to a set, so one key can hold several selections;
                // here keys 2 and 1 each hold a single value.
                SparseArray<Set<Integer>> bundleOptions = new SparseArray<Set<Integer>>();
                Set<Integer> a = new HashSet<Integer>();
                a.add(4);
                bundleOptions.put(2,a);

                Set<Integer> b = new HashSet<Integer>();
                b.add(1);
                bundleOptions.put(1,b);

                buyRequest.bundleOptions = bundleOptions;

                // Quantities are keyed like bundleOptions; only key 2 gets one here.
                SparseIntArray bundleOptionQties = new SparseIntArray();
                bundleOptionQties.put(2,1);
                buyRequest.bundleOptionQties = bundleOptionQties;

            }
            break;
            default:
                break;
        }
        return buyRequest;
    }

    private JCAddress getSampleAddress(){
        JCAddress address = new JCAddress();
        // Only addressId is set; every other field keeps its default.
        address.addressId = 4;
        return address;
    }

    private JCShippingMethod getSampleShippingMethod(){
        JCShippingMethod shippingMethod = new JCShippingMethod();
        // All four fields are fixed sample values that go as they are into setShippingMethod.
        shippingMethod.code = "sfexpress_sfexpress";
        shippingMethod.method = "sfexpress";
        shippingMethod.price = 4530.0;
        shippingMethod.carrierTitle = "SF express";
        return shippingMethod;
    }

    private JCPaymentMethod getSamplePaymentMethod(){
        // Only code and title are set for the payment sample.
        JCPaymentMethod paymentMethod = new JCPaymentMethod();
        paymentMethod.code = "checkmo";
        paymentMethod.title = "Check Money order";
        return  paymentMethod;
    }

    /**
     * Receives the reply to the "get id" entry. On success the id goes into the static field
     * (this.cartId names the class field), which lets the guarded menu entries run, and it is also
     * shown as a toast.
     */
    public void didGetCartId(int cartId, Error error){
        if (error != null){
            // On error the message is shown in a long toast and cartId keeps its previous value.
            Toast.makeText(this,error.getMessage(),Toast.LENGTH_LONG).show();
        }else{
            this.cartId = cartId;

            Toast.makeText(this, String.valueOf(cartId), Toast.LENGTH_SHORT).show();
        }
    }

    public void didGetCartCount(int cartCount, Error error){
        if (error != null){
            Toast.makeText(this,error.getMessage(),Toast.LENGTH_LONG).show();
        }else{
            // A count of 3, for example, shows "Cart count 3".
            Toast.makeText(this,String.format("Cart count %d", cartCount),Toast.LENGTH_SHORT).show();
        }
    }

    public void didGetCart(JCCart cart, Error error){
        if (error != null){
            Toast.makeText(this,error.getMessage(),Toast.LENGTH_LONG).show();
        }else{
            // The toast shows the stored cartId, not data from the returned cart.
            Toast.makeText(this,String.format("Get cart %d", cartId),Toast.LENGTH_SHORT).show();
        }
    }

    public void didAddCart(int cartId, Error error){
        if (error != null){
            Toast.makeText(this,error.getMessage(),Toast.LENGTH_LONG).show();
        }else {
            // This shows the id passed to the callback, not the stored cartId.
            Toast.makeText(this,String.format("Add to cart %d", cartId),Toast.LENGTH_SHORT).show();
        }
    }

    public void didUpdateCart(Error error){
        if (error != null){
            Toast.makeText(this,error.getMessage(),Toast.LENGTH_LONG).show();
        }else {
            Toast.makeText(this,String.format("Update to cart %d", cartId),Toast.LENGTH_SHORT).show();
        }
    }

    public void didDeleteCart(Error error){
        if (error != null){
            Toast.makeText(this,error.getMessage(),Toast.LENGTH_LONG).show();
        }else {
            // The toast text is built before the reset so it still shows the deleted id. After the
            // reset cartId is 0 and each guarded entry is ignored until "get id" runs again.
            Toast.makeText(this,String.format("Delete cart %d", cartId),Toast.LENGTH_SHORT).show();
            cartId = 0;
        }
    }

    @Override
    public void didMergeCart(Error error) {

    }

    @Override
    public void willSetAddress(String encryptPassword, String keyIndex) {

    }

    @Override
    public void didSetAddress(Error error) {
        Toast.makeText(this,R.string.ok,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void didGetShippingMethods(ArrayList<JCShippingMethod> shippingMethods, Error error) {
        // Each code is followed by a space, so codes a and b give "a b ", and an empty list shows
        // an empty toast.
        StringBuilder sb = new StringBuilder();
        for (JCShippingMethod method : shippingMethods){
            sb.append(method.code + " ");
        }
        Toast.makeText(this,sb.toString(),Toast.LENGTH_SHORT).show();
    }

    @Override
    public void didSetShippingMethod(Error error) {
        Toast.makeText(this,R.string.ok,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void didGetPaymentMethods(ArrayList<JCPaymentMethod> paymentMethods, Error error) {
        // Payment method codes are joined the same way as shipping codes.
        StringBuilder sb = new StringBuilder();
        for (JCPaymentMethod method : paymentMethods){
            sb.append(method.code + " ");
        }
        Toast.makeText(this,sb.toString(),Toast.LENGTH_SHORT).show();
    }

    @Override
    public void didSetPaymentMethod(Error error) {
        Toast.makeText(this,R.string.ok,Toast.LENGTH_SHORT).show();
    }

    public void didFailedToConnect(Error error){
        // This uses the fixed string resource, not the error's own message.
        Toast.makeText(this,R.string.network_connection_error,Toast.LENGTH_SHORT).show();
    }
}
