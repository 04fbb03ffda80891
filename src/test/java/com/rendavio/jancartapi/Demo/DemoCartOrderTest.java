/*
 * Exercises the customer, cart and order screens while signed in. The cart id comes from the first
 * toast, and later toasts are checked against it.
 */
package com.rendavio.jancartapi.Demo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import com.rendavio.jancartapi.R;

import org.junit.Test;

public class DemoCartOrderTest extends DemoScreens {
    @Test
    public void customerAndAddressesWhenSignedIn() {
        signIn();
        Activity customer = open(menu(), 1);
        // The two spaces come from the screen's greeting format.
        assertEquals("Hi  Ada Lee", toast(customer, 0));
        assertEquals("4 ", toast(customer, 1));
    }

    @Test
    public void cartUpdatesCountsAndListsItsItems() {
        signIn();
        Activity cart = open(menu(), 5);
        // Row 0's toast text is the new cart's id, which the later toasts repeat.
        String id = toast(cart, 0);
        tap(cart, R.id.menu_list_view, 2);
        // Before any update, the item list opens empty.
        ListView empty = (ListView) follow(cart).findViewById(R.id.cart_item_list_view);
        waitFor(() -> empty.getAdapter() != null);
        assertEquals(0, empty.getAdapter().getCount());
        assertEquals("Update to cart " + id, toast(cart, 6));
        assertEquals("Update to cart " + id, toast(cart, 7));
        assertEquals("Update to cart " + id, toast(cart, 8));
        // The three update rows above leave three items, so the count is 3.
        assertEquals("Cart count 3", toast(cart, 1));
        tap(cart, R.id.menu_list_view, 2);
        Activity items = follow(cart);
        assertEquals("product id: 158", rowText(items, R.id.cart_item_list_view, 0, R.id.product_id_text_view));
        assertEquals(3, rowCount(items, R.id.cart_item_list_view));
        assertEquals("Delete cart " + id, toast(cart, 9));
    }

    @Test
    public void cartCheckoutSettingsThenOrderGetAndList() {
        signIn();
        Activity cart = open(menu(), 5);
        // Only needed to create the cart; its text is not checked.
        toast(cart, 0);
        toast(cart, 6);
        assertEquals("OK", toast(cart, 11));
        assertEquals("flatrate_flatrate pickup_store sfexpress_sfexpress ", toast(cart, 12));
        assertEquals("OK", toast(cart, 13));
        assertEquals("paypal_express checkmo cybersource ", toast(cart, 14));
        assertEquals("OK", toast(cart, 15));

        Activity order = open(menu(), 6);
        assertEquals("OK", toast(order, 0));
        assertEquals("OK", toast(order, 1));
        assertEquals("3", toast(order, 2));
    }
}
