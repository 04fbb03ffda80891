/*
 * Reads the home screen's sliders, product ids and category ids, checking that everything keeps
 * the server's order.
 */
package com.rendavio.jancartapi.Manager;

import static org.junit.Assert.assertEquals;

import com.rendavio.jancartapi.Manager.JCHomeManager.JCHomeManagerListener;
import com.rendavio.jancartapi.Model.JCHome;
import com.rendavio.jancartapi.ServerCalls;

import java.util.List;

import org.junit.Test;

public class JCHomeManagerTest extends ServerCalls {

    @Test
    public void homeHasSlidersInOrderAndTheHomeProductsAndCategories() {
        JCHome home = ok("didGetHome", call(JCHomeManagerListener.class, l -> JCHomeManager.getInstance().getHome(l))).arg(0);
        assertEquals("Fuji Apple", home.sliders.get(0).name);
        // This slider's value is the product id, 52 as in the cart tests.
        assertEquals(52, home.sliders.get(0).value);
        assertEquals(2, home.sliders.get(1).type);
        assertEquals(0, home.sliders.get(1).sliderId); // the Fruit week slider comes with an empty id
        // Both lists keep the server's order.
        assertEquals(List.of(52, 64, 83), home.productIds);
        assertEquals(List.of(5, 6), home.categoryIds);
    }
}
