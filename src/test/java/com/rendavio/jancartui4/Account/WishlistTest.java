/*
 * Tests favourites against the stub shop server: liking on ProductDetailActivity, the list in
 * WishlistActivity, deleting an item, and moving one item or all items to the cart. serverWishlist
 * and serverCart turn the server's JSON into "productIdxqty" strings, for example "64x1", so
 * server state compares as plain lists. Screens that Robolectric does not lay out are forced
 * through list() before their rows are touched.
 */
package com.rendavio.jancartui4.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rendavio.jancartapi.ServerCalls;
import com.rendavio.jancartui4.Activity.MineActivity;
import com.rendavio.jancartui4.Activity.ProductDetailActivity;
import com.rendavio.jancartui4.Activity.WishlistActivity;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.Checkout.CheckoutSteps;
import com.rendavio.jancartui4.ShopScreens;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Favourites: added from the product page, listed from the mine menu, deleted or moved to the cart. */
@RunWith(RobolectricTestRunner.class)
public class WishlistTest {
    @After
    public void tearDown() {
        // Runs after each test so that wishlists, carts and the sign-in start fresh.
        AccountSteps.reset();
    }

    /**
     * Opens a product page as a tap would, through the "productid" extra, and waits until it has
     * loaded and shows Add to Cart.
     */
    private static ProductDetailActivity productPage(MineActivity from, int productId) {
        Intent intent = new Intent(from, ProductDetailActivity.class).putExtra("productid", productId);
        ProductDetailActivity page = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        ShopScreens.waitFor(() -> !ShopScreens.loading(page) && ShopScreens.texts(page.findViewById(android.R.id.content)).contains("Add to Cart"));
        return page;
    }

    /**
     * Returns the message the like button brings up, after closing it.
     */
    private static String like(ProductDetailActivity page) {
        page.findViewById(R.id.btn_like).performClick();
        return AccountSteps.closeMessage(page);
    }

    /**
     * Opens favourites from the mine menu and waits until loading ends and the list has an
     * adapter.
     */
    private static WishlistActivity openWishlist(MineActivity mine) {
        AccountSteps.click(mine, R.id.lo_my_fav);
        WishlistActivity wish = ShopScreens.follow(mine, WishlistActivity.class);
        ShopScreens.waitFor(() -> !ShopScreens.loading(wish) && list(wish).getAdapter() != null);
        return wish;
    }

    /**
     * Robolectric does not lay out views, and a ListView creates no child rows until layout runs.
     * Measuring it and laying it out at 1000 by 3000 makes getChildAt return the visible rows.
     */
    private static ListView list(WishlistActivity wish) {
        ListView list = ((PullToRefreshListView) wish.findViewById(R.id.list_product)).getRefreshableView();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    /** The server's wishlist of the signed-in customer: product id and quantity of each item. */
    private static List<String> serverWishlist() throws Exception {
        // Only the first wishlist is read; a customer with none gives an empty list.
        JSONArray ids = AccountSteps.serverGetArray("wishlists");
        List<String> out = new ArrayList<>();
        if (ids.length() == 0) return out;
        // The id from the summary list is used to fetch the full wishlist with its items.
        JSONArray items = AccountSteps.serverJson("wishlists/" + ids.getJSONObject(0).getString("wishlist_id")).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) out.add(items.getJSONObject(i).getInt("product_id") + "x" + items.getJSONObject(i).getInt("qty"));
        return out;
    }

    private static List<String> serverCart() throws Exception {
        // Assumes the customer has at least one cart; on an empty array getJSONObject(0) throws.
        String cartId = AccountSteps.serverGetArray("carts").getJSONObject(0).getString("cart_id");
        JSONArray items = AccountSteps.serverJson("carts/" + cartId).getJSONArray("items");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) out.add(items.getJSONObject(i).getInt("product_id") + "x" + items.getJSONObject(i).getInt("qty"));
        return out;
    }

    @Test
    public void likesOnProductPagesCreateTheWishlistThatTheMenuLists() throws Exception {
        MineActivity mine = AccountSteps.startSignedIn("lin@example.com", "Leafy2015");
        // No wishlist exists before the first like, which creates one.
        assertEquals(0, AccountSteps.serverGetArray("wishlists").length());
        assertEquals(mine.getString(R.string.success_process), like(productPage(mine, 64)));
        assertEquals(Arrays.asList("64x1"), serverWishlist());
        assertEquals(mine.getString(R.string.success_process), like(productPage(mine, 71)));
        assertEquals(Arrays.asList("64x1", "71x1"), serverWishlist());

        WishlistActivity wish = openWishlist(mine);
        // The screen reads as an item count, then name, quantity, price and Add to Cart for each
        // row, then Add All.
        assertEquals(Arrays.asList("Items:", "2", "Strawberry", "Quantity: 1", "HKD39.00", "Add to Cart", "Broccoli", "Quantity: 1", "HKD14.00", "Add to Cart", "Add All to Cart"),
                ShopScreens.texts(wish.findViewById(android.R.id.content)));
    }

    @Test
    public void aGroupedProductAddsTheChosenItemsToANewWishlist() throws Exception {
        MineActivity mine = AccountSteps.startSignedIn("lin@example.com", "Leafy2015");
        ProductDetailActivity page = productPage(mine, 75);
        // Taps every touchable view in the grouped product whose title reads Spinach, which opens
        // the quantity dialog.
        for (View row : page.findViewById(android.R.id.content).getTouchables()) {
            if (row.findViewById(R.id.title_text_view) != null && "Spinach".equals(((TextView) row.findViewById(R.id.title_text_view)).getText().toString())) row.performClick();
        }
        ShopScreens.waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("groupDialog") != null);
        DialogFragment amount = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("groupDialog");
        ((EditText) amount.getDialog().findViewById(R.id.ed_dialog_content)).setText("2");
        amount.getDialog().findViewById(R.id.btn_use).performClick();
        assertEquals(page.getString(R.string.success_process), like(page));
        assertEquals(Arrays.asList("72x2"), serverWishlist());
    }

    @Test
    public void aGuestIsAskedToSignIn() {
        MineActivity mine = AccountSteps.openMine(AccountSteps.startApp());
        // A guest gets add_fav_login instead of a like.
        assertEquals(mine.getString(R.string.add_fav_login), like(productPage(mine, 64)));
    }

    @Test
    public void withNoCustomerLoadedItemsShowTheRegularPriceWhenThereIsNoSpecialOne() {
        AccountSteps.startApp();
        ServerCalls.signIn("kai@example.com", "Fresh2015"); // signed in, no customer record loaded: the guest prices
        // Built directly rather than from the mine menu, with the sign-in done but no customer
        // loaded.
        WishlistActivity wish = Robolectric.buildActivity(WishlistActivity.class).setup().get();
        ShopScreens.waitFor(() -> !ShopScreens.loading(wish) && list(wish).getAdapter() != null);
        // subList(2, 9) skips the count header and stops before the third row.
        assertEquals(Arrays.asList("Fuji Apple", "Quantity: 1", "HKD12.00", "Add to Cart", "Lemon", "Quantity: 3", "HKD6.00"),
                ShopScreens.texts(wish.findViewById(android.R.id.content)).subList(2, 9));
    }

    @Test
    public void aPullShowsTheWishlistEmptiedOnAnotherScreen() {
        MineActivity mine = AccountSteps.startSignedIn("kai@example.com", "Fresh2015");
        WishlistActivity wish = openWishlist(mine);
        // A second favourites screen on the same account stands for another screen.
        WishlistActivity other = openWishlist(mine);
        // Add All on the second screen empties the server's wishlist while the first screen still
        // shows the old rows.
        AccountSteps.click(other, R.id.btn_bottom);
        ShopScreens.waitFor(() -> !ShopScreens.loading(other));
        // Only the pull makes the first screen reload, and the reload shows zero items.
        CheckoutSteps.pull(wish.findViewById(R.id.list_product));
        ShopScreens.waitFor(() -> !ShopScreens.loading(wish));
        assertEquals(Arrays.asList("Items:", "0", "Add All to Cart"), ShopScreens.texts(wish.findViewById(android.R.id.content)));
    }

    @Test
    public void itemsAreDeletedOrMovedToTheCartOneOrAll() throws Exception {
        MineActivity mine = AccountSteps.startSignedIn("kai@example.com", "Fresh2015");
        // Opens the three-item favourites list for the signed-in account.
        WishlistActivity wish = openWishlist(mine);
        // member prices for Kai's customer group, as the product pages show them
        assertEquals(Arrays.asList("Items:", "3", "Fuji Apple", "Quantity: 1", "HKD11.00", "Add to Cart", "Lemon", "Quantity: 3", "HKD6.00", "Add to Cart",
                "Broccoli", "Quantity: 1", "HKD14.00", "Add to Cart", "Add All to Cart"), ShopScreens.texts(wish.findViewById(android.R.id.content)));

        list(wish).getChildAt(2).findViewById(R.id.imgbtn_del).performClick(); // Lemon, after the header row
        ShopScreens.waitFor(() -> !ShopScreens.loading(wish));
        // After Lemon is deleted, Fuji Apple is 52 and Broccoli is 71 on the server.
        assertEquals(Arrays.asList("52x1", "71x1"), serverWishlist());
        // After the delete, Fuji Apple is the first row under the header, and adding it to the
        // cart moves it out of the wishlist.
        list(wish).getChildAt(1).findViewById(R.id.btn_add_cart).performClick(); // Fuji Apple
        ShopScreens.waitFor(() -> !ShopScreens.loading(wish));
        assertEquals(Arrays.asList("71x1"), serverWishlist());
        assertEquals(Arrays.asList("52x1"), serverCart());
        assertEquals(Arrays.asList("Items:", "1", "Broccoli"), ShopScreens.texts(wish.findViewById(android.R.id.content)).subList(0, 3));

        // Add All moves the remaining item, so the cart holds both products and the count shows 0.
        AccountSteps.click(wish, R.id.btn_bottom);
        ShopScreens.waitFor(() -> !ShopScreens.loading(wish));
        assertEquals(Arrays.asList(), serverWishlist());
        assertEquals(Arrays.asList("52x1", "71x1"), serverCart());
        assertEquals("0", ((TextView) wish.findViewById(R.id.tv_product_num)).getText().toString());
    }
}
