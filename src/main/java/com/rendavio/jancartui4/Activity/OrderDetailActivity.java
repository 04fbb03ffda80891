/*
 * Displays one customer order fetched by id, with billing and shipping addresses, money totals and
 * a pair of rows per ordered item. Loading is chained: onCreate binds views and requests the
 * country list. The country callback then requests the order, and the order callback builds item
 * rows and fills the labels. Countries come first so the country ids on both addresses can be
 * turned into names. A network failure at either step stops the loading indicator and shows an
 * error message.
 */
package com.rendavio.jancartui4.Activity;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rendavio.jancartapi.Manager.JCDataManager;
import com.rendavio.jancartapi.Manager.JCOrderManager;
import com.rendavio.jancartapi.Model.JCAddress;
import com.rendavio.jancartapi.Model.JCCountry;
import com.rendavio.jancartapi.Model.JCCurrency;
import com.rendavio.jancartapi.Model.JCItem;
import com.rendavio.jancartapi.Model.JCOrder;
import com.rendavio.jancartapi.Model.JCPage;
import com.rendavio.jancartapi.Model.JCRegion;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.R;

import java.util.ArrayList;

public class OrderDetailActivity extends ActionBarRootActivity {
    TextView tv_order_code;
    TextView tv_order_date;
    TextView tv_order_status;

    TextView tv_name;
    TextView tv_email;
    TextView tv_bill_addr;
    TextView tv_ship_addr;

    TextView tv_point_used;
    TextView tv_coupon_saved;
    TextView tv_ship;
    TextView tv_total;
    TextView tv_subtotal;

    TextView tv_currency_point_used;
    TextView tv_currency_coupon_saved;
    TextView tv_currency_ship;
    TextView tv_currency_total;
    TextView tv_currency_subtotal;
    
    LinearLayout layout_product;

    /**
     * Read from the "orderid" extra; 0 when the extra is absent.
     */
    private int orderId;
    private JCOrder order;
    /**
     * Null until the country callback runs; while it is null, setupData leaves country names
     * empty.
     */
    ArrayList<JCCountry> countries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any network call because getOrderDetail sends this id.
        orderId = getIntent().getIntExtra("orderid", 0);
        setContentView(R.layout.activity_order_detail);
        setupActionBar();
        setupView();
        // Called last so every view field is bound before the callbacks that write to them can
        // run.
        getCountries();
    }

    protected void setupActionBar() {
        currentActivity = this;
        super.setupActionBar();
    }

    private void setupView() {
        tv_order_code = (TextView) findViewById(R.id.tv_order_code);
        tv_order_date = (TextView) findViewById(R.id.tv_order_date);
        tv_order_status = (TextView) findViewById(R.id.tv_order_status);

        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_email = (TextView) findViewById(R.id.tv_email);
        tv_bill_addr = (TextView) findViewById(R.id.tv_bill_addr);
        tv_ship_addr = (TextView) findViewById(R.id.tv_ship_addr);

        tv_point_used = (TextView) findViewById(R.id.tv_point_used);
        tv_coupon_saved = (TextView) findViewById(R.id.tv_coupon_saved);
        tv_total = (TextView) findViewById(R.id.tv_total);
        tv_subtotal = (TextView) findViewById(R.id.tv_subtotal);
        
        tv_currency_coupon_saved = (TextView) findViewById(R.id.tv_currency_coupon_saved);
        tv_currency_total = (TextView) findViewById(R.id.tv_currency_total);
        tv_currency_ship = (TextView) findViewById(R.id.tv_currency_ship);
        tv_currency_point_used = (TextView) findViewById(R.id.tv_currency_point_used);
        tv_currency_subtotal = (TextView) findViewById(R.id.tv_currency_subtotal);
        
        tv_ship = (TextView) findViewById(R.id.tv_ship);
        layout_product = (LinearLayout) findViewById(R.id.layout_product);
    }

    private void setupData() {
        // Both the loaded order and the signed-in customer are required; if either is missing the
        // labels keep their layout defaults.
        if (order == null || RendavioApplication.customer == null)
            return;
        String billing_addr_street = "";
        String shipping_addr_street = "";
        String ship_country_name = "";
        String bill_country_name = "";
        JCAddress ship_address = order.shippingAddress;
        JCAddress bill_address = order.billingAddress;

        // Joins street lines with newlines and no trailing one, e.g. ["Flat 1", "Main Rd"] gives
        // "Flat 1\nMain Rd"; an empty list gives "".
        for (int i = 0; i < bill_address.streets.size(); i++) {
            if (i != bill_address.streets.size() - 1)
                billing_addr_street += bill_address.streets.get(i) + "\n";
            else
                billing_addr_street += bill_address.streets.get(i);
        }

        for (int i = 0; i < ship_address.streets.size(); i++) {
            if (i != ship_address.streets.size() - 1)
                shipping_addr_street += ship_address.streets.get(i) + "\n";
            else
                shipping_addr_street += ship_address.streets.get(i);
        }

        if (countries != null) {
            for (int i = 0; i < countries.size(); i++) {
                // Linear scan that keeps going after a hit, so if several entries share an id the
                // last one's name wins; an unmatched id leaves the name empty.
                if (countries.get(i).countryId.equals(ship_address.countryId)) {
                    ship_country_name = countries.get(i).name;
                }
            }

            for (int i = 0; i < countries.size(); i++) {
                if (countries.get(i).countryId.equals(bill_address.countryId)) {
                    bill_country_name = countries.get(i).name;
                }
            }
        }

        tv_order_code.setText(order.incrementId);
        tv_order_date.setText(order.time);
        tv_order_status.setText(order.status);

        // Name and email come from the application's current customer, not from the order.
        tv_name.setText(RendavioApplication.customer.firstName
                + RendavioApplication.customer.lastName);
        tv_email.setText(RendavioApplication.customer.email);
        // Lines are first name, last name, country, city, region, postcode and streets. The
        // postcode line is dropped when the city contains either Hong Kong spelling.
        tv_bill_addr.setText(bill_address.firstName + "\n" + bill_address.lastName
                + "\n" + bill_country_name
                + "\n" + bill_address.city
                + "\n" + bill_address.region
                + "\n" + ((bill_address.city.contains("Hong Kong") || bill_address.city.contains("香港")) ? "" : (bill_address.postcode + "\n"))  
                + billing_addr_street);
        tv_ship_addr.setText(ship_address.firstName + "\n" + ship_address.lastName
                + "\n" + ship_country_name
                + "\n" + ship_address.city
                + "\n" + ship_address.region
                + "\n" + ((ship_address.city.contains("Hong Kong") || ship_address.city.contains("香港")) ? "" : (ship_address.postcode + "\n"))  
                + shipping_addr_street);

        // Amounts print with two decimals in the default locale, e.g. 12.5 becomes "12.50"; the
        // currency code goes in a separate label beside each amount.
        tv_point_used.setText(String.format("%.2f", (order.point_discountAmount)));
        tv_coupon_saved.setText(String.format("%.2f", (order.discountAmount)));
        tv_total.setText(String.format("%.2f", (order.baseGrandTotal)));
        tv_subtotal.setText(String.format("%.2f", (order.subTotal)));
        tv_currency_coupon_saved.setText(order.store_currency_code);
        tv_currency_total.setText(order.store_currency_code);
        tv_currency_ship.setText(order.store_currency_code);
        tv_currency_point_used.setText(order.store_currency_code);
        tv_currency_subtotal.setText(order.store_currency_code);

        tv_ship.setText(String.format("%.2f", (order.shippingAmount)));
    }

    private void setupProductView() {
        // Item rows are appended to layout_product without clearing it, so each call adds a full
        // set.
        if (order == null || order.items == null)
            return;
        for (int i = 0; i < order.items.size(); i++) {
            JCItem item = order.items.get(i);
            // Inflated with a null parent, so the row's root layout params are not applied until
            // addView attaches it.
            LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_order_detail, null);

            TextView tv_product_name = (TextView) layout.findViewById(R.id.tv_product_name);
            TextView tv_product_price = (TextView) layout.findViewById(R.id.tv_product_price);
            tv_product_name.setText(item.name);
            // Price is the currency code followed directly by the amount, e.g. code "USD" and 9.5
            // give "USD9.50".
            tv_product_price.setText(String.format("%s%.2f", order.store_currency_code, item.base_row_total));
            layout_product.addView(layout);
            
            LinearLayout layout_qty = (LinearLayout) getLayoutInflater().inflate(R.layout.item_order_detail_qty, null);
            TextView tv_product_qty = (TextView) layout_qty.findViewById(R.id.tv_product_qty);
            // Quantity is cast to int, dropping any fraction, e.g. 2.0 shows as "2" and 1.7 as
            // "1".
            tv_product_qty.setText((int) item.qtyOrdered + "");
            layout_product.addView(layout_qty);

        }
    }

    /**
     * Requests countries only when none are stored and reports whether it started a load. When
     * countries are already present, no order request is made from here.
     */
    private boolean getCountries() {
        boolean isLoading = false;
        if (countries == null) {
            // Only didGetCountries and didFailedToConnect act; the other listener callbacks are
            // left empty.
            JCDataManager.getInstance().getCountries(false, new JCDataManager.JCDataManagerListener() {

                @Override
                public void didGetCurrencies(ArrayList<JCCurrency> currencies, Error error) {
                }

                @Override
                public void didGetCurrency(JCCurrency currency, Error error) {
                }

                @Override
                public void didGetCountries(ArrayList<JCCountry> countryList, Error error) {
                    // The error argument is not checked; the list is stored as given and the order
                    // request follows either way.
                    countries = countryList;
                    // The order request is chained here so it starts only once the country
                    // callback has run.
                    getOrderDetail();

                }

                @Override
                public void didGetRegions(String countryId,
                        ArrayList<JCRegion> regions, Error error) {
                }

                @Override
                public void didGetPage(JCPage page, Error error) {
                }

                @Override
                public void didFailedToConnect(Error error) {
                    stopLoading();
                    showMsg(R.string.error_network);

                }
            });
            // Loading starts after the request is issued; the order callback or a connection
            // failure stops the indicator.
            startLoading();
            isLoading = true;

        }
        return isLoading;
    }

    private void getOrderDetail() {
        // The loading indicator started here is stopped in didGetOrder or didFailedToConnect.
        startLoading();
        JCOrderManager.getInstance().getOrder(orderId, new JCOrderManager.JCOrderManagerListener() {

            @Override
            public void didGetOrders(ArrayList<JCOrder> orders,
                    Error error) {
            }

            @Override
            public void didGetOrder(JCOrder mOrder, Error error) {
                order = mOrder;
                // Item rows are built before the labels. If there is no customer, setupData
                // returns early, but the rows are still added.
                setupProductView();
                setupData();
                // Ends the loading state only after both the rows and the labels are filled.
                stopLoading();

            }

            @Override
            public void didFailedToConnect(Error error) {
                stopLoading();
                showMsg(R.string.error_network);
            }

            @Override
            public void didAddOrder(int orderId, Error error) {
            }

            @Override
            public void didAddOrder(JCOrder result, Error error) {
            }

        });
    }

}
