/*
 * Shows the items of one cart in a list. The cart id arrives as the CART_ID intent extra, onStart
 * asks the cart manager singleton for that cart, and didGetCart builds a
 * DemoCartItemListViewAdapter over the cart's items and attaches it to the list view found in
 * onCreate. A connection failure is reported as a short toast, and the listener's other callbacks
 * are left empty.
 */
package com.rendavio.jancartapi.Demo;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.rendavio.jancartapi.Manager.JCCartManager;
import com.rendavio.jancartapi.Model.JCCart;
import com.rendavio.jancartapi.Model.JCPaymentMethod;
import com.rendavio.jancartapi.Model.JCShippingMethod;
import com.rendavio.jancartapi.R;

import java.util.ArrayList;

public class DemoCartItemListViewActivity extends DemoRootViewActivity {

    private ListView cartItemListView;
    private DemoCartItemListViewAdapter cartItemAdapter;

    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo_cart_item_list_view);
        cartItemListView = (ListView)findViewById(R.id.cart_item_list_view);
    }

    public void onStart(){
        super.onStart();
        // This runs on every onStart, so coming back to this screen fetches the cart again and
        // replaces the adapter. A missing CART_ID extra reads as 0.
        JCCartManager.getInstance().getCart(getIntent().getIntExtra("CART_ID",0),new JCCartManager.JCCartManagerListener() {

            public void didGetCartId(int cartId, Error error) {

            }

            public void didGetCartCount(int cartCount, Error error) {

            }

            public void didGetCart(JCCart cart, Error error) {
                // A null item list is replaced by an empty one so the adapter always has a list to
                // back its rows; a cart with no items then just shows no rows.
                cartItemAdapter = new DemoCartItemListViewAdapter(DemoCartItemListViewActivity.this,
                        cart.cartItems != null ? cart.cartItems : new ArrayList<JCCart.JCCartItem>());
                // cartItemListView is already set because onCreate runs before onStart.
                cartItemListView.setAdapter(cartItemAdapter);
            }

            public void didAddCart(int cartId, Error error) {

            }

            public void didUpdateCart(Error error) {

            }


            public void didDeleteCart(Error error) {

            }

            @Override
            public void didMergeCart(Error error) {

            }

            @Override
            public void willSetAddress(String encryptPassword, String keyIndex) {

            }

            @Override
            public void didSetAddress(Error error) {

            }

            @Override
            public void didGetShippingMethods(ArrayList<JCShippingMethod> shippingMethods, Error error) {

            }

            @Override
            public void didSetShippingMethod(Error error) {

            }

            @Override
            public void didGetPaymentMethods(ArrayList<JCPaymentMethod> paymentMethods, Error error) {

            }

            @Override
            public void didSetPaymentMethod(Error error) {

            }

            public void didFailedToConnect(Error error){
                Toast.makeText(DemoCartItemListViewActivity.this, R.string.network_connection_error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
