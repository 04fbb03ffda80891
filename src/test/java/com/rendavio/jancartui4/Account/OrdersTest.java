/*
 * Covers the orders list and one order's detail from the mine menu, all signed in as kai. The
 * first test checks the rows against the server and opens one order to compare every text on its
 * page. The second stops and restarts the server to bring out a network error, then a refusal of
 * the old sign-in, before a fresh sign-in lets a pull load the list again.
 */
package com.rendavio.jancartui4.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rendavio.jancartapi.ServerCalls;
import com.rendavio.jancartui4.Activity.MineActivity;
import com.rendavio.jancartui4.Activity.MyOrderActivity;
import com.rendavio.jancartui4.Activity.OrderDetailActivity;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.Checkout.CheckoutSteps;
import com.rendavio.jancartui4.ShopScreens;
import com.rendavio.stubserver.ShopServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** My orders from the mine menu, and one order's detail. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    @After
    public void tearDown() {
        AccountSteps.reset();
    }

    @Test
    public void ordersListTheServersOrdersAndOneOrderShowsItsAddressesItemsAndTotals() throws Exception {
        MineActivity mine = AccountSteps.startSignedIn("kai@example.com", "Fresh2015");
        AccountSteps.click(mine, R.id.lo_my_order);
        MyOrderActivity orders = ShopScreens.follow(mine, MyOrderActivity.class);
        ListView list = ((PullToRefreshListView) orders.findViewById(R.id.list_order)).getRefreshableView();
        ShopScreens.waitFor(() -> !ShopScreens.loading(orders) && list.getAdapter() != null);
        // Measuring and laying out the list gives it child views, which getChildAt and the text
        // read below need.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        // newest first; the server's times are shown 8 hours on (Hong Kong time)
        assertEquals(Arrays.asList("Orders:", "2", "100000072", "2015-08-15 22:05:00", "canceled", "100000071", "2015-07-01 10:30:00", "processing"),
                ShopScreens.texts(orders.findViewById(android.R.id.content)));
        // The server's own order list has the same 2 orders the screen shows.
        assertEquals(2, AccountSteps.serverGetArray("orders").length());

        list.performItemClick(list.getChildAt(2), 2, 2); // the header row comes first
        OrderDetailActivity detail = ShopScreens.follow(orders, OrderDetailActivity.class);
        ShopScreens.waitFor(() -> !ShopScreens.loading(detail) && detail.findViewById(R.id.tv_product_name) != null);
        // The detail shows 02:30, eight hours before the list's 10:30. The totals add up: 36 + 12
        // + 10 = 58 subtotal, and 58 + 30 − 3 − 5 = 80 total.
        assertEquals(Arrays.asList("Order", "100000071", "Date", "2015-07-01 02:30:00", "Status", "processing", "Name", "KaiChow", "E-mail", "kai@example.com",
                // no postcode line for a Hong Kong address
                "Billing Address", "Kai\nChow\nHong Kong\nHong Kong\nHong Kong Island\n8 Queen's Road\n12/F",
                "Shipping Address", "Mei\nChow\nMacau\nMacau\nS\u00e9\n999078\n5 Avenida da Praia Grande",
                "Products", "Fuji Apple", "HKD36.00", "3", "Spinach", "HKD12.00", "1", "Kiwi", "HKD10.00", "2",
                "Subtotal", "HKD", "58.00", "Shipping", "HKD", "30.00", "Points used", "HKD", "3.00", "Coupon saved", "HKD", "5.00", "Total", "HKD", "80.00"),
                ShopScreens.texts(detail.findViewById(android.R.id.content)));
    }

    @Test
    public void failedLoadsAreReportedAndAPullLoadsAgain() throws Exception {
        MineActivity mine = AccountSteps.startSignedIn("kai@example.com", "Fresh2015");
        AccountSteps.click(mine, R.id.lo_my_order);
        MyOrderActivity orders = ShopScreens.follow(mine, MyOrderActivity.class);
        View list = orders.findViewById(R.id.list_order);
        ShopScreens.waitFor(() -> !ShopScreens.loading(orders) && ((PullToRefreshListView) list).getRefreshableView().getAdapter() != null);

        // an order's detail: the countries' answer comes and waits on the main looper, then the
        // server is gone as the order is asked for
        Intent intent = new Intent(orders, OrderDetailActivity.class).putExtra("orderid", 71);
        // Only create runs here; start and resume come after the server stops.
        ActivityController<OrderDetailActivity> opening = Robolectric.buildActivity(OrderDetailActivity.class, intent).create();
        Thread.sleep(1000);
        ShopServer.stop();
        // Resuming asks for the order, which fails because the server is down.
        OrderDetailActivity detail = opening.start().resume().visible().get();
        assertEquals(detail.getString(R.string.error_network), AccountSteps.closeMessage(detail));
        assertFalse(ShopScreens.loading(detail));

        // Pulling while the server is down gives a network error.
        CheckoutSteps.pull(list);
        assertEquals(orders.getString(R.string.error_network), AccountSteps.closeMessage(orders));
        ShopServer.start(); // with fresh data: this sign-in is unknown, so the server refuses
        CheckoutSteps.pull(list);
        assertEquals(orders.getString(R.string.error_unknown), AccountSteps.closeMessage(orders));
        assertFalse(ShopScreens.loading(orders));
        // This signs in through the API manager on the restarted server, so the next pull carries
        // a token the server knows.
        ServerCalls.signIn("ada@example.com", "Secret123");
        CheckoutSteps.pull(list);
        // Order 100000063 shows that the pull now loads the list for the new sign-in.
        ShopScreens.waitFor(() -> !ShopScreens.loading(orders) && ShopScreens.texts(list).contains("100000063"));
    }
}
