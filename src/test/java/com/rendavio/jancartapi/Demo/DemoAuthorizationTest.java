/*
 * Drives the authorization screen's rows against the stub server, checking each toast. Row 3
 * reports the sign-in state, and row 2 is the refused password.
 */
package com.rendavio.jancartapi.Demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

public class DemoAuthorizationTest extends DemoScreens {
    @Test
    public void signUpSignInVerifySignOut() {
        Activity auth = open(menu(), 0);
        assertEquals("OK", toast(auth, 0));
        assertEquals("OK", toast(auth, 1));
        assertEquals("true", toast(auth, 3));
        assertEquals("OK", toast(auth, 4));
        // After the sign-out on row 4, the same check turns false.
        assertEquals("false", toast(auth, 3));
    }

    @Test
    public void wrongPasswordIsRefusedAndForgotPasswordAnswers() {
        Activity auth = open(menu(), 0);
        String refused = toast(auth, 2);
        assertTrue(refused, refused.startsWith("Failed") && refused.contains("wrong password"));
        assertEquals("OK", toast(auth, 5));
    }
}
