/*
 * Tests the product manager against the shop server, with each call made through ServerCalls.call,
 * which runs the main looper until the listener's first answer arrives, and checked by ok for the
 * callback name and the absence of an error. The helpers read a didGetProducts answer as the
 * product list (arg 0), the total count (arg 1) and the filters (arg 2). Listing, filtering,
 * keyword search, id lookup and detail all go through the manager's shared instance. Only the
 * tier-price test skips the server and parses JSON directly.
 */
package com.rendavio.jancartapi.Manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rendavio.jancartapi.Manager.JCProductManager.JCProductManagerListener;
import com.rendavio.jancartapi.Model.JCFilter;
import com.rendavio.jancartapi.Model.JCProduct;
import com.rendavio.jancartapi.Model.JCRule;
import com.rendavio.jancartapi.ServerCalls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class JCProductManagerTest extends ServerCalls {
    /**
     * One shared manager instance serves every test, while ServerCalls gives each test fresh
     * server data.
     */
    private static final JCProductManager products = JCProductManager.getInstance();

    private static List<String> names(Answer answer) {
        List<String> names = new ArrayList<>();
        for (JCProduct p : answer.<ArrayList<JCProduct>>arg(0)) names.add(p.name);
        return names;
    }

    private static Answer list(int categoryId, Map<String, String> params) {
        // The Map.of literals are immutable, so they are copied into a new HashMap before the
        // manager gets them.
        return ok("didGetProducts", call(JCProductManagerListener.class, l -> products.getProducts(categoryId, new HashMap<>(params), l)));
    }

    private static JCProduct detail(int productId) {
        // The second argument is passed as null, so the detail comes from the product id alone.
        return ok("didGetProductDetail", call(JCProductManagerListener.class, l -> products.getProductDetail(productId, null, l))).arg(0);
    }

    @Test
    public void categoryListIsSortedAndPagedTenAtATime() {
        Answer first = list(5, Map.of("limit", "10", "page", "1", "order", "price", "dir", "asc"));
        assertEquals(15, (int) first.arg(1));
        assertEquals(10, names(first).size());
        assertEquals(List.of("Banana", "Kiwi", "Lemon"), names(first).subList(0, 3));

        Answer second = list(5, Map.of("limit", "10", "page", "2", "order", "price", "dir", "asc"));
        assertEquals(List.of("Yuzu", "Strawberry", "Cherry"), names(second).subList(2, 5));
        ArrayList<JCFilter> filters = first.arg(2);
        assertEquals("Origin", filters.get(0).attribute_label);
        assertEquals("price", filters.get(1).filter_type);
    }

    @Test
    public void filtersNarrowTheListByOptionAndPrice() {
        // Filters are numbered keys: filter[n][attribute] names an attribute id and filter[n][in]
        // gives the option id to match.
        Answer japan = list(5, Map.of("filter[1][attribute]", "92", "filter[1][in]", "5", "order", "name", "dir", "asc"));
        assertEquals(List.of("Fuji Apple", "Strawberry", "Yuzu"), names(japan));

        // A price range (from -1 to 20) and an option filter together narrow the list to one
        // product, and the total in arg 1 follows the filtered count rather than the category's.
        Answer cheapJapan = list(5, Map.of("filter[1][attribute]", "price", "filter[1][from]", "-1", "filter[1][to]", "20",
                "filter[2][attribute]", "92", "filter[2][in]", "5"));
        assertEquals(List.of("Fuji Apple"), names(cheapJapan));
        assertEquals(1, (int) cheapJapan.arg(1));
    }

    @Test
    public void searchMatchesTheKeyword() {
        HashMap<String, String> params = new HashMap<>(Map.of("order", "name", "dir", "desc"));
        // This is the keyword overload of getProducts, and the name-descending order puts Granny
        // Smith first.
        Answer found = ok("didGetProducts", call(JCProductManagerListener.class, l -> products.getProducts("apple", params, l)));
        assertEquals(List.of("Granny Smith Apple", "Gala Apple", "Fuji Apple"), names(found));
    }

    @Test
    public void productsAreFetchedByTheirIds() {
        ArrayList<Integer> ids = new ArrayList<>(List.of(75, 52));
        Answer found = ok("didGetProducts", call(JCProductManagerListener.class, l -> products.getProducts(ids, null, l)));
        // The detail test reads 52 as the apple and 75 as the grouped box, so the names come back
        // in the reverse of the id list. The check therefore fixes the server's order, not the
        // request's.
        assertEquals(List.of("Fuji Apple", "Vegetable Box"), names(found));
    }

    @Test
    public void simpleProductDetailHasImagesCertificatesRelatedProductsPricesAndRules() {
        JCProduct apple = detail(52);
        assertEquals(JCProduct.JCProductType.kProductType_Simple, apple.type);
        assertEquals(15.0, apple.price, 0);
        assertEquals(12.0, apple.specialPrice, 0);
        assertEquals(11.0, apple.memberPrice, 0);
        assertEquals(10.0, apple.vipPrice, 0);
        assertTrue(apple.inStock && apple.organic && apple.shown_in_home);
        assertEquals(2, apple.images.size());
        assertEquals("有機認證", apple.certificate.get(0).label);
        assertEquals(53, apple.relatedProduct.get(0).productId);
        // Tier prices come first in rules, and the category promotion follows them.
        JCRule tier = apple.rules.get(0), promotion = apple.rules.get(1);
        assertEquals(5, tier.qty);
        assertEquals(11.5, tier.price, 0);
        assertEquals("TYPE1", promotion.type);
        assertEquals("Fruit", promotion.catName);
    }

    @Test
    public void tierPriceWithoutATaxedPriceKeepsTheOtherTiers() throws Exception {
        // parseProduct is fed JSON directly, so no server call is involved. The first tier has a
        // null price_with_tax, and both tiers must still be kept. The second tier's "10.0000" and
        // "8.00" become qty 10 and price 8.0.
        JCProduct pear = products.parseProduct(new JSONObject("{\"entity_id\": 60, \"name\": \"Nashi Pear\", \"additional_attributes\": [], \"tier_price\": ["
                + "{\"qty\": \"5.0000\", \"price_with_tax\": null, \"price_without_tax\": \"9.00\"},"
                + "{\"qty\": \"10.0000\", \"price_with_tax\": \"8.00\", \"price_without_tax\": \"8.00\"}]}"));
        assertEquals(2, pear.rules.size());
        assertEquals(10, pear.rules.get(1).qty);
        assertEquals(8.0, pear.rules.get(1).price, 0);
    }

    @Test
    public void configurableBundleAndGroupedProductsCarryTheirOptions() {
        JCProduct juice = detail(83);
        assertEquals(JCProduct.JCProductType.kProductType_Configurable, juice.type);
        assertEquals("Size", juice.attributes.get(0).label);
        // Each option lists the product ids that can supply it, so a count of 2 against 1 shows
        // which size still has stock.
        assertEquals(2, juice.attributes.get(0).options.get(0).productIds.size());
        assertEquals(1, juice.attributes.get(0).options.get(1).productIds.size()); // the 1 L orange is sold out

        JCProduct hamper = detail(158);
        assertEquals(JCProduct.JCProductType.kProductType_Bundle, hamper.type);
        assertEquals(2, hamper.bundleOptions.size());
        assertEquals("Fuji Apple", hamper.bundleOptions.get(0).choices.get(0).name);

        JCProduct box = detail(75);
        assertEquals(JCProduct.JCProductType.kProductType_Grouped, box.type);
        assertEquals(3, box.groupOptions.size());
        assertEquals(14.0, box.groupOptions.get(1).specialPrice, 0);
    }
}
