/*
 * Exercises a signed-in customer's wishlist. JUnit runs the superclass @Before first, so the
 * server restarts with fresh data before the sign-in below, and every test begins with wishlist 3
 * holding its seeded item. Reading, adding, updating, signing out mid-call and moving items to the
 * cart are each checked through the manager's answers and then by re-reading the list.
 */
package com.rendavio.jancartapi.Manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rendavio.jancartapi.Manager.JCCartManager.JCCartManagerListener;
import com.rendavio.jancartapi.Manager.JCWishlistManager.JCWishlistManagerListener;
import com.rendavio.jancartapi.Model.JCBuyRequest;
import com.rendavio.jancartapi.Model.JCCart;
import com.rendavio.jancartapi.Model.JCWishlist;
import com.rendavio.jancartapi.ServerCalls;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class JCWishlistManagerTest extends ServerCalls {
    private static final JCWishlistManager wishlists = JCWishlistManager.getInstance();

    @Before
    public void signInAda() {
        signIn("ada@example.com", "Secret123");
    }

    private static JCWishlist content() {
        // Wishlist 3 is the signed-in customer's list in the server's fresh data.
        return ok("didGetWishlist", call(JCWishlistManagerListener.class, l -> wishlists.getWishlist(3, l))).arg(0);
    }

    @Test
    public void customersWishlistAndItsItems() {
        assertEquals(3, (int) ok("didGetWishlistId", call(JCWishlistManagerListener.class, wishlists::getWishlistId)).arg(0));
        JCWishlist wishlist = content();
        assertEquals(7, wishlist.customer_id);
        assertEquals("Strawberry", wishlist.wishlist.get(0).product_name);
        assertEquals(39.0, wishlist.wishlist.get(0).price, 0);
    }

    @Test
    public void itemsAreAddedAndUpdated() {
        // buy(52, 1) builds a request for one unit of product 52. The answer's arg 0 is the list
        // it went into, which is the existing list 3 rather than a new one.
        assertEquals(3, (int) ok("didAddWishlist", call(JCWishlistManagerListener.class, l -> wishlists.addWishlist(JCCartManagerTest.buy(52, 1), l))).arg(0));
        JCBuyRequest more = new JCBuyRequest();
        more.wishlistItemId = 11;
        more.qty = 4;
        // Item 11 is the list's existing entry; afterwards the list holds it with qty 4 plus
        // product 52 added above, 2 items in all.
        ok("didUpdateWishlist", call(JCWishlistManagerListener.class, l -> wishlists.updateWishlist(3, new ArrayList<>(List.of(more)), l)));

        JCWishlist wishlist = content();
        assertEquals(2, wishlist.wishlist.size());
        assertEquals(4, wishlist.wishlist.get(0).qty);
        assertEquals(52, wishlist.wishlist.get(1).product.productId);
    }

    @Test
    public void listAddedWhileSignedOutIsKeptAsTheGuestsList() {
        // The customer signs out before the answer comes, so it is taken as a guest's.
        Answer added = call(JCWishlistManagerListener.class, l -> {
            wishlists.addWishlist(JCCartManagerTest.buy(52, 1), l);
            // The sign-in is cleared inside the call, right after the request is sent and before
            // call starts running the looper. The answer is therefore handled while signed out.
            JCAuthorizationManager.getInstance().clearOAuth();
        });
        try {
            assertEquals(3, (int) ok("didAddWishlist", added).arg(0));
            // Asked while signed out, the manager still reports list 3, now held as the guest's.
            assertEquals(3, (int) ok("didGetWishlistId", call(JCWishlistManagerListener.class, wishlists::getWishlistId)).arg(0));
        } finally {
            JCWishlistManager.releaseInstance(); // later tests start with no guest list
        }
    }

    @Test
    public void itemsMoveToTheCart() {
        // The arguments are the wishlist id, the listener and the item id 11. After the move the
        // list is empty, and the cart's first item is product 64.
        ok("didAddItemToCart", call(JCWishlistManagerListener.class, l -> wishlists.addItemToCart(3, l, 11)));
        assertTrue(content().wishlist.isEmpty());
        int cartId = ok("didGetCartId", call(JCCartManagerListener.class, JCCartManager.getInstance()::getCartId)).arg(0);
        JCCart cart = JCCartManagerTest.getCart(cartId);
        assertEquals(64, cart.items.get(0).productId);
    }
}
