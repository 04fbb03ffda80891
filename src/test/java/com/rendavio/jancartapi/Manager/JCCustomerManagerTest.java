/*
 * Checks three calls of the customer manager: reading a signed-in customer's record, being refused
 * another customer's, and adding an address to the address book. Each test signs in first.
 * Customer 7 is the account signed into in the first and last tests.
 */
package com.rendavio.jancartapi.Manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.rendavio.jancartapi.Manager.JCCustomerManager.JCCustomerManagerListener;
import com.rendavio.jancartapi.Model.JCAddress;
import com.rendavio.jancartapi.Model.JCCustomer;
import com.rendavio.jancartapi.ServerCalls;

import java.util.ArrayList;

import org.junit.Test;

public class JCCustomerManagerTest extends ServerCalls {
    private static final JCCustomerManager customers = JCCustomerManager.getInstance();

    @Test
    public void signedInCustomerReadsTheirInfo() {
        signIn("ada@example.com", "Secret123");
        JCCustomer ada = ok("didGetCustomer", call(JCCustomerManagerListener.class, l -> customers.getCustomer(7, l))).arg(0);
        assertEquals("Ada", ada.firstName);
        assertEquals("ada@example.com", ada.email);
        assertEquals(1, ada.groupId);
    }

    @Test
    public void anotherCustomersInfoIsRefused() {
        signIn("ben@example.com", "Passw0rd");
        // Customer 7 is not the signed-in account here, so didGetCustomer arrives without a
        // customer.
        Answer answer = call(JCCustomerManagerListener.class, l -> customers.getCustomer(7, l));
        assertEquals("didGetCustomer", answer.name);
        assertNull(answer.arg(0));
    }

    @Test
    public void addedAddressJoinsTheAddressBook() {
        signIn("ada@example.com", "Secret123");
        ArrayList<JCAddress> before = ok("didGetAddresses", call(JCCustomerManagerListener.class, l -> customers.getAddresses(7, l))).arg(0);
        assertEquals(1, before.size());
        assertEquals("Kowloon", before.get(0).region);

        // Reuses the cart tests' address with no region id, naming the region by text instead.
        JCAddress office = JCCartManagerTest.address(null);
        office.region = "New Territories";
        ok("didSetAddress", call(JCCustomerManagerListener.class, l -> customers.setAddress(7, office, l)));
        ArrayList<JCAddress> after = ok("didGetAddresses", call(JCCustomerManagerListener.class, l -> customers.getAddresses(7, l))).arg(0);
        // The new address is appended after the existing one and is not made the default billing
        // address.
        assertEquals(2, after.size());
        assertEquals("8 Castle Peak Road", after.get(1).streets.get(0));
        assertEquals(false, after.get(1).isDefaultBilling);

        JCAddress saved = new JCAddress(); // a saved address known by its id alone
        saved.addressId = before.get(0).addressId;
        // The first address's id alone, compared with the newly added address, must not count as
        // identical.
        assertFalse(saved.isIdentical(after.get(1)));
    }
}
